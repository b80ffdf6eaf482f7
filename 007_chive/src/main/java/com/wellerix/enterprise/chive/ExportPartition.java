/*
 * Runs, as one callable task, the export of a named set of a table's partitions through
 * Exporter.recordPartitionList, using this thread's metastore client and the state shared through
 * ExportTask.
 */
package com.wellerix.enterprise.chive;

import java.util.List;

import org.apache.hadoop.hive.metastore.api.Table;

public class ExportPartition extends ExportTask {
  private String dbLocation;
  private Table table;
  private List<String> partitionNames;

  public ExportPartition(String dbLocation, Table table, List<String> partitionNames) {
    this.dbLocation = dbLocation;
    this.table = table;
    this.partitionNames = partitionNames;
  }

  @Override
  public MTExporter.ExportStatus call() throws Exception {
    try {
      Exporter.recordPartitionList(getMetastore(), summary, dbLocation, table, partitionNames, false, options, protocol);
    } catch (Exception e) {
      // The base class classifies and records the failure, and rethrows any failure it cannot
      // classify.
      return handleHiveTableException(e, table.getDbName(), table.getTableName());
    }
    return getExportStatus(Importer.Status.SUCCESS, table.getDbName(), table.getTableName());
  }
}
