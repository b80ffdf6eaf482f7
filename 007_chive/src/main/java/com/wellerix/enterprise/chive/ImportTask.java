package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.shaded.commons.lang.StringUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;

/**
 * Base class for the import tasks. Configuration is held in static fields, so initialize must be
 * called before any task runs, and every task shares the same options and summary.
 */
public abstract class ImportTask implements Callable<MTImporter.ImportStatus> {

  /**
   * Arguments are the object kind, the field name, the current value and then the exported value.
   */
  protected static final String ERROR_MSG_FORMAT =
      "%s %s mismatch - current:%s exported:%s";
  protected static ChiveOptions options;
  protected static JobSummary summary;
  protected static Cdh53Utils cdh53Utils;

  protected static ChiveTask importer;

  /**
   * Each worker thread keeps its own metastore client. A client is created once per thread and
   * reused for every task that thread runs.
   */
  protected static ThreadLocal<IMetaStoreClient> metastoreLocal = new ThreadLocal<>();

  public static void initialize(ChiveOptions options, JobSummary summary,
      ChiveTask importer) {
    ImportTask.options = options;
    ImportTask.summary = summary;
    ImportTask.importer = importer;
    // All tasks share this one static configuration, so calling initialize again changes it for
    // tasks that are already running.
    cdh53Utils = Cdh53Utils.getInstance();
  }

  @Override
  public MTImporter.ImportStatus call() throws Exception {
    throw new UnsupportedOperationException(
        "ImportTask.call() is not implemented");
  }

  /**
   * Returns instance of hive metastore client for the current thread. If null, sets up a new
   * metastore connection before returning
   */
  public IMetaStoreClient getMetastore() throws MetaException {
    IMetaStoreClient metaStoreClient = metastoreLocal.get();
    if (metaStoreClient == null) {
      // Each thread reads only its own ThreadLocal slot, so the lock is not needed for
      // correctness. It does make client creation run one at a time across threads.
      synchronized (metastoreLocal) {
        metaStoreClient = metastoreLocal.get();
        if (metaStoreClient == null) {
          metaStoreClient = importer.createMetaStoreClient();
          setMetastoreLocal(metaStoreClient);
        }
      }
    }
    return metaStoreClient;
  }

  public static void setMetastoreLocal(IMetaStoreClient metastore) {
    synchronized (metastoreLocal) {
      metastoreLocal.set(metastore);
    }
  }

  /**
   * Helper method to determine mapped path
   */
  //TODO: Move to ChiveOptions
  protected static String getMappedPath(String dbName, String exportPath,
      ChiveOptions options) {

    if (Strings.isNullOrEmpty(exportPath)) {
      return exportPath;
    }
    // Paths relative to a database keep the part after the marker and add it to that database's
    // mapped path, e.g. marker + "/t1" becomes dbMappedPath(db) + "/t1". A database with no
    // mapping gives "null/t1".
    if (exportPath.startsWith(Exporter.DB_LOCATION_PLACEHOLDER)) {
      String rel = exportPath.substring(Exporter.DB_LOCATION_PLACEHOLDER.length());
      return ChiveUtils.dbMappedPath.get(dbName) + rel;
    } else {
      return options.getMappedPath(exportPath);
    }
  }

  /*
   * Function to compare two objects. It is an extension of Object.equals(),
   * which softly handles the cases where either (or both) object is null.
   */
  public static boolean equals(Object o1, Object o2) {
    // Two nulls are equal; a single null is never equal to a non-null value.
    return (o1 == o2) || ((o1 != null) && o1.equals(o2));
  }

  /**
   * Checks that both locations are equal. Cloud locations are compared as
   * whole strings, other locations by their path only.
   */
  public static boolean compareLocations(String loc1, String loc2) {
    // Null checks.
    if (StringUtils.isEmpty(loc1) && StringUtils.isEmpty(loc2)) {
      // Null and empty locations are treated the same, so null and "" match.
      return true;
    }
    if (StringUtils.isEmpty(loc1) || StringUtils.isEmpty(loc2)) {
      return false;
    }

    boolean isLoc1Cloud = ChiveUtils.isCloudPath(loc1);
    boolean isLoc2Cloud = ChiveUtils.isCloudPath(loc2);

    // ok, both has to be the same.
    if (isLoc1Cloud && isLoc2Cloud) {
      // A cloud location matches only when its full string matches, and never when compared with a
      // non-cloud location.
      return loc1.equals(loc2);
    } else if (isLoc1Cloud || isLoc2Cloud) {
      return false;
    }

    // compare paths only
    String uriPath1 = new Path(loc1).toUri().getPath();
    String uriPath2 = new Path(loc2).toUri().getPath();
    return equals(uriPath1, uriPath2);
  }

  /*
   * Function to compare two storage descriptor objects. Returns a message if
   * mismatch is found. null otherwise
   */
  @VisibleForTesting
  public static String compareSds(StorageDescriptor exported,
      StorageDescriptor current) {

    // Checks run in a fixed order and only the first difference is reported. Locations are
    // compared with compareLocations; every other field is compared with plain equality.
    if (current == null && exported == null) {
      return null;
    }
    if (current == null || exported == null) {
      String currentMessage = current == null ? "null" : "not null";
      String exportedMessage = exported == null ? "null" : "not null";
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor", "sd", currentMessage,
          exportedMessage);
    }

