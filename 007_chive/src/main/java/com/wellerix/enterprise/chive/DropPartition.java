/*
 * Import task that drops the partitions of one table whose value lists are missing from allowed.
 * Only the names passed in are examined, so partitions outside partNames stay untouched. call
 * turns any failure, including getting the metastore, into an ERROR status plus a summary error
 * instead of throwing.
 */
package com.wellerix.enterprise.chive;

import java.util.List;
import java.util.Set;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.Warehouse;

/**
 * Drops the partitions of a table that the export no longer holds.
 */
public class DropPartition extends ImportTask {
  private String dbName;
  private String tableName;
  private List<String> partNames;
  private Set<List<String>> allowed;

  public DropPartition(String dbName, String tableName, List<String> partNames,
      Set<List<String>> allowed) {
    this.dbName = dbName;
    this.tableName = tableName;
    this.partNames = partNames;
    this.allowed = allowed;
  }

  @Override
  public MTImporter.ImportStatus call() throws Exception {
    ChiveUtils.HiveObjectInfo hiveInfo = new ChiveUtils.HiveObjectInfo(dbName, tableName);
    Importer.Status status;
    try {
      dropPartitions(getMetastore(), dbName, tableName, partNames, allowed);
      status = Importer.Status.SUCCESS;
    } catch (Exception e) {
      e.printStackTrace();
      status = Importer.Status.ERROR;
      summary.addError(hiveInfo, e);
    }
    return new MTImporter.ImportStatus(hiveInfo, this.getClass().getSimpleName(), status);
  }

  /**
   * Drops, keeping their data, the named partitions whose values are not in allowed.
   */
  public static void dropPartitions(IMetaStoreClient metastore, String dbName, String tableName,
      List<String> partNames, Set<List<String>> allowed) throws Exception {
    for (String partName : partNames) {
      // For example "region=eu/tier=gold" becomes [eu, gold]; allowed is matched by list equality,
      // so its lists must follow the partition-key order, as ChiveUtils.getPartitionValues
      // produces.
      List<String> values = Warehouse.getPartValuesFromPartName(partName);
      if (!allowed.contains(values)) {
        metastore.dropPartition(dbName, tableName, values, false);
      }
    }
  }
}
