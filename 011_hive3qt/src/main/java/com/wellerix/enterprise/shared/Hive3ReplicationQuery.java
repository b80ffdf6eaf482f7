/*
 * Deserialized from the tool's input JSON. operation picks what to run, only the argument objects
 * it uses are filled, and the rest stay null.
 */
package com.wellerix.enterprise.shared;

import java.util.Map;

/*
Request read by Hive3QueryTool: the one operation to run and the arguments it needs.
 */
public class Hive3ReplicationQuery {

  public enum Operation {
    CREATE_SOURCE_SCHEDULE,
    CREATE_TARGET_SCHEDULE,
    ALTER_SCHEDULE_CLAUSE,
    ALTER_SCHEDULE_RUN_AS,
    ALTER_SCHEDULE_SOURCE_OPTIONS,
    ALTER_SCHEDULE_TARGET_OPTIONS,
    RUN_NOW,
    DELETE_SCHEDULE,
    PAUSE_SCHEDULE,
    RESUME_SCHEDULE,
    SCHEDULED_QUERIES,
    SCHEDULED_EXECUTIONS,
    REPLICATION_METRICS
  }

  /**
   * Shared by the create and alter operations. The alter operations take the policy from
   * policyNameArgs and read only the ScheduleArgs field they change, and options become the WITH
   * list of the REPL statement.
   */
  public static class ScheduleArgs {
    public String policyName;
    public String schedule;
    public String runAs;
    public String sourceDbName;
    public String targetDbName;
    public Map<String, String> options;
  }

  public static class PolicyNameArgs {
    public String policyName;
  }

  public static class ScheduledQueryArgs {
    public String policyName;
    /**
     * Boxed so it can be left out; in the tool's test a missing enabled adds no enabled filter.
     */
    public Boolean enabled;
  }

  public static class ScheduledExecutionArgs {
    public String policyName;
    public Integer count;
  }

  public static class ReplicationMetricsArgs {
    public String policyName;
    public Long startTime;
    public Integer count;
    /**
     * In the tool's test, iterations of 2 runs the statement twice.
     */
    public Integer iterations;
    public Integer sleepInterval;
  }

  public Operation operation;
  public ScheduleArgs scheduleArgs;
  public PolicyNameArgs policyNameArgs;
  public ScheduledQueryArgs scheduledQueryArgs;
  public ScheduledExecutionArgs scheduledExecutionArgs;
  public ReplicationMetricsArgs replicationMetricsArgs;
}
