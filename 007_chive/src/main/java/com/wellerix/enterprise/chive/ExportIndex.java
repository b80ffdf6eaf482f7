package com.wellerix.enterprise.chive;

import org.apache.hadoop.hive.metastore.api.Index;

/**
 * Exports one index together with its index table. The partitions and statistics of the index
 * table belong to the later phases, which keeps the order the multithreaded import expects.
 */
public class ExportIndex extends ExportTask {
  private String dbName;
  private String dbLocation;
  private Index idx;

  public ExportIndex(String dbName, String dbLocation, Index idx) {
    this.dbName = dbName;
    this.dbLocation = dbLocation;
    this.idx = idx;
  }

  @Override
  public MTExporter.ExportStatus call() throws Exception {
    try {
      Exporter.recordIndex(getMetastore(), summary, dbName, dbLocation, idx, protocol);
    } catch (Exception e) {
      return handleHiveTableException(e, dbName, idx.getOrigTableName());
    }
    return getExportStatus(Importer.Status.SUCCESS, dbName, idx.getOrigTableName());
  }
}
