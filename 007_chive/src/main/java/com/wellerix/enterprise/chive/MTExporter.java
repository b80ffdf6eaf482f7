/*
 * Exports Hive metastore contents by running export tasks on a thread pool through a completion
 * service, in phases that each end with a wait until every submitted task has finished. Databases
 * run first, then tables of databases that did not fail, then indexes (except in a CDH7 context),
 * then partitions, functions and Impala metadata, then column statistics. Failed database names
 * and failed "db.table" keys collected while waiting are used to skip work in later phases.
 * submitTask counts submissions, and waitForTaskCompletion drains results until a shared completed
 * count catches up. Drop infos are recorded last in every case.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.impala.CatalogServiceClient;
import com.wellerix.enterprise.chive.impala.ExportImpalaMetadata;
import com.wellerix.enterprise.chive.impala.ImpalaExporter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Index;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.UnknownTableException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Exports information about existing Hive databases using a pool of export
 * tasks
 */
public class MTExporter extends Exporter {
  /**
   * Looked up by database name only after the database phase has been waited on. The location is
   * passed on to table, index and partition work, and a missing entry is passed along as null.
   */
  static Map<String, String> dbLocationMap = new ConcurrentHashMap<String, String>();

  /**
   * Created in execute, and recordPartitions and recordIndexesForTable submit to it, so those
   * overrides may only run once execute has set it.
   */
  private ExecutorCompletionService<ExportStatus> ecs;
  /**
   * Raised only by submitTask and compared against the completed count in waitForTaskCompletion.
   */
  private AtomicLong submittedTasks;

  /**
   * Result of one export task. type holds the simple class name of the task, and
   * waitForTaskCompletion uses it to decide what an error or success means.
   */
  public static class ExportStatus {
    Importer.Status status;
    String type;
    ChiveUtils.HiveObjectInfo hiveInfo;
    String error;
    JobSummary.ErrorType errorType;

    /**
     * Used for outcomes that carry no error text or error type; both are left null.
     */
    public ExportStatus(Importer.Status status, String type,
        ChiveUtils.HiveObjectInfo hiveInfo) {
      this(status, type, hiveInfo, null, null);
    }

    public ExportStatus(Importer.Status status, String type,
        ChiveUtils.HiveObjectInfo hiveInfo, String error,
        JobSummary.ErrorType errorType) {
      this.status = status;
      this.type = type;
      this.hiveInfo = hiveInfo;
      this.error = error;
      this.errorType = errorType;
    }
  }

  /**
   * Passes null for both the metastore client and the Impala catalog service, so the superclass
   * decides how to obtain them.
   */
  MTExporter(ChiveOptions options, JobSummary summary)
      throws IOException, MetaException {
    this(options, summary, null, null);
  }

  @VisibleForTesting
  public MTExporter(ChiveOptions options, JobSummary summary,
      IMetaStoreClient client, CatalogServiceClient impalaCatSvc)
      throws IOException, MetaException {
    super(options, summary, client, impalaCatSvc);
  }

