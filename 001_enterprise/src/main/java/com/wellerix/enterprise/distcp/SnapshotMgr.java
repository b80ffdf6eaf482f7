package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.util.Cdh50Utils;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

/**
 * Manages operations needed for snapshot-diff-based copying of the source
 * directories.
 */
public class SnapshotMgr {

  private static final Log LOG = LogFactory.getLog(SnapshotMgr.class);
  public final static String DOT_SNAPSHOT_DIR = ".snapshot";
  private final static String SNAPSHOT_PREFIX = "distcp-";
  private final FileSystem fileSystem;
  private final Cdh50Utils cdh50Utils;
  private List<String> snapshottableDirs;
  private final Map<String, Path> dirToSnapshotMap;
  private final String newSnapshotName;
  private final String oldSnapshotName;
  private boolean throwOnSnapshotCreationFailure;
  private final boolean isDryRun;

  public SnapshotMgr(
      final FileSystem fileSystem,
      final boolean throwOnSnapshotCreationFailure,
      final String snapshotPrefix,
      final boolean isDryRun) {
    this(fileSystem, throwOnSnapshotCreationFailure, snapshotPrefix,
        new Cdh50Utils(), isDryRun);
  }

  @VisibleForTesting
  SnapshotMgr(
      final FileSystem fileSystem,
      final boolean throwOnSnapshotCreationFailure,
      final String snapshotPrefix,
      final Cdh50Utils cdh50Utils,
      final boolean isDryRun) {
    this.fileSystem = fileSystem;
    this.cdh50Utils = cdh50Utils;
    this.throwOnSnapshotCreationFailure = throwOnSnapshotCreationFailure;
    // With a prefix, names are fixed ("p-new", "p-old") so a later run can find this run's
    // snapshot as its old one; without one, the new name is unique per run and no old snapshot
    // exists.
    this.newSnapshotName = (snapshotPrefix != null) ?
        snapshotPrefix + "-new" :
        SNAPSHOT_PREFIX + UUID.randomUUID().toString() ;
    // An empty old name marks "no diff base"; deleteAllSnapshots checks isEmpty() before touching
    // old snapshots.
    this.oldSnapshotName = (snapshotPrefix != null) ?
        snapshotPrefix + "-old" : "";
    this.isDryRun = isDryRun;
    this.dirToSnapshotMap = new HashMap<String, Path>();
    // A failure here leaves snapshottableDirs null and the map empty, so later calls find no
    // directory and the delete methods return false.
    try {
      this.snapshottableDirs = cdh50Utils.getSnapshottableDirs(fileSystem);
      for (String snapshottableDir : snapshottableDirs) {
        // A null value means "snapshottable but no snapshot taken yet"; only non-null entries are
        // deleted or renamed later.
        dirToSnapshotMap.put(snapshottableDir, null);
      }
    } catch (RuntimeException e) {
      LOG.info("Cannot fetch snapshottable dirs list.", e);
      if (throwOnSnapshotCreationFailure) {
        throw e;
      }
    }
  }

  public List<String> getSnapshottableDirs() {
    return snapshottableDirs;
  }

  public String getOldSnapshotName() {
    return oldSnapshotName;
  }

  public String getNewSnapshotName() {
    return newSnapshotName;
  }

  /*
   * Formats a snapshot path(snapshotName is either new or old).
   * For example: /user/user1/.snapshot/distcp-new
   */
  public static String getSnapshotPathStr(String snapshottableDir, String snapshotName) {
    String snapshotPathStr = snapshottableDir;
    if (!snapshottableDir.endsWith("/")) {
      snapshotPathStr += "/";
    }
    snapshotPathStr += DOT_SNAPSHOT_DIR;
    snapshotPathStr += "/" + snapshotName;
    return snapshotPathStr;
  }

