// Stands in for the management server's API model class of the same name: the result of
// one HDFS snapshot-set run, written as the summary JSON.
package com.wellerix.api.model;

import java.util.List;

public class ApiHdfsSnapshotResult {

  private int processedPathCount;
  private List<String> processedPaths;
  private int unprocessedPathCount;
  private List<String> unprocessedPaths;
  private int createdSnapshotCount;
  private List<ApiHdfsSnapshot> createdSnapshots;
  private int deletedSnapshotCount;
  private List<ApiHdfsSnapshot> deletedSnapshots;
  private int creationErrorCount;
  private List<ApiHdfsSnapshotError> creationErrors;
  private int deletionErrorCount;
  private List<ApiHdfsSnapshotError> deletionErrors;

  public ApiHdfsSnapshotResult() {
  }

  public int getProcessedPathCount() {
    return processedPathCount;
  }

  public void setProcessedPathCount(int processedPathCount) {
    this.processedPathCount = processedPathCount;
  }

  public List<String> getProcessedPaths() {
    return processedPaths;
  }

  public void setProcessedPaths(List<String> processedPaths) {
    this.processedPaths = processedPaths;
  }

  public int getUnprocessedPathCount() {
    return unprocessedPathCount;
  }

  public void setUnprocessedPathCount(int unprocessedPathCount) {
    this.unprocessedPathCount = unprocessedPathCount;
  }

  public List<String> getUnprocessedPaths() {
    return unprocessedPaths;
  }

  public void setUnprocessedPaths(List<String> unprocessedPaths) {
    this.unprocessedPaths = unprocessedPaths;
  }

  public int getCreatedSnapshotCount() {
    return createdSnapshotCount;
  }

  public void setCreatedSnapshotCount(int createdSnapshotCount) {
    this.createdSnapshotCount = createdSnapshotCount;
  }

  public List<ApiHdfsSnapshot> getCreatedSnapshots() {
    return createdSnapshots;
  }

  public void setCreatedSnapshots(List<ApiHdfsSnapshot> createdSnapshots) {
    this.createdSnapshots = createdSnapshots;
  }

  public int getDeletedSnapshotCount() {
    return deletedSnapshotCount;
  }

  public void setDeletedSnapshotCount(int deletedSnapshotCount) {
    this.deletedSnapshotCount = deletedSnapshotCount;
  }

  public List<ApiHdfsSnapshot> getDeletedSnapshots() {
    return deletedSnapshots;
  }

  public void setDeletedSnapshots(List<ApiHdfsSnapshot> deletedSnapshots) {
    this.deletedSnapshots = deletedSnapshots;
  }

  public int getCreationErrorCount() {
    return creationErrorCount;
  }

  public void setCreationErrorCount(int creationErrorCount) {
    this.creationErrorCount = creationErrorCount;
  }

  public List<ApiHdfsSnapshotError> getCreationErrors() {
    return creationErrors;
  }

  public void setCreationErrors(List<ApiHdfsSnapshotError> creationErrors) {
    this.creationErrors = creationErrors;
  }

  public int getDeletionErrorCount() {
    return deletionErrorCount;
  }

  public void setDeletionErrorCount(int deletionErrorCount) {
    this.deletionErrorCount = deletionErrorCount;
  }

  public List<ApiHdfsSnapshotError> getDeletionErrors() {
    return deletionErrors;
  }

  public void setDeletionErrors(List<ApiHdfsSnapshotError> deletionErrors) {
    this.deletionErrors = deletionErrors;
  }
}
