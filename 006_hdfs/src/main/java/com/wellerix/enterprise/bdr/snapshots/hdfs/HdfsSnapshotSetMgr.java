package com.wellerix.enterprise.bdr.snapshots.hdfs;

import com.wellerix.api.model.ApiHdfsSnapshot;
import com.wellerix.enterprise.bdr.snapshots.common.SnapshotOptions;
import com.wellerix.enterprise.bdr.snapshots.common.SnapshotSetUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the set of snapshots for a hdfs directory (ex. table, directory) by
 * creating a snapshot when any configured snapshot set requires one, and then
 * deleting older snapshots as necessary.
 */
public class HdfsSnapshotSetMgr {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsSnapshotSetMgr.class);
  /**
   * Creation time comes from the modification time of the snapshot directory entry, as filled in
   * by getSnapshotsToProcess.
   */
  private static final SnapshotSetUtil.SnapshotInfoProvider<ApiHdfsSnapshot> snapshotInfoProvider =
      new SnapshotSetUtil.SnapshotInfoProvider<ApiHdfsSnapshot>() {
        @Override
        public String getSnapshotName(ApiHdfsSnapshot snapshotDesc) {
          return snapshotDesc.getSnapshotName();
        }

        @Override
        public long getCreationTime(ApiHdfsSnapshot snapshotDesc) {
          return snapshotDesc.getCreationTime().getTime();
        }
      };


  private final SnapshotOptions options;
  private final HdfsSnapshotSetMgmtSummary summary;
  private final FileSystem fileSystem;

  public HdfsSnapshotSetMgr(SnapshotOptions options, HdfsSnapshotSetMgmtSummary summary) throws IOException {
    this(options, summary, FileSystem.get(new Configuration()));
  }

  @VisibleForTesting
  HdfsSnapshotSetMgr(SnapshotOptions options, HdfsSnapshotSetMgmtSummary summary,
                            FileSystem fileSystem) throws IOException {
    this.options = options;
    this.summary = summary;
    this.fileSystem = fileSystem;
  }

  /**
   * Create a single snapshot if necessary and also finds and deletes old
   * snapshots until the desired number on each snapshot set is satisfied. If
   * there are any errors, they are stored in the summary.
   */
  public void processSnapshots() {
    // A failure while expanding any pattern is rethrown here, before the summary is initialized,
    // so nothing is processed.
    List<Path> pathsToSnapshot = getPathsToSnapshot();

    // Initialize the outcome of the invocation for the operator.
    summary.initializeResults(Lists.transform(pathsToSnapshot,
        new Function<Path, String>() {
          @Override
          public String apply(Path input) {
            return getSimplePathStr(input);
          }
        }));

    // Get the number of snapshots to retain for each set.
    // Get the list of snapshot types for which we need to get a new snapshot.
    Map<String, Long> setNameToNumToRetain = Maps.newHashMap();
    for (SnapshotOptions.SnapshotSet set : options.getSnapshotSets()) {
      setNameToNumToRetain.put(set.setName, set.numSnapshotsToRetain);
    }
    List<String> setsRequiringNewSnapshots = Lists.newArrayList();
    for (SnapshotOptions.SnapshotSet set : options.getSnapshotSets()) {
      if (set.createSnapshot) {
        setsRequiringNewSnapshots.add(set.setName);
      }
    }

    SnapshotSetUtil util =
        new SnapshotSetUtil(options.getSnapshotPrefix(), setsRequiringNewSnapshots);

    for (Path path : pathsToSnapshot) {
      // One name is generated per path and shared by every set that wants a new snapshot, so each
      // path gets at most one new snapshot per run.
      if (!setsRequiringNewSnapshots.isEmpty()) {
        // Generate a snapshot name to use for all of the snapshots.
        String snapshotName = util.generateSnapshotName(null);
        createSnapshot(path, snapshotName);
      }
      // Deletion runs even when creation failed or no set creates snapshots, so retention is still
      // applied to existing snapshots.
      deleteExcessSnapshots(path, setNameToNumToRetain, util);
      // A path is marked processed only after creation and deletion return; an exception thrown
      // from listing leaves it and later paths unprocessed.
      summary.addProcessedPath(getSimplePathStr(path));
    }
  }

  /**
   * Get the list of paths which should be processed to take snapshots.
   */
  private List<Path> getPathsToSnapshot() {
    List<Path> pathsToSnapshot = Lists.newArrayList();
    // First expand any glob snapshot patterns.
    for (String pathPattern : options.getEntitiesToSnapshot()) {
      try {
        FileStatus[] matches = fileSystem.globStatus(new Path(pathPattern));
        // A pattern matching nothing adds no paths and does not fail the run.
        if (matches != null) {
          pathsToSnapshot.addAll(Lists.transform(Arrays.asList(matches),
              new Function<FileStatus, Path>() {
                @Override
                public Path apply(FileStatus input) {
                  return input.getPath();
                }
              }));
        }
      } catch (IOException e) {
        LOG.error("Error listing path '{}' : {}", pathPattern, e.getMessage());
        throw Throwables.propagate(e);
      }
    }
    return pathsToSnapshot;
  }

  /**
   * Retrieve the snapshots for a given path based on the snapshot prefix.
   */
  @VisibleForTesting
  static List<ApiHdfsSnapshot> getSnapshotsToProcess(FileSystem fileSystem,
      String snapshotPrefix, Path path) throws IOException {
    List<ApiHdfsSnapshot> snapshots = Lists.newArrayList();
    // HDFS exposes a directory's snapshots under its reserved .snapshot child.
    Path snapshotsDir = new Path(path, ".snapshot");
    // If there are no existing snapshots, return an empty list.
    if (!fileSystem.exists(snapshotsDir)) {
      return snapshots;
    }

    // TODO : how to efficiently choose the set of snapshots to process?
    Path matchingSnapshotsGlob = new Path(snapshotsDir, snapshotPrefix + "?*");
    String pathStr = getSimplePathStr(path);
    for (FileStatus match : fileSystem.globStatus(matchingSnapshotsGlob)) {
      // The modification time of the snapshot entry serves as its creation time for retention
      // ordering.
      Date creationTime = new Date(match.getModificationTime());
      ApiHdfsSnapshot snapshot = new ApiHdfsSnapshot(pathStr,
          match.getPath().getName(), getSimplePathStr(match.getPath()), creationTime);
      snapshots.add(snapshot);
    }
    return snapshots;
  }

  /*
   * Helper for creating a snapshot for a given directory.
   */
  private void createSnapshot(Path directory, String snapshotName) {
    String simpleDirPath = getSimplePathStr(directory);
    try {
      Path snapshotCreated = fileSystem.createSnapshot(directory, snapshotName);
      String snapshotPath = getSimplePathStr(snapshotCreated);
      LOG.info("Created snapshot '{}' for directory '{}'.", snapshotName, directory);
      summary.addCreatedSnapshot(simpleDirPath, snapshotName, snapshotPath);
    } catch (Exception e) {
      LOG.error(String.format(
          "Failed to create snapshot '%s' for directory '%s' : ",
          snapshotName, directory), e);
      summary.addSnapshotCreationError(simpleDirPath, snapshotName, e);
    }
  }

  /*
   * Helper for deleting a snapshot for a given directory.
   */
  private void deleteSnapshot(Path directory, String snapshotName) {
    String simpleDirPath = getSimplePathStr(directory);
    // The path is built locally because deleteSnapshot returns no path.
    String snapshotPath = getSnapshotPathStr(simpleDirPath, snapshotName);
    try {
      fileSystem.deleteSnapshot(directory, snapshotName);
      LOG.info(
          "Deleted snapshot '{}' for directory '{}'.", snapshotName, directory);
      summary.addDeletedSnapshot(simpleDirPath, snapshotName, snapshotPath);
    } catch (Exception e) {
      LOG.error(String.format(
          "Failed to delete snapshot '%s' for directory '%s' : ",
          snapshotName, directory), e);
      summary.addSnapshotDeletionError(simpleDirPath, snapshotName, e);
    }
  }

  private static String getSimplePathStr(Path p) {
    // Scheme and authority are dropped so the summary shows plain paths like /data/t1.
    return Path.getPathWithoutSchemeAndAuthority(p).toString();
  }

  private static String getSnapshotPathStr(String directory, String snapshotName) {
    Path parentPath = new Path(directory, ".snapshot");
    return new Path(parentPath, snapshotName).toString();
  }

  /*
   * Helper for deleting excess snapshots.
   */
  private void deleteExcessSnapshots(Path directory, Map<String, Long> setNameToNumToRetain,
                                     SnapshotSetUtil snapshotSetUtil) {
    // Retrieve all snapshots matching the prefix.
    List<ApiHdfsSnapshot> snapshots;
    try {
      snapshots = getSnapshotsToProcess(fileSystem,
          options.getSnapshotPrefix(), directory);
    } catch (IOException e) {
      LOG.error("Error listing Hdfs snapshots.", e);
      throw Throwables.propagate(e);
    }

    List<String> snapshotsToDelete = snapshotSetUtil.determineSnapshotsToDelete(
                                       snapshots, setNameToNumToRetain,
                                       snapshotInfoProvider);

    // Now issue the deleteSnapshot requests serially.
    for (String snapshotToDelete : snapshotsToDelete) {
      deleteSnapshot(directory, snapshotToDelete);
    }
  }
}
