/*
 * Builds the copy listing for a distcp run. For each source path it writes one SequenceFile record
 * per file or directory, keyed by the path relative to a root directory, with a FileStatus-type
 * value. Directories are walked recursively: recordDirEntry writes a directory's own entry, then
 * hands each subdirectory either to a fixed thread pool as a DoListingTask or recurses inline.
 * Every record passes through writeToFileListing, which locks on the listing object so worker
 * threads can share the writer and the path, file and byte totals. When a snapshot diff generator
 * is present, only MODIFY and CREATE diff entries under the new snapshot path are listed. After
 * the pool is drained, a rebased run can write a second file holding source parent directories
 * that are missing on the target.
 */
package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.acllib.DistCpFileStatus;
import com.wellerix.enterprise.distcp.util.Cdh60Utils;
import com.wellerix.enterprise.distcp.util.CdhAclXAttrsUtils;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FsCache;
import com.wellerix.enterprise.distcp.util.VersionChecker;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.SequenceFile.Writer;
import org.apache.hadoop.io.Text;

/**
 * SimpleCopyListing implements the logic for enumerating paths (files and directories) from the
 * source filesystem.
 * 
 * Given a directory as input, this will create a hadoop FileStatus object for each path visited,
 * and will serialize the listing to a "copy list file".
 * 
 * This "copy list file" is then used to determine what, if any, work needs to be done during the
 * subsequent "data copy" phase.
 */
public class SimpleCopyListing extends CopyListing {

  private static final Log LOG = LogFactory.getLog(SimpleCopyListing.class);

  @VisibleForTesting
  static final int FETCH_THREADS = 20;
  @VisibleForTesting
  static final int MAX_FETCH_THREADS = 128;
  /**
   * With timing on, progress is logged once for every 5000 entries listed under one directory.
   */
  private static final int TIMING_LOG_FILE_COUNT = 5000;
  @VisibleForTesting
  static final int DEFAULT_FETCH_MAX_QUEUE_SIZE = 10000;

  /**
   * The three totals are only changed inside the synchronized block of writeToFileListing, and are
   * read through the getters once listing is done.
   */
  private long totalFiles;
  private long totalPaths = 0;
  private long totalBytesToCopy = 0;
  /**
   * Read from "distcp.re_root_sources"; it makes "/" the default root and turns on the
   * parent-directory listing.
   */
  private boolean rebase;
  /**
   * When set, a directory that disappears before it can be listed is logged and skipped instead of
   * failing the listing.
   */
  private boolean ignoreMissingFiles;
  private SnapshotMgr snapshotMgr;

  @VisibleForTesting
  boolean getEnableThreads() {
    return enableThreads;
  }

  @VisibleForTesting
  int getFetchThreads() {
    return fetchThreads;
  }

  @VisibleForTesting
  boolean getEnableTiming() {
    return enableTiming;
  }

  @VisibleForTesting
  int getFetchMaxQueueSize() {
    return fetchMaxQueueSize;
  }

  private boolean enableThreads = true;
  /**
   * Both fetchThreads and fetchMaxQueueSize stay 0 when threads are disabled, because the
   * constructor only reads them when enableThreads is true.
   */
  private int fetchThreads = 0;
  private boolean enableTiming = false;
  private int fetchMaxQueueSize = 0;

  /**
   * Allocated only when threads are enabled. It counts submitted subdirectory tasks, and worker
   * threads increment it too, which is why it is atomic.
   */
  private AtomicLong taskCount;
  /**
   * Only the thread running doBuildListing touches this count, in the drain loop.
   */
  private long taskCompletedCount = 0;
  private CopyFilter copyFilter;
  private SnapshotDiffGenerator diffGenerator;
  /**
   * Switches status restoration to the cloud metadata files and drops ".cdh_status_meta" entries
   * from the listing.
   */
  private boolean isCloudFileSystem;
  private boolean skipStatusRestore;
  /**
   * Created only for cloud filesystems, where it reads the metadata files that restore file
   * status.
   */
  private ObjectMapper objMapper;

  protected SimpleCopyListing(Configuration configuration, Configuration sourceConf) {
    // Builds a listing with no snapshot support and no cloud handling.
    this(configuration, sourceConf, null /* SnapshotMgr */, null /* SnapshotDiffGenerator */, false /* isCloudFileSystem */, false /* skipStatusRestore */);
  }

