/*
 * Tracks how long each file copy takes and how many bytes it moves, and reports throughput while
 * copying goes on. Callers bracket each copy with writeNewFile and then closeFile(bytes); a
 * startTime of 0 means no copy is in progress. The first closeFile starts a single daemon thread
 * that repeatedly logs the cumulative and last-file figures and appends the same text as a CSV row
 * to the given stream, flushing after each row. closeFile and this logging task share the counters
 * under the instance lock, and shutdown closes the stream and stops the thread.
 */
package com.wellerix.enterprise.distcp.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.IOUtils;

public class ThroughputCollector {
  private static final Log LOG = LogFactory.getLog(ThroughputCollector.class);

  /**
   * The value 0 means no copy is open; any other value is the start time in milliseconds of the
   * current copy.
   */
  private long startTime = 0;
  /**
   * totalTime sums only the per-file durations, so idle gaps between copies are left out of the
   * cumulative throughput.
   */
  private long totalTime = 0;
  private long totalBytes = 0;
  private long totalFiles = 0;
  private long lastFileSize = 0;
  private long lastFileTime = 0;
  /**
   * The interval is in seconds and is used as the fixed delay between reports.
   */
  private long interval;

  private final FSDataOutputStream outputStream;
  private ScheduledThreadPoolExecutor executor;

  private static final String LOG_FORMAT = "Bytes Copied: %d, Time Elapsed (ms): %d, Files Copied: %d, Throughput (KB/s): %.2f, Last file (bytes): %d, Last time (ms): %d, Last throughput (KB/s): %.2f";
  private static final String CSV_FORMAT = "%s,%s,%s\n";
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

  public ThroughputCollector(FSDataOutputStream outputStream, long interval) {
    this.outputStream = outputStream;
    this.interval = interval;
  }

  public void writeNewFile() {
    // A nonzero startTime here means the previous copy never reached closeFile; its start time is
    // overwritten and that copy is not counted.
    if (startTime != 0) {
      LOG.warn("A new file copy was closed before the completion of previous one. " +
          "This can happen if previous copy failed.");
    }
    startTime = System.currentTimeMillis();
  }

  public synchronized void closeFile(long fileBytes) {
    // A closeFile with no matching writeNewFile is ignored and leaves all counters unchanged.
    if (startTime == 0) {
      LOG.warn("A file was closed before starting, not capturing its time");
      return;
    }

    lastFileTime = System.currentTimeMillis() - startTime;
    totalTime += lastFileTime;
    lastFileSize = fileBytes;
    totalBytes += fileBytes;
    totalFiles++;
    // Resetting startTime makes a second closeFile without a new writeNewFile fall into the
    // ignored branch above.
    startTime = 0;

    // Start periodic logging once the first file has been copied
    if(totalFiles == 1) {
      // totalFiles only grows, so the logger is started once, on the first completed file.
      startLogger();
    }
  }

  private void startLogger() {
    // The executor is created lazily with one daemon thread, so it does not keep the JVM alive.
    if (this.executor == null) {
      this.executor = new ScheduledThreadPoolExecutor(1,
          new ThreadFactoryBuilder().setDaemon(true).build());
      // Delayed reports that are still pending when shutdown is called are dropped rather than
      // run.
      this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }
    // An initial delay of 0 gives a report right after the first file, then one report every
    // interval seconds after the previous report finishes.
    this.executor.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        try {
          String message;
          // The counters are read together, under the lock closeFile updates them with.
          synchronized (ThroughputCollector.this) {
            message = String.format(LOG_FORMAT,
                totalBytes,
                totalTime,
                totalFiles,
                getDataThroughput(totalBytes, totalTime),
                lastFileSize,
                lastFileTime,
                getDataThroughput(lastFileSize, lastFileTime));
          }
          LOG.info(message);

          String csvPerfLogMsg = String.format(CSV_FORMAT,
              DATE_FORMAT.format(new Date()),
              InetAddress.getLocalHost().getHostName(),
              message);
          outputStream.write(csvPerfLogMsg.getBytes());
          outputStream.hflush();
        } catch (Exception e) {
          // Catching here keeps the periodic task scheduled, because an exception escaping a
          // fixed-delay task would stop all later runs.
          LOG.error("Error while writing performance log", e);
        }
      }
    }, 0, this.interval, TimeUnit.SECONDS);
  }

  /**
   * Throughput is in KB/s: 2,048,000 bytes in 1000 ms gives 2,048,000×1000/(1000×1024) = 2000.
   * When time is 0, the byte count itself is returned instead of dividing.
   */
  private double getDataThroughput(long bytes, long time) {
    // Data throughput in KB/s
    if (time == 0) {
      return bytes;
    } else {
      return (double) (bytes * 1000L) / (time * 1024L);
    }
  }

  public void shutdown() {
    // IOUtils.cleanup logs any error from closing instead of throwing it, so the executor is still
    // shut down.
    IOUtils.cleanup(LOG, outputStream);
    if (executor != null) {
      try {
        executor.shutdown();
        // Waits up to 60 seconds for a running report to finish; an interruption ends the wait
        // without being rethrown.
        executor.awaitTermination(60, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        //Considered harmless
      }
    }
  }

}