  /*
   * Scans the list of source paths to see if they already contain .snapshot
   * dir in them. If they do, then a user already intends to use snapshots to
   * provide source paths which may or may not be the "latest" snapshot.
   */
  public void findExistingSnapshots(
      List<Path> paths, boolean isTarget, DistCpOptions options) {
    for (Path path : paths) {
      if (isTarget) {
        path = DistCpUtils.getTargetPath(options, options.getTargetPath(), path);
      }
      String pathStr = path.toUri().getPath();
      // Paths that already point inside a snapshot are used as given and never get a new snapshot.
      if (pathStr.contains("/" + DOT_SNAPSHOT_DIR + "/")
          || pathStr.endsWith("/" + DOT_SNAPSHOT_DIR)) {
        continue;
      } else {
        for (String snapshottableDir : dirToSnapshotMap.keySet()) {
          if (DistCpUtils.isPathEqualOrChild(pathStr, snapshottableDir)) {
            Path rootSnapshotPath = dirToSnapshotMap.get(snapshottableDir);
            // Records an existing new-named snapshot only; unlike getSnapshot, this never creates
            // or deletes one.
            if (rootSnapshotPath == null) {
              try {
                String snapshotPathStr = getSnapshotPathStr(snapshottableDir,
                    newSnapshotName);
                rootSnapshotPath = new Path(snapshotPathStr);
                if (fileSystem.exists(rootSnapshotPath)) {
                  dirToSnapshotMap.put(snapshottableDir, rootSnapshotPath);
                }
              } catch (Exception e) {
                LOG.info("Error while finding a snapshot for " + pathStr, e);
              }
            }
          }
        }
      }
    }
  }

  /*
   * Extracts the snapshot-relative file status of the path. It first finds out
   * if a snapshot for the root dir that this path belongs to has already been
   * created by searching the cache.
   * If not, then it proceeds to create a new snapshot that will be reused again
   * if needed.
   * Once the snapshot-root path is obtained, the method creates the snapshot
   * based file status resulting in the removal of the root snapshottable
   * portion of the path.
   */
  public synchronized FileStatus getSnapshot(Path path) {
    String pathStr = path.toUri().getPath();
    if (pathStr.contains("/" + DOT_SNAPSHOT_DIR + "/")
        || pathStr.endsWith("/" + DOT_SNAPSHOT_DIR)) {
      return null;
    } else {
      for (String snapshottableDir : dirToSnapshotMap.keySet()) {
        if (DistCpUtils.isPathEqualOrChild(pathStr, snapshottableDir)) {
          Path rootSnapshotPath = dirToSnapshotMap.get(snapshottableDir);
          try {
            if (rootSnapshotPath == null) {
              String snapshotPathStr = getSnapshotPathStr(snapshottableDir,
                  newSnapshotName);
              // A leftover new snapshot must be removed first, since creating one with the same
              // name would fail.
              if (fileSystem.exists(new Path(snapshotPathStr))) {
                // A new snapshot from a previous run has been found.
                // Delete it if not running as part of dryRun, otherwise throw an exception
                if (isDryRun) {
                  LOG.error("Failing dryRun since new snapshot already exists for path: " + pathStr);
                  // Forces the catch below to rethrow instead of returning null, and makes any
                  // later failure in this manager throw as well.
                  this.throwOnSnapshotCreationFailure = true;
                  throw new RuntimeException("Failing dryRun since new snapshot is present");
                } else {
                  LOG.warn(snapshotPathStr + " snapshot exists, removing it.");
                  cdh50Utils.deleteSnapshot(fileSystem,
                      new Path(snapshottableDir), newSnapshotName);
                }
              }
              rootSnapshotPath = cdh50Utils.createSnapshot(fileSystem,
                  new Path(snapshottableDir), newSnapshotName);
              dirToSnapshotMap.put(snapshottableDir, rootSnapshotPath);
            }
            String childPath =
                DistCpUtils.getRelativePathWithoutLeadingSlash(
                    new Path(snapshottableDir), path);
            // When the path is the snapshottable root itself, the relative part is empty and the
            // snapshot root is used directly.
            Path snapshotPath = childPath.isEmpty() ? rootSnapshotPath :
                new Path(rootSnapshotPath, childPath);
            return fileSystem.getFileStatus(snapshotPath);
          } catch (Exception e) {
            LOG.info("Error when creating a snapshot for " + pathStr, e);
            // Without the flag a failure yields null, letting the caller fall back to the live
            // path.
            if (throwOnSnapshotCreationFailure) {
              throw new RuntimeException(e);
            }
            return null;
          }
        }
      }
      // Reached only when no snapshottable directory contains the path.
      if (throwOnSnapshotCreationFailure) {
        // No snapshottable dir contains the path, so no snapshot was created.
        throw new RuntimeException("Failed to create snapshot for " + pathStr);
      }
      return null;
    }
  }

