/*
 * Imports one exported column-statistics object into the destination metastore as a task. call
 * wraps handleColumnStatistics and turns any exception into an ERROR status recorded in the shared
 * job summary. Dry runs and filtered-out tables are ignored. In a CDH7 context an engine name is
 * read from the HIVE_REPL_STATS_ENGINE environment variable, falling back to "unknown", and is set
 * on the statistics through reflection when none is present. Table-level stats are then written
 * directly, and partition-level ones only when partition updates are enabled.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.Importer.Status;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.ColumnStatistics;
import org.apache.thrift.TException;

/**
 * Represents a ColumnStatistics import.
 */
public class ImportColumnStats extends ImportTask {

  private ColumnStatistics colStats;

  /**
   * Only these exact, case-sensitive values of the environment variable are accepted; any other
   * value leaves the engine as unknownEngine.
   */
  static private String[] engines = {"hive", "impala", "spark"};
  static private String unknownEngine = "unknown";
  /**
   * Static, so it is shared by every task: once the first task prints the missing-engine warning,
   * later tasks skip it.
   */
  static private Boolean logUnknownEngine = false;

  public ImportColumnStats(ColumnStatistics colStats) {
    this.colStats = colStats;
  }

  @Override
  public MTImporter.ImportStatus call() throws Exception {
    ChiveUtils.HiveObjectInfo hiveInfo =
        new ChiveUtils.HiveObjectInfo(colStats.getStatsDesc().getDbName(), colStats.getStatsDesc().getTableName());
    Status status = null;
    try {
      status = handleColumnStatistics(getMetastore(), colStats, options, summary);
    } catch (Exception e) {
      e.printStackTrace();
      status = Status.ERROR;
      summary.addError(hiveInfo,e);
    }
    return new MTImporter.ImportStatus(hiveInfo, this.getClass().getSimpleName(), status);
  }

  public static Status handleColumnStatistics(IMetaStoreClient metaStore,
    ColumnStatistics colStats, ChiveOptions options, JobSummary summary) throws TException {
    if (options.isDryRun()) {
      return Status.IGNORED;
    }

    String dbName = colStats.getStatsDesc().getDbName();
    String tblName = colStats.getStatsDesc().getTableName();
    if (!options.shouldProcessTable(dbName, tblName)) {
      return Status.IGNORED;
    }

    if (VersionChecker.isContextCdh7()) {
      String statsEngine = unknownEngine;
      String envHiveReplStatsEngine = "HIVE_REPL_STATS_ENGINE";
      if (System.getenv().get(envHiveReplStatsEngine) != null) {
        for (String engine: engines) {
          if (System.getenv().get(envHiveReplStatsEngine).equals(engine)) {
            statsEngine = engine;
            break;
          }
        }
      }

      if (!logUnknownEngine && statsEngine.equalsIgnoreCase(unknownEngine)) {
        logUnknownEngine = true;
        System.err.println("Hive Replication stats engine is not set.");
      }

      // Set the engine if it is not present for ColumnStatistics object.
      Boolean isSetEngine = ReflectionUtils.executeMethod(
        ReflectionUtils.isSetColumnStatsEngine(true), colStats);

      // An engine already present on the statistics is kept; only an unset engine receives
      // statsEngine.
      if (!isSetEngine) {
        ReflectionUtils.executeMethod(ReflectionUtils.setColumnStatsEngine(true), colStats, statsEngine);
      }
    }

    // TODO: Compare existing stats against what's there?
    if (colStats.getStatsDesc().isIsTblLevel()) {
      metaStore.updateTableColumnStatistics(colStats);
    } else if(options.getUpdatePartitions()) {
      // Partition-level stats with partition updates disabled are not written, yet the method
      // still reports SUCCESS.
      metaStore.updatePartitionColumnStatistics(colStats);
    }
    return Status.SUCCESS;
  }
}
