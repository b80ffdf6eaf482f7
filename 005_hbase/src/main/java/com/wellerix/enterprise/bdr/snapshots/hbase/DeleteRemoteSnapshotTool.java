package com.wellerix.enterprise.bdr.snapshots.hbase;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;
import org.apache.hadoop.hbase.snapshot.SnapshotReferenceUtil;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.HFileArchiveUtil;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Tool class for removing HBase snapshots, and the HFiles no other snapshot
 * references, from a remote root directory.
 */
public class DeleteRemoteSnapshotTool extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(DeleteRemoteSnapshotTool.class);

  /**
   * Holds whichever of HFileLink's static "build" or "create" factories this HBase version
   * provides, taking (conf, table, region, family, hfile); it is resolved once at class load.
   */
  private static final Method HFILE_BUILD_METHOD;

  static {
    Method method = null;
    // Both names are tried in order and a later match overwrites an earlier one, so "create" wins
    // when both exist.
    for (String methodName : new String[] {"build", "create"}) {
      try {
        method = HFileLink.class.getMethod(methodName, Configuration.class, TableName.class,
            String.class, String.class, String.class);
      } catch (NoSuchMethodException e) {
        // Ignore. Try a different one.
      } catch (SecurityException e) {
        Throwables.propagate(e);
      }
    }
    // With neither factory present the class cannot initialize, so the tool fails at load instead
    // of on the first snapshot read.
    if (null == method) {
      throw new RuntimeException("Could not find build or create method in HFileLink");
    }
    HFILE_BUILD_METHOD = method;
  }

  private ExecutorService exec;

  private Path rootDir;

  private FileSystem fs;

  /**
   * Collect the HFiles that a snapshot references.
   * @param snapshotDir Directory of a snapshot.
   * @return A list of HFiles.
   * @throws IOException Hadoop error while accessing the filesystem.
   */
  private List<Path> getSnapshotFiles(Path snapshotDir) throws IOException {
    // Filled from inside the visitor callback, so it must be effectively final.
    final List<Path> files = new LinkedList<Path>();
    final SnapshotProtos.SnapshotDescription desc = SnapshotDescriptionUtils.readSnapshotInfo(fs, snapshotDir);
    final TableName snapshotTable = TableName.valueOf(desc.getTable());

    SnapshotReferenceUtil.visitReferencedFiles(getConf(), fs, snapshotDir,
        new SnapshotReferenceUtil.SnapshotVisitor() {
           public void storeFile(RegionInfo regionInfo, String familyName,
              SnapshotProtos.SnapshotRegionManifest.StoreFile storeFile) throws IOException {
            HFileLink link = buildHFileLink(getConf(), snapshotTable,
                regionInfo.getEncodedName(), familyName, storeFile.getName());
            // The archive path is used rather than the live path because only archived HFiles
            // under the remote root are deleted.
            files.add(link.getArchivePath());
           }

           // WAL references are ignored; only store files take part in reference counting.
           public void logFile(String server, String logfile) throws IOException { }
       });

    return files;
  }

  /**
   * Reflective call through HFILE_BUILD_METHOD; any reflection or factory failure is rethrown
   * unchecked.
   */
  private static HFileLink buildHFileLink(Configuration conf, TableName snapshotTable,
      String encodedName, String familyName, String name) {
    try {
      return (HFileLink) HFILE_BUILD_METHOD.invoke(null, conf, snapshotTable, encodedName,
          familyName, name);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Generate a map of HFiles a snapshot references.
   * @return Snapshot -> HFiles map.
   * @throws IOException Hadoop error while accessing the filesystem.
   */
  private Map<String, List<Path>> getReferencedFiles() throws IOException {
    // Every manifest read runs on the shared pool, and the map is only complete after all
    // submitted jobs have been taken below.
    ExecutorCompletionService<Void> completionService =
      new ExecutorCompletionService<Void>(exec);
    Map<String, List<Path>> snapshotFiles = new HashMap<String, List<Path>>();

    Path snapshotDir = SnapshotDescriptionUtils.getSnapshotsDir(rootDir);
    // listStatus gives null for a missing or empty snapshot directory, which holds no snapshots.
    FileStatus[] snapshots = CommonFSUtils.listStatus(fs, snapshotDir);
    for (final FileStatus snapshot: (snapshots != null) ? snapshots : new FileStatus[0]) {
      String name = snapshot.getPath().getName();
      // Snapshots still in progress are read from the tmp directory
      if (name.equals(".tmp")) {
        FileStatus[] running = CommonFSUtils.listStatus(fs, snapshot.getPath());
        if (running != null) {
          for (final FileStatus run: running) {
            final List<Path> files = new LinkedList<Path>();
            // Each job writes only to its own list; the map itself is changed only on this thread,
            // before the waits start. The key ".tmp/<snapshot>" is unique and names no completed
            // snapshot, so the running snapshot's files always count as referenced.
            String key = name + Path.SEPARATOR + run.getPath().getName();
            snapshotFiles.put(key, files);

            LOG.info("Read tmp-Snapshot Manifest: " + key);
            completionService.submit(new Callable<Void>() {
              @Override
              public Void call() throws IOException {
                files.addAll(getSnapshotFiles(run.getPath()));
                return(null);
              }
            });
          }
        }
      } else {
        final List<Path> files = new LinkedList<Path>();
        snapshotFiles.put(name, files);

        LOG.info("Read Snapshot Manifest: " + name);
        completionService.submit(new Callable<Void>() {
          @Override
          public Void call() throws IOException {
            files.addAll(getSnapshotFiles(snapshot.getPath()));
            return(null);
          }
        });
      }
    }

    try {
      // The wait count is the map size, which equals the number of jobs submitted: each job adds
      // one key of its own. A miscount here either leaves jobs unwaited or blocks on take() forever.
      for (int i = 0; i < snapshotFiles.size(); ++i) {
        completionService.take().get();
      }
    } catch (InterruptedException e) {
      // Interruption is reported as InterruptedIOException so the method keeps to its IOException
      // contract.
      throw new InterruptedIOException(e.getMessage());
    } catch (ExecutionException e) {
      // Only the first failed job is reported; the wrapped cause is the task's own exception.
      IOException ex = new IOException();
      ex.initCause(e.getCause());
      throw ex;
    }

    return(snapshotFiles);
  }

  /**
   * Removes snapshots and their unreferenced HFiles from the remote cluster.
   * @param snapshots List of snapshot names to remove.
   * @param snapshotFiles a map of Snapshot -> HFiles references.
   * @param refCount a map of HFile -> Reference count.
   * @throws IOException Hadoop error while deleting snapshots.
   */
  private void removeSnapshots(Set<String> snapshots,
      final Map<String, List<Path>> snapshotFiles, final Map<String, Long> refCount)
      throws IOException {
    ExecutorCompletionService<Void> completionService =
      new ExecutorCompletionService<Void>(exec);
    int njobs = 0;
    for (final String snapshotName: snapshots) {
      List<Path> files = snapshotFiles.get(snapshotName);
      // Names with no manifest are logged and skipped, so an unknown snapshot does not abort
      // removal of the others.
      if (files == null) {
        LOG.error("Snapshot '" + snapshotName + "' not found");
        continue;
      }

      // njobs must match exactly the number of submissions, or the wait loop below blocks on
      // take().
      njobs++;
      completionService.submit(new Callable<Void>() {
        @Override
        public Void call() throws IOException {
          Path dir = SnapshotDescriptionUtils.getCompletedSnapshotDir(snapshotName, rootDir);
          LOG.info("Remove snapshot: " + snapshotName);
          // The snapshot directory and its files are deleted in parallel with no ordering between
          // them.
          fs.delete(dir, true);
          return(null);
        }
      });

      for (final Path file: files) {
        njobs++;
        completionService.submit(new Callable<Void>() {
          @Override
          public Void call() throws IOException {
            // Files are matched by name only, not full path, so an HFile name that any kept
            // snapshot references is never deleted.
            if (refCount.get(file.getName()) == null) {
              LOG.info("Remove file: " + file);
              fs.delete(file, true);
            }
            return(null);
          }
        });
      }
    }

    try {
      for (int i = 0; i < njobs; ++i) {
        completionService.take().get();
      }
    } catch (InterruptedException e) {
      throw new InterruptedIOException(e.getMessage());
    } catch (ExecutionException e) {
      IOException ex = new IOException();
      ex.initCause(e.getCause());
      throw ex;
    }
  }

  /**
   * Remove files from the remote cluster archive.
   * @param completionService Job completion service.
   * @param archiveDir Directory on the remote cluster archive.
   * @param refCount a map of HFile -> Reference count.
   * @return Number of scheduled jobs.
   * @throws IOException Hadoop error while deleting files.
   */
  private int cleanupArchive(ExecutorCompletionService completionService,
      final Path archiveDir, final Map<String, Long> refCount) throws IOException {
    FileStatus[] files = CommonFSUtils.listStatus(fs, archiveDir);
    // An empty or unlistable directory is removed itself as one job. Directories that contain
    // files are kept even when all their files get deleted.
    if (files == null || files.length == 0) {
      completionService.submit(new Callable<Void>() {
        @Override
        public Void call() throws IOException {
          LOG.info("Remove dir: " + archiveDir);
          fs.delete(archiveDir, true);
          return(null);
        }
      });
      return(1);
    }

    int njobs = 0;
    for (final FileStatus fstat: files) {
      if (fstat.isDir()) {
        // Jobs scheduled in subdirectories are added to this level's count so the top-level wait
        // sees all of them.
        njobs += cleanupArchive(completionService, fstat.getPath(), refCount);
      } else {
        njobs++;
        completionService.submit(new Callable<Void>() {
          @Override
          public Void call() throws IOException {
            if (refCount.get(fstat.getPath().getName()) == null) {
              LOG.info("Remove file: " + fstat.getPath());
              fs.delete(fstat.getPath(), true);
            }
            return(null);
          }
        });
      }
    }
    return(njobs);
  }

  /**
   * Remove files from the remote cluster archive.
   * @param refCount a map of HFile -> Reference count.
   * @throws IOException Hadoop error while deleting files.
   */
  private void cleanupArchive(Map<String, Long> refCount) throws IOException {
    ExecutorCompletionService<Void> completionService =
      new ExecutorCompletionService<Void>(exec);
    Path archiveDir = HFileArchiveUtil.getArchivePath(getConf());
    // Counting the jobs before waiting is required: the completion service cannot say how many are
    // outstanding.
    int njobs = cleanupArchive(completionService, archiveDir, refCount);

    try {
      for (int i = 0; i < njobs; ++i) {
        completionService.take().get();
      }
    } catch (InterruptedException e) {
      throw new InterruptedIOException(e.getMessage());
    } catch (ExecutionException e) {
      IOException ex = new IOException();
      ex.initCause(e.getCause());
      throw ex;
    }
  }

  @Override
  public int run(String[] args) throws IOException, InterruptedException {
    Set<String> snapshots = new HashSet<String>();
    boolean cleanupArchive = false;

    Configuration conf = getConf();
    for (int i = 0; i < args.length; ++i) {
      String cmd = args[i];
      try {
        if (cmd.equals("-snapshots")) {
          do {
            // Gathers every following argument up to the next one starting with "-". A trailing
            // "-snapshots" with no name throws ArrayIndexOutOfBounds, which the catch turns into
            // the usage exit.
            snapshots.add(args[++i]);
          } while (i + 1 < args.length && !args[i + 1].startsWith("-"));
        } else if (cmd.equals("-remote-dir")) {
          // Reset the fs.defaultFS and hbase.rootdir
          Path sourceDir = new Path(args[++i]);
          // The default filesystem is switched to the one holding the remote dir, so later
          // FileSystem and archive path lookups resolve against the remote cluster.
          URI defaultFs = sourceDir.getFileSystem(conf).getUri();
          // The default filesystem and root dir are both rewritten, so later lookups resolve
          // against the remote dir.
          CommonFSUtils.setFsDefault(conf, new Path(defaultFs));
          CommonFSUtils.setRootDir(conf, sourceDir);
        } else if (cmd.equals("-cleanup-archive")) {
          cleanupArchive = true;
        } else {
          System.err.println("UNEXPECTED: " + cmd);
          printUsageAndExit();
        }
      } catch (Exception e) {
        // Any parse error, including a missing option value, exits the JVM with status 1.
        printUsageAndExit();
      }
    }

    rootDir = CommonFSUtils.getRootDir(conf);
    fs = FileSystem.get(rootDir.toUri(), conf);

    int maxThreads = conf.getInt("hbase.snapshot.thread.pool.max", 4);
    // Parallelism follows the same setting HBase uses for snapshot thread pools, with 4 threads as
    // the default.
    exec = Threads.getBoundedCachedThreadPool(maxThreads, 30L, TimeUnit.SECONDS,
        new ThreadFactoryBuilder().setNameFormat("DeleteRemoteSnapshotTool-%d").build());

    try {
      Map<String, List<Path>> snapshotFiles = getReferencedFiles();
      Map<String, Long> refCount = new HashMap<String, Long>();
      for (Map.Entry<String, List<Path>> entry: snapshotFiles.entrySet()) {
        // Snapshots named for removal are left out of the count, so files shared only among the
        // removed snapshots are also deletable.
        if (snapshots.contains(entry.getKey())) continue;
        for (Path path: entry.getValue()) {
          Long value = refCount.get(path.getName());
          // Example: a file referenced by two kept snapshots ends with count 2; only presence is
          // tested, not the value.
          value = (value == null) ? 1L : value.longValue() + 1;
          refCount.put(path.getName(), value);
        }
      }

      if (snapshots.size() > 0) {
        removeSnapshots(snapshots, snapshotFiles, refCount);
      }

      if (cleanupArchive) {
        cleanupArchive(refCount);
      }
    } finally {
      // The pool is shut down even on failure so its non-daemon threads do not keep the JVM alive.
      exec.shutdown();
    }

    return(0);
  }

  /**
   * Prints the usage and exits with status 1.
   */
  private void printUsageAndExit() {
    System.err.printf("Usage: bin/hbase %s [options]%n", getClass().getName());
    System.err.println(" where [options] are:");
    System.err.println("  -h|-help                Show this help and exit.");
    System.err.println("  -snapshots NAME1 NAME2  List of snapshots to remove.");
    System.err.println("  -cleanup-archive        Removes unreferenced files in the archive.");
    System.err.println("  -remote-dir             Root directory that contains the snapshots.");
    System.err.println();
    System.err.println("Examples:");
    System.err.println("  hbase " + this.getClass() + " \\");
    System.err.println("    -snapshots MySnapshot1 MySnapshot2");
    System.exit(1);
  }

  // ===========================================================================
  //  Main
  // ===========================================================================
  /**
   * The guts of the {@link #main} method.
   * Call this method to avoid the {@link #main(String[])} System.exit.
   * @param args command line arguments
   * @return errCode
   */
  static int innerMain(final String [] args) throws Exception {
    // Returns the exit code instead of exiting, so callers can run the tool in-process.
    return ToolRunner.run(HBaseConfiguration.create(), new DeleteRemoteSnapshotTool(), args);
  }

  public static void main(String[] args) throws Exception {
    System.exit(innerMain(args));
  }
}
