/*
 * Passes each reduce value through unchanged, then at task cleanup can remove target entries that
 * no longer exist in the source. cleanup reads the delete-missing, diff and dry-run flags and only
 * then calls deleteMissing. deleteMissing sorts the source listing, picks its top-level
 * directories mapped under the target work path, and builds and sorts a listing of those target
 * directories. It then walks both sorted listings together. Target entries with no matching source
 * relative path are deleted unless they touch a preserved job folder or a configured skip folder.
 */
package com.wellerix.enterprise.distcp.mapred;

import com.wellerix.enterprise.distcp.CopyListing;
import com.wellerix.enterprise.distcp.DistCpOptionSwitch;
import com.wellerix.enterprise.distcp.DistCpOptions;
import com.wellerix.enterprise.distcp.GlobbedCopyListing;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FsCache;
import com.wellerix.enterprise.distcp.util.SecurityUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.StringUtils;

/**
 * Reduces job status entries.
 */
public class StatusReducer extends Reducer<Text, Text, Text, Text> {
  private static Log LOG = LogFactory.getLog(StatusReducer.class);

  @Override
  public void reduce(Text key, Iterable<Text> values, Context context)
      throws IOException, InterruptedException {
    // Identity reduce: each value is written under its own key, in the order the framework
    // supplies them.
    for (Text t : values) {
      context.write(key, t);
    }
  }

  @Override
  protected void cleanup(Context context) throws IOException,
      InterruptedException {
    boolean deleteMissing =
        context.getConfiguration().getBoolean(
            DistCpOptionSwitch.DELETE_MISSING.getConfigLabel(), false);
    boolean useDiff =
        context.getConfiguration().getBoolean(
            DistCpOptionSwitch.DIFF.getConfigLabel(), false);
    boolean dryRun = context.getConfiguration().getBoolean(
        DistCpOptionSwitch.DRY_RUN.getConfigLabel(), false);
    // All three flags default to false, so nothing is deleted unless delete-missing is set
    // explicitly; a dry run or diff-based sync always skips deletion.
    if (deleteMissing && !dryRun && !useDiff) {
      deleteMissing(context.getConfiguration(), context);
    }
  }