  protected SimpleCopyListing(Configuration configuration, Configuration sourceConf,
      SnapshotMgr snapshotMgr, SnapshotDiffGenerator diffGenerator, boolean isCloudFileSystem, boolean skipStatusRestore) {

    super(configuration, sourceConf);
    // All settings are read once here; changing the Configuration afterwards has no effect on this
    // instance.
    rebase = configuration.getBoolean("distcp.re_root_sources", false);
    ignoreMissingFiles =
        configuration.getBoolean("replication.hdfs.ignoreMissingFiles", false);
    enableThreads =
        configuration.getBoolean("distcp.enable.listing.parallel", true);
    enableTiming = 
        configuration.getBoolean("distcp.debug.timing", false);

    if (enableThreads) {
      taskCount = new AtomicLong(0);
      fetchThreads = configuration.getInt("distcp.fetch.threads", FETCH_THREADS);
      // Clamps the pool size: 0 or -3 becomes 20, 200 becomes 128, and 50 is kept as given.
      if (fetchThreads <= 0) {
        fetchThreads = FETCH_THREADS;
      } else if (fetchThreads > MAX_FETCH_THREADS) {
        fetchThreads = MAX_FETCH_THREADS;
      }

      fetchMaxQueueSize =
          configuration.getInt("distcp.fetch.maxQueueSize",
              DEFAULT_FETCH_MAX_QUEUE_SIZE);
      // A queue needs room for one task: zero and negative values fall back to 10000.
      if (fetchMaxQueueSize <= 0) {
        fetchMaxQueueSize = DEFAULT_FETCH_MAX_QUEUE_SIZE;
      }
    }

    LOG.info(String.format(
        "initialized with rebase=%s, enableThreads=%s, enableTiming=%s, fetchThreads=%s, fetchMaxQueueSize=%s",
        rebase, enableThreads, enableTiming, fetchThreads, fetchMaxQueueSize));

    // The filter is built from "distcp.filter.patterns" and must be initialized before shouldCopy
    // consults it.
    copyFilter =
        CopyFilter.getCopyFilter(getConf().get(
            "distcp.filter.patterns"));
    copyFilter.initialize();
    this.snapshotMgr = snapshotMgr;
    this.diffGenerator = diffGenerator;
    this.isCloudFileSystem = isCloudFileSystem;
    this.skipStatusRestore = skipStatusRestore;

    if (this.isCloudFileSystem) {
      objMapper = new ObjectMapper();
    }
  }

  public static SimpleCopyListing getSimpleCopyListing(Configuration configuration, Configuration sourceConf) {
    // Same result as the two-argument constructor, exposed as a static factory.
    return new SimpleCopyListing(configuration, sourceConf, null /* SnapshotMgr */, null /* SnapshotDiffGenerator */, false /* isCloudFileSystem */, false /* skipStatusRestore */);
  }

  @Override
  protected void validatePaths(DistCpOptions options) throws IOException,
      InvalidInputException {

    Path targetPath = options.getTargetPath();

    // When the listing is built on the source side, the target filesystem is not consulted at all.
    if (!options.getCopyListingOnSource()) {
      FileSystem targetFS = getFileSystem(targetPath, getConf());
      targetPath = targetFS.makeQualified(targetPath);
      // An existing target that is a plain file is rejected; a missing target is allowed.
      if (targetFS.exists(targetPath) && !targetFS.isDirectory(targetPath)) {
        throw new InvalidInputException("Target must be a directory: "
            + targetPath);
      }

      // Atomic commit needs the target to be absent, so any existing target is rejected.
      if (options.shouldAtomicCommit() && targetFS.exists(targetPath)) {
        throw new InvalidInputException("Target path for atomic-commit already exists: " +
            targetPath + ". Cannot atomic-commit to pre-existing target-path.");
      }
    }
    // The raw xattr check runs whether or not the target checks ran.
    DistCpUtils.ensureRawXattrSupport(options, getSourceConf(), getConf());
  }

