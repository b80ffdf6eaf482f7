/*
 * Export task that records one table's column statistics through Exporter.recordTableColumnStats.
 */
package com.wellerix.enterprise.chive;

import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Exports the table-level column statistics of one table.
 */
public class ExportColStats extends ExportTask {
  private Table table;

  public ExportColStats(Table table) {
    this.table = table;
  }

  @Override
  public MTExporter.ExportStatus call() throws Exception {
    try {
      Exporter.recordTableColumnStats(getMetastore(), table, options, summary, protocol);
    } catch (Exception e) {
      // Every failure is turned into a returned status instead of propagating.
      return handleHiveTableException(e, table.getDbName(), table.getTableName());
    }
    return getExportStatus(Importer.Status.SUCCESS, table.getDbName(), table.getTableName());
  }
}
