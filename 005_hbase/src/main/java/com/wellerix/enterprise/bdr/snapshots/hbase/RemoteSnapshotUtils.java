package com.wellerix.enterprise.bdr.snapshots.hbase;

import com.wellerix.enterprise.bdr.snapshots.hbase.util.CdhUtils;
import com.wellerix.enterprise.bdr.snapshots.hbase.util.HBaseSnapshotDescription;
import com.wellerix.enterprise.bdr.snapshots.hbase.util.VersionChecker;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.snapshot.ExportSnapshot;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;
import org.apache.hadoop.hbase.snapshot.SnapshotInfo;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports/Imports/deletes snapshots to/from remote locations.
 */
public class RemoteSnapshotUtils {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteSnapshotUtils.class);

  private static final String EXPORT_ARG_SRC_DIR = "-copy-from";
  private static final String EXPORT_ARG_TGT_DIR = "-copy-to";
  private static final String EXPORT_ARG_SRC_SNAPSHOT = "-snapshot";
  private static final String EXPORT_ARG_TGT_SNAPSHOT = "-target";
  private static final String EXPORT_ARG_SKIP_CHECKSUM_CHECK = "-no-checksum-verify";
  private static final String EXPORT_ARG_SKIP_VERIFICATION = "-no-target-verify";

  private static final String DELETE_ARG_SNAPSHOT_ROOT_DIR = "-remote-dir";
  private static final String DELETE_ARG_SNAPSHOT = "-snapshots";

  private static final String TOOL_ARG_CREATION_TIME = "-creation-time";

  /**
   * Export snapshot to remote filesystem.
   * @param conf Hadoop and HBase configuration for the current cluster.
   * @param snapshotName Name of the snapshot.
   * @param remoteDir Remote dir to export the snapshot.
   */
  public void exportSnapshot(Configuration conf, String snapshotName, String remoteDir)
      throws Exception {
    // The target snapshot keeps the source name, so exporting fails when that name already exists
    // at the remote dir.
    String[] args = new String[] {
        EXPORT_ARG_SRC_DIR, CommonFSUtils.getRootDir(conf).toString(),
        EXPORT_ARG_SRC_SNAPSHOT, snapshotName,
        EXPORT_ARG_TGT_DIR, remoteDir,
        EXPORT_ARG_TGT_SNAPSHOT, snapshotName
    };
    int result = invokeExportTool(conf, Arrays.asList(args));
    if (result != 0) throw new Exception(String.format("Failed to export snapshot '%s'", snapshotName));
  }

  /**
   * Deletes snapshot from remote filesystem.
   * @param conf Hadoop and HBase configuration for the remote cluster.
   * @param snapshotName Name of the snapshot.
   * @param remoteDir Remote dir that contains the snapshot.
   */
  public void deleteSnapshot(Configuration conf, String snapshotName, String remoteDir)
      throws Exception {
    // These use the option names read by invokeDeleteTool, not DeleteRemoteSnapshotTool's parser.
    String[] args = new String[] {
        DELETE_ARG_SNAPSHOT, snapshotName,
        DELETE_ARG_SNAPSHOT_ROOT_DIR, remoteDir
    };
    int result = invokeDeleteTool(conf, Arrays.asList(args));
    if (result != 0) throw new Exception(String.format("Failed to delete snapshot '%s'", snapshotName));
  }

  /**
   * Lists snapshots under a root directory.
   * @param conf Hadoop and HBase configuration for the remote cluster.
   * @param remoteDir Remote root dir that contains multiple snapshot directories.
   * @return {@link Map} of {@link Path} (snapshot dir) to {@link HBaseSnapshotDescription}.
   */
  public Map<Path, HBaseSnapshotDescription> listSnapshots(Configuration conf, String remoteDir)
      throws IOException {
    Map<Path, HBaseSnapshotDescription> snapshotMap = Maps.newHashMap();
    Path rootDirPath = new Path(remoteDir);
    // A missing or non-directory root gives an empty map rather than an error.
    if (!FileSystem.get(rootDirPath.toUri(), conf).isDirectory(rootDirPath)) {
      return snapshotMap;
    }
    FileSystem fs = FileSystem.get(rootDirPath.toUri(), conf);
    FileStatus[] snapshotDirs = fs.listStatus(rootDirPath);
    if (snapshotDirs == null) return snapshotMap;
    // A single copied conf is reused, and its root dir is moved to each subdirectory in turn so
    // each one is read as a separate HBase root.
    Configuration newConf = new Configuration(conf);
    for (FileStatus dir : snapshotDirs) {
      CommonFSUtils.setRootDir(newConf, dir.getPath());
      try {
        List<HBaseSnapshotDescription> snapshotsInDir = getSnapshotList(newConf);
        // getOnlyElement throws if a directory holds several snapshots; the catch below logs and
        // skips that directory.
        if (!snapshotsInDir.isEmpty()) {
          // Should be only one snapshot in a dir.
          snapshotMap.put(dir.getPath(), Iterables.getOnlyElement(snapshotsInDir));
        }
      } catch (Exception e) {
        // An unreadable directory is skipped, so one corrupt export does not hide the others.
        LOG.warn(String.format("Error reading snapshot in dir '%s'", dir.getPath()), e);
      }
    }

    return snapshotMap;
  }

  private List<HBaseSnapshotDescription> getSnapshotList(Configuration newConf)
      throws IOException {
    List<?> snapshots = SnapshotInfo.getSnapshotList(newConf);
    return getHBaseSnapshotDescriptions(snapshots);
  }

  public static List<HBaseSnapshotDescription> getHBaseSnapshotDescriptions(List<?> snapshots) {
    // The descriptor type differs between major versions, so the conversion is picked at run time.
    if (VersionChecker.isCdh6OrGreater()) {
      return CdhUtils.getSnapshotList(CdhUtils.CDH6_HBASE_SNAPSHOT_DESC, snapshots);
    } else {
      return CdhUtils.getSnapshotList(CdhUtils.CDH5_HBASE_SNAPSHOT_DESC, snapshots);
    }
  }

  /**
   * Wrapper for HBase's ExportSnapshot tool. It expects the arguments for the tool that
   * the HBase class requires.
   * @param conf Hadoop and HBase configuration for the current cluster.
   * @param args Command line arguments, which will be translated to the arguments that the
   * ExportSnapshot HBase class understands.
   *  -snapshot         Snapshot to copy.
   *  -copy-from        Source root dir.
   *  -copy-to          Remote root dir.
   *  -target           Target snapshot name.
   * @return the exit status of the export snapshot command.
   */
  public int invokeExportTool(Configuration conf, List<String> args)
      throws Exception {
    // Target snapshot name.
    String tgtSnapshot = getOption(args, EXPORT_ARG_TGT_SNAPSHOT).value;

    // Target dir.
    OptionValue<String> remoteRootDir = getOption(args, EXPORT_ARG_TGT_DIR);

    // Check if snapshot exists.
    if (findSnapshotDir(conf, remoteRootDir.value, tgtSnapshot, null) != null) {
      // Names must be unique across all export directories under the root, since lookups match by
      // name.
      LOG.error("Snapshot '{}' already exists at '{}'", tgtSnapshot, remoteRootDir.value);
      return 1;
    }

    // Each snapshot is exported into its own uniquely named directory under the root
    // directory, which becomes the actual root directory for the snapshot.
    args = Lists.newArrayList(args);
    // The random suffix keeps each export's directory unique under the root, for example
    // "snap1-<uuid>".
    Path snapshotDir = new Path(remoteRootDir.value, tgtSnapshot + "-" + UUID.randomUUID());
    // Replaces the -copy-to value in place using the index recorded by getOption. The list is
    // copied first so the caller's list is left unchanged.
    args.set(remoteRootDir.index, snapshotDir.toString());

    // Skip checksum and target verification.
    args.add(EXPORT_ARG_SKIP_CHECKSUM_CHECK);
    args.add(EXPORT_ARG_SKIP_VERIFICATION);

    LOG.info("Running export tool with args : {}", args);
    int result = ToolRunner.run(
        new Configuration(conf), new ExportSnapshot(), args.toArray(new String[args.size()]));
    // Only the directory created by this call is removed, so an earlier export is never touched.
    if (result != 0) {
      // Clean up the dir we created if the snapshot failed.
      if (!delete(conf, snapshotDir)) {
        LOG.warn("Failed to clean up the dir '{}' created for the failed snapshot export", snapshotDir);
      }
    }

    return result;
  }

  /**
   * Wrapper for HBase's ExportSnapshot tool. It expects the arguments for the tool that
   * the HBase class requires.
   * @param conf Hadoop and HBase configuration for the remote cluster.
   * @param args Command line arguments, which will be translated to the arguments that the
   * ExportSnapshot HBase class understands.
   *  -snapshot         Snapshot to copy.
   *  -copy-from        Remote root dir.
   *  -copy-to          Destination path.
   *  -creation-time    Optional creation time of the snapshot.
   * @return the exit status of the export snapshot command.
   */
  public int invokeImportTool(Configuration conf, List<String> args)
      throws Exception {
    // Source snapshot name.
    String srcSnapshot = getOption(args, EXPORT_ARG_SRC_SNAPSHOT).value;

    // Source dir.
    OptionValue<String> remoteRootDir = getOption(args, EXPORT_ARG_SRC_DIR);
    OptionValue<Long> creationTime = getCreationTime(args);
    // When no creation time is given, the first name match is used, in hash map order.
    Path snapshotDir = findSnapshotDir(conf, remoteRootDir.value, srcSnapshot,
        creationTime != null ? creationTime.value : null);
    if (snapshotDir == null) {
      LOG.error("Snapshot '{}' not found at '{}", srcSnapshot, remoteRootDir.value);
      return 1;
    }
    // This writes into the caller's list, so a fixed-size list from Arrays.asList is accepted.
    args.set(remoteRootDir.index, snapshotDir.toString());

    // Drop the creation time option and its value; skip checksum verification.
    List<String> toolArgs = Lists.newArrayList();
    if (creationTime != null) {
      // creationTime.index points at the value, so index-1 is the flag. Both are dropped because
      // ExportSnapshot does not know "-creation-time".
      toolArgs.addAll(args.subList(0, creationTime.index - 1));
      toolArgs.addAll(args.subList(creationTime.index + 1, args.size()));
    } else {
      toolArgs.addAll(args);
    }
    toolArgs.add(EXPORT_ARG_SKIP_CHECKSUM_CHECK);

    LOG.info("Running export tool with args : {}", toolArgs);
    return ToolRunner.run(
        new Configuration(conf), new ExportSnapshot(), toolArgs.toArray(new String[toolArgs.size()]));
  }

  public int invokeDeleteTool(Configuration conf, List<String> args) throws Exception {
    String remoteDir = getOption(args, DELETE_ARG_SNAPSHOT_ROOT_DIR).value;
    String snapshot = getOption(args, DELETE_ARG_SNAPSHOT).value;
    OptionValue<Long> creationTime = getCreationTime(args);
    Path snapshotDir = findSnapshotDir(conf, remoteDir, snapshot,
        creationTime != null ? creationTime.value : null);
    if (snapshotDir == null) {
      LOG.error("Snapshot '{}' not found at '{}", snapshot, remoteDir);
      return 1;
    }

    // We delete the snapshot manifest first, as this will mark this snapshot as invalid.
    Path manifestFile = new Path(SnapshotDescriptionUtils
        .getCompletedSnapshotDir(snapshot, snapshotDir), ".snapshotinfo");
    if (!delete(conf, manifestFile)) {
      LOG.error("Failed to delete snapshot manifest file '{}'", manifestFile);
      return 1;
    }

    // Removes the whole per-snapshot root. Each export has its own directory, so no files are
    // shared with other snapshots.
    if (!delete(conf, snapshotDir)) {
      LOG.error("Failed to delete dir '{}'; some hfiles for snapshot '{}' might "
          + "be left behind although the snapshot has been deleted", snapshotDir, snapshot);
      return 1;
    }

    return 0;
  }


  private OptionValue<String> getOption(List<String> args, String option) {
    int idx = args.indexOf(option);
    // The value is the next argument, even if it looks like another option. An option given last
    // with no value is treated as absent.
    if (idx != -1 && idx+1 < args.size()) {
      return new OptionValue<String>(args.get(idx+1), idx+1);
    }
    throw new IllegalArgumentException(String.format("Could not find the option '%s'", option));
  }

  /**
   * Returns false instead of throwing, so each caller chooses between logging and failing.
   */
  private boolean delete(Configuration conf, Path path) {
    try {
      FileSystem fs = FileSystem.get(path.toUri(), conf);
      return fs.delete(path, true);
    } catch (Exception e) {
      LOG.warn(String.format("Failed to delete '%s'", path), e);
      return false;
    }
  }

  private Path findSnapshotDir(Configuration conf, String remoteRootDir,
      String snapshot, Long creationTime) throws IOException {
    Map<Path, HBaseSnapshotDescription> snapshotMap = listSnapshots(conf, remoteRootDir);
    for (Map.Entry<Path, HBaseSnapshotDescription> e : snapshotMap.entrySet()) {
      if (e.getValue().getName().equals(snapshot) &&
          (creationTime == null || e.getValue().getCreationTime() == creationTime.longValue())) {
        return e.getKey();
      }
    }

    return null;
  }

  private OptionValue<Long> getCreationTime(List<String> args) {
    OptionValue<String> creationTime;
    try {
      creationTime = getOption(args, TOOL_ARG_CREATION_TIME);
    } catch (IllegalArgumentException e) {
      // Ignore; creation time is optional.
      return null;
    }

    // A value that is not a number throws NumberFormatException; it is not treated as absent.
    return new OptionValue<Long>(Long.parseLong(creationTime.value), creationTime.index);
  }

  /**
   * index is the position of the value in the argument list, not of the option flag.
   */
  private class OptionValue<T> {
    public final T value;
    public final int index;

    public OptionValue(T value, int index) {
      this.value = value;
      this.index = index;
    }
  }
}