  /**
   * Implementation of CopyListing::buildListing(). Enumerates paths from the source
   * paths specified by {@param options.getSourcePaths}, and serializes the resulting file
   * paths to {@param pathToListingFile}.
   * 
   * If threads are enabled, then thread pool is used to complete the listing faster.
   * Threads are used only for _directory_ paths. Each thread is assigned one directory 
   * path and traverses that directory and creates FileStatus entries for it.
   * 
   * If {@param relPathRoot} is non-null, then the listed paths are written
   * relative to it.
   * 
   * @param pathToListingFile  location of the file holding the list of paths to be copied.
   * @param options Input options for distcp
   * @param relPathRoot The common portion of the source path.
   * @throws IOException
   * 
   */
  @Override
  public void doBuildListing(Path pathToListingFile, DistCpOptions options, Path relPathRoot) throws IOException {
    long startTime = System.currentTimeMillis();
    SequenceFile.Writer fileListWriter = null;
    ThreadPoolExecutor exe = null;

    try {
      // getWriter deletes any existing file at this path before creating the writer.
      fileListWriter = getWriter(pathToListingFile, options);

      // With rebase and no given root, "/" becomes the root, so keys carry each path's full
      // absolute path.
      if (relPathRoot == null && rebase) {
        relPathRoot = new Path("/");
      }

      // A cloud root path overrides any root chosen above, including one passed in by the caller.
      if (options.getCloudRootPath() != null) {
        relPathRoot = new Path(options.getCloudRootPath());
      }

      ExecutorCompletionService ecs = null;

      if (enableThreads) {
        // Core and maximum sizes are equal, so the pool is fixed. Daemon threads keep the pool
        // from holding the JVM open. CallerRunsPolicy makes a submitter run the task itself when
        // the bounded queue is full, so a full queue does not reject the task.
        exe = new ThreadPoolExecutor(fetchThreads, fetchThreads, 0L, TimeUnit.MICROSECONDS,
	    new LinkedBlockingQueue(fetchMaxQueueSize),
	    new ThreadFactoryBuilder().setDaemon(true)
	      .setNameFormat(SimpleCopyListing.class.getSimpleName() + "-%d").build(),
	    new ThreadPoolExecutor.CallerRunsPolicy());

        ecs = new ExecutorCompletionService(exe);
	LOG.info("Create " + fetchThreads + " thread ThreadPoolExecutor ...");
      } 

      // The writer, pool and completion service are shared by every source path, so all entries
      // land in one listing file.
      for (Path sourcePath: options.getSourcePaths()) {
        FileSystem sourceFS = getFileSystem(sourcePath, getSourceConf());
        Path path = makeQualified(sourceFS, sourcePath);
        FileStatus status;

        try {
          // A missing source is skipped only when the rebase option is set; otherwise the
          // FileNotFoundException propagates.
          status = sourceFS.getFileStatus(path);
        } catch (FileNotFoundException fnf) {
          if (options.getRebase()) {
            LOG.info(String.format("Skipping non-existent source path: %s", path));
            continue;
          } else {
            throw fnf;
          }
        }

        Path curRelPathRoot = relPathRoot;
        // Without a root, the source's parent is used, so the source's own name stays in each
        // relative key; a root source is its own root.
        if (curRelPathRoot == null) {
          curRelPathRoot = path.isRoot() ? path : path.getParent();
        }

        LOG.info("Source filesystem type: " + sourceFS.getClass().getName());
        if (LOG.isDebugEnabled()) {
          LOG.debug("Initiating listing paths under " + curRelPathRoot);
        }

        if (diffGenerator == null) {
          if (status.isDirectory()) {
            // The "false" argument lets recordFileEntry substitute an older snapshot taken by
            // snapshotMgr.
            recordDirEntry(ecs, fileListWriter, curRelPathRoot, sourceFS, status, false, null);
          } else {
            recordFileEntry(fileListWriter, curRelPathRoot, sourceFS, status, false, null);
          }

        } else {
          // For the distcp snapshot diff case
          // find the snapshottable path from our copy list and figure out what
          // the source
          // directory should be for the corresponding snapshot path
          Path snapshottablePath = DistCpUtils.findSnapshottablePath(sourcePath, snapshotMgr.getSnapshottableDirs());
          String relativeSourceDir = DistCpUtils.getRelativePathWithoutLeadingSlash(snapshottablePath, sourcePath);

          Path snapshotPath = new Path(new Path(snapshottablePath, ".snapshot"), snapshotMgr.getNewSnapshotName());
          if (!relativeSourceDir.isEmpty()) {
            snapshotPath = new Path(snapshotPath, relativeSourceDir);
          }

          LOG.info("Using snapshot information from path: " + snapshotPath);

          // Each diff target is resolved under the snapshot path, so its status comes from the
          // snapshot rather than the live tree.
          ArrayList<DiffInfo> diffList = diffGenerator.getDiffList(path);
          for (DiffInfo diff : diffList) {
            // using the snapshot path as the "root" allows us to match the
            // paths relative to the
            // root directory
            diff.target = new Path(snapshotPath, diff.target);
            try {
              status = sourceFS.getFileStatus(diff.target);
            } catch (FileNotFoundException fnf) {
              if (options.getRebase()) {
                LOG.info(String.format("Skipping non-existent source path: %s", path));
                continue;
	      } else {
                throw fnf;
	      }
            }

            // Diff types other than MODIFY and CREATE produce no record.
            if (diff.getType() == DiffInfo.DiffType.MODIFY) {
              // A modified entry is recorded on its own, without traversing it
              recordFileEntry(fileListWriter, curRelPathRoot, sourceFS, status, true, null);

            } else if (diff.getType() == DiffInfo.DiffType.CREATE) {
              if (status.isDirectory()) {
                if (LOG.isDebugEnabled()) {
                  LOG.debug("Adding source dir for traverse: " + status.getPath());
                }

                // The exclude list keeps paths reached through a rename inside a created directory
                // out of the traversal.
                HashSet<String> excludeList = diffGenerator.getTraverseExcludeList(diff.source, path);
                if (LOG.isDebugEnabled()) {
                  LOG.debug("excludeList=" + String.valueOf(excludeList));
                }
                // Passing true stops recordFileEntry from substituting an old snapshot, and makes
                // it strip snapshot components from keys.
                recordDirEntry(ecs, fileListWriter, curRelPathRoot, sourceFS, status, true, excludeList);

              } else {
                recordFileEntry(fileListWriter, curRelPathRoot, sourceFS, status, true, null);
              }
            }
          }
        }

      }

      if (enableThreads) {
        try {
	  String failedDir = null;
	  // Workers increment taskCount before submitting a subdirectory, and the submitting task
	  // finishes only afterwards. So while any task is outstanding, completed stays below
	  // taskCount, and the loop cannot stop early.
	  while (taskCompletedCount != taskCount.get()) {
            // take blocks until some task finishes; its result is the directory path string
            // returned by DoListingTask.call.
            String dirPath = (String)ecs.take().get();

	    ++taskCompletedCount;
	    // Only the last failed directory is kept for the exception message; earlier failures
	    // appear only in the task logs.
	    if (dirPath.endsWith(" failed.")) {
	      failedDir = dirPath;
	    }
	    if (LOG.isDebugEnabled()) {
              LOG.debug("Task count: " + taskCount.get() +
                ", completed: " + taskCompletedCount + ", path: " + dirPath);
            }
          }
	  LOG.info("shutdown thread pool executor.");
	  // Every task has already finished at this point, so shutdown followed by a bounded wait of
	  // at most 60 seconds lets the threads exit.
	  exe.shutdown();
	  exe.awaitTermination(60, TimeUnit.SECONDS);
	  // As without threads, a directory that could not be listed fails the listing.
	  if (failedDir != null) {
	    throw new IOException("Listing of " + failedDir);
	  }
	} catch (InterruptedException e) {
	  LOG.error("Wait is interrupted.", e);
          // Guava's propagate rethrows the checked exception wrapped in a RuntimeException, so
          // these cases leave as unchecked exceptions.
          Throwables.propagate(e);
	} catch (ExecutionException e) {
          LOG.error("Execution error.", e);
          Throwables.propagate(e);
        }
      }

    } finally {
      LOG.info("Total paths located: " + totalPaths);
      LOG.info("Total files located: " + totalFiles);
      LOG.info("Total bytes to copy: " + totalBytesToCopy);
      // The writer is closed even if listing fails, and the totals are logged in either case. A
      // listing that failed early stops its pool first.
      if (exe != null) {
        // shutdownNow interrupts any tasks still running when an exception cut the drain short;
        // after a normal drain it has nothing left to stop.
        exe.shutdownNow();
      }
      IOUtils.closeStream(fileListWriter);
      LOG.info("Total time for copy listing: (seconds) " + (System.currentTimeMillis() - startTime)/1000f);
    }

    if (!options.getCopyListingOnSource()) {
      // Runs after the listing writer is closed; it is skipped when listing on the source side.
      generateParentPathListing(options, pathToListingFile, relPathRoot);
    }
  }

