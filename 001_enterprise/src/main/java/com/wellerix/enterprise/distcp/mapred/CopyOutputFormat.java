package com.wellerix.enterprise.distcp.mapred;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.security.TokenCache;

/**
 * The output format of the copy job: the reducer's status records go to SequenceFiles under the
 * log path, and CopyCommitter finalizes the copied data. The mappers write the data themselves to
 * the working directory; the commit directory is where it ends up.
 */
public class CopyOutputFormat<K, V> extends SequenceFileOutputFormat<K, V> {

  static final String WORK_PATH = "distcp.target.work.path";
  static final String FINAL_PATH = "distcp.target.final.path";

  /**
   * Sets the directory the mappers copy into (the target itself, or a sibling work directory
   * for an atomic commit).
   */
  public static void setWorkingDirectory(Job job, Path workingDirectory) {
    job.getConfiguration().set(WORK_PATH, workingDirectory.toString());
  }

  /**
   * Sets the final target directory.
   */
  public static void setCommitDirectory(Job job, Path commitDirectory) {
    job.getConfiguration().set(FINAL_PATH, commitDirectory.toString());
  }

  @Override
  public synchronized OutputCommitter getOutputCommitter(TaskAttemptContext context)
      throws IOException {
    return new CopyCommitter(getOutputPath(context), context);
  }

  /**
   * The log path may already exist (a reused log directory), so unlike FileOutputFormat this only
   * checks that both copy directories are set, and fetches tokens for the working directory's
   * file system.
   */
  @Override
  public void checkOutputSpecs(JobContext context) throws IOException {
    Configuration conf = context.getConfiguration();
    if (conf.get(WORK_PATH) == null) {
      throw new IllegalStateException("Working directory not configured");
    }
    if (conf.get(FINAL_PATH) == null) {
      throw new IllegalStateException("Commit directory not configured");
    }
    TokenCache.obtainTokensForNamenodes(context.getCredentials(),
        new Path[] {new Path(conf.get(WORK_PATH))}, conf);
  }
}