  /*
   * Removes the ".snapshot/${newSnapshotName}" components from the path
   * building the external relative path.
   */
  public String removeSnapshotPathComponents(String path) {
    // The lookahead makes the name match a whole component only, so "/d/.snapshot/n/f" becomes
    // "/d/f" while "/d/.snapshot/nx" is left alone. The name is quoted, so regex characters in a
    // prefix match themselves.
    String snapshotCompRegex = String.format("/%s/%s((?=/)|$)",
        Pattern.quote(DOT_SNAPSHOT_DIR), Pattern.quote(newSnapshotName));
    return path.replaceFirst(snapshotCompRegex, "");
  }

  public String getOldSnapshotPath(String basePath) {
    return getSnapshotPathStr(basePath, oldSnapshotName);
  }

  public String getNewSnapshotPath(String basePath) {
    return getSnapshotPathStr(basePath, newSnapshotName);
  }

  /*
   * Deletes all snapshots created by this tool.
   * If taking difference is enabled, also removes the old snapshot.
   */
  public boolean deleteAllSnapshots(boolean useDiff) {
    if (dirToSnapshotMap.isEmpty()) {
      logNoSnapshottableDirsWarning();
      return false;
    }
    // In a dry run only the new snapshot is removed; the old one must survive for the next real
    // run.
    if (isDryRun) {
      return deleteNewSnapshot();
    }
    List<Path> failedDeletions = new ArrayList<Path>();
    for (Map.Entry<String, Path> snapshotInfo : dirToSnapshotMap.entrySet()) {
      if (snapshotInfo.getValue() != null) {
        try {
          cdh50Utils.deleteSnapshot(fileSystem,
              new Path(snapshotInfo.getKey()),
              snapshotInfo.getValue().getName());
          LOG.info("Deleted snapshot: " + snapshotInfo.getValue().getName());
        } catch (RuntimeException e) {
          LOG.error("Error when deleting snapshot " +
              snapshotInfo.getValue().getName(), e);
          // Failures are collected rather than thrown so every directory still gets its cleanup
          // attempt.
          failedDeletions.add(snapshotInfo.getValue());
        }
        if (useDiff && (!oldSnapshotName.isEmpty())) {
          try {
            String snapshotPathStr = getOldSnapshotPath(snapshotInfo.getKey());
            Path oldSnapshotPath = new Path(snapshotPathStr);
            if (fileSystem.exists(oldSnapshotPath)) {
              cdh50Utils.deleteSnapshot(fileSystem,
                  new Path(snapshotInfo.getKey()), oldSnapshotName);
              LOG.info("Deleted old snapshot: " + oldSnapshotName);
            } else {
              LOG.debug("Old snapshot: " + oldSnapshotPath.toString() +
                  " was not found.");
            }
          }  catch (Exception e) {
            LOG.error("Error when deleting snapshot " + oldSnapshotName, e);
            failedDeletions.add(new Path(snapshotInfo.getKey(), oldSnapshotName));
          }
        }
      }
    }
    if (!failedDeletions.isEmpty()) {
      LOG.info("Failed to delete the following snapshots: "
          + failedDeletions.toString());
    }
    return failedDeletions.isEmpty();
  }

  /*
   * Delete the old snapshot and rename the new snapshot that was created (if
   * it exists) to be the old one so that during the next run, it can be used
   * to take the diff.
   */
  public boolean deleteOldRenameNew() {
    if (dirToSnapshotMap.isEmpty()) {
      logNoSnapshottableDirsWarning();
      return false;
    }
    if (isDryRun) {
      return deleteNewSnapshot();
    }
    return deleteOldAndRenameNewInternal();
  }