  /**
   * Writes a separate listing of source parent directories between the root and each source that
   * do not yet exist under the target's final path. It does nothing unless rebase is enabled.
   */
  public void generateParentPathListing(DistCpOptions options, Path pathToListingFile, Path relPathRoot)
      throws IOException {
    if (!rebase) {
      return;
    }
    // Duplicate checking comes from CopyListing and runs before any parent entry is written.
    checkForDuplicates(options);

    Path parentDirListingFilePath =
        new Path(getParentDirListingFilePath(pathToListingFile.toString()));
    SequenceFile.Writer parentDirListWriter =
        getWriter(parentDirListingFilePath, options);

    // The root defaults to "/" here, and a cloud root path overrides it, in the same order as
    // doBuildListing.
    if (relPathRoot == null) {
      relPathRoot = new Path("/");
    }

    if (options.getCloudRootPath() != null) {
      relPathRoot = new Path(options.getCloudRootPath());
    }

    long startTime = System.currentTimeMillis();
    try {
      for (Path sourcePath : options.getSourcePaths()) {
        FileSystem sourceFS = getFileSystem(sourcePath, getSourceConf());
        Path path = makeQualified(sourceFS, sourcePath);

        Path curRelPathRoot = relPathRoot;
        if (curRelPathRoot == null) {
          curRelPathRoot = path.isRoot() ? path : path.getParent();
        }

        // Create entries for parent directories above the rebased
        // path
        if (rebase && !DistCpUtils.isRoot(curRelPathRoot, path)) {
          Preconditions.checkState(options.getRebase());
          // Keeps only the path part, dropping scheme and authority, so it can be compared with
          // the unqualified root.
          Path parentPath = new Path(path.getParent().toUri().getPath());
          Configuration config = getConf();
          // Parent entries are checked against this target base; each candidate is the base string
          // followed by the parent's relative path.
          String tgtFinalPath = config.get("distcp.target.final.path");

          // Walks upward from the source's parent one level per iteration until it reaches the
          // root.
          while (!DistCpUtils.isRoot(curRelPathRoot, parentPath)) {
            String targetRelativePath = DistCpUtils.getRelativePath(curRelPathRoot, parentPath);
            Path pathToBeCreated = new Path(tgtFinalPath + targetRelativePath);
            FileSystem targetFS = getFileSystem(pathToBeCreated, config);

            try {
              targetFS.getFileStatus(pathToBeCreated);
              // The walk stops at the first parent that already exists on the target; ancestors
              // above it are not checked.
              break;
            } catch (FileNotFoundException fnf) {
              Path srcParentPath = makeQualified(sourceFS, parentPath);

              curRelPathRoot = relPathRoot;
              Preconditions.checkNotNull(curRelPathRoot);

              FileStatus parentDirStatus = sourceFS.getFileStatus(srcParentPath);

              Preconditions.checkNotNull(parentDirListWriter);

              if (LOG.isDebugEnabled()) {
                LOG.debug("Entry created in parent directory listing file - " +
                    parentDirStatus.getPath());
              }

              // Each parent is written as a single entry with no traversal, so only the directory
              // itself is recorded.
              recordFileEntry(parentDirListWriter, curRelPathRoot, sourceFS, parentDirStatus, false, null);
              parentPath = parentPath.getParent();
            }
          }
        }
      }
    } finally {
      IOUtils.closeStream(parentDirListWriter);
      LOG.info("Total time for parent copy listing: (seconds) " + (System.currentTimeMillis() - startTime) / 1000f);
    }

  }

