// Stands in for the management server's API model class of the same name: an HBase snapshot
// in the result of a snapshot-set run.
package com.wellerix.api.model;

import java.util.Date;

public class ApiHBaseSnapshot {

  public enum Storage { LOCAL, REMOTE_S3 }

  private String snapshotName;
  private String tableName;
  private Date creationTime;
  private Storage storage;

  public ApiHBaseSnapshot() {
  }

  public ApiHBaseSnapshot(String snapshotName, String tableName, Date creationTime,
      Storage storage) {
    this.snapshotName = snapshotName;
    this.tableName = tableName;
    this.creationTime = creationTime;
    this.storage = storage;
  }

  public String getSnapshotName() {
    return snapshotName;
  }

  public String getTableName() {
    return tableName;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public Storage getStorage() {
    return storage;
  }
}
