/*
 * Holds the SCHEDULED_QUERIES result, one entry per scheduled query row.
 */
package com.wellerix.enterprise.shared;

import java.util.List;

/*
Rows of information_schema.scheduled_queries, as written by Hive3QueryTool.
 */
public class Hive3ScheduledQueriesResults {

  public static class Hive3ScheduledQueriesResult {
    public long queryId;
    public String name;
    public boolean enabled;
    public String nameSpace;
    public String schedule;
    public String user;
    public String query;
    public String nextExecution;
    /**
     * A primitive long, so it cannot be null; the tool's test expects 0 for repl_hr.
     */
    public long executionId;
  }

  public List<Hive3ScheduledQueriesResult> results;
}