  @Override
  protected long getBytesToCopy() {
    return totalBytesToCopy;
  }

  @Override
  protected long getNumberOfPaths() {
    return totalPaths;
  }

  @Override
  protected long getNumberOfFiles() {
    return totalFiles;
  }

  @VisibleForTesting
  protected boolean shouldCopy(Path path) {
    boolean shouldCopy = copyFilter.shouldCopy(path);
    if (shouldCopy) {
      String[] foldersToSkip =
          getConf().getStrings("distcp.delete.skip.folders");
      if (foldersToSkip != null) {
        String pathStr = path.toUri().getPath();
        for (String folder : foldersToSkip) {
          if (DistCpUtils.isPathContainsOrEndsWith(pathStr, folder)) {
            shouldCopy = false;
          }
        }
        if (!shouldCopy) {
          LOG.info("Skipping listing path from copy listing: " + pathStr);
        }
      }
    }
    return shouldCopy;
  }

  private Path makeQualified(FileSystem fs, Path path) throws IOException {

    // Fills in scheme and authority from the filesystem URI and resolves a relative path against
    // the working directory.
    return path.makeQualified(fs.getUri(), fs.getWorkingDirectory());
  }

  /**
   * Returns the filesystem for the given path from the filesystem cache.
   * Subclasses may override this to provide an alternative mechanism.
   */
  @VisibleForTesting
  protected FileSystem getFileSystem(Path path, Configuration config) throws IOException {
    return FsCache.get(path, config);
  }

