/*
 * Command-line Hadoop tool that builds a tree of HDFS directories under a destination path and
 * fills each with numbered copies of one source file. run parses the arguments into static fields,
 * and populateDirNames walks the tree depth first and queues every directory path. A fixed pool of
 * worker Tasks then drains that shared queue, each creating one directory and its files at a time.
 * The queue must be fully populated before the tasks start, because a task stops as soon as poll
 * returns null.
 */
package com.wellerix.enterprise.tools;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CopyFileToHDFSNestedDirectories extends Configured implements
      Tool {

  private static final Log LOG = LogFactory
      .getLog(CopyFileToHDFSNestedDirectories.class);

  /**
   * Holds directory paths without scheme or authority; it is filled on one thread, then polled
   * concurrently by the tasks.
   */
  private final ConcurrentLinkedQueue<String> dirNames = new ConcurrentLinkedQueue<String>();

  public static FileSystem hdfsFS = null;
  public static Path origFile = null;
  static Configuration configuration = null;
  static String nameNodeHostPort = null;
  static String destinationPath = null;

  private static String DIR_PREFIX = "dir";
  private static String FILE_PREFIX = "file";

  /**
   * An inner class so that its tasks share the enclosing instance's queue.
   */
  class Task implements Runnable {
    private String name;
    private long numFiles;

    public Task(String name, long numFiles) {
      this.name = name;
      this.numFiles = numFiles;
    }

    public String getName() {
      return name;
    }

    @Override
    public void run() {

      String dirToBeCreated;
      // Each queued path is handed to only one task, so no two tasks write the same files.
      while ((dirToBeCreated = dirNames.poll()) != null) {

        LOG.info("Creating " + numFiles + " inside directory - created = "
              + dirToBeCreated);

        try {
          hdfsFS.mkdirs(new Path("hdfs://" + nameNodeHostPort
                + dirToBeCreated));
        } catch (IOException e) {
          e.printStackTrace();
          // A failed mkdirs or copy ends the JVM with status 127.
          System.exit(127);
        }

        // Files are named file0.txt through file(n-1).txt; each copy keeps the source and
        // overwrites any existing target.
        for (long i = 0; i < numFiles; i++) {
          Path dest = new Path("hdfs://" + nameNodeHostPort + dirToBeCreated
                + "/" + FILE_PREFIX + i + ".txt");
          try {
            FileUtil.copy(hdfsFS, origFile, hdfsFS, dest, false, true,
                  configuration);
            LOG.info("file created = " + dest.toString());
          } catch (IOException e) {
            e.printStackTrace();
            System.exit(127);
            return;
          }
        }
      }
    }
  }

  private static void printUsage() {
    System.err.println("Usage:");
    System.err
          .println("CopyFileToHDFSNestedDirectories <name-node-host> <name-node-port> "
                + "<src-file-path> <dest-dir-path> <nesting> <number-of-files-per-directory>  "
                + "<number-of-directories-per-directory> [<num-threads>]");
    System.err.println();
    System.err.println("<name-node-host>: hostname of name node");
    System.err.println("<name-node-port>: port of name node");
    System.err.println("<src-file-path>: complete hdfs path"
          + " of file to be copied.");
    System.err.println("<dest-dir-path>: complete hdfs path"
          + " of destination path.");
    System.err.println("<nesting>: nesting to output directory.");
    System.err.println("<num-files>: number of files to be created.");
    System.err
          .println("<number-of-files-per-directory>: number of files to be created in each directory.");
    System.err
          .println("<number-of-directories-per-directory>: number of directories to be created in each directory.");
    System.err.println("<num-threads>: number of threads to be created for copy"
          + " operation. The default value is 20.\"");
        }

  @Override
  public int run(String[] args) throws Exception {

   if (args.length < 7) {
      printUsage();
      return 1;
    }

   nameNodeHostPort = args[0] + ":" + args[1];
   configuration = getConf();
   hdfsFS = FileSystem.get(new URI("hdfs://" + nameNodeHostPort),
       configuration);
   origFile = new Path("hdfs://" + nameNodeHostPort + args[2]);
   destinationPath = args[3];
   long nesting = Long.valueOf(args[4]);
   long numFilesPerDir = Long.valueOf(args[5]);
   long numDirsPerDir = Long.valueOf(args[6]);

   // The thread count sets both the pool size and the number of tasks, so each task gets its own
   // thread.
   int numThreads = 20;
   if (args.length > 7) {
     numThreads = Long.valueOf(args[7]).intValue();
    }

    populateDirNames(nesting, numDirsPerDir);

    // Threads are daemons, so they do not keep the JVM alive; run still waits on every future
    // below before returning.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(numThreads,
          numThreads, 0, TimeUnit.MICROSECONDS, new LinkedBlockingQueue<Runnable>(), new
          ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat(
                      CopyFileToHDFSNestedDirectories.class.getSimpleName()
                            + "-%d").build());

   List<Future<?>> futures = new LinkedList<Future<?>>();
   for (int i = 0; i < numThreads; ++i) {
      Task task = new Task("Task " + i, numFilesPerDir);
      LOG.info("A new task has been added : " + task.getName());
      futures.add(executor.submit(task));
   }

   for (int i = 0; i < numThreads; ++i) {
     futures.get(i).get();
    }

   executor.shutdown();

   return 0;
 }

  private void populateDirNames(long nesting, long numDirsPerDir) {
    populateDirNames(destinationPath, nesting, numDirsPerDir);
  }

  /**
   * Pre-order recursion: the current path is queued before its children, and nesting counts the
   * levels still to create below it, so a negative value stops. With nesting 1 and 2 dirs per dir
   * the queue gets dest, dest/dir0 and dest/dir1; nesting 2 gives 1 + 2 + 4 = 7 paths. A nesting
   * below zero queues nothing, and the tasks then finish at once.
   */
  private void populateDirNames(String destinationPath, long nesting, long numDirsPerDir) {

    if (nesting < 0) {
      return;
    }

    dirNames.offer(destinationPath);

    for (int i = 0; i < numDirsPerDir; i++) {
      populateDirNames(destinationPath + "/" + DIR_PREFIX + i, nesting - 1, numDirsPerDir);
    }

  }

  public static void main(String[] args) {

    try {
      CopyFileToHDFSNestedDirectories cfh = new CopyFileToHDFSNestedDirectories();
      // Generic Hadoop options are parsed out before run; a parse or connection error exits with
      // 127.
      System.exit(ToolRunner.run(null, cfh, args));
    } catch (Exception e) {
      LOG.error("Couldn't complete CopyFileToHDFSNestedDirectories operation: ", e);
      System.exit(127);
    }

  }

}
