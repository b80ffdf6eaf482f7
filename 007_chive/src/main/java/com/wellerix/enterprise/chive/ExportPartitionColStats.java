/*
 * Runs, as one callable task, the export of column statistics for the given partitions of one
 * table through Exporter.recordPartitionColumnStatistics. Failures go through the base class's
 * table error handling; otherwise the task returns SUCCESS.
 */
package com.wellerix.enterprise.chive;

import java.util.List;

import org.apache.hadoop.hive.metastore.api.Table;

public class ExportPartitionColStats extends ExportTask {

  private Table table;
  private List<String> partitionNames;

  public ExportPartitionColStats(Table table, List<String> partitionNames) {
    this.table = table;
    this.partitionNames = partitionNames;
  }

  @Override
  public MTExporter.ExportStatus call() throws Exception {
    try {
      Exporter.recordPartitionColumnStatistics(getMetastore(), table, partitionNames, options, summary, protocol);
    } catch (Exception e) {
      return handleHiveTableException(e, table.getDbName(), table.getTableName());
    }
    return getExportStatus(Importer.Status.SUCCESS, table.getDbName(), table.getTableName());
  }
}
