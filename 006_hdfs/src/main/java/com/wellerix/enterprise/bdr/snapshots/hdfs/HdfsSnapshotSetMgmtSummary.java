/*
 * Collects the outcome of one snapshot run: processed and unprocessed paths, created and deleted
 * snapshots, and creation and deletion errors. Every method is synchronized, so one thread can
 * record results while another saves or checks them. initializeResults must run first, because the
 * add methods dereference the result lists it creates. saveSummaryImpl recomputes all counts from
 * the list sizes and writes the result as JSON.
 */
package com.wellerix.enterprise.bdr.snapshots.hdfs;

import com.wellerix.api.model.ApiHdfsSnapshot;
import com.wellerix.api.model.ApiHdfsSnapshotError;
import com.wellerix.api.model.ApiHdfsSnapshotResult;
import com.wellerix.enterprise.bdr.snapshots.common.SummaryBase;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Summary of the set of snapshots processed by the SnapshotSetMgr for a given
 * hdfs directory unit (ex. table, path).
 */
public class HdfsSnapshotSetMgmtSummary extends SummaryBase {

  /**
   * Null until initializeResults runs; hasErrors and saveSummaryImpl check for that case.
   */
  private ApiHdfsSnapshotResult result;
  /**
   * A set, so duplicate input paths collapse. Whatever is still here when saving counts as
   * unprocessed.
   */
  private Set<String> unprocessedPaths;

  /**
   * Initialize the summary with the input hdfs paths.
   */
  public synchronized void initializeResults(Collection<String> pathsToProcess) {
    // Calling this again discards everything recorded so far.
    result = new ApiHdfsSnapshotResult();
    unprocessedPaths = Sets.newHashSet(pathsToProcess); // Place holder for unprocessed paths.

    result.setProcessedPaths(new ArrayList<String>());
    result.setCreatedSnapshots(new ArrayList<ApiHdfsSnapshot>());
    result.setCreationErrors(new ArrayList<ApiHdfsSnapshotError>());
    result.setDeletedSnapshots(new ArrayList<ApiHdfsSnapshot>());
    result.setDeletionErrors(new ArrayList<ApiHdfsSnapshotError>());
  }

  public synchronized void addProcessedPath(String path) {
    result.getProcessedPaths().add(path);
    // Removing a path that was never in the set does nothing.
    unprocessedPaths.remove(path);
  }

  public synchronized void addCreatedSnapshot(String path, String snapshotName,
                                        String snapshotPath) {
    result.getCreatedSnapshots().add(new ApiHdfsSnapshot(path, snapshotName, snapshotPath));
  }

  public synchronized void addSnapshotCreationError(String path, String snapshotName,
                                              Exception error) {
    // Only the exception message is kept, not its stack trace.
    result.getCreationErrors().add(new ApiHdfsSnapshotError(path, snapshotName,
        error.getMessage()));
  }

  public synchronized void addDeletedSnapshot(String path, String snapshotName,
      String snapshotPath) {
    result.getDeletedSnapshots().add(new ApiHdfsSnapshot(path, snapshotName,
        snapshotPath));
  }

  public synchronized void addSnapshotDeletionError(String path, String snapshotName,
                                              Exception error) {
    result.getDeletionErrors().add(new ApiHdfsSnapshotError(path, snapshotName,
        error.getMessage()));
  }

  public synchronized boolean hasErrors() {
    if (result == null) {
      // An uninitialized summary counts as failed, so the caller can exit with a non-zero status.
      return true;
    }
    return !(result.getCreationErrors().isEmpty() &&
             result.getDeletionErrors().isEmpty());
  }

  @Override
  protected synchronized boolean saveSummaryImpl(File file) {
    if (result == null) { // Triggered before intialization.
      return false;
    }

    // Correct the summary counts before saving.
    result.setProcessedPathCount(result.getProcessedPaths().size());
    // Counts come from the current sizes on every save. For example, with 3 input paths and 1
    // processed, this writes processed 1 and unprocessed 2.
    result.setUnprocessedPathCount(unprocessedPaths.size());
    // Copying the set into an array gives a fixed list that later removals from the set do not
    // change.
    result.setUnprocessedPaths(Arrays.asList(
        unprocessedPaths.toArray(new String[unprocessedPaths.size()])));
    result.setCreatedSnapshotCount(result.getCreatedSnapshots().size());
    result.setCreationErrorCount(result.getCreationErrors().size());
    result.setDeletedSnapshotCount(result.getDeletedSnapshots().size());
    result.setDeletionErrorCount(result.getDeletionErrors().size());

    ObjectMapper mapper = new ObjectMapper();
    try {
      mapper.writeValue(file, result);
      return true;
    } catch (IOException e) {
      // Returns true only after a successful write; an IOException is rethrown unchecked.
      throw Throwables.propagate(e);
    }
  }
}
