/*
 * Runs, as one callable task, the export of one table through Exporter.recordTable, which also
 * receives the database location and the shared summary, options and protocol.
 */
package com.wellerix.enterprise.chive;

import org.apache.hadoop.hive.metastore.api.Table;

public class ExportTable extends ExportTask {
  private String dbName;
  private String dbLocation;
  private String tableName;

  public ExportTable(String dbName, String dbLocation, String tableName) {
    this.dbName = dbName;
    this.dbLocation = dbLocation;
    this.tableName = tableName;
  }

  @Override
  public MTExporter.ExportStatus call() throws Exception {
    try {
      Table table = Exporter.recordTable(getMetastore(), dbName, dbLocation, tableName, summary, options, protocol);
      // A null result from recordTable is reported as IGNORED rather than SUCCESS, and no error is
      // added to the summary.
      if(table == null) {
        return getExportStatus(Importer.Status.IGNORED, dbName, tableName);
      }
    } catch (Exception e) {
      return handleHiveTableException(e, dbName, tableName);
    }

    return getExportStatus(Importer.Status.SUCCESS, dbName, tableName);
  }
}
