// Stands in for the management server's API model class of the same name: an error on one
// HDFS snapshot in the result of a snapshot-set run.
package com.wellerix.api.model;

public class ApiHdfsSnapshotError {

  private String path;
  private String snapshotName;
  private String error;

  public ApiHdfsSnapshotError() {
  }

  public ApiHdfsSnapshotError(String path, String snapshotName, String error) {
    this.path = path;
    this.snapshotName = snapshotName;
    this.error = error;
  }

  public String getPath() {
    return path;
  }

  public String getSnapshotName() {
    return snapshotName;
  }

  public String getError() {
    return error;
  }
}
