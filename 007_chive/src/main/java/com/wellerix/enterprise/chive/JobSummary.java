/*
 * Gathers the outcome of one export or import run and serializes it through its Jackson-annotated
 * fields. It records the tables, functions and data paths handled, item counters, the last
 * processed event id, and a list of errors. Each recorded error also sets a flag for its
 * ErrorType, kept in errorTypes by ordinal. hasFatalErrors uses those flags, after applying the
 * ignore options, to decide whether the errors are fatal. Mutating and reporting methods are
 * synchronized on the instance.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.shaded.commons.lang.StringUtils;
import com.wellerix.enterprise.chive.shaded.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;

public class JobSummary {
  @JsonProperty
  private final boolean export;

  @JsonProperty
  private final boolean dryRun;

  @JsonProperty
  @VisibleForTesting
  final boolean exportToHdfs;

  @JsonProperty
  @VisibleForTesting
  final String exportFile;

  @JsonProperty
  @VisibleForTesting
  Map<String, List<String>> tables;

  @JsonProperty
  @VisibleForTesting
  public Set<String> dataPaths;

  @JsonProperty
  @VisibleForTesting
  public Map<String, List<String>> functions;

  @JsonProperty
  @VisibleForTesting
  public Map<String, List<String>> hiveFunctions;

  @JsonProperty
  @VisibleForTesting
  public Long lastSuccessfulEventId;

  @JsonProperty
  @VisibleForTesting
  public long partitionCount;

  @JsonProperty
  @VisibleForTesting
  public long tableCount;

  // statsAvailable is to indicate whether the data collected here is
  // available to be presented on the stderr
  @JsonProperty
  public boolean statsAvailable;

  //Current numbers for the current running Chive
  @JsonProperty
  public Map<HiveObjectType,AtomicLong> currentCounter;

  //Total numbers to export
  @JsonProperty
  public Map<HiveObjectType,AtomicLong> totalCounter;

  @JsonProperty
  @VisibleForTesting
  public boolean hasDropInfo;

  @JsonProperty
  @VisibleForTesting
  public List<ErrorInfo> errors;

  private final ChiveOptions options;
  
  //Keeping track of what specific errors happened
  private boolean[] errorTypes;
  
  public enum HiveObjectType {
    Database,
    Table,
    Partition,
    Function,
    Index,
    Statistics
  }

  public enum ErrorType {
    DATABASE_META_ERROR,
    TABLE_META_ERROR,
    DATABASE_NOTFOUND_ERROR,
    TABLE_NOTFOUND_ERROR,
    IMPALA_ERROR,
    IMPALA_FUNCTION_NOTFOUND_ERROR,
    HIVE_FUNCTION_NOTFOUND_ERROR,
    HIVE_FUNCTION_IMPORT_ERROR,
    DATABASE_MISMATCH_ERROR,
    TABLE_MISMATCH_ERROR,
    PARTITION_MISMATCH_ERROR,
    INDEX_MISMATCH_ERROR,
    OTHER_ERROR
  }
  
  public JobSummary(ChiveOptions options) {
    this.export = options.isExport();
    this.dryRun = options.isDryRun();
    this.exportToHdfs = !(options.getFileSystem() instanceof LocalFileSystem);
    this.exportFile = options.getExportFile();
    this.errors = new ArrayList<ErrorInfo>();
    this.dataPaths = new LinkedHashSet<String>();
    this.options = options;
    this.errorTypes = new boolean[ErrorType.values().length];
    // Every HiveObjectType gets a zero counter in both maps before use.
    this.statsAvailable = true;

    currentCounter = Maps.newConcurrentMap();
    totalCounter = Maps.newConcurrentMap();
    for (HiveObjectType s : HiveObjectType.values()) {
      currentCounter.put(s, new AtomicLong(0));
      totalCounter.put(s, new AtomicLong(0));
    }

    lastSuccessfulEventId = null;
    partitionCount = 0;
    tableCount = 0;

    hasDropInfo = false;
  }

  /**
   * The local list shadows the field, which is why the map is reached through this.tables.
   * Duplicate table names are kept.
   */
  public synchronized void addTable(String database, String table) {
    if (tables == null) {
      tables = new HashMap<String, List<String>>();
    }
    List <String> tables = this.tables.get(database);
    if (tables == null) {
      tables = new ArrayList<String>();
      this.tables.put(database, tables);
    }
    tables.add(table);
  }

  public synchronized void addHiveFunction(String database, String function) {
    if (hiveFunctions == null) {
      hiveFunctions = new HashMap<String, List<String>>();
    }
    List <String> functions = hiveFunctions.get(database);
    if (functions == null) {
      functions = new ArrayList<String>();
      hiveFunctions.put(database, functions);
    }
    functions.add(function);
  }

  public synchronized void addFunction(String database, String function) {
    if (functions == null) {
      functions = new HashMap<String, List<String>>();
    }
    List <String> functions = this.functions.get(database);
    if (functions == null) {
      functions = new ArrayList<String>();
      this.functions.put(database, functions);
    }
    functions.add(function);
  }

  public synchronized void addDataPath(String path) {
    // Blank paths and runs without path listing enabled record nothing.
    if (StringUtils.isNotBlank(path) && options.getListPaths()) {
      addDataPathInternal(path);
    }
  }
 
  private void addDataPathInternal(String path) {
    // Skip paths on cloud storage
    if (ChiveUtils.isCloudPath(path)) {
      return;
    }

    path = new Path(path).toUri().getPath();

    // De-duplicate paths: skip if the path or one of its ancestors is already added
    String check = path;
    // Walks up through File.getParent until the root's null parent. With "/warehouse" stored,
    // "/warehouse/t1" is skipped. Only ancestors already present are checked, so a child added
    // earlier stays in the set when its parent arrives later.
    while (check != null) {
      if (dataPaths.contains(check)) {
        return;
      }
      check = new File(check).getParent();
    }

    // Add to data paths.
    dataPaths.add(path);
  }

  /**
   * Skips the blank check and the path-listing option. It throws unless an Impala catalog server
   * address is configured.
   */
  public synchronized void addImpalaFunctionBinary(String path) {

    if (options.getImpalaCatSvrAddr() == null) {
      throw new RuntimeException("Impala binary unexpected.");
    }

    addDataPathInternal(path);
  }

  public synchronized boolean hasErrors() {
    return !errors.isEmpty();
  }

  /**
   * Returns false when there are no errors at all. Otherwise the ignore options clear their flags
   * permanently, and the result is true only if some flag is still set; each set flag is printed.
   * For example, a lone TABLE_NOTFOUND_ERROR with ignoreTableNotFound gives false, while hasErrors
   * still returns true.
   */
  public synchronized boolean hasFatalErrors() {
    boolean ret = !errors.isEmpty();
    if (ret) {
      if (options.ignoreTableNotFound()) {
        errorTypes[ErrorType.TABLE_NOTFOUND_ERROR.ordinal()] = false;
        System.err.println("Ignore missing table error.");
      }

      if (options.ignoreDatabaseNotFound()) {
        errorTypes[ErrorType.DATABASE_NOTFOUND_ERROR.ordinal()] = false;
        System.err.println("Ignore missing database error.");
      }

      ret = false;
      for (ErrorType et : ErrorType.values()) {
        if (errorTypes[et.ordinal()]) {
          ret = true;
          System.err.println("Error detected: " + et.name());
        }
      }
    }

    return ret;
  }


  public synchronized void addHiveFunctionError(String database, String func, String error, ErrorType errType) {
    errors.add(new ErrorInfo(database, null, null, func, error));
    errorTypes[errType.ordinal()] = true;
  }

  public synchronized void addError(String database, String table, String error, ErrorType errType) {
    errors.add(new ErrorInfo(database, table, error));
    errorTypes[errType.ordinal()] = true;
  }

  public synchronized void setLastSuccessfulEventId(long eventId) {
    lastSuccessfulEventId = eventId;
  }

  public synchronized void incrementPartitionCount() {
    ++partitionCount;
  }

  public synchronized void incrementTableCount() {
    ++tableCount;
  }

  synchronized Long getLastSuccessfulEventId() {
    return lastSuccessfulEventId;
  }

  /**
   * Always flags IMPALA_FUNCTION_NOTFOUND_ERROR, whatever the error text.
   */
  public synchronized void addFunctionError(String database, String function, String error) {
    errors.add(new ErrorInfo(database, null, function, error));
    errorTypes[ErrorType.IMPALA_FUNCTION_NOTFOUND_ERROR.ordinal()] = true;
  }

  public synchronized void addError(Throwable error) {
    // Falls back to the exception class name when the message is null.
    errors.add(new ErrorInfo(null, null, error.getMessage() != null ? error.getMessage() : error.getClass().getName()));
    errorTypes[ErrorType.OTHER_ERROR.ordinal()] = true;
  }

  public synchronized void addError(ChiveUtils.HiveObjectInfo hiveInfo, Throwable error) {
    errors.add(new ErrorInfo(hiveInfo.getDbName(), hiveInfo.getTableName(), error.getMessage() != null ? error.getMessage() : error.getClass().getName()));
    errorTypes[ErrorType.OTHER_ERROR.ordinal()] = true;
  }

  /**
   * Does nothing unless a summary file is configured. A write failure is rethrown as a
   * RuntimeException.
   */
  public synchronized void writeSummary() {
    String summaryFile = options.getSummaryFile();
    if (summaryFile != null) {
      try {
        ChiveUtils.writeObjectToFile(this, summaryFile);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Prints only the current counters, one line per HiveObjectType in enum order.
   */
  public synchronized void writeCountersToStdErr() {
    if (currentCounter != null) {
      for (HiveObjectType t : HiveObjectType.values()) {
        System.err.println(t.name() + ": " + currentCounter.get(t).get());
      }
    }
  }

  public synchronized void writeErrorsToStdErr() {
    if (hasErrors()) {
      System.err.println("Errors were detected:");
      for (ErrorInfo error : errors) {
        System.err.println(error.toString());
      }
    }
  }

  /**
   * One recorded failure. Its fields are null when they do not apply.
   */
  static class ErrorInfo {
    @JsonProperty
    final String database;

    @JsonProperty
    final String table;

    @JsonProperty
    final String function;

    @JsonProperty
    final String hiveFunction;

    @JsonProperty
    final String error;

    ErrorInfo(String database, String table, String error) {
      this(database, table, null, null, error);
    }

    ErrorInfo(String database, String table, String function, String error) {
      this(database, table, function, null, error);
    }

    ErrorInfo(String database, String table, String function, String hiveFunc, String error) {
      this.database = database;
      this.table = table;
      this.function = function;
      this.hiveFunction = hiveFunc;
      this.error = error;
    }

    /**
     * Fields print in the order database, Hive function, table, function, then the message. For
     * example, database "db1", table "t1" and error "boom" give "database=db1 table=t1 boom".
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      if (database != null) {
        sb.append("database=").append(database).append(" ");
      }
      if(hiveFunction != null) {
        sb.append("Hive function='").append(hiveFunction).append("' ");
      }
      if (table != null) {
        sb.append("table=").append(table).append(" ");
      }
      if (function != null) {
        sb.append("function='").append(function).append("' ");
      }
      sb.append(error);
      return sb.toString();
    }
  }
}