  /**
   * Creates and returns a sequencefile Writer instance corresponding to the
   * {@param pathToListFile}. An existing file at that path is deleted first.
   * 
   * @param pathToListFile location of the listing file
   * @param distCpOptions Input options for distcp
   * @return sequential file Writer.
   * @throws IOException
   */
  public SequenceFile.Writer getWriter(Path pathToListFile, DistCpOptions distCpOptions) throws IOException {

    // The listing file lives on the filesystem of the main configuration, not the source
    // configuration.
    FileSystem fs = getFileSystem(pathToListFile, getConf());

    if (fs.exists(pathToListFile)) {
      fs.delete(pathToListFile, false);
    }

    Class fileStatusClass;
    // The value type follows a fixed order: the option forces DistCpFileStatus, a cloud filesystem
    // that skips restore uses plain FileStatus, and otherwise the configuration decides.
    if (distCpOptions.getUseDistCpFileStatus()) {
      fileStatusClass = DistCpFileStatus.class;
    } else {
      fileStatusClass = (isCloudFileSystem && skipStatusRestore) ? FileStatus.class : DistCpUtils.getFileStatusType(getConf());
    }

    return SequenceFile.createWriter(getConf(),
              Writer.file(pathToListFile),
              Writer.keyClass(Text.class),
              Writer.valueClass(fileStatusClass),
              Writer.compression(SequenceFile.CompressionType.NONE));
  }

