// Stands in for the management server's API model class of the same name: an HDFS snapshot
// in the result of a snapshot-set run.
package com.wellerix.api.model;

import java.util.Date;

public class ApiHdfsSnapshot {

  private String path;
  private String snapshotName;
  private String snapshotPath;
  private Date creationTime;

  public ApiHdfsSnapshot() {
  }

  public ApiHdfsSnapshot(String path, String snapshotName, String snapshotPath) {
    this(path, snapshotName, snapshotPath, null);
  }

  public ApiHdfsSnapshot(String path, String snapshotName, String snapshotPath,
      Date creationTime) {
    this.path = path;
    this.snapshotName = snapshotName;
    this.snapshotPath = snapshotPath;
    this.creationTime = creationTime;
  }

  public String getPath() {
    return path;
  }

  public String getSnapshotName() {
    return snapshotName;
  }

  public String getSnapshotPath() {
    return snapshotPath;
  }

  public Date getCreationTime() {
    return creationTime;
  }
}
