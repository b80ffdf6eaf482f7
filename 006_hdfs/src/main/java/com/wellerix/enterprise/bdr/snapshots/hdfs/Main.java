package com.wellerix.enterprise.bdr.snapshots.hdfs;

import com.wellerix.enterprise.bdr.snapshots.common.SnapshotOptions;

import org.apache.commons.cli.ParseException;

/**
 * Main class for running the snapshot tool using HdfsSnapshotSetMgr.
 * It uses the parsed options to process the snapshot set policy on entities
 * being snapshotted. A summary of success and failures is saved periodically.
 */
public class Main {
  /**
   * Milliseconds; the summary is rewritten every 10 seconds while processing runs.
   */
  private static final long POLL_INTERVAL = 10000;

  public static void main(String[] args) throws Exception {
    SnapshotOptions options = new SnapshotOptions("snapshot-hdfs");
    try {
      options.parse(args);
    } catch (ParseException e) {
      // 64 is the conventional exit status for a usage error.
      System.exit(64);
    }
    int returnVal = 0;
    final HdfsSnapshotSetMgmtSummary summary = new HdfsSnapshotSetMgmtSummary();
    final HdfsSnapshotSetMgr snapshotSetMgr = new HdfsSnapshotSetMgr(options, summary);
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        snapshotSetMgr.processSnapshots();
      }
    });
    thread.setName("hdfs-snapshot-processor");
    // A daemon thread cannot keep the JVM alive once main calls System.exit.
    thread.setDaemon(true);
    thread.start();
    // The summary is saved one more time after the worker finishes because the loop sleeps before
    // checking isAlive again.
    while (thread.isAlive()) {
      Thread.sleep(POLL_INTERVAL);
      summary.saveSummary(options.getSummaryFile());
    }
    // Return non zero value if there have been any errors so far.
    if (summary.hasErrors()) {
      returnVal = 1;
    }
    System.exit(returnVal);
  }

}
