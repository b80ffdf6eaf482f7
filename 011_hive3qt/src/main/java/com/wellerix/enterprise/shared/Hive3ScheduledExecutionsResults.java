/*
 * Holds the SCHEDULED_EXECUTIONS result, one entry per execution row, with its times kept as
 * strings.
 */
package com.wellerix.enterprise.shared;

import java.util.List;

/*
Rows of information_schema.scheduled_executions, as written by Hive3QueryTool.
 */
public class Hive3ScheduledExecutionsResults {

  public static class Hive3ScheduledExecutionsResult {
    public long executionId;
    public String name;
    public String queryId;
    public String state;
    public String startTime;
    /**
     * Can be null in the result JSON.
     */
    public String endTime;
    public int elapsed;
    public String errorMessage;
    public String lastUpdateTime;
  }

  public List<Hive3ScheduledExecutionsResult> results;
}