    // compareCols
    if (!equals(exported.getCols(), current.getCols())) {
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor",
          "cols", current.getCols(), exported.getCols());
    }

    // compareLocations
    if (!compareLocations(exported.getLocation(), current.getLocation())) {
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor",
          "location", current.getLocation(),
          exported.getLocation());
    }

    // compareInputFormats
    if (!equals(exported.getInputFormat(), current.getInputFormat())) {
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor",
          "input format", current.getInputFormat(),
          exported.getInputFormat());
    }

    // compareOutputFormats
    if (!equals(exported.getOutputFormat(), current.getOutputFormat())) {
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor",
          "output format", current.getOutputFormat(),
          exported.getOutputFormat());
    }

    // compareIsCompressed
    if (!equals(exported.isCompressed(), current.isCompressed())) {
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor",
          "compressed", current.isCompressed(),
          exported.isCompressed());
    }

    // compareNumBuckets
    if (!equals(exported.getNumBuckets(), current.getNumBuckets())) {
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor",
          "number of buckets", current.getNumBuckets(),
          exported.getNumBuckets());
    }

    // compareSerdeInfos
    if (!equals(exported.getSerdeInfo(), current.getSerdeInfo())) {
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor",
          "serde info", current.getSerdeInfo(),
          exported.getSerdeInfo());
    }

    // compareBucketCols
    if (!equals(exported.getBucketCols(), current.getBucketCols())) {
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor",
          "bucket cols", current.getBucketCols(),
          exported.getBucketCols());
    }

    // compareSortCols
    if (!equals(exported.getSortCols(), current.getSortCols())) {
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor",
          "sort cols", current.getSortCols(),
          exported.getSortCols());
    }

    // compareParameters
    if (!equals(exported.getParameters(), current.getParameters())) {
      return String.format(ERROR_MSG_FORMAT, "StorageDescriptor",
          "parameters", current.getParameters(),
          exported.getParameters());
    }

    return null;
  }

  /**
   * Helper function to adjust paths in serde parameters. Currently handles only
   * avro as that is known. hcat stores the schema path as a parameter in the
   * two fields avro.schema.url and avro.schema.literal.
   */
  @VisibleForTesting
  static void restoreSerdeProperties(String dbName, StorageDescriptor sd,
      ChiveOptions options, JobSummary summary) {
    if (sd == null) {
      return; // early return on empty sd
    }

    SerDeInfo si = sd.getSerdeInfo();
    if (si != null) {
      Map<String, String> params = si.getParameters();
      // An empty serde parameter map stops here; a null SerDeInfo falls through and nothing is
      // done.
      if (params == null || params.isEmpty()) {
        return; // early return if there are no parameters there
      }
      restoreAvroSchemaUrl(dbName, si.getParameters(), options, summary);
    }
  }

  /**
   * Restores the avro schema url parameter if it exists. See
   * restoreSerdeProperties for details.
   */
  protected static void restoreAvroSchemaUrl(String dbName,
      Map<String, String> params, ChiveOptions options, JobSummary summary) {
    if (params != null) {
      String schemaUrl = params.get("avro.schema.url");
      // Only the URL form is remapped; schema literals are left unchanged.
      if (schemaUrl != null) {
        summary.addDataPath(ChiveUtils.getPath(dbName, schemaUrl));
        String mappedPath = getMappedPath(dbName, schemaUrl, options);
        params.put("avro.schema.url", mappedPath);
      }
    }
  }

  /**
   * Moves the "path" parameters of the serde and of the given parameter map
   * onto the scheme and authority of the storage descriptor location.
   */
  protected static void restoreSerdePath(StorageDescriptor sd,
      Map<String, String> params, JobSummary summary) {

    if (sd == null || Strings.isNullOrEmpty(sd.getLocation())) {
      return;
    }
    // Every path parameter takes this location's scheme and authority.
    URI tableUri = new Path(sd.getLocation()).toUri();

    SerDeInfo si = sd.getSerdeInfo();
    if (si != null) {
      updateSerdePath(si.getParameters(), tableUri, summary);
    }
    updateSerdePath(params, tableUri, summary);
  }

  /**
   * Update the path in serde parameters if required to maintain compatibility.
   */
  private static void updateSerdePath(Map<String, String> params,
      URI tableUri, JobSummary summary) {
    // No path information in serde params, ignore
    if (params == null || params.isEmpty()) {
      return;
    }

    // Get the path from serde
    try {
      String serdePathStr = params.get("path");
      if (Strings.isNullOrEmpty(serdePathStr)) {
        return;
      }
      Path serdePath = new Path(serdePathStr);
      String newSerdePath =
          serdePath.isAbsoluteAndSchemeAuthorityNull() ? serdePathStr :
              Path.getPathWithoutSchemeAndAuthority(serdePath).toString();
      Path updatedSerdePath =
          new Path(tableUri.getScheme(), tableUri.getAuthority(), newSerdePath);
      params.put("path", updatedSerdePath.toString());
      summary.addDataPath(updatedSerdePath.toString());
    } catch (IllegalArgumentException e) {
      // A path that cannot be parsed is reported and the parameter is left as it was; the import
      // goes on.
      System.err.printf("Caught Exception %s%n", e);
    } catch (Exception e) {
      System.err.printf("Caught Generic Exception %s%n", e);
    }
  }
}
