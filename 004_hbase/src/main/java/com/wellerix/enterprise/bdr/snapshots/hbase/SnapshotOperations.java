/*
 * Runs single-snapshot actions against HBase through an Admin handle and a RemoteSnapshotUtils
 * helper, logging the start, completion and any failure of each. Create always goes through Admin.
 * Delete uses the helper when a remote directory is given and uses Admin otherwise. Export always
 * uses the helper, passing the configuration that was taken from Admin at construction. Each
 * method logs a failure with the snapshot and table names, then rethrows the same exception so the
 * caller decides how to record it.
 */
package com.wellerix.enterprise.bdr.snapshots.hbase;

import com.google.common.base.Preconditions;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SnapshotOperations performs operations related to creating, exporting, and deleting HBase
 * snapshots.
 */
public class SnapshotOperations {

  private static final Logger LOG = LoggerFactory.getLogger(SnapshotOperations.class);

  private final Admin hbaseAdmin;
  private final Configuration conf;
  private final RemoteSnapshotUtils remoteSnapshotsUtils;

  public SnapshotOperations(Admin hbaseAdmin, RemoteSnapshotUtils remoteSnapshotsUtils) {
    // Only the Admin handle is checked here; a null helper fails later, on export or on a remote
    // delete.
    Preconditions.checkNotNull(hbaseAdmin);
    this.hbaseAdmin = hbaseAdmin;
    // The configuration is read once here and reused for every helper call.
    this.conf = hbaseAdmin.getConfiguration();
    this.remoteSnapshotsUtils = remoteSnapshotsUtils;
  }

  public void createSnapshot(String tableName, String snapshotName)
      throws Exception {
    try {
      LOG.info("Starting creation of snapshot '{}' for table '{}'.",
          snapshotName, tableName);
      // API create snapshot method is synchronous
      hbaseAdmin.snapshot(snapshotName, TableName.valueOf(tableName));
      LOG.info("Completed creation of snapshot '{}' for table '{}'.",
          snapshotName, tableName);
    } catch (Exception e) {
      LOG.error(String.format("Failed to create snapshot '%s' for table '%s' : ",
          snapshotName, tableName), e);
      // Rethrows the original exception unchanged, so the caller sees the exact failure that was
      // logged.
      throw e;
    }
  }

  public void deleteSnapshot(String tableName, String snapshotName, String remoteSnapshotDir)
      throws Exception {
    try {
      LOG.info("Starting delete of snapshot '{}' for table '{}'.",
          snapshotName, tableName);
      // A null directory selects deletion through Admin; any non-null value, even an empty one,
      // goes to the remote helper.
      if (remoteSnapshotDir != null) {
        remoteSnapshotsUtils.deleteSnapshot(conf, snapshotName, remoteSnapshotDir);
      } else {
        // API delete snapshot method is synchronous
        hbaseAdmin.deleteSnapshot(snapshotName);
      }
      LOG.info("Completed delete of snapshot '{}' for table '{}'.",
          snapshotName, tableName);
    } catch (Exception e) {
      LOG.error(String.format("Failed to delete snapshot '%s' for table '%s' : ",
          snapshotName, tableName), e);
      throw e;
    }
  }

  public void exportSnapshot(String tableName, String snapshotName, String remoteSnapshotDir)
      throws Exception {
    try {
      LOG.info("Starting export of snapshot '{}' for table '{}'.", snapshotName, tableName);
      // Export has no Admin fallback, so the directory is handed to the helper as given.
      remoteSnapshotsUtils.exportSnapshot(conf, snapshotName, remoteSnapshotDir);
      LOG.info("Completed export of snapshot '{}' for table '{}'.", snapshotName, tableName);
    } catch (Exception e) {
      LOG.error(String.format("Failed to export snapshot '%s' for table '%s' : ",
          snapshotName, tableName), e);
      throw e;
    }
  }
}
