// Stands in for the management server's API model class of the same name: the result of
// one HBase snapshot-set run, written as the summary JSON.
package com.wellerix.api.model;

import java.util.List;

public class ApiHBaseSnapshotResult {

  private int processedTableCount;
  private List<String> processedTables;
  private int unprocessedTableCount;
  private List<String> unprocessedTables;
  private int createdSnapshotCount;
  private List<ApiHBaseSnapshot> createdSnapshots;
  private int deletedSnapshotCount;
  private List<ApiHBaseSnapshot> deletedSnapshots;
  private int creationErrorCount;
  private List<ApiHBaseSnapshotError> creationErrors;
  private int deletionErrorCount;
  private List<ApiHBaseSnapshotError> deletionErrors;

  public ApiHBaseSnapshotResult() {
  }

  public int getProcessedTableCount() {
    return processedTableCount;
  }

  public void setProcessedTableCount(int processedTableCount) {
    this.processedTableCount = processedTableCount;
  }

  public List<String> getProcessedTables() {
    return processedTables;
  }

  public void setProcessedTables(List<String> processedTables) {
    this.processedTables = processedTables;
  }

  public int getUnprocessedTableCount() {
    return unprocessedTableCount;
  }

  public void setUnprocessedTableCount(int unprocessedTableCount) {
    this.unprocessedTableCount = unprocessedTableCount;
  }

  public List<String> getUnprocessedTables() {
    return unprocessedTables;
  }

  public void setUnprocessedTables(List<String> unprocessedTables) {
    this.unprocessedTables = unprocessedTables;
  }

  public int getCreatedSnapshotCount() {
    return createdSnapshotCount;
  }

  public void setCreatedSnapshotCount(int createdSnapshotCount) {
    this.createdSnapshotCount = createdSnapshotCount;
  }

  public List<ApiHBaseSnapshot> getCreatedSnapshots() {
    return createdSnapshots;
  }

  public void setCreatedSnapshots(List<ApiHBaseSnapshot> createdSnapshots) {
    this.createdSnapshots = createdSnapshots;
  }

  public int getDeletedSnapshotCount() {
    return deletedSnapshotCount;
  }

  public void setDeletedSnapshotCount(int deletedSnapshotCount) {
    this.deletedSnapshotCount = deletedSnapshotCount;
  }

  public List<ApiHBaseSnapshot> getDeletedSnapshots() {
    return deletedSnapshots;
  }

  public void setDeletedSnapshots(List<ApiHBaseSnapshot> deletedSnapshots) {
    this.deletedSnapshots = deletedSnapshots;
  }

  public int getCreationErrorCount() {
    return creationErrorCount;
  }

  public void setCreationErrorCount(int creationErrorCount) {
    this.creationErrorCount = creationErrorCount;
  }

  public List<ApiHBaseSnapshotError> getCreationErrors() {
    return creationErrors;
  }

  public void setCreationErrors(List<ApiHBaseSnapshotError> creationErrors) {
    this.creationErrors = creationErrors;
  }

  public int getDeletionErrorCount() {
    return deletionErrorCount;
  }

  public void setDeletionErrorCount(int deletionErrorCount) {
    this.deletionErrorCount = deletionErrorCount;
  }

  public List<ApiHBaseSnapshotError> getDeletionErrors() {
    return deletionErrors;
  }

  public void setDeletionErrors(List<ApiHBaseSnapshotError> deletionErrors) {
    this.deletionErrors = deletionErrors;
  }
}
