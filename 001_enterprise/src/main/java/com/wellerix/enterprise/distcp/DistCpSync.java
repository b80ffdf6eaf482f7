package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.util.FsCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Applies the renames and deletes of a snapshot diff to the target before the copy, so that the
 * diff-based listing (creates and modifies only) finds the target laid out as the source.
 */
public class DistCpSync {
  private static final Log LOG = LogFactory.getLog(DistCpSync.class);

  private static final String TMP_DIR_PREFIX = ".distcp.sync.tmp.";

  private DistCpSync() {
  }

  /**
   * @param pathToRenameDeleteDiff per target root, its DELETE, CLOUD_DELETE and RENAME entries,
   *                               already resolved to absolute target paths
   * @return true when every entry was applied (or, in a dry run, nothing had to be applied)
   */
  public static boolean sync(HashMap<Path, List<DiffInfo>> pathToRenameDeleteDiff,
      DistCpOptions options, Configuration conf) {
    if (pathToRenameDeleteDiff == null || pathToRenameDeleteDiff.isEmpty()) {
      return true;
    }
    for (Map.Entry<Path, List<DiffInfo>> entry : pathToRenameDeleteDiff.entrySet()) {
      if (options.isDryRun()) {
        LOG.info("Dry run: not applying " + entry.getValue().size()
            + " rename/delete change(s) to " + entry.getKey());
        continue;
      }
      try {
        FileSystem targetFs = FsCache.get(entry.getKey(), conf);
        syncTarget(targetFs, entry.getKey(), entry.getValue());
      } catch (IOException e) {
        LOG.warn("Failed to apply rename/delete changes to " + entry.getKey(), e);
        return false;
      }
    }
    return true;
  }

  /**
   * Every entry's source is first moved into a temporary directory under the target root, deepest
   * paths first, so that renames that swap or nest names cannot clash; renamed entries are then
   * moved to their new names, parents first, and the temporary directory, holding what was
   * deleted, is removed.
   */
  private static void syncTarget(FileSystem targetFs, Path targetRoot, List<DiffInfo> diffs)
      throws IOException {
    Path tmpDir = new Path(targetRoot, TMP_DIR_PREFIX + System.currentTimeMillis());
    if (!targetFs.mkdirs(tmpDir)) {
      throw new IOException("Unable to create " + tmpDir);
    }
    try {
      List<DiffInfo> bySource = new ArrayList<DiffInfo>(diffs);
      Collections.sort(bySource, new Comparator<DiffInfo>() {
        @Override
        public int compare(DiffInfo d1, DiffInfo d2) {
          return d2.source.compareTo(d1.source);
        }
      });
      Map<DiffInfo, Path> moved = new IdentityHashMap<DiffInfo, Path>();
      int i = 0;
      for (DiffInfo diff : bySource) {
        if (!targetFs.exists(diff.source)) {
          // Already gone, e.g. under a directory that was moved before it.
          LOG.info("Not on target, skipping " + diff.getType() + " of " + diff.source);
          continue;
        }
        Path tmp = new Path(tmpDir, String.valueOf(i++));
        if (!targetFs.rename(diff.source, tmp)) {
          throw new IOException("Unable to move " + diff.source + " to " + tmp);
        }
        moved.put(diff, tmp);
      }

      List<DiffInfo> renames = new ArrayList<DiffInfo>();
      for (DiffInfo diff : diffs) {
        if (diff.getType() == DiffInfo.DiffType.RENAME && moved.containsKey(diff)) {
          renames.add(diff);
        }
      }
      Collections.sort(renames, DiffInfo.targetComparator);
      for (DiffInfo diff : renames) {
        targetFs.mkdirs(diff.target.getParent());
        if (!targetFs.rename(moved.get(diff), diff.target)) {
          throw new IOException("Unable to rename " + diff.source + " to " + diff.target);
        }
        LOG.info("Renamed " + diff.source + " to " + diff.target);
      }
      LOG.info("Applied " + moved.size() + " rename/delete change(s) to " + targetRoot);
    } finally {
      targetFs.delete(tmpDir, true);
    }
  }
}
