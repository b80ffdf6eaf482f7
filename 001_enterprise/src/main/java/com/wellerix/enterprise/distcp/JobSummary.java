/*
 * Builds a point-in-time record of a copy job's progress and outcome from its Hadoop counters and
 * configuration, and writes it as indented JSON. The job constructor takes one of three paths. A
 * finished job gets a final verdict and throughput. An unfinished dry run gets file-count progress
 * only. An unfinished real copy gets byte and file progress, throughput, the running mapper count
 * and a remaining-time estimate. The second constructor records a failure that happened before any
 * job existed.
 */
package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.mapred.CopyMapper;
import com.wellerix.enterprise.distcp.shaded.jackson.JsonProcessingException;
import com.wellerix.enterprise.distcp.shaded.jackson.annotate.JsonProperty;
import com.wellerix.enterprise.distcp.shaded.jackson.map.ObjectMapper;
import com.wellerix.enterprise.distcp.shaded.jackson.map.SerializationConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Job;

/**
 * Summary of a job's status and progress, suitable for creating
 * JSON output from the Jackson library via annotations.
 */
class JobSummary {
  @JsonProperty
  private final int progress;
  @JsonProperty
  private final int fileProgress;
  @JsonProperty
  private final double throughput;
  @JsonProperty
  private final long remainingTime;
  @JsonProperty
  private final long runningMappers;
  @JsonProperty
  private final Map<String,Map<String,Long>> counters;
  /**
   * Boolean rather than boolean so it can stay null while the job is still running; it is set only
   * for a completed job or a setup failure.
   */
  @JsonProperty
  private final Boolean success;
  @JsonProperty
  private final String setupError;
  @JsonProperty
  private final String logPath;
  @JsonProperty
  private final boolean dryRun;
  @JsonProperty
  private final String jobId;
  @JsonProperty
  private final long filesExpected;
  @JsonProperty
  private final List<String> snapshottedDirs;

  long fail = 0;

  JobSummary(Job job, List<String> snapshottedDirs)
      throws IOException, InterruptedException {

    counters = new HashMap<String, Map<String, Long>>();
    for (CounterGroup group : job.getCounters()) {
      Map<String, Long> counterValues = new HashMap<String, Long>();
      for (Counter counter : group) {
        counterValues.put(counter.getName(), counter.getValue());
      }
      counters.put(group.getName(), counterValues);
    }
    // A missing file count defaults to 0, which later reports file progress as 100 instead of
    // dividing by zero.
    filesExpected = job.getConfiguration().
        getLong("mapred.number.of.files", 0);
    dryRun = job.getConfiguration().getBoolean(DistCpOptionSwitch.DRY_RUN.
            getConfigLabel(), false);

    if (job.isComplete()) {
      // A dry run counts only dry-run failures, while a real copy adds failed files and failed
      // directories, so a job Hadoop reports as successful with FAIL 2 still ends with success
      // false.
      fail = dryRun
          ? getCounter(job, CopyMapper.Counter.FAILEDDRYRUN)
          : getCounter(job, CopyMapper.Counter.FAIL) + getCounter(job, CopyMapper.Counter.DIRSFAIL);
      success = job.isSuccessful() && fail == 0;
      progress = 100;
      fileProgress = 100;
      throughput = calcDataThroughput(job);
      remainingTime = 0;
      runningMappers = 0;
      logPath = job.getConfiguration()
          .get(DistCpOptionSwitch.LOG_PATH.getConfigLabel());
    } else if (dryRun){
      if (filesExpected > 0) {
        long current = getCounter(job, CopyMapper.Counter.FILESNEW) +
            getCounter(job, CopyMapper.Counter.FILESUPDATED) +
            getCounter(job, CopyMapper.Counter.SKIP);
        // Files handled so far over the expected count: 30 new, updated or skipped files out of
        // 120 expected gives 25.
        progress = (int)(current * 100 / filesExpected);
      } else {
        progress = 100;
      }
      fileProgress = progress;
      throughput = 0;
      remainingTime = 0;
      runningMappers = 0;
      success = null;
      logPath = null;
    } else {
      long total = job.getConfiguration().
          getLong("mapred.total.bytes.expected", 0);
      if (total > 0) {
        long processed = getCounter(job, CopyMapper.Counter.BYTESCOPIED) +
            getCounter(job, CopyMapper.Counter.BYTESFAILED) +
            getCounter(job, CopyMapper.Counter.BYTESSKIPPED) +
            getCounter(job, CopyMapper.Counter.BYTESSKIPPEDONERR);
        // Clamping keeps byte progress at or below 100 when the counted bytes exceed the
        // configured total; for example, 750 of 1000 bytes gives 75, and 1200 of 1000 gives 100.
        if (processed > total) {
          processed = total;
        }
        progress = (int)(processed * 100 / total);
      } else {
        progress = 100;
      }
      if (filesExpected > 0) {
        long current = getCounter(job, CopyMapper.Counter.COPY) +
            getCounter(job, CopyMapper.Counter.FAIL) +
            getCounter(job, CopyMapper.Counter.FILENOTFOUND) +
            getCounter(job, CopyMapper.Counter.SKIP);
        fileProgress = (int)(current * 100 / filesExpected);
      } else {
        fileProgress = 100;
      }

      throughput = calcDataThroughput(job);

      long mapperTime =
          getCounter(job, CopyMapper.Counter.TIME_MILLIS_MAPPERS);
      runningMappers =
          getCounter(job, CopyMapper.Counter.NUMBER_MAPPERS_STARTED) -
          getCounter(job, CopyMapper.Counter.NUMBER_MAPPERS_FAILED) -
          getCounter(job, CopyMapper.Counter.NUMBER_MAPPERS_KILLED);
      // No estimate is made when nothing has progressed, everything is done, no mapper time is
      // recorded or no mapper is running; these checks also keep the divisor positive.
      if (fileProgress <= 0 || progress <= 0 ||
          fileProgress == 100 && progress == 100 ||
          mapperTime <= 0 || runningMappers <= 0) {
        remainingTime = 0;
      } else {
        int timeProgress = Math.min(progress, fileProgress);
        // Uses the slower of the two percentages, scaling mapper time by its remaining share
        // across the running mappers: progress 40, file progress 50, mapper time 60000 and 2
        // mappers gives 60 × 60000 / 80 = 45000.
        remainingTime =
            (100 - timeProgress) * mapperTime / (timeProgress * runningMappers);
      }

      success = null;
      logPath = null;
    }

    jobId = job.getJobID().toString();

    setupError = null;
    this.snapshottedDirs = snapshottedDirs;
  }

