/*
 * Picks a remote snapshot task from the first argument: export, import or delete on a
 * RemoteSnapshotUtils. The task gets a fresh HBase configuration and the arguments after the task
 * word, and the process exits with the status it returns.
 */
package com.wellerix.enterprise.bdr.snapshots.hbase;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command line entry point for exporting, importing and deleting HBase
 * snapshots at remote locations.
 */
public class RemoteSnapshotTool {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteSnapshotTool.class);

  public static void main(String[] args) throws Exception {
    RemoteSnapshotUtils remoteUtils = new RemoteSnapshotUtils();
    Configuration conf = HBaseConfiguration.create();
    int exitCode;
    if ("export".equals(args[0])) {
      exitCode = remoteUtils.invokeExportTool(conf, getToolArgs(args));
    } else if ("import".equals(args[0])) {
      exitCode = remoteUtils.invokeImportTool(conf, getToolArgs(args));
    } else if ("delete".equals(args[0])) {
      exitCode = remoteUtils.invokeDeleteTool(conf, getToolArgs(args));
    } else {
      LOG.error("Wrong remote snapshot task '{}'. Can only be one of 'export', 'import' or 'delete'.", args[0]);
      exitCode = 1;
    }
    System.exit(exitCode);
  }

  private static List<String> getToolArgs(String[] args) {
    // Drops the task word, so "delete -snapshots s1 -remote-dir d" passes four arguments. The view
    // is fixed-size and backed by args, so set works but add throws.
    return Arrays.asList(args).subList(1, args.length);
  }

}
