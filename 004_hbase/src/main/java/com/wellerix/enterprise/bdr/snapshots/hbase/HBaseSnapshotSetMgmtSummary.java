/*
 * Collects the outcome of a run that creates and deletes HBase snapshots into one
 * ApiHBaseSnapshotResult and writes it to a file as JSON. initializeResults must run first: it
 * builds the result with empty lists and a set of every table still pending. The add methods then
 * append entries, and addProcessedTable also removes the table from that pending set.
 * saveSummaryImpl derives all counts and the pending-table list from this state before writing.
 * Every method is synchronized on the instance, so recording from one thread and saving from
 * another never interleave within a call.
 */
package com.wellerix.enterprise.bdr.snapshots.hbase;

import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.model.ApiHBaseSnapshotError;
import com.wellerix.api.model.ApiHBaseSnapshotResult;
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

public class HBaseSnapshotSetMgmtSummary extends SummaryBase {

  /**
   * Stays null until initializeResults runs, and the add methods fail on it before then; hasErrors
   * and saveSummaryImpl handle the null case themselves.
   */
  private ApiHBaseSnapshotResult result;
  private Set<String> unprocessedTables;

  /**
   * (Re)initializes the state of this summary.
   * All tables passed in start out as unprocessed. Access to the internal
   * data-structures is synchronized, but calls from multiple threads without
   * additional synchronization give no consistency guarantees beyond that.
   */
  public synchronized void initializeResults(Collection<String> tablesForSnapshotCreation,
                                             Collection<String> tablesForSnapshotDeletion) {

    result = new ApiHBaseSnapshotResult();
    unprocessedTables = Sets.newHashSet(tablesForSnapshotCreation); // makes a copy
    // Because the pending tables are a set, a table listed for both creation and deletion is
    // counted once.
    unprocessedTables.addAll(tablesForSnapshotDeletion);

    result.setProcessedTables(new ArrayList<String>());
    result.setCreatedSnapshots(new ArrayList<ApiHBaseSnapshot>());
    result.setCreationErrors(new ArrayList<ApiHBaseSnapshotError>());
    result.setDeletedSnapshots(new ArrayList<ApiHBaseSnapshot>());
    result.setDeletionErrors(new ArrayList<ApiHBaseSnapshotError>());
  }

  public synchronized void addProcessedTable(String tableName) {
    result.getProcessedTables().add(tableName);
    // Removing a table that is not pending changes nothing, but the processed list still grows, so
    // a table added twice is counted twice as processed.
    unprocessedTables.remove(tableName);
  }

  public synchronized void addCreatedSnapshot(String tableName, String snapshotName,
                                              ApiHBaseSnapshot.Storage storage) {
    result.getCreatedSnapshots()
        .add(new ApiHBaseSnapshot(snapshotName, tableName, null, storage));
  }

  public synchronized void addSnapshotCreationError(
      String tableName, String snapshotName, ApiHBaseSnapshot.Storage storage, Exception error) {
    // Only the exception message is kept, and the stack trace is dropped; an exception without a
    // message is stored with a null message.
    result.getCreationErrors()
        .add(new ApiHBaseSnapshotError(
            tableName, snapshotName, storage, error.getMessage()));
  }

  public synchronized void addDeletedSnapshot(String tableName, String snapshotName,
      ApiHBaseSnapshot.Storage storage) {
    result.getDeletedSnapshots()
        .add(new ApiHBaseSnapshot(snapshotName, tableName, null, storage));
  }

  public synchronized void addSnapshotDeletionError(
      String tableName, String snapshotName, ApiHBaseSnapshot.Storage storage, Exception error) {
    result.getDeletionErrors()
        .add(new ApiHBaseSnapshotError(tableName, snapshotName, storage, error.getMessage()));
  }

  /**
   * A summary that was never initialized counts as failed, which makes Main exit with status 1.
   */
  public synchronized boolean hasErrors() {
    return (result == null)
        || !result.getCreationErrors().isEmpty()
        || !result.getDeletionErrors().isEmpty();
  }

  protected synchronized boolean saveSummaryImpl(File file) {

    // Nothing is written and false is returned until initializeResults has run.
    if (result == null) {
      return false;
    }

    // All counts are recomputed on each save, so periodic saves show the latest progress; for
    // example, 3 of 5 tables processed gives a processed count of 3 and an unprocessed count of 2.
    result.setProcessedTableCount(result.getProcessedTables().size());
    result.setUnprocessedTableCount(unprocessedTables.size());
    // The list is built from the set at save time, in no defined order.
    result.setUnprocessedTables(Arrays.asList(unprocessedTables.toArray(
        new String[unprocessedTables.size()])));

    result.setCreatedSnapshotCount(result.getCreatedSnapshots().size());
    result.setCreationErrorCount(result.getCreationErrors().size());
    result.setDeletedSnapshotCount(result.getDeletedSnapshots().size());
    result.setDeletionErrorCount(result.getDeletionErrors().size());

    ObjectMapper mapper = new ObjectMapper();
    try {
      mapper.writeValue(file, result);
    } catch (IOException e) {
      // Guava's Throwables.propagate wraps the checked IOException in a RuntimeException, so a
      // failed write escapes as an unchecked exception.
      throw Throwables.propagate(e);
    }
    return true;
  }
}
