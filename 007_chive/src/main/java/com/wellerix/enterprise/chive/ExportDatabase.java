package com.wellerix.enterprise.chive;

import org.apache.hadoop.hive.metastore.api.Database;

/**
 * Exports one database and records its location for the later table phases.
 */
public class ExportDatabase extends ExportTask {
  private String dbName;

  public ExportDatabase(String dbName) {
    this.dbName = dbName;
  }

  @Override
  public MTExporter.ExportStatus call() throws Exception {
    // recordDatabase has already put any failure into the summary when it returns null.
    Database db = Exporter.recordDatabase(getMetastore(), dbName, options, summary, protocol);
    if (db == null) {
      return getExportStatus(Importer.Status.ERROR, dbName, null);
    }
    MTExporter.dbLocationMap.put(dbName, db.getLocationUri());
    return getExportStatus(Importer.Status.SUCCESS, dbName, null);
  }
}
