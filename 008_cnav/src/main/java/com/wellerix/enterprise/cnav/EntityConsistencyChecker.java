package com.wellerix.enterprise.cnav;

import com.wellerix.enterprise.cnav.models.CNavOptions;
import com.wellerix.enterprise.cnav.utils.ZipSink;
import com.wellerix.enterprise.cnav.utils.ZipSource;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Holds responsibility of checking consistencies of the exported archive,
 * generating Mapping files for CNAV.
 * </pre>
 *
 */
public class EntityConsistencyChecker {

  private static final Logger LOG = LoggerFactory.getLogger(EntityConsistencyChecker.class);
  private final EntityParser entityParser = new EntityParser();

  /**
   * Rebuilds the output archive in the temp path. Metadata entries are copied, the identity and
   * guid maps are copied or generated, then entities and summary are copied. The temp file finally
   * replaces the output file. A missing entry or an unreadable entities entry fails the check
   * with an IOException and leaves the output file as it was.
   */
  public void check(CNavOptions options, JobSummary summary) throws IOException {
    ZipSink temporaryZip = Main.getZipSink(options.getTempPath());
    try {
      LOG.info("Exporter: Consistency checks: Starting...");
      ZipSource generatedOutputZip = new ZipSource(getInputStream(options.getOutputPath()));
      copyEntriesToZip(
          generatedOutputZip,
          temporaryZip,
          ZipSink.FileNames.CLUSTER.toEntryName(),
          ZipSink.FileNames.SOURCES.toEntryName(),
          ZipSink.FileNames.NAMESPACES.toEntryName(),
          ZipSink.FileNames.PROPERTY_MAPPINGS.toEntryName(),
          ZipSink.FileNames.RELATIONS.toEntryName());

      // No identity map means the archive has not been checked before, so the maps are built from
      // its entities. The source is reopened afterwards so the next copy reads the archive from
      // its start.
      InputStream identityGuidMap =
          generatedOutputZip.getNextEntry(ZipSink.FileNames.IDENTITY_GUID_MAP.toEntryName());
      if (identityGuidMap == null) {
        generatedOutputZip.close();
        createMappingEntries(options, temporaryZip);
        generatedOutputZip = new ZipSource(getInputStream(options.getOutputPath()));
        // Counts only entities that carried an identity.
        summary.addMetric("entityCount", entityParser.getEntityCount());
      } else {
        // The lookup above has already passed the identity map's header, so its stream is copied
        // as it is; the guid map follows it.
        IOUtils.copy(identityGuidMap,
            temporaryZip.startEntryExt(ZipSink.FileNames.IDENTITY_GUID_MAP.toEntryName()));
        copyEntriesToZip(
            generatedOutputZip, temporaryZip, ZipSink.FileNames.GUID_TYPE_MAP.toEntryName());
      }

      copyEntriesToZip(
          generatedOutputZip,
          temporaryZip,
          ZipSink.FileNames.ENTITIES.toEntryName(),
          ZipSink.FileNames.SUMMARY.toEntryName());
      generatedOutputZip.close();
      // Reached only when every copy above completed without an IOException; otherwise the output
      // file is left in place.
      makeTempAsOutputFile(options.getTempPath(), options.getOutputPath());
      // The separate map files only hold intermediate data. Once their entries are inside the
      // archive they are deleted.
      deleteTempFiles(options.getIdentityGuidPath(), options.getGuidTypePath());
    } catch (IOException exception) {
      LOG.error("Error performing consistency checks.", exception);
      throw exception;
    } finally {
      // The summary JSON becomes the zip comment, also when a step failed.
      temporaryZip.setComment(summary.writeSummary());
      temporaryZip.close();
      LOG.info("Exporter: Consistency checks: Done!");
    }
  }