  @SuppressWarnings("resource")
  @Override
  protected void execute(JobSummary summary) throws Exception {

    // With no databases every phase is skipped, but drop infos below are still recorded.
    Collection<String> databasesToExport = getDatabases();

    if (!databasesToExport.isEmpty()) {
      CatalogServiceClient impalaCatSvc = getCatalogService();
      // Impala metadata is exported only when a catalog service is available, and the client is
      // set statically before any task is submitted.
      boolean exportImpalaMetadata = impalaCatSvc != null;

      if (exportImpalaMetadata) {
        ExportImpalaMetadata.setCatalogServiceClient(impalaCatSvc);
      }

      ThreadPoolExecutor exe = createThreadPool();
      ecs = new ExecutorCompletionService<ExportStatus>(exe);
      // A single completed counter is shared by every phase, so both counts keep growing across
      // waits and each wait drains only the newly submitted work.
      AtomicLong completedTasks = new AtomicLong(0);
      submittedTasks = new AtomicLong(0);

      // Static task setup must happen before the first submitTask, because the tasks run on pool
      // threads.
      ExportTask.initialize(options, summary, protocolSink, this);
      ExportTask.setMetastoreLocal(metastore);
      // initialize dbTableMap and dbFunctionMap
      Map<String, Collection<String>> dbTableMap = Maps.newHashMap();
      Map<String, List<String>> dbFunctionMap = Maps.newHashMap();
      Set<String> failedDbs = Sets.newHashSet();
      Set<String> failedOrIgnoredTables = Sets.newHashSet();

      // Table and function names are listed on this thread. When functions are skipped, the null
      // list leaves no map entry, so no function tasks are submitted later.
      for (String dbName : databasesToExport) {
        Collection<String> tables = getTables(dbName);
        System.err.println("skipHiveFunction: " + options.getSkipHiveFunction());
        List<String> functions = (options.getSkipHiveFunction() ? null :
            cdh53Utils.getHiveFunctions(metastore, dbName));
        dbTableMap.put(dbName, tables);
        if (functions != null)
          dbFunctionMap.put(dbName, functions);
        submitTask(ecs, new ExportDatabase(dbName));
      }
      // Database failures are gathered by name here, so their tables are never scheduled.
      waitForTaskCompletion(exe, ecs, completedTasks, failedDbs);

      for (String dbName : databasesToExport) {
        if (dbTableMap.containsKey(dbName) && !failedDbs.contains(dbName)) {
          String dbLocation = dbLocationMap.get(dbName);
          Collection<String> tables = dbTableMap.get(dbName);
          if (tables != null) {
            for (String tableName : tables) {
              submitTask(ecs, new ExportTable(dbName, dbLocation, tableName));
            }
          }
        }
      }
      // Table failures are stored as "db.table" keys, which shouldProcessTable checks in every
      // later phase.
      waitForTaskCompletion(exe, ecs, completedTasks, failedOrIgnoredTables);

      // Indexes are not exported in a CDH7 context. Elsewhere the table fetch only confirms that
      // the table can still be read before its indexes are listed.
      if (!VersionChecker.isContextCdh7()) {
        for (String dbName : databasesToExport) {
          if (dbTableMap.containsKey(dbName) && !failedDbs.contains(dbName)) {
            Collection<String> tables = dbTableMap.get(dbName);
            if (tables != null) {
              String dbLocation = dbLocationMap.get(dbName);
              for (String tableName : tables) {
                Table table = shouldProcessTable(metastore, dbName, tableName,
                    failedOrIgnoredTables, summary, options);
                if (table == null) {
                  continue;
                }

                recordIndexesForTable(metastore, summary, dbName, dbLocation,
                    tableName, options, protocolSink);
              }
            }
          }
        }
      }
      // Null is passed as the failed set because no database or table tasks are pending now, so no
      // failure is ever added to it.
      waitForTaskCompletion(exe, ecs, completedTasks, null);

      for (String dbName : databasesToExport) {
        if (dbTableMap.containsKey(dbName) && !failedDbs.contains(dbName)) {
          Collection<String> tables = dbTableMap.get(dbName);
          if (tables != null) {
            String dbLocation = dbLocationMap.get(dbName);
            for (String tableName : tables) {
              Table table = shouldProcessTable(metastore, dbName, tableName,
                  failedOrIgnoredTables, summary, options);
              if (table == null) {
                continue;
              }

              // Partition batches reach the pool through the recordPartitions override below.
              recordPartitionsForTable(metastore, summary, dbLocation, table,
                  options, protocolSink);
            }
          }
          List<String> functions = dbFunctionMap.get(dbName);
          if (functions != null) {
            for (String functionName : functions) {
              submitTask(ecs, new ExportFunction(dbName, functionName));
            }
          }
          if (exportImpalaMetadata) {
            ImpalaExporter.recordMetadataForDB(dbName, impalaCatSvc, summary,
                protocolSink);
          }
        }
      }
      waitForTaskCompletion(exe, ecs, completedTasks, null);
      // Each table that is still readable gets one table-level statistics task, plus
      // partition-statistics batches if it is partitioned.
      for (String dbName : databasesToExport) {
        if (dbTableMap.containsKey(dbName) && !failedDbs.contains(dbName)) {
          Collection<String> tables = dbTableMap.get(dbName);
          if (tables != null) {
            for (String tableName : tables) {
              Table table = shouldProcessTable(metastore, dbName, tableName,
                  failedOrIgnoredTables, summary, options);
              if (table == null) {
                continue;
              }
              submitTask(ecs, new ExportColStats(table));

              recordPartitionsColumnStatisticsForTable(metastore, summary,
                  table, options, protocolSink);
            }
          }
        }
      }
      waitForTaskCompletion(exe, ecs, completedTasks, null);
    }

    // Runs whether or not any databases were exported, and marks the summary when at least one
    // drop was recorded.
    for (DropInfo dropInfo : getDropInfos()) {
      Exporter.recordDropInfo(dropInfo, protocolSink);
      summary.hasDropInfo = true;
    }
  }

