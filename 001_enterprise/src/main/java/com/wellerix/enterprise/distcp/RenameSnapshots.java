/*
 * Command-line tool that refreshes snapshots for a snapshot-diff copy. run parses the options,
 * turns any source file listing into source paths and calls execute, as a proxy user when one is
 * named. execute does nothing unless snapshots and diff are both enabled. Otherwise it creates new
 * snapshots on the configured file system, then has SnapshotMgr delete the old ones and rename the
 * new ones. Its return value becomes the tool's exit code.
 */
package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FsCache;

import java.security.PrivilegedExceptionAction;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Creates new snapshots and replaces the old ones with them when
 * snapshot diff is enabled.
 */
public class RenameSnapshots extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(RenameSnapshots.class);

  private SnapshotMgr snapshotMgr;

  /**
   * Entry point used by the ToolRunner.
   */
  @Override
  public int run(String argv[]) throws Exception {
    printJvmConfigs();

    DistCpOptions inputOptions;
    int returnValue;

    try {
      inputOptions = OptionsParser.parse(argv);
      OptionsParser.updateTargetPath(inputOptions);
      // When a listing file is given, its entries replace the source paths, so execute snapshots
      // those paths.
      if (inputOptions.getSourceFileListing() != null) {
        inputOptions.setSourcePaths(CopyListing
                .fetchFileList(inputOptions.getSourceFileListing()));
      }
      LOG.info("Input Options: " + inputOptions);
      returnValue = 0;
    } catch (Throwable e) {
      LOG.error("Invalid arguments: ", e);
      System.err.println("Invalid arguments: " + e.getMessage());
      // Bad arguments return 1 after printing usage.
      OptionsParser.usage();
      return 1;
    }

    try {
      if (StringUtils.isNotEmpty(inputOptions.getProxyUser())) {
        UserGroupInformation proxy = UserGroupInformation.createProxyUser(
            inputOptions.getProxyUser(), UserGroupInformation.getCurrentUser());
        returnValue = proxy.doAs(new PrivilegedExceptionAction<Integer>() {
          @Override
          public Integer run() throws Exception {
            return execute(inputOptions);
          }
        });

      } else {
        returnValue = execute(inputOptions);
      }
    } catch (Exception e) {
      // Exceptions from execute are mapped to a return code by the shared handler.
      returnValue = DistCpUtils.handleException(e);
    }

    return returnValue;
  }

  /**
   * Creates new snapshots, then deletes the old ones and renames the new
   * ones to take their place.
   */
  private int execute(DistCpOptions options) throws Exception {
    long startTime = System.currentTimeMillis();
    int returnValue = 0;

    // Unless snapshots and diff are both enabled there is nothing to rename, and 0 is returned.
    if (!options.getUseSnapshots() || !options.getUseDiff()) {
      return returnValue;
    }

    FileSystem fileSystem = FsCache.get(getConf());
    // The second argument is true unless snapshot failures are to be ignored; dry-run mode is
    // passed through.
    snapshotMgr = new SnapshotMgr(fileSystem,
            !options.getIgnoreSnapshotFailures(),
            options.getSnapshotPrefix(),
            options.isDryRun());
    List<String> snapshottableDirs = snapshotMgr.getSnapshottableDirs();
    LOG.info("Snapshottable dirs on the source file system: " +
            snapshotMgr.getSnapshottableDirs());
    // New snapshots are created before the old ones are deleted, so the old snapshot is removed
    // only after a new one exists.
    // createNewSnapshots returns true when the snapshots could not be created.
    boolean snapshotOperationSuccess =
        !HdfsCopyListing.createNewSnapshots(snapshotMgr,
            snapshottableDirs, options.getSourcePaths(), null);
    LOG.info("Deleting old snapshot and renaming new to old on Target");
    // The &= operator does not short-circuit, so deleteOldRenameNew still runs after a failed
    // creation, and the flag ends true only if both steps succeed.
    snapshotOperationSuccess &= snapshotMgr.deleteOldRenameNew();
    // A failed step gives return code 6 only when failures are to be raised; otherwise the run
    // still returns 0.
    if (!snapshotOperationSuccess && options.getRaiseSnapshotDiffFailures()) {
      returnValue = 6;
      LOG.error("Failing replication because snapshot operation(s) failed. " +
          "Please see previous logs for details.");
    }

    LOG.info("Done in: (seconds) " +
        (System.currentTimeMillis() - startTime) / 1000.0F);
    return returnValue;
  }

  private void printJvmConfigs() {
    Runtime r = Runtime.getRuntime();
    // Byte counts are divided by 1024 so they are logged in KB.
    LOG.info(String.format("JVM config: max memory = %s KB, total memory = %s " +
            "KB, available processors = %s",
        r.maxMemory() / 1024, r.totalMemory() / 1024,
        r.availableProcessors()));
  }

  /**
   * Command-line invocation.
   */
  public static void main(String argv[]) {
    try {
      RenameSnapshots renameSnapshots = new RenameSnapshots();
      System.exit(ToolRunner.run(DistCpUtils.getDefaultConf(), renameSnapshots, argv));
    } catch (Exception e) {
      LOG.error("Couldn't complete RenameSnapshots operation: ", e);
      // Exits with ToolRunner's result, or with 127 if running the tool throws.
      System.exit(127);
    }
  }
}
