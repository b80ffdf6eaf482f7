/*
 * Import task that removes the indexes on one table whose names are missing from the allowed set.
 * call wraps the static dropIndex so that failures inside it do not propagate. Instead it reports
 * ERROR, records the exception in the summary and still returns a status named after this class.
 */
package com.wellerix.enterprise.chive;

import java.util.Set;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Index;

/**
 * Drops the indexes of a table that the export no longer holds.
 */
public class DropIndex extends ImportTask {
  private String dbName;
  private String tableName;
  private Set<String> allowed;

  public DropIndex(String dbName, String tableName, Set<String> allowed) {
    this.dbName = dbName;
    this.tableName = tableName;
    this.allowed = allowed;
  }

  @Override
  public MTImporter.ImportStatus call() throws Exception {
    ChiveUtils.HiveObjectInfo hiveInfo = new ChiveUtils.HiveObjectInfo(dbName, tableName);
    Importer.Status status;
    try {
      dropIndex(getMetastore(), dbName, tableName, allowed);
      status = Importer.Status.SUCCESS;
    } catch (Exception e) {
      e.printStackTrace();
      status = Importer.Status.ERROR;
      summary.addError(hiveInfo, e);
    }
    return new MTImporter.ImportStatus(hiveInfo, this.getClass().getSimpleName(), status);
  }

  /**
   * Drops, keeping their data, the indexes of the table whose names are not in allowed.
   */
  public static void dropIndex(IMetaStoreClient metastore, String dbName, String tableName,
      Set<String> allowed) throws Exception {
    // An empty allowed set drops every listed index.
    for (Index idx : metastore.listIndexes(dbName, tableName, (short) -1)) {
      if (!allowed.contains(idx.getIndexName())) {
        metastore.dropIndex(dbName, tableName, idx.getIndexName(), false);
      }
    }
  }
}