  /**
   * Polls one minute at a time until the completed count reaches the submitted count. Database and
   * table errors are recorded in failedSet, and successful functions and tables are added to the
   * summary. A task that throws is counted as completed and its exception goes to the summary
   * rather than the failed set.
   */
  private void waitForTaskCompletion(ThreadPoolExecutor exe,
      ExecutorCompletionService<ExportStatus> ecs, AtomicLong completedTasks,
      Set<String> failedSet) {
    int timeCounter = 0;
    while (completedTasks.get() < submittedTasks.get()) {
      timeCounter++;
      try {
        Future<ExportStatus> future = ecs.poll(1, TimeUnit.MINUTES);
        if (future != null) {
          timeCounter = 0;
          // The count goes up before get so that a task that threw still counts; otherwise the
          // loop could never end.
          completedTasks.incrementAndGet();

          try {
            ExportStatus exportStatus = future.get();
            if (exportStatus != null) {
              if (Importer.Status.ERROR.equals(exportStatus.status)) {
                if (ExportDatabase.class.getSimpleName()
                    .equals(exportStatus.type)) {
                  failedSet.add(exportStatus.hiveInfo.getDbName());

                } else if (ExportTable.class.getSimpleName()
                    .equals(exportStatus.type)) {
                  // Failed tables are keyed by "db.table", so a same-named table in another
                  // database still goes through the later phases.
                  failedSet.add(exportStatus.hiveInfo.getDbName() + "."
                      + exportStatus.hiveInfo.getTableName());

                }
              } else if (Importer.Status.SUCCESS.equals(exportStatus.status)) {
                if (ExportFunction.class.getSimpleName()
                    .equals(exportStatus.type)) {
                  // For function tasks the function name travels in the table-name slot of
                  // hiveInfo.
                  summary.addHiveFunction(exportStatus.hiveInfo.getDbName(),
                      exportStatus.hiveInfo.getTableName());
                } else if (ExportTable.class.getSimpleName()
                    .equals(exportStatus.type)) {
                  // Only tables whose export succeeded are added to the summary.
                  summary.addTable(exportStatus.hiveInfo.getDbName(),
                      exportStatus.hiveInfo.getTableName());
                }
              }
            }
          } catch (ExecutionException e) {
            summary.addError(e);
            e.printStackTrace();
          }
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag before aborting the export.
        Thread.currentThread().interrupt();
        throw new IllegalStateException("Export interrupted", e);
      }
      // give up after 30 consecutive one-minute polls without progress
      if (timeCounter > 30) {
        // The counter is raised before each poll and reset on any result, so about 31 empty
        // minutes in a row end the export here.
        throw new IllegalStateException("Export phase is stuck, "
            + "Submitted tasks: " + submittedTasks.get() + " Completed Tasks: "
            + completedTasks.get());
      }
    }

    System.err.println(
        "Submitted tasks: " + submittedTasks.get() + " Completed Tasks: "
            + completedTasks.get());
  }

  @Override
  protected void recordPartitions(IMetaStoreClient metastore,
      JobSummary summary, String dbLocation, Table table,
      List<String> partitionList, ChiveOptions options, TProtocol protocol)
      throws NoSuchObjectException, MetaException, TException {
    // Submits the partition list as one task instead of recording it on this thread.
    submitTask(ecs, new ExportPartition(dbLocation, table, partitionList));
  }

  @Override
  protected void recordIndexesForTable(IMetaStoreClient metastore,
      JobSummary summary, String dbName, String dbLocation, String tableName,
      ChiveOptions options, TProtocol protocol)
      throws NoSuchObjectException, MetaException, TException, IOException,
      UnknownTableException {
    // A maximum of -1 asks the metastore for all indexes of the table. Each index becomes its own
    // task.
    List<Index> indices = metastore
        .listIndexes(dbName, tableName, (short) -1);
    for (Index idx : indices) {
      submitTask(ecs, new ExportIndex(dbName, dbLocation, idx));
    }
  }

  /**
   * Returns null when the table failed earlier or can no longer be fetched. A missing table counts
   * as an error only in a non-incremental export; an incremental run just logs it and skips it.
   */
  private Table shouldProcessTable(IMetaStoreClient metastore, String dbName,
      String tableName, Set<String> failedTables, JobSummary summary,
      ChiveOptions options) throws TException {
    if (failedTables.contains(dbName + "." + tableName)) {
      return null;
    }
    try {
      return metastore.getTable(dbName, tableName);
    } catch (MetaException me) {
      summary.addError(dbName, tableName, me.getMessage(),
          JobSummary.ErrorType.TABLE_META_ERROR);
    } catch (NoSuchObjectException nsoe) {
      if (!options.isIncremental()) {
        summary.addError(dbName, tableName, nsoe.getMessage(),
            JobSummary.ErrorType.TABLE_NOTFOUND_ERROR);
      } else {
        System.err.println("Not able to find table: " + dbName + "." + tableName
            + ", skipping...");
      }
    }
    return null;
  }

  private void recordPartitionsColumnStatisticsForTable(
      IMetaStoreClient metastore, JobSummary summary, Table table,
      ChiveOptions options, TProtocol protocol)
      throws TException, NoSuchObjectException, MetaException {
    // Unpartitioned tables get no partition-statistics tasks.
    if ((table.getPartitionKeys() == null)
        || (table.getPartitionKeys().isEmpty())) {
      return;
    }
    List<String> partitionNames = getPartitionNamesImpl(metastore, table);
    int maxListSize = options.getMaxPartitionListSize();
    // Splits the names into batches of at most maxListSize. For example, 2500 names with a size of
    // 1000 give the ranges [0,1000), [1000,2000) and [2000,2500), which makes three tasks.
    for (int start = 0; start < partitionNames.size(); start += maxListSize) {
      int end = Math.min(start + maxListSize, partitionNames.size());
      submitTask(ecs, new ExportPartitionColStats(table,
          partitionNames.subList(start, end)));
    }
  }

  private void submitTask(ExecutorCompletionService<ExportStatus> ecs,
      ExportTask task) {
    // Every submission goes through here so that the submitted count matches the number of futures
    // the completion service will yield.
    ecs.submit(task);
    submittedTasks.incrementAndGet();
  }
}
