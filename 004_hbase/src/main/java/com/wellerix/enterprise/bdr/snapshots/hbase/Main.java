package com.wellerix.enterprise.bdr.snapshots.hbase;

import com.wellerix.enterprise.bdr.snapshots.common.SnapshotOptions;

import org.apache.commons.cli.ParseException;

public class Main {
  // Wait interval between summary saves.
  private static final long POLL_INTERVAL = 10000;

  public static void main(String[] args) throws Exception {

    final SnapshotOptions options = new SnapshotOptions("snapshot-hbase");
    try {
      options.parse(args);
    } catch (ParseException e) {
      // Exit with usage error code (EX_USAGE)
      System.exit(64);
    }

    HBaseSnapshotSetMgmtSummary summary = new HBaseSnapshotSetMgmtSummary();

    final HBaseSnapshotSetMgr snapshotSetMgr = new HBaseSnapshotSetMgr(options, summary);
    try {

      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            snapshotSetMgr.processSnapshots();
          } catch (Throwable e) {
            e.printStackTrace();
            // Exiting here ends the poll loop immediately, so the finally block below and the
            // final summary save are skipped.
            System.exit(1);
          }
        }
      });

      // Set the thread up as a daemon thread so that it doesn't prevent the main
      // thread from exiting.
      thread.setName("hbase-snapshot-processor");
      // A daemon worker cannot keep the JVM alive if main ends abnormally.
      thread.setDaemon(true);
      thread.start();

      // The summary is saved at most every POLL_INTERVAL ms; a run of 25 s is saved at about 10,
      // 20 and 30 s, the last after the worker has ended.
      while (thread.isAlive()) {
        Thread.sleep(POLL_INTERVAL);
        // Periodically persist the current summary
        summary.saveSummary(options.getSummaryFile());
      }
    } finally {
      snapshotSetMgr.close();
    }
    // Exit 1 also results when the summary was never initialized.
    System.exit(summary.hasErrors()
        ? 1  // one or more errors
        : 0);
  }
}