  /*
   * Write the file/directory metadata to the record writer.
   */
  private FileStatus recordFileEntry(
      Writer fileListWriter,
      Path root,
      FileSystem fs,
      FileStatus status,
      boolean snapshotCreated,
      HashSet<String> excludeList)
      throws IOException {

    if (LOG.isDebugEnabled()) {
      LOG.debug("recordFileEntry: root=" + root + " status.getPath()=" + status.getPath());
    }

    if (!shouldCopy(status.getPath())) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Excluding path " + status.getPath() +  " from copy due to exclusion filter");
      }
      return null;
    }

    // If isCloudFileSystem, skip the cdh_status_meta files
    if (isCloudFileSystem && status.getPath().getName().endsWith(".cdh_status_meta")) {
      return null;
    }

    FileStatus snapshotStatus = null;
    // A status already taken from a new snapshot is never replaced with an older one.
    if (snapshotMgr != null && !snapshotCreated) {
      // if no new snapshot was taken, check if there is an old
      // snapshot we should substitute in
      snapshotStatus = snapshotMgr.getSnapshot(status.getPath());
      if (snapshotStatus != null) {
        status = snapshotStatus;
        LOG.info("Using snapshot information from path: " + status.getPath());
        snapshotCreated = true;
      }
    }

    String tgtRelPath = status.getPath().toUri().getPath();
    // Snapshot components are stripped so the key matches the live path, which is also the form
    // the exclude list holds.
    if (snapshotMgr != null && snapshotCreated) {
      tgtRelPath = snapshotMgr.removeSnapshotPathComponents(tgtRelPath);
      if (diffGenerator != null && excludeList != null && excludeList.contains(tgtRelPath)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Excluding path " + tgtRelPath + " from copy because it was just a rename");
        }
        return null;
      }
    }

    tgtRelPath = DistCpUtils.getRelativePath(root.toUri().getPath(), tgtRelPath);
    // The last argument is true for any FileStatus subclass, such as LocatedFileStatus children,
    // so writeToFileListing first rebuilds them as plain status objects.
    writeToFileListing(fileListWriter, fs, status, tgtRelPath,
        status.getClass() != FileStatus.class);

    return snapshotStatus;
  }

  /*
   * Write the file/directory metadata to the record writer and get recursive
   * all files and directories contained within the url
   */
  private void recordDirEntry(
      ExecutorCompletionService ecs,
      Writer fileListWriter,
      Path root,
      FileSystem fs,
      FileStatus status,
      boolean snapshotCreated,
      HashSet<String> excludeList)
      throws IOException {

    if (LOG.isDebugEnabled()) {
      LOG.debug("recordDirEntry: root=" + root + " status.getPath()=" + status.getPath());
    }

    if (!shouldCopy(status.getPath())) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Excluding path " + root.getName() +  " from copy due to exclusion filter");
      }
      return;
    }

    String tgtRelPath = status.getPath().toUri().getPath();
    // The rename check runs before the directory's own entry, so an excluded directory is skipped
    // together with everything below it.
    if (diffGenerator != null && snapshotMgr != null) {
      tgtRelPath = snapshotMgr.removeSnapshotPathComponents(tgtRelPath);
      if (excludeList != null && excludeList.contains(tgtRelPath)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Excluding path " + tgtRelPath + " from copy because it was just a rename");
        }
        return;
      }
    }

    FileStatus snapshotStatus = 
        recordFileEntry(fileListWriter, root, fs, status, snapshotCreated, excludeList);

    // When an older snapshot replaced this directory's status, its children are listed from that
    // snapshot too, and they are marked as snapshot paths.
    if (!snapshotCreated && snapshotStatus != null) {
      // the file entry substituted an old snapshot, so list the
      // directory contents from that snapshot as well
      snapshotCreated = true;
      status = snapshotStatus;
    }

    RemoteIterator<LocatedFileStatus> fsIter;
    try {
      long startTime = System.currentTimeMillis();
      int cnt = 0;

      // A DistributedFileSystem is listed through an iterator of located statuses; every other
      // filesystem is listed as a whole array.
      if (fs instanceof DistributedFileSystem) {
        fsIter = fs.listLocatedStatus(status.getPath());
        while (fsIter.hasNext()) {
	  ++cnt;
          FileStatus childStatus = fsIter.next();
          if (childStatus.isDirectory()) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("RecordDirEntry located file status: " + childStatus.getPath());
            }

	    recordDirEntryInternal(ecs, fileListWriter, root, fs, childStatus, snapshotCreated, excludeList);
          } else {
            recordFileEntry(fileListWriter, root, fs, childStatus, snapshotCreated, excludeList);
          }

          if (enableTiming && cnt % TIMING_LOG_FILE_COUNT == 0) {
            LOG.info(String.format("Path %s -- completed %s entries", status.getPath(), cnt));
          }
        }

        if (enableTiming) {
          LOG.info(String.format("Path %s took %s ms for %s entries", status.getPath(),
                  (System.currentTimeMillis()-startTime), cnt));
        }
      } else {
        FileStatus[] entries = fs.listStatus(status.getPath());
        if (entries != null) {
          for (FileStatus e : entries) {
	    ++cnt;
            if  (e.isDirectory()) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("RecordDirEntry file status: " + e.getPath());
              }

	      recordDirEntryInternal(ecs, fileListWriter, root, fs, e, snapshotCreated, excludeList);
            } else {
              recordFileEntry(fileListWriter, root, fs, e, snapshotCreated, excludeList);
            }
          }

          if (enableTiming && cnt % TIMING_LOG_FILE_COUNT == 0) {
            LOG.info(String.format("Path %s -- completed %s entries", status.getPath(), cnt));
          }
        }

        if (enableTiming) {
          LOG.info(String.format("Path %s took %s ms for %s entries", status.getPath(),
                  (System.currentTimeMillis()-startTime), (entries==null ? 0 : entries.length) ));
        }
      }
    } catch (FileNotFoundException e) {
      if (ignoreMissingFiles) {
        LOG.info("Ignore missing file: " + status.getPath());
      } else {
        throw e;
      }
    }
  }

  /**
   * Chooses between queueing a subdirectory on the pool and recursing on the current thread,
   * depending on whether threads are enabled.
   */
  private void recordDirEntryInternal(
      ExecutorCompletionService ecs,
      Writer fileListWriter,
      Path root,
      FileSystem fs,
      FileStatus status,
      boolean snapshotCreated,
      HashSet<String> excludeList) throws IOException {

    if (enableThreads) {
      // The count is raised before submit, which keeps the drain loop from seeing completed equal
      // to submitted too soon.
      taskCount.incrementAndGet();
      ecs.submit(new DoListingTask(ecs, fileListWriter, root, fs, status, snapshotCreated, this, excludeList));
    } else {
      recordDirEntry(ecs, fileListWriter, root, fs, status, snapshotCreated, excludeList);
    }
  }

  /*
   * Write to a file in the fileListWriter
   */
  private void writeToFileListing(
      Writer fileListWriter,
      FileSystem fs,
      FileStatus fileStatus,
      String tgtRelPath,
      boolean localFile)
      throws IOException {

    if (LOG.isDebugEnabled()) {
      LOG.debug("REL PATH: " + tgtRelPath + ", FULL PATH: " + fileStatus.getPath());
    }

    // The writer's value class, fixed in getWriter, decides which record type is written.
    boolean useDistCpFileStatus = fileListWriter.getValueClass() == DistCpFileStatus.class;

    FileStatus status = fileStatus;
    if (localFile) {
      status = getFileStatus(fileStatus);
    }

    if (isCloudFileSystem) {
      if (!skipStatusRestore) {
        status = DistCpUtils.loadFileStatusFromCloudMetaFile(fs, status, objMapper, getConf());
      }
    } else {
      // The original permission is passed along because a status rebuilt by getFileStatus may
      // carry a different one.
      status = DistCpUtils.getFileStatus(getConf(), fs, status, fileStatus.getPermission());
    }

    // Directory keys end with a slash, so "/b/c" is written as "/b/c/".
    if (status.isDirectory() && !tgtRelPath.endsWith("/")) {
      tgtRelPath += "/";
    }

    // Worker threads share one writer and the totals, so the append, sync marker and counter
    // updates run under this lock.
    synchronized(this) {
      if (useDistCpFileStatus) {
        DistCpFileStatus distCpFileStatus = new DistCpFileStatus(status);

        // How the ACL and encryption bits are read depends on isContextCdhPre60(); only the other
        // branch also sets the erasure-coded flag.
        if (VersionChecker.isContextCdhPre60()) {
          Boolean aclBit = CdhAclXAttrsUtils.getAclBit(status.getPermission());
          if (aclBit != null) {
            distCpFileStatus.setAcl(aclBit);
          }
          Boolean encryptedBit = CdhAclXAttrsUtils.getEncryptedBit(status.getPermission());
          if (encryptedBit != null) {
            distCpFileStatus.setEncrypted(encryptedBit);
          }
        } else {
          Cdh60Utils cdh60Utils = Cdh60Utils.getInstance();
          distCpFileStatus.setAcl(cdh60Utils.hasAcl(status));
          distCpFileStatus.setEncrypted(cdh60Utils.isEncrypted(status));
          distCpFileStatus.setErasureCoded(cdh60Utils.isErasureCoded(status));
        }

        short extendedShort = CdhAclXAttrsUtils.getExtendedShort(status.getPermission());
        distCpFileStatus.setPermissionExtension(extendedShort);

        fileListWriter.append(new Text(tgtRelPath), distCpFileStatus);
      } else {
        fileListWriter.append(new Text(tgtRelPath), status);
      }

      fileListWriter.sync();

      // The counts use the incoming status: directories add only to totalPaths, while files add
      // one file and their length in bytes.
      if (!fileStatus.isDirectory()) {
        ++totalFiles;
        totalBytesToCopy += fileStatus.getLen();
      }
      ++totalPaths;
    }
  }

  /**
   * Rebuilds a plain FileStatus through DistCpFileStatus, using the format selected by
   * isContextCdhPre60().
   */
  private FileStatus getFileStatus(FileStatus fileStatus) throws IOException {
    DistCpFileStatus distCpFileStatus = new DistCpFileStatus(fileStatus);
    return distCpFileStatus.toFileStatusObject(VersionChecker.isContextCdhPre60());
  }

  /**
   * Lists one directory on a pool thread and returns its path string, or that path with " failed."
   * added, to the drain loop in doBuildListing.
   */
  public static class DoListingTask implements Callable<String> {
    private ExecutorCompletionService exeServ;
    private SequenceFile.Writer writer;
    private Path root;
    private FileSystem fs; 
    private FileStatus status;
    private boolean snapshot;
    private SimpleCopyListing listingObj;
    private HashSet<String> excludeList;

    public DoListingTask(ExecutorCompletionService exeServ,
		    SequenceFile.Writer writer,
		    Path root, FileSystem fs, FileStatus status, 
		    boolean snapshot, SimpleCopyListing listingObj,
                    HashSet<String> excludeList) {
      this.exeServ = exeServ;
      this.writer = writer;
      this.root = root;
      this.fs = fs;
      this.status = status;
      this.snapshot = snapshot;
      this.listingObj = listingObj;
      this.excludeList = excludeList;
    }

    @Override
    public String call() {
      String ret = status.getPath().toString();

      try {
        listingObj.recordDirEntry(exeServ, writer, root, fs, status, snapshot, excludeList);
      } catch (Exception e) { 
        // A failure is logged and reported by the " failed." suffix on the returned path. The
        // task still completes, so the draining loop's count stays consistent; the listing fails
        // once every task is drained.
        LOG.info("Failed to record a Dir entry: [" + status.getPath() + "]", e);
	ret += " failed.";
      } finally {
        // Releases the references the task holds once it has run, so a task kept after completion
        // does not pin the writer or the listing object.
        this.clear();
      }

      return ret;
    }

    private void clear() {
      this.exeServ = null;
      this.writer = null;
      this.root = null;
      this.fs = null;
      this.status = null;
      this.listingObj = null;
    }
  }

}