  @VisibleForTesting
  void deleteMissing(Configuration conf, Context context) throws IOException,
      InterruptedException {
    LOG.info("-delete option is enabled. About to remove entries from "
        + "target that are missing in source");
    // sort source and target listings
    Path sourceListing =
        new Path(conf.get("distcp.listing.file.path"));
    // This filesystem is the one holding the listing file; it is used to sort both listings and to
    // read the sorted target listing's length.
    FileSystem clusterFS = FsCache.get(sourceListing, conf);
    final boolean isCloudTarget = DistCpUtils.isCloudTarget(conf);
    boolean useDistCpFileStatus =
        conf.getBoolean(
            DistCpOptionSwitch.USE_DISTCP_FILESTATUS.getConfigLabel(), false);

    // Set credential password information in the configuration
    SecurityUtils.setCredPassword(context.getCredentials(), conf);

    LOG.info("useDistCpFileStatus is set to " + useDistCpFileStatus);
    // The merge loop below compares relative paths with Text.compareTo, so it relies on the source
    // listing being sorted in that order.
    Path sortedSourceListing = DistCpUtils.sortListing(clusterFS, conf,
        new Path(sourceListing.toUri().getPath()), false,
        useDistCpFileStatus);

    // pick targets appropriate for list of changes
    Path targetListing =
        new Path(sourceListing.getParent(),
            "targetListing.seq");
    // The listing gets its own copy of the configuration, so settings it changes do not leak into
    // the job configuration used later.
    CopyListing target =
        new GlobbedCopyListing(new Configuration(conf), null, isCloudTarget,
            isCloudTarget);

    Path targetFinalPath = new Path(conf.get("distcp.target.work.path"));
    List<Path> targetDirs = collectTargetDirsToSync(conf, sortedSourceListing, targetFinalPath);

    if (LOG.isDebugEnabled()) {
      LOG.debug("target directories for delete missing are ["
          + StringUtils.join(",", targetDirs) + "]");
    }

    // The list is empty when the source listing holds only files, since only directories become
    // sync roots.
    if (targetDirs.size() == 0) {
      // none of the target objects should be deleted
      return;
    }

    Path resultNonePath = DistCpUtils.getResultNonePath(targetFinalPath);
    // The target directories act as the sources of this listing, so the target tree is listed with
    // the same code that lists copy sources.
    DistCpOptions options = new DistCpOptions(targetDirs, resultNonePath);
    options.setRebase(conf.getBoolean(
        "distcp.re_root_sources", false));
    target.buildListing(targetListing, options, targetFinalPath);
    Path sortedTargetListing =
        DistCpUtils.sortListing(clusterFS, conf,
            new Path(targetListing.toUri().getPath()), isCloudTarget, false);
    // Byte length of the sorted target listing, used as the denominator for the progress
    // percentage.
    long totalLen =
        clusterFS.getFileStatus(sortedTargetListing).getLen();

    SequenceFile.Reader sourceReader =
        new SequenceFile.Reader(conf,
            SequenceFile.Reader.file(sortedSourceListing));
    SequenceFile.Reader targetReader =
        new SequenceFile.Reader(conf,
            SequenceFile.Reader.file(sortedTargetListing));

    long deletedEntries = 0;
    try {
      // compare the entries in the two sorted lists and delete missing ones
      // in target
      FileSystem targetFS = FsCache.get(targetFinalPath, conf);
      List<String> pathsToPreserve = getPathsToPreserve(conf, targetFS);
      String[] foldersToSkip = conf.getStrings("distcp.delete.skip.folders");
      FileStatus srcFileStatus = DistCpUtils.newFileStatus(conf);
      Text srcRelPath = new Text();
      // FileStatus objects are reused for every record read; a cloud target listing is read into a
      // plain FileStatus.
      FileStatus trgtFileStatus =
          isCloudTarget ? new FileStatus() : DistCpUtils.newFileStatus(conf);
      Text trgtRelPath = new Text();
      srcFileStatus =
          DistCpUtils.getNextFileStatusObject(srcFileStatus, sourceReader,
              srcRelPath);
      boolean srcAvailable = srcFileStatus != null;
      while (targetReader.next(trgtRelPath, trgtFileStatus)) {
        // Advance the source until it is no longer behind the target. Example: source a, c and
        // target a, b, c; at target b the source moves from a to c, b matches nothing and becomes
        // a deletion candidate, then target c matches.
        while (srcAvailable && trgtRelPath.compareTo(srcRelPath) > 0) {
          srcFileStatus =
              DistCpUtils.getNextFileStatusObject(srcFileStatus, sourceReader,
                  srcRelPath);
          srcAvailable = srcFileStatus != null;
        }
        // A target path equal to the current source path exists in the source and is kept.
        if (srcAvailable && trgtRelPath.equals(srcRelPath))
          continue;
        boolean preserve = false;
        String tgtFullPath = trgtFileStatus.getPath().toUri().getPath();
        // Preserve the target when it is inside a protected path, or is an ancestor of one,
        // because deleting an ancestor would also remove the protected path.
        for (String p : pathsToPreserve) {
          if (DistCpUtils.isPathEqualOrChild(tgtFullPath, p)
              || DistCpUtils.isPathEqualOrChild(p, tgtFullPath)) {
            preserve = true;
            break;
          }
        }
        // Keep entries under the configured folders to skip
        if (foldersToSkip != null) {
          for (String path : foldersToSkip) {
            // Configured skip folders are matched by containment or suffix on the full target
            // path, not by equality.
            if (DistCpUtils.isPathContainsOrEndsWith(tgtFullPath, path)) {
              preserve = true;
              break;
            }
          }
        }
        // Only deletions for which deleteTargetFile returns true are counted.
        if (!preserve) {
          // this target file is no longer included in the source dir, so delete it from target
          if (DistCpUtils.deleteTargetFile(targetFS, trgtFileStatus.getPath(),
              conf, isCloudTarget, context)) {
            ++deletedEntries;
          }
          // report progress based on the position in the target listing
          if (context != null) {
            // Progress is the reader's byte position over the total length; for example, position
            // 512 of 2048 shows 25%.
            context.progress();
            context.setStatus("Deleting missing files from target. ["
                + targetReader.getPosition() * 100 / totalLen + "%]");
          }
        }
      }
    } finally {
      // Both readers are closed even when a deletion or read throws.
      IOUtils.closeStream(sourceReader);
      IOUtils.closeStream(targetReader);
    }
    LOG.info("Deleted " + deletedEntries + " from following target dirs: "
        + targetDirs);
  }