  /**
   * Reads ENTITIES from a fresh stream of the output archive and writes the two maps into separate
   * archives. Each map's entry is then copied into the temporary archive.
   */
  private void createMappingEntries(CNavOptions options, ZipSink temporaryZip) throws IOException {
    ZipSource generatedOutputZip = new ZipSource(getInputStream(options.getOutputPath()));
    generatedOutputZip.getNextEntry(ZipSink.FileNames.RELATIONS.toEntryName());
    ZipSink identityGuidMap = Main.getZipSink(options.getIdentityGuidPath());
    ZipSink guidTypeMap = Main.getZipSink(options.getGuidTypePath());

    // A parse error is thrown, so the copies below never take a partial map.
    generateIdentityGuidMaps(
        generatedOutputZip.getNextEntry(ZipSink.FileNames.ENTITIES.toEntryName()),
        identityGuidMap.startEntry(ZipSink.FileNames.IDENTITY_GUID_MAP.toString()),
        guidTypeMap.startEntry(ZipSink.FileNames.GUID_TYPE_MAP.toString()));
    generatedOutputZip.close();

    copyEntriesToZip(
        options.getIdentityGuidPath(),
        temporaryZip,
        ZipSink.FileNames.IDENTITY_GUID_MAP.toEntryName());

    copyEntriesToZip(
        options.getGuidTypePath(), temporaryZip, ZipSink.FileNames.GUID_TYPE_MAP.toEntryName());
  }

  /**
   * Missing files and failed deletions are ignored.
   */
  private void deleteTempFiles(String... files) {
    LOG.info("Deleting: Temporary files...");
    for (String f : files) {
      FileUtils.deleteQuietly(new File(f));
    }
  }

  /**
   * The existing output is deleted first because FileUtils.moveFile fails when the destination
   * exists.
   */
  private void makeTempAsOutputFile(String tempPath, String outputPath) throws IOException {
    File outputFile = new File(outputPath);
    FileUtils.deleteQuietly(outputFile);
    FileUtils.moveFile(new File(tempPath), outputFile);
  }

  private void copyEntriesToZip(String source, ZipSink tempZipSink, String... entryNames)
      throws IOException {
    ZipSource zipSource = Main.getZipSource(source);
    copyEntriesToZip(zipSource, tempZipSink, entryNames);
    zipSource.close();
  }

  /**
   * Entries are copied in the given order under the same names. The first missing entry fails the
   * whole call with an IOException, so later names are not attempted.
   */
  private void copyEntriesToZip(ZipSource zipSource, ZipSink tempZipSink, String... entryNames)
      throws IOException {
    for (String entryName : entryNames) {
      LOG.info("Copying: {}: Starting...", entryName);
      try {
        InputStream entryStream = zipSource.getNextEntry(entryName);
        if (entryStream == null) {
          LOG.error("Entry: {} not found! Copy failed!", entryName);
          throw new IOException(String.format("Entry: %s not found!", entryName));
        }
        OutputStream os = tempZipSink.startEntryExt(entryName);
        IOUtils.copy(entryStream, os);
      } finally {
        LOG.info("Copying: {}: Done!", entryName);
      }
    }
  }

  /**
   * Return an {@code InputStream} for reading the specified file.
   *
   * @return an {@code InputStream} for the file
   * @throws FileNotFoundException
   */
  private static InputStream getInputStream(String path) throws FileNotFoundException {
    return new FileInputStream(new File(path));
  }

  /**
   * IOExceptions are logged and passed on, so a partial map is never taken for a complete one.
   */
  public void generateIdentityGuidMaps(
      InputStream inputStream, OutputStream identityGuidMap, OutputStream guidTypeMap)
      throws IOException {
    try {
      entityParser.read(inputStream, identityGuidMap, guidTypeMap);
    } catch (IOException exception) {
      LOG.error("Error: Checking consistency.", exception);
      throw exception;
    }
  }

  /**
   * <pre>
   * Reads the exported set of entities and writes an identity to guid map
   * and a guid to type map. Entities without identity are skipped.
   * </pre>
   */
  private static class EntityParser {