  /*
   * Delete new snapshot already created.
   */
  private boolean deleteNewSnapshot() {
    LOG.info("Deleting new snapshot as part of dryRun");
    List<Path> failedDeletions = new ArrayList<Path>();
    for (Map.Entry<String, Path> snapshotInfo : dirToSnapshotMap.entrySet()) {
      // Directories without a recorded snapshot are skipped, so snapshots this manager never made
      // are not touched.
      if (snapshotInfo.getValue() != null) {
        try {
          String snapshotPathStr = getNewSnapshotPath(snapshotInfo.getKey());
          if (fileSystem.exists(new Path(snapshotPathStr))) {
            cdh50Utils.deleteSnapshot(fileSystem,
                new Path(snapshotInfo.getKey()), newSnapshotName);
            LOG.info("Deleted new snapshot: " + newSnapshotName);
          }
        }  catch (Exception e) {
          LOG.error("Error when deleting snapshot " + newSnapshotName, e);
          failedDeletions.add(new Path(snapshotInfo.getKey(), newSnapshotName));
        }
      }
    }
    if (!failedDeletions.isEmpty()) {
      LOG.info("Failed to delete the following new snapshots: "
          + failedDeletions.toString());
    }
    return failedDeletions.isEmpty();
  }

  private static void logNoSnapshottableDirsWarning() {
    LOG.warn("No snapshottable directories have found. Reason: " +
        "either run-as-user does not have permissions to get snapshottable " +
        "directories or source path is not snapshottable.");
  }

  /**
   * All old snapshots are removed before any rename, because renaming to a name that still exists
   * would fail.
   */
  private boolean deleteOldAndRenameNewInternal() {
    List<Path> failedDeletions = new ArrayList<Path>();
    for (Map.Entry<String, Path> snapshotInfo : dirToSnapshotMap.entrySet()) {
      if (snapshotInfo.getValue() != null) {
        try {
          String snapshotPathStr = getOldSnapshotPath(snapshotInfo.getKey());
          if (fileSystem.exists(new Path(snapshotPathStr))) {
            cdh50Utils.deleteSnapshot(fileSystem,
                new Path(snapshotInfo.getKey()), oldSnapshotName);
            LOG.info("Deleted old snapshot: " + oldSnapshotName);
          }
        }  catch (Exception e) {
          LOG.error("Error when deleting snapshot " + oldSnapshotName, e);
          failedDeletions.add(new Path(snapshotInfo.getKey(), oldSnapshotName));
        }
      }
    }
    if (!failedDeletions.isEmpty()) {
      LOG.info("Failed to delete the following old snapshots before renaming new snapshots: "
          + failedDeletions.toString());
    }
    List<Path> failedRenamings = new ArrayList<Path>();
    for (Map.Entry<String, Path> snapshotInfo : dirToSnapshotMap.entrySet()) {
      if (snapshotInfo.getValue() != null) {
        try {
          cdh50Utils.renameSnapshot(fileSystem, new Path(snapshotInfo.getKey()),
              newSnapshotName, oldSnapshotName);
          LOG.info("Renamed new snapshot: " + newSnapshotName
              + " to old: " + oldSnapshotName);
        } catch (RuntimeException e) {
          LOG.error("Error when renaming new snapshot: " + newSnapshotName
              + " to old: " + oldSnapshotName, e);
          // A failed rename leaves the new snapshot in place; the next run will delete it in
          // getSnapshot before creating its own.
          failedRenamings.add(snapshotInfo.getValue());
        }
      }
    }
    if (!failedRenamings.isEmpty()) {
      LOG.info("Failed to rename the following new snapshots: "
          + failedRenamings.toString());
    }
    return failedDeletions.isEmpty() && failedRenamings.isEmpty();
  }

  /**
   * Only directories for which a snapshot was found or created are returned.
   */
  public List<String> getAllSnapshottedDirs() {
    List<String> snapshottedDirs = new ArrayList<String>();
    for (Map.Entry<String, Path> snapshotInfo : dirToSnapshotMap.entrySet()) {
      if (snapshotInfo.getValue() != null) {
        snapshottedDirs.add(snapshotInfo.getKey());
      }
    }
    return snapshottedDirs;
  }

  /**
   * Only the path's URI path is used, so scheme and authority on snapshotRootPath are ignored.
   */
  public static boolean isSnapshotPresent(DistributedFileSystem fs, String snapshotName, Path snapshotRootPath) throws IOException {

    String snapshotPathStr = getSnapshotPathStr(snapshotRootPath.toUri().getPath(), snapshotName);

    if (fs.exists(new Path(snapshotPathStr))) {
      return true;
    }
    return false;
  }
}
