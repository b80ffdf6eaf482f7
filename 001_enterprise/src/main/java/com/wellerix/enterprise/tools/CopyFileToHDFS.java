/*
 * Command-line Hadoop tool that fills an HDFS directory with numbered copies of one HDFS file,
 * using a pool of worker threads. run parses the arguments into static fields, then splits the
 * file-number range into one contiguous slice per thread. Each Task reads those static fields to
 * copy its slice, and run waits for every task before returning. The static fields must be set
 * before any Task runs.
 */
package com.wellerix.enterprise.tools;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CopyFileToHDFS extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(CopyFileToHDFS.class);

  /**
   * Shared by all tasks and written only in run, before any task is submitted.
   */
  public static FileSystem hdfsFS = null;
  public static Path origFile = null;
  static Configuration configuration = null;
  static String nameNodeHostPort = null;
  static String destinationPath = null;

  static class Task implements Runnable {
    private String name;
    private long startIdx;
    private long endIdx;

    public Task(String name, long start, long end) {
      this.name = name;
      this.startIdx = start;
      this.endIdx = end;
    }

    public String getName() {
      return name + "[ " + startIdx + ".." + endIdx + "]";
    }

    @Override
    public void run() {
      // Both bounds are inclusive, so when start exceeds end the loop does nothing. Each copy
      // keeps the source and overwrites an existing target.
      for (long i = startIdx; i <= endIdx; ++i) {
        Path dest = new Path("hdfs://" + nameNodeHostPort + destinationPath
            + "/file" + i + ".txt");
        try {
          FileUtil.copy(hdfsFS, origFile, hdfsFS, dest, false, true,
              configuration);
          LOG.debug("file created = " + dest.toString());
        } catch (IOException e) {
          e.printStackTrace();
          // A failed copy ends the whole JVM with status 127 rather than just this task, so files
          // not yet copied in every slice are left unwritten.
          System.exit(127);
          return;
        }
      }
    }
  }

  private static void printUsage() {
    System.err.println("Usage:");
    System.err.println("CopyFileToHDFS <name-node-host> <name-node-port> "
        + "<src-file-path> <dest-dir-path> <num-files> "
        + "[<offset> [<num-threads>]]");
    System.err.println();
    System.err.println("<name-node-host>: hostname of name node");
    System.err.println("<name-node-port>: port of name node");
    System.err.println("<src-file-path>: complete hdfs path"
        + " of file to be copied.");
    System.err.println("<dest-dir-path>: complete hdfs path"
        + " of destination path.");
    System.err.println("<num-files>: number of files to be created.");
    System.err
        .println("<offset>: offset from which new file numbering will start."
            + " The default value is 0.");
    System.err
        .println("<num-threads>: number of threads to be created for copy"
            + " operation. The default value is 20.\"");
  }

  @Override
  public int run(String[] args) throws Exception {

    if (args.length < 5) {
      printUsage();
      return 1;
    }

    nameNodeHostPort = args[0] + ":" + args[1];
    configuration = getConf();
    hdfsFS = FileSystem.get(new URI("hdfs://" + nameNodeHostPort),
        configuration);
    origFile = new Path("hdfs://" + nameNodeHostPort + args[2]);
    destinationPath = args[3];
    long numFiles = Long.valueOf(args[4]);

    long offset = 0;
    if (args.length > 5) {
      offset = Long.valueOf(args[5]);
    }

    long numThreads = 20;
    if (args.length > 6) {
      numThreads = Long.valueOf(args[6]);
    }

    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors
        .newCachedThreadPool();

    // Integer division, so a numThreads of 0 throws ArithmeticException here. With 45 files, 20
    // threads and offset 0, each slice gets 2, so task 0 copies 0..1 and task 19 copies 38..44.
    long numberFilesPerThread = numFiles / numThreads;

    List<Future<?>> futures = new LinkedList<Future<?>>();
    for (int i = 0; i < numThreads; ++i) {
      long start = offset + numberFilesPerThread * i;
      // The last task also takes the files left over by the division.
      long end = (i == numThreads - 1) ? offset + numFiles - 1
          : offset + numberFilesPerThread * (i + 1) - 1;
      Task task = new Task("Task " + i, start, end);
      System.out.println("A new task has been added : " + task.getName());
      futures.add(executor.submit(task));
    }

    // get blocks until each task ends, so run returns only after all copies have finished.
    for (int i = 0; i < numThreads; ++i) {
      futures.get(i).get();
    }

    executor.shutdown();

    return 0;
  }

  public static void main(String[] args) {

    try {
      CopyFileToHDFS cfh = new CopyFileToHDFS();
      // ToolRunner strips generic Hadoop options and sets the configuration before calling run,
      // whose return value becomes the exit code. A parse or connection error lands in the catch
      // and exits with 127.
      System.exit(ToolRunner.run(null, cfh, args));
    } catch (Exception e) {
      LOG.error("Couldn't complete CopyFileToHDFS operation: ", e);
      System.exit(127);
    }

  }

}
