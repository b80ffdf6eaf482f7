// Stands in for the management server's API model class of the same name: an error on one
// HBase snapshot in the result of a snapshot-set run.
package com.wellerix.api.model;

public class ApiHBaseSnapshotError {

  private String tableName;
  private String snapshotName;
  private ApiHBaseSnapshot.Storage storage;
  private String error;

  public ApiHBaseSnapshotError() {
  }

  public ApiHBaseSnapshotError(String tableName, String snapshotName,
      ApiHBaseSnapshot.Storage storage, String error) {
    this.tableName = tableName;
    this.snapshotName = snapshotName;
    this.storage = storage;
    this.error = error;
  }

  public String getTableName() {
    return tableName;
  }

  public String getSnapshotName() {
    return snapshotName;
  }

  public ApiHBaseSnapshot.Storage getStorage() {
    return storage;
  }

  public String getError() {
    return error;
  }
}