  /**
   * Scans through source listing and collects root directories to sync on
   * target
   *
   * @param conf
   * @param sortedSourceListing
   * @param tgtRoot
   * @return list of directories to sync
   * @throws IOException
   */
  private List<Path> collectTargetDirsToSync(Configuration conf,
      Path sortedSourceListing, Path tgtRoot) throws IOException {
    SequenceFile.Reader reader =
        new SequenceFile.Reader(conf,
            SequenceFile.Reader.file(sortedSourceListing));
    try {
      List<Path> tgtPaths = new ArrayList<Path>();
      FileStatus srcFileStatus = DistCpUtils.newFileStatus(conf);
      Text srcRelPath = new Text();
      String curSrcRoot = null;
      while ((srcFileStatus =
          DistCpUtils.getNextFileStatusObject(srcFileStatus, reader,
              srcRelPath)) != null) {
        if (srcFileStatus.isFile())
          continue;
        // A trailing separator is appended so that a root like /a/ prefix-matches /a/b/ but not a
        // sibling like /ab/.
        String srcRelPathStr = srcRelPath.toString();
        if (!srcRelPathStr.endsWith(File.separator)) {
          srcRelPathStr = srcRelPathStr + File.separator;
        }
        // We are only interested in top level dirs
        if (curSrcRoot != null && srcRelPathStr.startsWith(curSrcRoot)) {
          continue;
        } else {
          // Because the listing is sorted, children follow their root. Example: /a/, /a/b/, /c/
          // yields roots /a/ and /c/, and the target paths are the target root string with each
          // root appended.
          curSrcRoot = srcRelPathStr;
          tgtPaths.add(new Path(tgtRoot + curSrcRoot));
        }
      }
      return tgtPaths;
    } finally {
      IOUtils.closeStream(reader);
    }
  }

  /**
   * Builds the full paths under the target that deletion must leave alone: the MR staging folder,
   * the YARN job history folders, the meta folder and the log path's parent, each kept only if it
   * lives on the target filesystem.
   */
  private List<String> getPathsToPreserve(Configuration jobConf,
      FileSystem tgtFS) throws IOException {
    Set<String> pathsToConsider = new HashSet<String>();
    // Exclude MR staging folder from the target
    pathsToConsider.add(jobConf.get("distcp.mr.staging.folder"));

    if (isMRFrameworkYarn(jobConf)) {
      pathsToConsider.add(jobConf
          .get("mapreduce.jobhistory.intermediate-done-dir"));
      pathsToConsider.add(jobConf.get("mapreduce.jobhistory.done-dir"));
    }

    // Unset keys return null; removing null keeps the loop below from building a Path from it.
    pathsToConsider.remove(null);

    List<String> pathsToPreserve = new ArrayList<String>();
    // Preserve only those which are in target FS
    for (String p : pathsToConsider) {
      Path path = new Path(p);
      // Identity comparison: a path counts as on the target only when FsCache returns the very
      // same FileSystem object that the target path got.
      if (FsCache.get(path, jobConf) == tgtFS) {
        pathsToPreserve.add(path.toUri().getPath());
      }
    }

    // Preserve meta folder which might be in target
    String metaFolder = jobConf.get("distcp.meta.folder");
    if (metaFolder != null) {
      FileSystem metaFolderFS = FsCache.get(new Path(metaFolder), jobConf);
      if (metaFolderFS == tgtFS) {
        // getFileStatus yields the fully qualified path, and it throws when the meta folder does
        // not exist.
        pathsToPreserve.add(metaFolderFS.getFileStatus(new Path(metaFolder))
            .getPath().toUri().getPath());
      }
    }

    // Preserve log folder which might be in target
    String logPath = jobConf.get("distcp.log.path");
    if (logPath != null) {
      FileSystem logPathFS = FsCache.get(new Path(logPath), jobConf);
      if (logPathFS == tgtFS) {
        // The log path's parent directory is preserved, not just the log path, so everything
        // beside the log under that directory is kept too.
        pathsToPreserve.add(logPathFS.getFileStatus(new Path(logPath))
            .getPath().getParent().toUri().getPath());
      }
    }
    return pathsToPreserve;
  }

  private boolean isMRFrameworkYarn(Configuration conf) {
    // The configured framework name must equal "yarn" exactly; an unset value returns false.
    return "yarn".equals(conf.get("mapreduce.framework.name"));
  }

}
