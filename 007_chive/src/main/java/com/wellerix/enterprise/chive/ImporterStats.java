/*
 * Keeps in-memory counters of imported objects by type and appends them as comma-separated rows to
 * perfLogHiveImport.log in a given directory. startPerfMeasure must run before writePerfLog so
 * that elapsed times start from it. writePerfLog then writes at most one row every two minutes
 * unless forced, and closePerfLogFile ends the file. In dry-run mode the constructor returns
 * early, so no file is opened and the counter methods do nothing. If the file cannot be created,
 * the error is printed and later writes do nothing.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.shaded.commons.lang.exception.ExceptionUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSOutputStream;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;

/**
 * A class to manage statistics for the Hive Importer class
 */
public class ImporterStats {

  /**
   * Row header: timestamp, host name, elapsed seconds, then the total table and partition counts
   * from the environment; the counters follow.
   */
  private static final String LOG_MESSAGE_FORMAT = "%s,%s,%d,%d,%d";

  /**
   * Declaration order sets the column order of the counters in each row, so reordering or adding
   * values shifts the log columns.
   */
  public enum StatType {
    DbCount,
    DbErrorCount,
    TableCount,
    TableErrorCount,
    PartitionCount,
    PartitionSkippedCount,
    IndexCount,
    IndexSkippedCount,
    HiveFunctionCount,
    ImpalaObjCount,
  }

  static private final SimpleDateFormat SDF = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
  /**
   * 120000 ms, the shortest gap allowed between unforced rows.
   */
  private static final long SAMPLE_TIME_IN_MILLIS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
  private static final String PERF_LOG_FILE_NAME = "perfLogHiveImport.log";
  /**
   * These variables must parse as a long, or the constructor throws NumberFormatException; when
   * absent, the totals are written as 0.
   */
  private static final String TOTAL_TABLE_COUNT_ENV = "TOTAL_NUMBER_OF_TABLES";
  private static final String TOTAL_PARTITION_COUNT_ENV = "TOTAL_NUMBER_OF_PARTITIONS";

  Map<StatType, Integer> statTypeMap;
  private long startTime;
  private long sampleStartTime;
  /**
   * Makes the first writePerfLog after startPerfMeasure write a row whatever the interval.
   */
  private boolean firstSample;
  // Used in write log entries
  private long numberOfTables;
  private long numberOfPartitions;

  private boolean isDryrun;
  
  private FSDataOutputStream perfLogFileHandle;
  /**
   * Set only when the file is on HDFS, which allows a sync that also updates the visible file
   * length.
   */
  private DFSOutputStream perfLogFileHandleWS;
  
  public ImporterStats(String statFilePath, FileSystem fileSystem, boolean isDryrun) {
    this.isDryrun = isDryrun;
    if (isDryrun) {
      return;
    }
    Map<String, String> env = System.getenv();
    String totalTables = env.get(TOTAL_TABLE_COUNT_ENV);
    if (totalTables != null) {
      numberOfTables = Long.valueOf(totalTables);
    }
    else {
      numberOfTables = 0;
    }

    String totalPartitions = env.get(TOTAL_PARTITION_COUNT_ENV);
    if (totalPartitions != null) {
      numberOfPartitions = Long.valueOf(totalPartitions);
    }
    else {
      numberOfPartitions = 0;
    }
    
    this.statTypeMap = new HashMap<>();
    openPerfLogFile(statFilePath, fileSystem);
  }

  public void resetCounter(StatType counterType) {
    if (isDryrun) {
      return;
    }
    this.statTypeMap.put(counterType, 0);
  }

  /**
   * Returns 0 for a counter never incremented, so every row carries all counter columns.
   */
  private Integer getCounter(StatType counterType) {
    if (isDryrun) {
      return null;
    }
    Integer val = this.statTypeMap.get(counterType);
    if (val == null) {
      return 0;
    }
    else {
      return val;
    }
  }
  
