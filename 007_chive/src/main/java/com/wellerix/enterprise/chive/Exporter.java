/*
 * Exports Hive metastore metadata as a sequence of Thrift objects written to one protocol stream.
 * For each selected database it writes the Database, then each table with its column statistics,
 * its partitions (fetched in batches) and, outside the isContextCdh7 context, its indexes. It then
 * writes the database's functions and, when a catalog service client exists, its Impala metadata;
 * drop records come last. Each source location it meets is added to the JobSummary as a data path
 * and rewritten relative to a database-location placeholder. The stream goes to an owner-only temp
 * file that ResultCommitter later moves to the export file, or straight to the export file when
 * skip-export-to-target is set; callers run execute() and then close().
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.JobSummary.ErrorType;
import com.wellerix.enterprise.chive.JobSummary.HiveObjectType;
import com.wellerix.enterprise.chive.impala.CatalogServiceClient;
import com.wellerix.enterprise.chive.impala.ImpalaExporter;
import com.wellerix.enterprise.chive.shaded.commons.lang.exception.ExceptionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.Warehouse;
import org.apache.hadoop.hive.metastore.api.ColumnStatistics;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsDesc;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.Index;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.UnknownTableException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class Exporter extends ChiveTask {
  static final String DB_LOCATION_PLACEHOLDER = "_#DB_LOCATION#_";

  /**
   * A table whose parameters contain this key is skipped by the static recordTable and never
   * written.
   */
  public static final String TBLPROPERTY_KUDU_MASTER = "kudu.master_addresses";

  /**
   * Set once execute has committed, or once close has released the stream, so close does its
   * cleanup at most once and never deletes a committed result.
   */
  private boolean isDone;
  /**
   * Local staging file, created only when export to target is not skipped; otherwise it stays
   * null.
   */
  protected File tempPath;

  /**
   * Every record method writes to this one protocol, so the order of objects in the export is
   * exactly the order of these calls.
   */
  protected final TProtocol protocolSink;

  /**
   * Delegates to the second constructor with a null metastore client and a null catalog service
   * client.
   */
  Exporter(ChiveOptions options, JobSummary summary) throws IOException, MetaException {
    this(options, summary, null, null);
  }

  @VisibleForTesting
  public Exporter(ChiveOptions options, JobSummary summary, IMetaStoreClient client,
      CatalogServiceClient impalaCatSvc) throws IOException, MetaException {
    super(options, summary, client, impalaCatSvc);
    if (!options.getSkipExportToTarget()) {
      // Created in the JVM's default temp directory; the next four calls narrow it to the owning
      // user.
      tempPath = File.createTempFile("chive", ".export");
      // Each pair first clears the permission for everyone and then grants it back to the owner
      // only, so the staged export is never readable or writable by other users.
      tempPath.setReadable(false, false);
      tempPath.setReadable(true, true);
      tempPath.setWritable(false, false);
      tempPath.setWritable(true, true);
      protocolSink = ThriftUtils.createExportFile(tempPath);
    } else {
      // With the copy skipped, records go straight to the configured export file and no temp file
      // exists.
      protocolSink = ThriftUtils.createExportFile(options.getExportFile());
    }
  }

  @Override
  public void execute() throws IOException {
    // The transport is flushed and closed before the commit, so the file that ResultCommitter
    // moves is complete; the commit runs through options.doAsUser.
    try {
      execute(summary);
      protocolSink.getTransport().flush();
      protocolSink.getTransport().close();
      if (!options.getSkipExportToTarget()) {
        options.doAsUser(new ResultCommitter(tempPath, options, summary));
      }
      isDone = true;
    } catch (MetaException me) {
      throw new RuntimeException(me.getMessage(), me);
    } catch (TException te) {
      throw new IOException(te);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() throws IOException {
    // When execute did not finish, the stream is closed here and the partial temp file is deleted,
    // so no half-written export stays behind.
    super.close();
    if (!isDone) {
      protocolSink.getTransport().close();
      if (!options.getSkipExportToTarget()) {
        tempPath.delete();
      }
      // A second close call finds isDone true and does nothing more.
      isDone = true;
    }
  }

  /**
   * Walks every selected database in turn: tables, then functions, then Impala metadata. Drop
   * records are written after the loop, even when no database is selected.
   */
  protected void execute(JobSummary summary) throws Exception {
    Collection<String> databasesToExport = getDatabases();
    if (!databasesToExport.isEmpty()) {
      CatalogServiceClient impalaCatSvc = getCatalogService();
      // Impala metadata is recorded only when a catalog service client is available.
      boolean exportImpalaMetadata = impalaCatSvc != null;
      for (String dbName : databasesToExport) {
        // The table list is built before the database is recorded, and it can contain names from
        // the filter that the database does not have.
        Collection<String> tables = getTables(dbName);
    	System.err.println("skipHiveFunction: " + options.getSkipHiveFunction());
        // A null list marks functions as skipped; the null check further down relies on it.
        List<String> functions = options.getSkipHiveFunction() ? null : cdh53Utils.getHiveFunctions(
            metastore, dbName);

        // recordDatabase returns null after handling a missing or unreadable database, so that
        // database's tables, functions and Impala metadata are all skipped.
        Database db = recordDatabase(metastore, dbName, options, summary, protocolSink);
        if (db == null) {
          continue;
        }
        for (String table : tables) {
          try {
            // Only tables that were actually written, not index tables or Kudu tables, are added
            // to the summary.
            if (recordTable(summary, db.getName(), table, db.getLocationUri())) {
              summary.addTable(dbName, table);
            }
          } catch (MetaException me) {
            // A metadata error on one table is recorded and the loop moves on to the next table.
            summary.addError(dbName, table, me.getMessage(), ErrorType.TABLE_META_ERROR);
          } catch (NoSuchObjectException nsoe) {
            // In incremental mode a vanished table is only logged and never counted as an error.
            if (options.isIncremental()) {
              System.err.println("Not able to find table: " + dbName + "." + table + ", skipping...");
            } else {
              summary.addError(dbName, table, nsoe.getMessage(), ErrorType.TABLE_NOTFOUND_ERROR);
            }
          } catch (Exception e) {
            // Any other failure is recorded and then rethrown, which ends the whole export.
            summary.addError(dbName, table, e.getMessage(), ErrorType.OTHER_ERROR);
            throw e;
          }
        }

        if (functions != null) {
          for (String func: functions) {
            try {
              if (recordFunction(metastore, summary, dbName, func, protocolSink)) {
                summary.addHiveFunction(dbName, func);
              }
            } catch (InvocationTargetException ite) {
              // Function lookups go through reflection, so the metastore's own exception is the
              // cause of the InvocationTargetException and its message is what gets recorded.
              summary.addHiveFunctionError(dbName, func, ite.getCause().getMessage(),
                  ErrorType.HIVE_FUNCTION_NOTFOUND_ERROR);
              // Missing functions are tolerated; any other failure ends the job
              if (ExceptionUtils.indexOfThrowable(ite, NoSuchObjectException.class) == -1) {
                throw ite;
              }
            } catch (Exception e) {
              // Any failure other than a reflective one is recorded and ends the export.
              summary.addHiveFunctionError(dbName, func, e.getMessage(), ErrorType.OTHER_ERROR);
              throw e;
            }
          }
        }

        if (exportImpalaMetadata) {
          ImpalaExporter.recordMetadataForDB(dbName, impalaCatSvc, summary, protocolSink);
        }
      }
    }

    // The base class returns no drop records; subclasses may supply them, and each record sets the
    // summary flag.
    for (DropInfo dropInfo : getDropInfos()) {
      recordDropInfo(dropInfo, protocolSink);
      summary.hasDropInfo = true;
    }
  }

  static void recordDropInfo(DropInfo dropInfo, TProtocol protocol) throws TException {
    ThriftUtils.writeObject(dropInfo, protocol);
  }

  /**
   * Writes the database and counts it on success. On MetaException or NoSuchObjectException it
   * records the error (or only logs it in incremental mode) and returns null; any other TException
   * propagates.
   */
  static Database recordDatabase(IMetaStoreClient metastore, String database, ChiveOptions options,
      JobSummary summary, TProtocol protocol) throws IOException, TException {
    try {
      Database db = metastore.getDatabase(database);
      ThriftUtils.writeObject(db, protocol);
      summary.currentCounter.get(HiveObjectType.Database).incrementAndGet();
      return db;
    } catch (MetaException me) {
      summary.addError(database, null, me.getMessage(), ErrorType.DATABASE_META_ERROR);
    } catch (NoSuchObjectException nsoe) {
      if (options.isIncremental()) {
        System.err.println("Not able to find database: " + database + ", skipping...");
      } else {
        summary.addError(database, null, nsoe.getMessage(), ErrorType.DATABASE_NOTFOUND_ERROR);
      }
    }
    return null;
  }

  /**
   * Looks the function up reflectively and returns false, writing nothing, when the lookup yields
   * null. Each resource URI is added as a data path without being rewritten, and the function
   * object is written as a Thrift object.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  static boolean recordFunction(IMetaStoreClient metastore, JobSummary summary, String dbName,
      String funcName, TProtocol protocol) throws InvocationTargetException, IllegalAccessException,
      IllegalArgumentException, TException {
    boolean ret = true;
    Cdh53Utils cdh53Utils = Cdh53Utils.getInstance();
    Object func = cdh53Utils.getHiveFunction(metastore, dbName, funcName);
    if (func != null) {
      List<Object> resourceUris = cdh53Utils.getHiveFunctionResourceUris(func);
      if (resourceUris != null) {
        for (Object ru : resourceUris) {
          String location = cdh53Utils.getResourceUriString(ru);
          if (location != null) {
            summary.addDataPath(location);
          }
        }
      }

      ThriftUtils.writeObject((TBase) func, protocol);
      summary.currentCounter.get(HiveObjectType.Function).incrementAndGet();
    } else {
      ret = false;
    }
    return ret;
  }

  /**
   * Returns false when the table was skipped. Otherwise it writes the table, then its table-level
   * statistics, then its partitions, then, outside isContextCdh7, its indexes, in that order.
   */
  private boolean recordTable(JobSummary summary, String dbName, String tableName,
      String dbLocation) throws IOException, MetaException, NoSuchObjectException,
      TException, UnknownTableException {
    Table table = recordTable(
        metastore, dbName, dbLocation, tableName, summary, options, protocolSink);
    if (table == null) {
      return false; // index or Kudu table, no need to record stats or partitions
    }

    recordTableColumnStats(metastore, table, options, summary, protocolSink);

    recordPartitionsForTable(
        metastore, summary, dbLocation, table, options, protocolSink);

    // record indexes with the tables, we don't need to do this for CDH7
    if (!VersionChecker.isContextCdh7()) {
      recordIndexesForTable(
        metastore, summary, dbName, dbLocation, tableName, options, protocolSink);
    }
    return true;
  }

  /**
   * Returns null for skipped tables. For every other table it increments both counters, rewrites
   * locations in place and writes the updated table.
   */
  static Table recordTable(IMetaStoreClient metastore, String dbName, String dbLocation,
      String tableName, JobSummary summary, ChiveOptions options, TProtocol protocol)
          throws IOException, MetaException, NoSuchObjectException, TException,
          UnknownTableException {
    Table table = metastore.getTable(dbName, tableName);

    // Outside CDH7, skip index tables; they are recorded together with their indexes.
    if (!VersionChecker.isContextCdh7()
        && TableType.INDEX_TABLE.name().equals(table.getTableType())) {
      return null;
    }

    // Kudu tables are not exported
    if (table.isSetParameters()
        && table.getParameters().containsKey(TBLPROPERTY_KUDU_MASTER)) {
      return null;
    }

    // Counters are bumped only for tables that pass both skip checks.
    summary.incrementTableCount();
    summary.currentCounter.get(HiveObjectType.Table).incrementAndGet();

    // updateTable changes the fetched Table in place and returns the same object.
    Table updatedTable = updateTable(summary, dbName, dbLocation, table, protocol);

    ThriftUtils.writeObject(updatedTable, protocol);

    return updatedTable;
  }

  private static Table updateTable(JobSummary summary, String dbName,
      String dbLocation, Table table, TProtocol protocol) throws IOException, MetaException,
      NoSuchObjectException, TException, UnknownTableException {
    if (table.getSd().getLocation() != null) {
      summary.addDataPath(table.getSd().getLocation());
      table.getSd().setLocation(
          getExportLocation(dbLocation, table.getSd().getLocation()));
    }

    // Update SERDE properties with directory URLs
    handleSerdeProperties(summary, dbLocation, table.getSd());
    updateAvroSchemaUrl(summary, dbLocation, table.getParameters());
    updateSerdePath(summary, table.getParameters());
    return table;
  }

  /**
   * Processes the partition names in batches of getMaxPartitionListSize, which must be positive
   * for the loop to advance. With 2500 names and a size of 1000, the batches are [0,1000),
   * [1000,2000) and [2000,2500).
   */
  public void recordPartitionsForTable(IMetaStoreClient metastore, JobSummary summary,
      String dbLocation, Table table, ChiveOptions options, TProtocol protocol)
      throws TException, NoSuchObjectException, MetaException {
    // Record partitions if present
    if (table.getPartitionKeys() != null) {
      if (!table.getPartitionKeys().isEmpty()) {

        // Overridable; the base implementation lists every partition name.
        List<String> partitionNames = getPartitionNamesImpl(metastore, table);

        int maxListSize = options.getMaxPartitionListSize();
        for (int start = 0; start < partitionNames.size(); start += maxListSize) {
          int end = Math.min(start + maxListSize, partitionNames.size());
          recordPartitions(metastore, summary, dbLocation, table,
              partitionNames.subList(start, end), options, protocol);
        }
      }
    }
  }

  /**
   * Overridable hook; the base implementation records each batch with its column statistics.
   */
  protected void recordPartitions(IMetaStoreClient metastore, JobSummary summary,
      String dbLocation, Table table, List<String> partitionList, ChiveOptions options,
      TProtocol protocol) throws NoSuchObjectException, MetaException, TException {
    recordPartitionList(metastore, summary, dbLocation, table,
        partitionList, true, options, protocol);
  }

  /**
   * Fetches the batch's Partition objects in one call and their statistics in another. Each
   * partition is written first, followed by its statistics, matched by the generated name; keys
   * (region, tier) with values ["eu","gold"] give "region=eu/tier=gold".
   */
  static void recordPartitionList(IMetaStoreClient metastore, JobSummary summary,
      String dbLocation, Table table, List<String> partitionList, boolean recordColStats,
      ChiveOptions options, TProtocol protocol)
          throws NoSuchObjectException, MetaException, TException {
    String dbName = table.getDbName();
    List<Partition> partitions = metastore.getPartitionsByNames(dbName, table.getTableName(),
        partitionList);

    Map<String, List<ColumnStatisticsObj>> colStatsMap = getColStatsMap(metastore, table,
        partitionList, recordColStats, options);

    for (Partition p : partitions) {
      String partName = Warehouse.makePartName(table.getPartitionKeys(), p.getValues());

      recordPartition(summary, dbLocation, p, partName, protocol);
      // A partition with no entry in the map gets null here, and recordColumnStatisticsInternal
      // then writes nothing for it.
      if (recordColStats && colStatsMap != null) {
        recordColumnStatisticsInternal(dbName, table.getTableName(), partName,
            colStatsMap.get(partName), summary, protocol);
      }
    }
  }

  /**
   * Writes only the statistics, one ColumnStatistics per partition key in the map, and writes no
   * Partition objects.
   */
  static void recordPartitionColumnStatistics(IMetaStoreClient metastore,
      Table table, List<String> partitionList, ChiveOptions options,
      JobSummary summary, TProtocol protocol)
          throws NoSuchObjectException, MetaException, TException {
    String dbName = table.getDbName();
    Map<String, List<ColumnStatisticsObj>> colStatsMap = getColStatsMap(metastore, table,
        partitionList, /* recordColStats */ true, options);

    if (colStatsMap != null) {
      for (Map.Entry<String, List<ColumnStatisticsObj>> entry: colStatsMap.entrySet()) {
        recordColumnStatisticsInternal(dbName, table.getTableName(), entry.getKey(),
            entry.getValue(), summary, protocol);
      }
    }
  }

  /**
   * Returns an empty map when column statistics are skipped or recordColStats is false. In the
   * isContextCdh7 context it queries the engines hive, impala and spark in that order and merges
   * the results.
   */
  private static Map<String, List<ColumnStatisticsObj>> getColStatsMap(
      IMetaStoreClient metastore, Table table, List<String> partitionList,
      boolean recordColStats, ChiveOptions options)
          throws NoSuchObjectException, MetaException, TException {
    Map<String, List<ColumnStatisticsObj>> colStatsMap = Maps.newHashMap();
    if (!options.getSkipColumnStats() && recordColStats) {
      List<String> colNames = ChiveUtils.getColNames(table.getSd());
      if (!VersionChecker.isContextCdh7()) {
        colStatsMap = metastore.getPartitionColumnStatistics(
            table.getDbName(), table.getTableName(), partitionList, colNames);
      } else {
        String[] engines = {"hive", "impala", "spark"};
        for (String engine : engines) {
          Map<String, List<ColumnStatisticsObj>> engineStatsMap =
              ReflectionUtils.executeMethod(
                  ReflectionUtils.getPartitionColumnStatistics(true),
                  metastore, table.getDbName(), table.getTableName(),
                  partitionList, colNames, engine);
          // entriesOnlyOnLeft keeps only partitions not already in the map, so the first engine
          // that has statistics for a partition wins. If hive has p1 and impala has p1 and p2, p1
          // comes from hive and p2 from impala.
          colStatsMap.putAll(Maps.difference(engineStatsMap,
              colStatsMap).entriesOnlyOnLeft());
        }
      }
    }
    return colStatsMap;
  }

  /**
   * Lists all indexes (-1) and, for each one, writes the index together with its backing table. It
   * then writes that table's statistics and partitions, since index tables are skipped by
   * recordTable in this context.
   */
  protected void recordIndexesForTable(IMetaStoreClient metastore, JobSummary summary,
      String dbName, String dbLocation, String tableName, ChiveOptions options, TProtocol protocol)
      throws NoSuchObjectException, MetaException, TException, IOException,
          UnknownTableException {
    // Record index
    List<Index> indices = metastore.listIndexes(dbName, tableName, (short) -1);
    for (Index idx : indices) {
      Table indexTable = recordIndex(metastore, summary, dbName, dbLocation, idx, protocol);

      // Record column stats and partitions for index tables
      recordTableColumnStats(metastore, indexTable, options, summary, protocol);
      recordPartitionsForTable(metastore, summary, dbLocation, indexTable, options, protocol);
    }
  }

  /**
   * Rewrites the index's storage location and SerDe properties, then looks up its backing table
   * and rewrites that too. Both objects are written through the writeObject overload that takes
   * them together.
   */
  static Table recordIndex(IMetaStoreClient metastore, JobSummary summary,
      String dbName, String dbLocation, Index idx, TProtocol protocol)
      throws NoSuchObjectException, MetaException, TException, IOException,
          UnknownTableException {
    if (idx.getSd().getLocation() != null) {
      summary.addDataPath(idx.getSd().getLocation());
      idx.getSd().setLocation(getExportLocation(dbLocation, idx.getSd().getLocation()));
    }
    handleSerdeProperties(summary, dbLocation, idx.getSd());
    Table idxTable = ChiveUtils.getIndexTable(metastore, idx);
    Table updatedIndexTable = updateTable(summary, dbName, dbLocation, idxTable, protocol);

    // Add metadata to the export while wrapping the index and index table
    ThriftUtils.writeObject(protocol, idx, updatedIndexTable);
    summary.currentCounter.get(HiveObjectType.Index).incrementAndGet();
    return updatedIndexTable;
  }

  /**
   * Outside isContextCdh7 this makes one request. Inside it, it makes one request per engine, and
   * each non-empty result becomes its own table-level record, so a table can get up to three
   * records; the results are not merged as they are for partitions.
   */
  static void recordTableColumnStats(IMetaStoreClient metastore,
      Table tbl, ChiveOptions options, JobSummary summary,
      TProtocol protocol) throws TException {
    // Skip Column stats if selected
    if (options.getSkipColumnStats()) {
      return;
    }

    StorageDescriptor sd = tbl.getSd();
    if (sd == null) {
      return; // nothing to do
    }

    List<String> colNames = ChiveUtils.getColNames(sd);

    String dbName = tbl.getDbName();
    String tblName = tbl.getTableName();

    if (!VersionChecker.isContextCdh7()) {
      List<ColumnStatisticsObj> colStats =
          metastore.getTableColumnStatistics(dbName, tblName, colNames);

      recordColumnStatsInternal(colStats, dbName, tblName, summary, protocol);
    } else {
      String[] engines = {"hive", "impala", "spark"};
      for (String engine : engines) {
        List<ColumnStatisticsObj> colStats =
            ReflectionUtils.executeMethod(
                ReflectionUtils.getTableColumnStatistics(true), metastore,
                dbName, tblName, colNames, engine);

        recordColumnStatsInternal(colStats, dbName, tblName, summary, protocol);
      }
    }
  }

  /**
   * Writes a table-level record only for a non-empty list.
   */
  private static void recordColumnStatsInternal(List<ColumnStatisticsObj> colStats,
      String dbName, String tblName, JobSummary summary, TProtocol protocol) throws TException {
    if (colStats.size() > 0) {
      recordColumnStatisticsInternal(dbName, tblName, null, colStats, summary, protocol);
    }
  }

  /**
   * A null partName marks statistics as table level; a null list, meaning a partition without
   * statistics, writes nothing and leaves the counter unchanged.
   */
  private static void recordColumnStatisticsInternal(String dbName, String tblName, String partName,
      List<ColumnStatisticsObj> listColStats, JobSummary summary, TProtocol protocol) throws TException {
    if (listColStats == null) {
      return;
    }

    ColumnStatisticsDesc statsDesc = new ColumnStatisticsDesc();
    statsDesc.setDbName(dbName);
    statsDesc.setTableName(tblName);
    boolean isTblLevel = false;
    if (partName == null) {
      isTblLevel = true;
    }
    statsDesc.setIsTblLevel(isTblLevel);
    statsDesc.setPartName(partName);

    ColumnStatistics colStats = new ColumnStatistics();
    colStats.setStatsDesc(statsDesc);
    colStats.setStatsObj(listColStats);

    ThriftUtils.writeObject(colStats, protocol);
    summary.currentCounter.get(HiveObjectType.Statistics).incrementAndGet();
  }

  /**
   * Does nothing when the descriptor, its SerDe info or its parameters are null or empty.
   * Otherwise it rewrites avro.schema.url and path inside the SerDe parameter map in place.
   */
  @VisibleForTesting
  static void handleSerdeProperties(JobSummary summary, String dbLocation,
      StorageDescriptor sd) {
    // Update SERDE properties with directory URLs
    if (sd == null) {
      return;
    }

    SerDeInfo si = sd.getSerdeInfo();
    if (si == null || si.getParameters() == null || si.getParameters().isEmpty()) {
      return;
    }

    Map<String, String> params = si.getParameters();
    updateAvroSchemaUrl(summary, dbLocation, params);
    updateSerdePath(summary, si.getParameters());
  }

  private static void updateAvroSchemaUrl(JobSummary summary, String dbLocation,
      Map<String, String> params) {
    String schemaUrl = params.get("avro.schema.url");
    if (schemaUrl != null) {
      summary.addDataPath(schemaUrl);
      params.put("avro.schema.url", getExportLocation(dbLocation, schemaUrl));
    }
  }

  private static void updateSerdePath(JobSummary summary, Map<String, String> params) {
    String path = params.get("path");
    if (Strings.isNullOrEmpty(path)) {
      return;
    }
    try {
      Path serdePath = new Path(path);

      // Paths that are not plain absolute paths are treated as data paths
      // and scheduled for copy
      if (!serdePath.isAbsoluteAndSchemeAuthorityNull()) {
        summary.addDataPath(path);

        // Strip the scheme and authority from the path
        Path relativeSerdePath = Path.getPathWithoutSchemeAndAuthority(serdePath);
        params.put("path", relativeSerdePath.toString());
      }
    } catch (IllegalArgumentException e) {
      // This error is not fatal, but we'll log the error and continue
      System.err.printf("Unable to update SERDEPROPERTIES path. Caught exception %s%n", e);
    } catch (Exception e) {
      // This error is not fatal, but we'll log the error and continue
      System.err.printf("Unable to update SERDEPROPERTIES path. Caught generic exception %s%n", e);
    }
  }

  /**
   * The short value -1 asks the metastore for every partition name, with no limit.
   */
  protected List<String> getPartitionNamesImpl(IMetaStoreClient metastore,
      Table table) throws TException {
    return metastore.listPartitionNames(table.getDbName(), table.getTableName(), (short) -1);
  }

  /**
   * Counts every partition, even one without a storage descriptor or location, and rewrites the
   * location before writing.
   */
  private static void recordPartition(JobSummary summary, String dbLocation, Partition p,
      String partName, TProtocol protocol) throws TException {
    // Record partition
    StorageDescriptor sd = p.getSd();
    summary.incrementPartitionCount();
    summary.currentCounter.get(HiveObjectType.Partition).incrementAndGet();
    if (sd != null && sd.getLocation() != null) {
      summary.addDataPath(sd.getLocation());
      sd.setLocation(getExportLocation(dbLocation, sd.getLocation()));
    }
    handleSerdeProperties(summary, dbLocation, p.getSd());
    ThriftUtils.writeObject(p, protocol);
  }

  /**
   * Return the location under which the object is stored in the export,
   * relative to the database location placeholder where possible.
   *
   * @param dbLocation the location of the database where the object is stored
   * @param location The location of the object on the source cluster
   * @return The converted location
   */
  @VisibleForTesting
  static String getExportLocation(String dbLocation, String location) {
    // ChiveUtils.shouldSkipPathConversion decides which locations are returned exactly as given.
    if (ChiveUtils.shouldSkipPathConversion(location)) {
      return location; // leave locations that need no conversion untouched
    }

    // Remove trailing slashes
    if (dbLocation.endsWith("/")) {
      dbLocation = dbLocation.substring(0, dbLocation.length() - 1);
    }
    if (location.endsWith("/")) {
      location = location.substring(0, location.length() - 1);
    }

    // if the location is exactly the directory don't build the path
    if (dbLocation.equals(location)) {
      return DB_LOCATION_PLACEHOLDER;
    }

    // Check and see if the db location is the parent
    boolean isChild = location.length() > dbLocation.length()
        && location.startsWith(dbLocation)
        && location.charAt(dbLocation.length()) == '/';

    return isChild ? DB_LOCATION_PLACEHOLDER + location.substring(dbLocation.length())
        // Otherwise keep only the path part of the location.
        : new Path(location).toUri().getPath();
  }

  /**
   * Overridable. Without a table filter every database is returned; with one, only the databases
   * that shouldProcessDb accepts.
   */
  protected Collection<String> getDatabases() throws TException {
    List<String> allDbs = metastore.getAllDatabases();
    if (options.getTables().isEmpty()) {
      return allDbs;
    }

    List<String> dbs = new ArrayList<String>();
    for (String db : allDbs) {
      if (options.shouldProcessDb(db)) {
        dbs.add(db);
      }
    }

    return dbs;
  }

  /**
   * Overridable. Without a filter it returns every table in the database; with one, it returns the
   * tables that shouldProcessTable accepts, plus the filtered names the database lacks.
   */
  protected Collection<String> getTables(String database) throws Exception {
    List<String> allTables = metastore.getAllTables(database);
    if (options.getTables().isEmpty()) {
      return allTables;
    }

    List<String> tables = new ArrayList<String>();
    for (String table : allTables) {
      if (options.shouldProcessTable(database, table)) {
        tables.add(table);
      }
    }
    // A table the filter names but the database lacks is kept, so its export reports it as not
    // found.
    for (String entry : options.getTables()) {
      // The table name is the text after the first dot, so "sales.orders" gives "orders", and the
      // exact equality check makes sure the database part is this database. A missing table listed
      // twice in the filter is appended twice.
      String table = entry.substring(entry.indexOf('.') + 1);
      if (entry.equals(database + "." + table) && !allTables.contains(table)) {
        tables.add(table);
      }
    }

    return tables;
  }

  /**
   * Base implementation returns no drop records.
   */
  protected Collection<DropInfo> getDropInfos() throws Exception {
    return ImmutableList.of();
  }

  /**
   * Base implementation returns null.
   */
  protected Collection<Map<String, String>> getPartitions(String dbName, String tblName) {
    return null;
  }

  /**
   * Commits the results of the export by copying the results from
   * the temporary file to the export file location.
   */
  static class ResultCommitter implements PrivilegedExceptionAction<Void> {

    /**
     * Staged export file; the move deletes it as its source.
     */
    private final File temp;
    private final ChiveOptions options;
    private JobSummary summary;

    ResultCommitter(File temp, ChiveOptions options, JobSummary summary) {
      this.temp = temp;
      this.options = options;
      this.summary = summary;
    }

    @Override
    public Void run() throws IOException {
      // Creates the parent directory if needed, then moves the temp file onto the export file,
      // replacing any existing file there. When cloud usage is set, it also writes the export
      // metadata locally and moves that file into the same directory.
      Path dest = new Path(options.getExportFile());
      FileSystem fs = options.getFileSystem();
      Path parentDir = dest.getParent();
      // isDirectory is false when the parent does not exist, and mkdirs then also creates any
      // missing ancestors.
      if (!fs.isDirectory(parentDir)) {
        fs.mkdirs(parentDir);
      }
      fs.copyFromLocalFile(
          /* delSrc */ true, /* overwrite */ true, new Path(temp.getAbsolutePath()), dest);
      if (options.getCloudUsage() != null) {
        HashMap<Object, Object> exportMeta = Maps.newHashMap();
        exportMeta.put("useMultithreading", Boolean.toString(options.isUseMultithreading()));
        // The counters are included only when the summary has them.
        if (summary.currentCounter != null) {
          exportMeta.put("exportStatsCounter", summary.currentCounter);
        }
        ChiveUtils.writeObjectToFile(exportMeta, ChiveUtils.EXPORT_META_FILE);
        fs.copyFromLocalFile(true, true, new Path(ChiveUtils.EXPORT_META_FILE), parentDir);
      }
      return null;
    }
  }

}