    /**
     * Shorter identities are left-padded with '0' to 12 characters, e.g. "4711" becomes
     * "000000004711"; longer ones are kept as they are.
     */
    private static final int IDENTITY_PADDING_LENGTH = 12;
    private static final char IDENTITY_PADDING_CHARACTER = '0';
    private static final String MAP_ENTRY_FORMAT = "%s,%s\n";
    private static final String FIELD_ENTITIES = "entities";
    /**
     * Progress is logged every 100,000 written entities.
     */
    private static long PROGRESS_LOG_INTERVAL = 100000;
    /**
     * Holds the count from the last "entities" field read; it stays 0 if there is none.
     */
    long entityCount = 0L;

    /**
     * The input must be one object whose only field is "entities"; any other field raises
     * IllegalStateException. Both writers are flushed and closed on every path, which also closes
     * the given streams.
     */
    public void read(
        final InputStream inputStream,
        final OutputStream identityGuidMap,
        final OutputStream guidTypeMap)
        throws IOException {
      
      final OutputStreamWriter identityGuidMapWriter = new OutputStreamWriter(identityGuidMap);
      final OutputStreamWriter guidTypeMapWriter = new OutputStreamWriter(guidTypeMap);
      final ObjectMapper mapper = new ObjectMapper();
      final JsonFactory factory = mapper.getFactory();

      try {
        JsonParser parser = factory.createParser(inputStream);
        try {
          if (parser.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException("Expected data to start with an Object");
          }
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName() == null ? "" : parser.getCurrentName();
            switch (fieldName) {  
              case FIELD_ENTITIES:
                entityCount =
                    processNameValueEntity(mapper, parser, identityGuidMapWriter, guidTypeMapWriter);
                break;
              default:
                throw new IllegalStateException(String.format("Unexpected token - %s", fieldName));
            }
          }
        } finally {
          if (parser != null) {
            parser.close();
          }
        }
      } catch (Exception ex) {
        // Every failure, including the unexpected-field case, reaches the caller as an
        // IOException.
        throw new IOException(ex);
      } finally {
        identityGuidMapWriter.flush();
        identityGuidMapWriter.close();
        guidTypeMapWriter.flush();
        guidTypeMapWriter.close();
      }
    }

    /**
     * Called with the parser on the "entities" field name; the first nextToken moves onto the
     * array start without checking it. Each entity gets a fresh random UUID, so guids differ
     * between runs. Returns the number of entities written.
     */
    private long processNameValueEntity(
        ObjectMapper mapper,
        JsonParser parser,
        OutputStreamWriter identityGuidMap,
        OutputStreamWriter guidTypeMap)
        throws IOException {
      parser.nextToken();
      
      long counter = 0;
      while (parser.nextToken() != JsonToken.END_ARRAY) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = getPropertiesMap(mapper, parser);
        // Entities without an identity are neither written nor counted.
        if (!map.containsKey("identity")) {
          continue;
        }
        
        String identity = StringUtils.leftPad((String) map.get("identity"),
            IDENTITY_PADDING_LENGTH,
            IDENTITY_PADDING_CHARACTER);

        String guid = UUID.randomUUID().toString();
        // Without internalType this is null, and String.format writes the text "null" as the type.
        String type = (String) map.get("internalType");
        identityGuidMap.write(String.format(MAP_ENTRY_FORMAT, identity, guid));
        guidTypeMap.write(String.format(MAP_ENTRY_FORMAT, guid, type));
        // At 100000 this logs "Written: 100,000"; the grouping separator depends on the default
        // locale.
        if (++counter % PROGRESS_LOG_INTERVAL == 0) {
          LOG.info(String.format("Written: %,d", counter));
        }
      }
      return counter;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Map<String, Object> getPropertiesMap(ObjectMapper mapper, JsonParser parser)
        throws IOException {
      try {
        // Reading the tree consumes the whole entity object. The next nextToken therefore yields
        // the following entity or END_ARRAY.
        JsonNode node = parser.readValueAsTree();
        return mapper.convertValue(node, Map.class);
      } catch (Exception ex) {
        LOG.error("Error parsing: {}", ex);
        return null;
      }
    }

    public long getEntityCount() {
      return entityCount;
    }
  }
}