  /**
   * Returns copied bytes per second in units of 1024 bytes, or 0 when no copy time is recorded;
   * 2,048,000 bytes in 1000 ms gives 2,048,000,000 / 1,024,000 = 2000.
   */
  private double calcDataThroughput(final Job job)
      throws InterruptedException, IOException {
    long timeToCopy = getCounter(job, CopyMapper.Counter.TIME_MILLIS_COPYBYTES);
    if (timeToCopy > 0) {
      long bytesCopied = getCounter(job, CopyMapper.Counter.BYTESCOPIED);
      return (double) (bytesCopied * 1000) / (timeToCopy * 1024);
    } else {
      return 0;
    }
  }

  /**
   * Fetches the job's counters on every call and treats a null lookup as 0, so an absent counter
   * adds nothing to the sums above.
   */
  private long getCounter(final Job job, final Enum<?> counter)
      throws InterruptedException, IOException {
    Counter counterValue = job.getCounters().findCounter(counter);
    return counterValue != null ? counterValue.getValue() : 0;
  }

  /**
   * Describes a run that failed before a job existed: it is marked finished and unsuccessful,
   * holds the error's full stack trace, and has no counters, job id or snapshotted directories.
   */
  JobSummary(DistCpOptions options, Exception setupError) {
    progress = 100;
    fileProgress = 100;
    throughput = 0;
    remainingTime = 0;
    runningMappers = 0;
    counters = null;
    success = false;
    dryRun = options.isDryRun();
    this.setupError = ExceptionUtils.getFullStackTrace(setupError);
    logPath = null;
    jobId = null;
    filesExpected = 0;
    snapshottedDirs = null;
  }

  /**
   * Jackson processing errors are rewrapped as IOException so callers handle a single exception
   * type.
   */
  void write(File dest) throws IOException {
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
      mapper.writer().writeValue(dest, this);
    } catch (JsonProcessingException je) {
      throw new IOException(je);
    }
  }

  boolean isSuccess() {
    return success;
  }

  int getProgress() {
    return progress;
  }

  int getFileProgress() {
    return fileProgress;
  }

  double getThroughput() {
    return throughput;
  }

  long getRemainingTime() {
    return remainingTime;
  }

  public long getRunningMappers() {
    return runningMappers;
  }

  String getLogPath() {
    return logPath;
  }

  String getJobID() {
    return jobId;
  }

  long getFileCount() { return filesExpected; }
}
