package com.wellerix.enterprise.bdr.snapshots.hbase.util;

import com.google.common.base.Preconditions;

/**
 * Wrapper around HBase snapshot description.
 *
 */
public class HBaseSnapshotDescription {

  private final String name;
  private final String tableName;
  private final long creationTime;

  /**
   * @param name Snapshot name
   * @param tableName Table name
   * @param creationTime Creation time
   */
  public HBaseSnapshotDescription(String name, String tableName,
                                 long creationTime) {
     // Name and table must be non-null or IllegalArgumentException is thrown; creation time is not
     // checked.
     Preconditions.checkArgument(name != null);
     Preconditions.checkArgument(tableName != null);
     
     this.name = name;
     this.tableName = tableName;
     this.creationTime = creationTime;
  }

  public String getName() {
    return name;
  }

  public String getTableName() {
    return tableName;
  }

  public long getCreationTime() {
    return creationTime;
  }

}
