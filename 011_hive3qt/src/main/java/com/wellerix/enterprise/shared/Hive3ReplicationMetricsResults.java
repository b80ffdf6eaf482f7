/*
 * Holds the REPLICATION_METRICS result as a list of rows. Each row is one scheduled execution with
 * its policy, times and error, and its two JSON columns as Metadata and Progress maps.
 */
package com.wellerix.enterprise.shared;

import com.wellerix.enterprise.shared.hive3.metrics.Metadata;
import com.wellerix.enterprise.shared.hive3.metrics.Progress;

import java.util.List;

/*
Scheduled executions joined with their sys.replication_metrics row, as written by Hive3QueryTool.
 */
public class Hive3ReplicationMetricsResults {

  public static class ReplicationMetric {
    public long scheduledExecutionId;
    public String policyName;
    public Long dumpExecutionId;
    public long startTime;
    /**
     * dumpExecutionId and endTime are boxed, so they can be null; the tool's test expects a null
     * endTime for a running execution.
     */
    public Long endTime;
    public String errorMessage;
    public Metadata metadata;
    public Progress progress;

    public ReplicationMetric(long scheduledExecutionId, String policyName, Long dumpExecutionId, long startTime,
                             Long endTime, String errorMessage, Metadata metadata, Progress progress) {
      this.scheduledExecutionId = scheduledExecutionId;
      this.policyName = policyName;
      this.dumpExecutionId = dumpExecutionId;
      this.startTime = startTime;
      this.endTime = endTime;
      this.errorMessage = errorMessage;
      this.metadata = metadata;
      this.progress = progress;
    }
  }

  public List<ReplicationMetric> results;
}
