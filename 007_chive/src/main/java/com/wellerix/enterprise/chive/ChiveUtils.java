package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.shaded.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Index;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

/**
 * Helpers shared by the export and import tasks.
 */
public class ChiveUtils {

  /** Target (mapped) location of each imported database, filled by ImportDatabase. */
  public static Map<String, String> dbMappedPath = new ConcurrentHashMap<>();

  /** Source location path of each imported database, filled by ImportDatabase. */
  public static Map<String, String> mapDbLocation = new ConcurrentHashMap<>();

  static final String EXPORT_META_FILE = ".export.json.meta";

  /**
   * A database and table name (either may be null), usable as a map key.
   */
  public static class HiveObjectInfo {
    private final String dbName;
    private final String tableName;

    public HiveObjectInfo(String dbName, String tableName) {
      this.dbName = dbName;
      this.tableName = tableName;
    }

    public String getDbName() {
      return dbName;
    }

    public String getTableName() {
      return tableName;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof HiveObjectInfo)) {
        return false;
      }
      HiveObjectInfo other = (HiveObjectInfo) o;
      return Objects.equals(dbName, other.dbName) && Objects.equals(tableName, other.tableName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(dbName, tableName);
    }

    @Override
    public String toString() {
      return dbName + "." + tableName;
    }
  }

  /**
   * Store file metadata: reads the .export.json.meta written beside the export file and copies its
   * counters into the summary's totals; without it, stats are marked unavailable.
   */
  @SuppressWarnings("unchecked")
  public static void updateJobSummary(JobSummary summary) {
    try {
      Path meta = new Path(new Path(summary.exportFile).getParent(), EXPORT_META_FILE);
      FileSystem fs = meta.getFileSystem(new Configuration());
      Map<String, Object> values;
      try (InputStream in = fs.open(meta)) {
        values = new ObjectMapper().readValue(in, Map.class);
      }
      Map<String, Number> counters = (Map<String, Number>) values.get("exportStatsCounter");
      if (counters == null) {
        summary.statsAvailable = false;
        return;
      }
      for (Map.Entry<String, Number> e : counters.entrySet()) {
        summary.totalCounter.get(JobSummary.HiveObjectType.valueOf(e.getKey()))
            .set(e.getValue().longValue());
      }
    } catch (IOException | IllegalArgumentException e) {
      summary.statsAvailable = false;
    }
  }

  public static void writeObjectToFile(Object object, String file) throws IOException {
    new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(new File(file), object);
  }

  /** Gives callers their own instance of the default file system. */
  public static void disableFsCaching(Configuration conf) {
    String scheme = FileSystem.getDefaultUri(conf).getScheme();
    conf.setBoolean("fs." + scheme + ".impl.disable.cache", true);
  }

  public static List<String> getColNames(StorageDescriptor sd) {
    List<String> names = new ArrayList<>();
    for (FieldSchema col : sd.getCols()) {
      names.add(col.getName());
    }
    return names;
  }

  public static Table getIndexTable(IMetaStoreClient metastore, Index idx) throws TException {
    return metastore.getTable(idx.getDbName(), idx.getIndexTableName());
  }

  public static boolean indexTableNamesEqual(Index idx1, Index idx2) {
    return Objects.equals(idx1.getIndexTableName(), idx2.getIndexTableName());
  }

  /** The values of a partition key map, in the order of the partition keys. */
  public static List<String> getPartitionValues(Map<String, String> keyValues,
      List<FieldSchema> partitionKeys) {
    List<String> values = new ArrayList<>();
    for (FieldSchema key : partitionKeys) {
      values.add(keyValues.get(key.getName()));
    }
    return values;
  }

  /**
   * The source path of an exported location: a database-relative location is resolved against
   * the database's source location, any other becomes its URI path. Cloud locations stay whole.
   */
  public static String getPath(String dbName, String path) {
    if (path == null || shouldSkipPathConversion(path)) {
      return path;
    }
    if (path.startsWith(Exporter.DB_LOCATION_PLACEHOLDER)) {
      return mapDbLocation.get(dbName) + path.substring(Exporter.DB_LOCATION_PLACEHOLDER.length());
    }
    return new Path(path).toUri().getPath();
  }

  public static boolean isCloudPath(String path) {
    if (path == null) {
      return false;
    }
    String scheme;
    try {
      scheme = new URI(path).getScheme();
    } catch (Exception e) {
      return false;
    }
    return "s3a".equals(scheme) || "adl".equals(scheme) || "abfs".equals(scheme)
        || "abfss".equals(scheme) || "gs".equals(scheme);
  }

  /** Cloud locations are exported and mapped as they are. */
  public static boolean shouldSkipPathConversion(String path) {
    return isCloudPath(path);
  }

  public static boolean isExistingTable(String dbName, String tableName, IMetaStoreClient metastore)
      throws TException {
    return metastore.tableExists(dbName, tableName);
  }

  public static boolean supportHiveFunction() {
    try {
      Class.forName("org.apache.hadoop.hive.metastore.api.Function");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