  public void incrementCounter(StatType counterType) {
    if (isDryrun) {
      return;
    }
    Integer val = this.statTypeMap.get(counterType);
    if (val == null) {
      this.statTypeMap.put(counterType, 1);
    }
    else {
      this.statTypeMap.put(counterType, val + 1);      
    }
  }

  public void startPerfMeasure() {
    if (isDryrun) {
      return;
    }
    this.startTime = System.currentTimeMillis();
    this.sampleStartTime = startTime;
    this.firstSample = true;
  }
  
  private void openPerfLogFile(String perfLogPath, FileSystem fileSystem) {
    if (perfLogPath == null) {
      System.err.println("Perf Log Path == null, not logging");
      return;
    }
    
    Path logDirPath = new Path(perfLogPath);
    System.out.println("Hive Importer using performance log path:" + perfLogPath);
    
    try {
      FileSystem logDirPathFileSystem = logDirPath.getFileSystem(fileSystem.getConf());
      Path logFilePath = new Path(logDirPath, PERF_LOG_FILE_NAME);
      // Overwrite is true, so a log left by an earlier run in the same directory is replaced.
      perfLogFileHandle = logDirPathFileSystem.create(logFilePath, true);
      OutputStream wrappedStream = perfLogFileHandle.getWrappedStream();
      if (wrappedStream instanceof DFSOutputStream) {
        perfLogFileHandleWS = (DFSOutputStream) wrappedStream;
      }
    } catch (IOException e) {
      String errmsg = String.format("Unable to create performance log file: %s/%s;Stack=%s",
        logDirPath, ImporterStats.PERF_LOG_FILE_NAME, ExceptionUtils.getFullStackTrace(e));
      System.err.println(errmsg);
    }    
  }

  public void writePerfLog(boolean forceWrite) {
    if (perfLogFileHandle == null) {
      return;
    }
    // Write a record only for the first sample, a forced write, or once the sample interval has elapsed
    long sampleElapsedTimeMs = System.currentTimeMillis() - sampleStartTime; 
    // For example, 30 s after the previous row, with no first sample and no force, nothing is
    // written; at 120 s or later a row is written.
    if (sampleElapsedTimeMs < SAMPLE_TIME_IN_MILLIS && !firstSample && !forceWrite) {
      return;
    }
    firstSample = false;
    // Calculate times
    sampleStartTime = System.currentTimeMillis();
    // Truncates to whole seconds; for example, 125900 ms gives 125.
    long totalElapsedTimeSecs = TimeUnit.SECONDS.convert(
        System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS);
    
    try {
      // Record log message header
      String perfLogMsg = String.format(LOG_MESSAGE_FORMAT,
          SDF.format(new Date()), 
          InetAddress.getLocalHost().getHostName(),
          totalElapsedTimeSecs,
          numberOfTables,
          numberOfPartitions
      );
      StringBuilder counterValues = new StringBuilder(perfLogMsg);

      // Append all counters in the order of the StatType enum:
      for(StatType ct: StatType.values()) {
        counterValues.append(",");
        // With ten counters each row has fifteen fields, five header fields and then one per
        // StatType.
        counterValues.append(this.getCounter(ct));
      }
      
      counterValues.append("\n");
      perfLogFileHandle.write(counterValues.toString().getBytes());
      if (perfLogFileHandleWS != null) {
        // Sync and update the file length visible to readers
        perfLogFileHandleWS.hsync(EnumSet.of(HdfsDataOutputStream.SyncFlag.UPDATE_LENGTH));
      }
      else {
        perfLogFileHandle.hsync();
      }
    } catch (Exception e) {
      // Any write failure, including a failed host name lookup, is printed and swallowed so that
      // logging never stops the import.
      System.err.println("Unable to write to log file: " + e.getMessage());
    }
  }
  
  /**
   * Does nothing when no log file was opened.
   */
  public void closePerfLogFile() {
    if (perfLogFileHandle != null) {
      try {
        perfLogFileHandle.close();
      } catch (IOException e) {
        System.err.println("Unable to close performance log file:" + PERF_LOG_FILE_NAME + 
          " ;Exception=" + e.getMessage());
      }
    }
  }

}
