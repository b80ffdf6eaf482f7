/*
 * Exports catalog metadata from a remote service through a RestClient and streams entities and
 * relations out as JSON. The constructor reads the page size and the supported source types from
 * the JobSummary. getSources must run before process, because process builds one relations work
 * item per stored source and one entities work item per distinct source-type and entity-type
 * query. The two-argument writeEntities and writeRelations page through one query by cursor mark
 * and write each object followed by a comma. writeCategory then wraps the work items' output in a
 * single JSON object whose array ends with an empty object.
 */
package com.wellerix.enterprise.cnav;

import com.wellerix.enterprise.cnav.models.CNavOptions;
import com.wellerix.enterprise.cnav.models.Namespace;
import com.wellerix.enterprise.cnav.models.ObjectsWithCursorMark;
import com.wellerix.enterprise.cnav.models.Property;
import com.wellerix.enterprise.cnav.models.Source;
import com.wellerix.enterprise.cnav.pc.EntitiesWorkItem;
import com.wellerix.enterprise.cnav.pc.RelationsWorkItem;
import com.wellerix.enterprise.cnav.pc.WorkItemManager;
import com.wellerix.enterprise.cnav.utils.JsonUtils;
import com.wellerix.enterprise.cnav.utils.QueryBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavApiClient implements NavApiProvider {
  private static final Logger LOG = LoggerFactory.getLogger(NavApiClient.class);

  private static int PROPERTY_KEY_FETCH_BATCH_SIZE_DEFAULT = 10000;

  private static final String PROPERTY_KEY_ENTITY_TYPE_FORMAT = "cnav.supported.source.types.%s";
  private static final String PROPERTY_KEY_FETCH_BATCH_SIZE = "cnav.fetch.batch.size";
  /**
   * Static, so it is shared by every instance, and each constructed client appends its configured
   * types to it; the S3 lookup and the entity work items both read it.
   */
  private static final List<String> SUPPORTED_SOURCES_TYPES = new ArrayList<>();

  public static final String PROPERTY_IDENTITY = "identity";
  public static final String PROPERTY_INTERNAL_TYPE = "internalType";

  /**
   * Opening fragments paired with JSON_TAG_EMPTY_OBJECT_ARRAY_END, so two entities a and b come
   * out as {"entities":[a,b,{}]}.
   */
  private static final String JSON_TAG_ENTITY_ARRAY_START = "{\"entities\":[";
  private static final String JSON_TAG_RELATIONS_ARRAY_START = "{\"relations\":[";
  private static final String JSON_TAG_EMPTY_OBJECT_ARRAY_END = "{}]}";
  private static final String JSON_TAG_EMPTY_ARRAY = "[]";
  private static final String JSON_TAG_COMMA = ",";

  private static final String METRIC_NAMESPACES = "namespaces";
  private static final String METRIC_NAMESPACES_PROPERTIES = "namespaceProperties";
  private static final String METRIC_MAPPINGS = "mappings";
  private static final String METRIC_CLUSTER = "cluster";

  /**
   * Sent with the first page request; each response carries the mark to send for the next page.
   */
  private static final String CURSOR_MARK_FIRST = "*";

  private CNavOptions options;
  private JobSummary summary;
  private final WorkItemManager workItemManager;

  private RestClient restClient;

  /**
   * Set only by getSources, and stays null until then or while neither the cluster lookup nor the
   * S3 lookup has returned anything.
   */
  private Source[] sources;

  /**
   * Constructing the RestClient already sends a version request, so the service must be reachable
   * when this client is built.
   */
  public NavApiClient(CNavOptions options, JobSummary summary) {
    this.options = options;
    this.summary = summary;

    setBatchSize();

    restClient = new RestClient(options);
    loadSupportedSourceTypes(summary);

    workItemManager = new WorkItemManager();
  }

  /**
   * A null or empty property falls back to 10000 rows per page.
   */
  private void setBatchSize() {
    String batchSize = summary.getProperty(PROPERTY_KEY_FETCH_BATCH_SIZE);
    if (StringUtils.isEmpty(batchSize)) {
      LOG.error(String.format("%s: got empty value. Using default.", PROPERTY_KEY_FETCH_BATCH_SIZE));
      options.setPageLimit(PROPERTY_KEY_FETCH_BATCH_SIZE_DEFAULT);
      return;
    }

    // A non-numeric value such as "10k" makes Integer.valueOf throw NumberFormatException, which
    // aborts construction.
    int pageLimit = Integer.valueOf(batchSize);
    options.setPageLimit(pageLimit);
    LOG.info(String.format("Batch size: %s: %s", PROPERTY_KEY_FETCH_BATCH_SIZE, pageLimit));
  }

  private void loadSupportedSourceTypes(JobSummary summary) {
    String sourceTypes = summary.getSupportedSourceTypes();
    if (StringUtils.isEmpty(sourceTypes)) {
      LOG.info("Supported source types: Not found! Extraction will not proceed. Please set the types in the properties file.");
      return;
    }

    // Entries are not trimmed, so "HIVE, S3" stores " S3", which does not match "S3"; list types
    // with no spaces around the commas.
    String[] supportedTypes = sourceTypes.split(",");
    for (String s: supportedTypes) {
      SUPPORTED_SOURCES_TYPES.add(s);
    }

    LOG.info(String.format("Supported source types: %s", SUPPORTED_SOURCES_TYPES));
  }

  public CNavOptions getOptions() {
    return options;
  }

  @Override
  public String getNamespaceAndProperties() {
    Namespace[] namespaces = getNamespaces();
    // Only null counts as empty; an empty array skips the loop and is serialized as is.
    if (namespaces == null) {
      LOG.info("Namespaces: Empty!");
      return JSON_TAG_EMPTY_ARRAY;
    }

    summary.increment(METRIC_NAMESPACES_PROPERTIES);

    // Sends one properties request per namespace and fills each namespace in place before the
    // whole array is serialized.
    for (Namespace namespace : namespaces) {
      String name = namespace.getName();
      Property[] properties = restClient.fetchProperties(name);
      namespace.setProperties(properties);
    }

    String json = JsonUtils.to(namespaces);
    LOG.debug(json);

    return json;
  }

  @Override
  public String getMappings() {
    summary.increment(METRIC_MAPPINGS);
    return JsonUtils.to(restClient.fetchMappings());
  }

  private Namespace[] getNamespaces() {
    summary.increment(METRIC_NAMESPACES);
    return restClient.fetchNamespaces();
  }

  @Override
  public String getCluster() {
    summary.addMetric(METRIC_CLUSTER, 1);
    return JsonUtils.to(restClient.fetchCluster(options.getClusterName()));
  }

  @Override
  public String getSources() {
    // Merges the sources found for the cluster with the S3 sources; either list may be null.
    List<Source> allSources = getSourcesUsingClusterName();

    List<Source> s3Sources = getS3Sources();
    if (s3Sources != null) {
      if (allSources == null) {
        allSources = new ArrayList<>();
      }
      for (Source src: s3Sources) {
        allSources.add(src);
      }
    }
    // When both lookups return null, sources keeps any value from an earlier call.
    if (allSources != null) {
      sources = allSources.toArray(new Source[0]);
    }

    summary.addMetric("sources", sources == null ? 0 : sources.length);

    return JsonUtils.to(sources);
  }

  private List<Source> getSourcesUsingClusterName() {
    Source[] sources = restClient.fetchSources(options.getClusterName(), Source[].class);
    // An empty cluster result is recorded as a job error, but S3 sources can still fill the list.
    if (sources == null || sources.length == 0) {
      summary.addError("Sources", new RuntimeException("Sources could not be located!"));
      return null;
    }

    LOG.info("Found: Sources: Size: {}", sources.length);
    return toList(sources);
  }

  private List<Source> getS3Sources() {
    if (!SUPPORTED_SOURCES_TYPES.contains(RestClient.SOURCE_NAME_S3)) {
      return null;
    }

    Source[] sources = restClient.fetchSourcesForS3(Source[].class);
    // Unlike the cluster lookup, an empty S3 array is accepted as an empty list and records no
    // error.
    if (sources == null) {
      return null;
    }

    LOG.info("Found: S3 source: Size: {}", sources.length);
    return toList(sources);
  }

  @Override
  public void writeRelations(OutputStream outputStream) throws IOException {
    writeCategory(outputStream, "relations", JSON_TAG_RELATIONS_ARRAY_START);
  }

  @Override
  public void writeEntities(OutputStream outputStream) throws IOException {
    writeCategory(outputStream, "entities", JSON_TAG_ENTITY_ARRAY_START);
  }

  private void writeCategory(OutputStream outputStream, String category, String startArrayTag) throws IOException {

    // The count comes from the work items registered under this category, so process must have run
    // first; with none, only the start tag and the closing tag are written.
    int maxItems = workItemManager.getSize(category);
    LOG.info(String.format("Writing: %s: Count: %s: Starting: %s...", category, maxItems, startArrayTag));
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(startArrayTag.getBytes());
      IOUtils.copy(bis, outputStream);

      // Items are written in index order; a failed item throws after the start tag and earlier
      // items are already out, so the stream is left as incomplete JSON.
      for (int i = 0; i < maxItems; i++) {
        if (!workItemManager.write(category, i, outputStream)) {
          throw new IllegalStateException(String.format("%s: %s: Failed!", category, i));
        }
      }

      // the trailing empty object absorbs the comma written after the last item
      IOUtils.copy(new ByteArrayInputStream(JSON_TAG_EMPTY_OBJECT_ARRAY_END.getBytes()), outputStream);
    } finally {
      LOG.info(String.format("Writing: %s: Count: %s: Done!", category, maxItems));
    }
  }

  @Override
  public void process() {
    // Each category numbers its own work items from 0.
    createRelationsWorkItems();
    createEntitiesWorkItems();

    workItemManager.start();
  }

  public void createRelationsWorkItems() {
    final String category = "relations";

    try {
      LOG.info(String.format("Creating Work Items: %s: Starting!", category));
      int index = 0;

      // Without a prior getSources no relations work items are made, and the result of a wildcard
      // cluster query is logged to help find a valid cluster name.
      if (sources == null) {
        LOG.error("Sources are empty! Please check < -cluster > parameter.!");
        LOG.info("{}", restClient.fetchCluster("*"));
        return;
      }

      for (Source source : sources) {
        String query = QueryBuilder.getExtractorRunIdForRelations(source);
        LOG.info(String.format("%s: Adding: %s: %s...", category, index, query));
        workItemManager.add(new RelationsWorkItem(this, index++, query));
      }
    } finally {
      LOG.info(String.format("Creating Work Items: %s: Done!", category));
    }
  }

  private void createEntitiesWorkItems() {
    final String category = "entities";

    int index = 0;
    try {
      LOG.info(String.format("%s: Creating Work Items: Starting!", category));

      // Shared across all source types, so the same query produced by two types yields only one
      // work item.
      Set<String> querySet = new HashSet<>();

      for (String sourceType : SUPPORTED_SOURCES_TYPES) {
        List<Source> sources = QueryBuilder.getSourceTypeByName(sourceType, this.sources);

        if (sources.size() == 0) {
          LOG.info(String.format("SourceType: %s: No sources found!", sourceType));
          continue;
        }

        LOG.info("SourceType: " + sourceType);
        String queryAllSourcesWithORClause = QueryBuilder.getSourceIdsQueryWithOR(sources);

        // For source type S3 this reads the property cnav.supported.source.types.S3.
        String propertyKey = String.format(PROPERTY_KEY_ENTITY_TYPE_FORMAT, sourceType);
        String allTypes = summary.getProperty(propertyKey);
        if (StringUtils.isEmpty(allTypes)) {
          LOG.warn(String.format("Fetching: Property: %s: Did not yield any result.", propertyKey));
          continue;
        }

        // Only the whole string is trimmed, so "Table, View" yields " View" with its leading
        // space.
        String[] entityTypes = allTypes.trim().split(",");

        for (String entityType : entityTypes) {
          String query = QueryBuilder.getExtractorRunIdForType(queryAllSourcesWithORClause, entityType);

          if (querySet.contains(query)) {
            LOG.warn(String.format("%s: Query already exists. Will not create workItem: %s...", category, query));
            continue;
          }

          LOG.info(String.format("%s: Adding: %s: %s...", category, index, query));
          workItemManager.add(new EntitiesWorkItem(this, index++, query));

          querySet.add(query);
        }
      }
    } finally {
      LOG.info(String.format("%s: Creating Work Items: Done!", category));
    }
  }

  @Override
  public void clear() {
    workItemManager.clear();
  }

  @Override
  public void writeRelations(OutputStream outputStream, String query) {
    fetchAndWriteEx(outputStream, query, "relations", restClient::fetchRelationsWithCursorMark);
  }

  @Override
  public void writeEntities(OutputStream outputStream, String query) {
    fetchAndWriteEx(outputStream, query, "entities", restClient::fetchEntitiesWithCursorMark);
  }

  private void fetchAndWriteEx(OutputStream outputStream, String query, String category,
                               BiFunction<String, String, ObjectsWithCursorMark> fn) {
    try {
      LOG.info(String.format("%s: %s: Starting...", category, query));
      // Closing this writer also closes the caller's stream, so the stream cannot be reused after
      // this call.
      OutputStreamWriter writer = new OutputStreamWriter(outputStream);
      fetchObjectsWithCursorMark(writer, query, fn);
      writer.flush();
      writer.close();
    } catch (IOException e) {
      LOG.error(String.format("%s: %s: Error writing...", category, query), e);
      // Wraps the error so it passes through the caller's signature while keeping the original
      // IOException as the cause.
      throw new UncheckedIOException(e);
    } finally {
      LOG.info(String.format("%s: %s: Done!", category, query));
    }
  }

  // pages through the results until the cursor mark stops changing
  private void fetchObjectsWithCursorMark(OutputStreamWriter writer, String query, BiFunction<String, String, ObjectsWithCursorMark> fn) {
    String currentCursorMark = CURSOR_MARK_FIRST;

    // Starts different from the first mark, so the loop always sends at least one request.
    String prevCursorMark = "";

    int count = 0;
    // Stops when the service returns a null mark or repeats the mark it was sent.
    while (currentCursorMark != null && !prevCursorMark.equals(currentCursorMark)) {
      prevCursorMark = currentCursorMark;
      ObjectsWithCursorMark objectsWithCursorMark = fn.apply(currentCursorMark, query);
      // A null page leaves currentCursorMark equal to prevCursorMark, so this continue ends the
      // loop on the next check.
      if (objectsWithCursorMark == null) {
        continue;
      }

      currentCursorMark = objectsWithCursorMark.getCursorMark();

      Collection collection = objectsWithCursorMark.getObjects();
      // An empty page still moves the cursor forward; the following request then decides whether
      // the loop goes on.
      if (collection == null || collection.size() == 0) {
        continue;
      }

      for (Object o : collection) {
        writeObjectToOutputStream(writer, o);
        count++;
      }
      LOG.info(String.format("Processed: %s: %,d", query, count));
    }

    // The metric is keyed by the query string and holds the total number of objects written across
    // all pages.
    summary.addMetric(query, count);
  }

  // for each item, we are writing a comma to have json formatted correctly.
  private void writeObjectToOutputStream(OutputStreamWriter writer, Object o) {
    try {
      // Serialization and the write share one try, so any failure drops only this object and the
      // loop goes on.
      writer.write(JsonUtils.to(o) + JSON_TAG_COMMA);
    } catch (Exception ex) {
      // Reports the object's identity value when it is looked up as a Map and has that key,
      // otherwise "unknown".
      String id = ((Map) o).containsKey(PROPERTY_IDENTITY) ? (String)((Map)o).get(PROPERTY_IDENTITY) : "unknown";
      System.err.println(String.format("Error writing: %s: %s", id, ex.getMessage()));
    }
  }

  private static <T> List<T> toList(T[] items) {
    List<T> list = new ArrayList<>();
    for (T item: items) {
      list.add(item);
    }
    return list;
  }
}
