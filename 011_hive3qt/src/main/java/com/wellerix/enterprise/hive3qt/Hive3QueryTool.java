/*
 * Reads one replication request from a JSON input file, connects to Hive over JDBC and runs the
 * single operation the request names. main parses the flags and environment, deserializes the
 * request, and picks the HiveOperation constant whose name matches the request's operation.
 * execute opens a connection and a statement and hands both to that constant's doWork. Schedule
 * commands build a CREATE, ALTER or DROP SCHEDULED QUERY statement for the schedule repl_<policy>.
 * Query commands read information_schema or sys tables and write the rows as one JSON document to
 * the result file; the process exit status is the value doWork returns.
 */
package com.wellerix.enterprise.hive3qt;

import com.wellerix.enterprise.hive3qt.shaded.jackson.databind.ObjectMapper;
import com.wellerix.enterprise.shared.Hive3ReplicationMetricsResults;
import com.wellerix.enterprise.shared.Hive3ReplicationQuery;
import com.wellerix.enterprise.shared.Hive3ScheduledExecutionsResults;
import com.wellerix.enterprise.shared.Hive3ScheduledQueriesResults;
import com.wellerix.enterprise.shared.hive3.metrics.Metadata;
import com.wellerix.enterprise.shared.hive3.metrics.Progress;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/*
Command line tool that runs HIVE3 specific scheduling and replication metrics queries over JDBC.
 */
public class Hive3QueryTool {

  /**
   * One constant per supported operation, each implementing doWork, while connection handling,
   * logging and option formatting are shared. Every schedule name gets the prefix repl_, so the
   * query operations can find all of this tool's schedules with LIKE 'repl\_%'.
   */
  private enum HiveOperation {
    CREATE_SOURCE_SCHEDULE {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        int returnValue = SUCCESS;
        // A missing scheduleArgs returns FAIL rather than exiting. The fields inside it are not
        // checked, so a null field is formatted into the SQL as the text null.
        if (query.scheduleArgs == null) {
          System.err.println("CREATE SOURCE SCHEDULE: query.scheduleArgs is null");
          returnValue = FAIL;
        } else {
          String sql;
          // With policyName p1, runAs u, sourceDbName s and options {k=v}, this yields CREATE
          // SCHEDULED QUERY repl_p1 <schedule> EXECUTED AS "u" AS REPL DUMP s WITH ('k'='v'). With
          // null options it yields WITH ().
          String fmt = "CREATE SCHEDULED QUERY repl_%s %s EXECUTED AS \"%s\" AS REPL DUMP %s WITH (%s)";
          sql = String.format(fmt,
              query.scheduleArgs.policyName,
              query.scheduleArgs.schedule,
              query.scheduleArgs.runAs,
              query.scheduleArgs.sourceDbName,
              options(query.scheduleArgs.options));
          log("Execute sql: " + sql);
          stmt.execute(sql);
          log("Execute sql: done");
        }

        return returnValue;
      }
    },
    CREATE_TARGET_SCHEDULE {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        int returnValue = SUCCESS;
        if (query.scheduleArgs == null) {
          System.err.println("CREATE TARGET SCHEDULE: query.scheduleArgs is null");
          returnValue = FAIL;
        } else {
          String sql;
          // Same shape as the source schedule, but the body is REPL LOAD from sourceDbName into
          // targetDbName, e.g. REPL LOAD s INTO t WITH ('k'='v').
          String fmt = "CREATE SCHEDULED QUERY repl_%s %s EXECUTED AS \"%s\" AS REPL LOAD %s INTO %s WITH (%s)";
          sql = String.format(fmt,
              query.scheduleArgs.policyName,
              query.scheduleArgs.schedule,
              query.scheduleArgs.runAs,
              query.scheduleArgs.sourceDbName,
              query.scheduleArgs.targetDbName,
              options(query.scheduleArgs.options));
          log("Execute sql: " + sql);
          stmt.execute(sql);
          log("Execute sql: done");
        }
        return returnValue;
      }
    },
    ALTER_SCHEDULE_CLAUSE {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        // A missing policyNameArgs ends the whole process at once with exit status 2, while the
        // connection is still open, instead of returning FAIL like the checks below.
        if (query.policyNameArgs == null) {
          System.err.println("ALTER SCHEDULE: query.policyNameArgs is null");
          System.exit(FAIL);
        }
        int returnValue = SUCCESS;
        if (query.scheduleArgs == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs is null");
          returnValue = FAIL;
        } else if (query.scheduleArgs.schedule == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs.schedule is null");
          returnValue = FAIL;
        } else {
          String sql;
          // Only the schedule expression changes. The policy name comes from policyNameArgs, not
          // from scheduleArgs.policyName.
          String fmt = "ALTER SCHEDULED QUERY repl_%s %s";
          sql = String.format(fmt,
              query.policyNameArgs.policyName,
              query.scheduleArgs.schedule);
          log("Execute sql: " + sql);
          stmt.execute(sql);
          log("Execute sql: done");
        }
        return returnValue;
      }
    },
    ALTER_SCHEDULE_RUN_AS {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        if (query.policyNameArgs == null) {
          System.err.println("ALTER SCHEDULE: query.policyNameArgs is null");
          System.exit(FAIL);
        }
        int returnValue = SUCCESS;
        if (query.scheduleArgs == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs is null");
          returnValue = FAIL;
        } else if (query.scheduleArgs.runAs == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs.runAs is null");
          returnValue = FAIL;
        } else {
          String sql;
          // Changes only the user the schedule runs as; the name is quoted just as in the CREATE
          // statements.
          String fmt = "ALTER SCHEDULED QUERY repl_%s EXECUTED AS \"%s\"";
          sql = String.format(fmt,
              query.policyNameArgs.policyName,
              query.scheduleArgs.runAs);
          log("Execute sql: " + sql);
          stmt.execute(sql);
          log("Execute sql: done");
        }
        return returnValue;
      }
    },
    ALTER_SCHEDULE_SOURCE_OPTIONS {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        if (query.policyNameArgs == null) {
          System.err.println("ALTER SCHEDULE: query.policyNameArgs is null");
          System.exit(FAIL);
        }
        int returnValue = SUCCESS;
        if (query.scheduleArgs == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs is null");
          returnValue = FAIL;
        } else if (query.scheduleArgs.options == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs.options is null");
          returnValue = FAIL;
        } else if (query.scheduleArgs.sourceDbName == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs.sourceDbName is null");
          returnValue = FAIL;
        } else {
          String sql;
          String fmt = "ALTER SCHEDULED QUERY repl_%s AS REPL DUMP %s WITH (%s)";
          sql = String.format(fmt,
              query.policyNameArgs.policyName,
              query.scheduleArgs.sourceDbName,
              options(query.scheduleArgs.options));
          log("Execute sql: " + sql);
          stmt.execute(sql);
          log("Execute sql: done");
        }
        return returnValue;
      }
    },
    ALTER_SCHEDULE_TARGET_OPTIONS {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        if (query.policyNameArgs == null) {
          System.err.println("ALTER SCHEDULE: query.policyNameArgs is null");
          System.exit(FAIL);
        }
        int returnValue = SUCCESS;
        // All of options, sourceDbName and targetDbName must be set, since the REPL LOAD body is
        // restated in full. The first missing one is the only one reported.
        if (query.scheduleArgs == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs is null");
          returnValue = FAIL;
        } else if (query.scheduleArgs.options == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs.options is null");
          returnValue = FAIL;
        } else if (query.scheduleArgs.sourceDbName == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs.sourceDbName is null");
          returnValue = FAIL;
        } else if (query.scheduleArgs.targetDbName == null) {
          System.err.println("ALTER SCHEDULE: query.scheduleArgs.targetDbName is null");
          returnValue = FAIL;
        } else {
          String sql;
          String fmt = "ALTER SCHEDULED QUERY repl_%s AS REPL LOAD %s INTO %s WITH (%s)";
          sql = String.format(fmt,
              query.policyNameArgs.policyName,
              query.scheduleArgs.sourceDbName,
              query.scheduleArgs.targetDbName,
              options(query.scheduleArgs.options));
          log("Execute sql: " + sql);
          stmt.execute(sql);
          log("Execute sql: done");
        }
        return returnValue;
      }
    },
    RUN_NOW {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        if (query.policyNameArgs == null) {
          System.err.println("RUN NOW SCHEDULE: query.policyNameArgs is null");
          System.exit(FAIL);
        }
        int returnValue = SUCCESS;

        String sql;
        // EXECUTE asks Hive to run the schedule now. Like all the schedule-changing operations,
        // this one writes no result file.
        String fmt = "ALTER SCHEDULED QUERY repl_%s EXECUTE";
        sql = String.format(fmt,
            query.policyNameArgs.policyName);
        log("Execute sql: " + sql);
        stmt.execute(sql);
        log("Execute sql: done");

        return returnValue;
      }
    },
    DELETE_SCHEDULE {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        if (query.policyNameArgs == null) {
          System.err.println("DELETE SCHEDULE: query.policyNameArgs is null");
          System.exit(FAIL);
        }
        int returnValue = SUCCESS;

        String sql;
        String fmt = "DROP SCHEDULED QUERY repl_%s";
        sql = String.format(fmt,
            query.policyNameArgs.policyName);
        log("Execute sql: " + sql);
        stmt.execute(sql);
        log("Execute sql: done");

        return returnValue;
      }
    },
    PAUSE_SCHEDULE {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        if (query.policyNameArgs == null) {
          System.err.println("PAUSE SCHEDULE: query.policyNameArgs is null");
          System.exit(FAIL);
        }
        int returnValue = SUCCESS;

        String sql;
        // DISABLED pauses the schedule. RESUME_SCHEDULE below sends ENABLED to turn it back on.
        String fmt = "ALTER SCHEDULED QUERY repl_%s DISABLED";
        sql = String.format(fmt,
            query.policyNameArgs.policyName);
        log("Execute sql: " + sql);
        stmt.execute(sql);
        log("Execute sql: done");

        return returnValue;
      }
    },
    RESUME_SCHEDULE {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        if (query.policyNameArgs == null) {
          System.err.println("RESUME SCHEDULE: query.policyNameArgs is null");
          System.exit(FAIL);
        }
        int returnValue = SUCCESS;

        String sql;
        String fmt = "ALTER SCHEDULED QUERY repl_%s ENABLED";
        sql = String.format(fmt,
            query.policyNameArgs.policyName);
        log("Execute sql: " + sql);
        stmt.execute(sql);
        log("Execute sql: done");

        return returnValue;
      }
    },
    SCHEDULED_QUERIES {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        if (query.scheduledQueryArgs == null) {
          System.err.println("QUERY SCHEDULED QUERIES: query.scheduledQueryArgs is null");
          System.exit(FAIL);
        }

        int returnValue = SUCCESS;
        String sql;
        // ORDER BY 9 sorts by the ninth selected column, active_execution_id, highest first.
        String fmt = "SELECT A.scheduled_query_id, A.schedule_name, A.enabled," +
                    " A.cluster_namespace, A.schedule, A.`user`," +
                    " A.query, A.next_execution, A.active_execution_id FROM information_schema.scheduled_queries A" +
                    " WHERE %s ORDER BY 9 DESC";

        StringBuilder whereClause = new StringBuilder();

        // A given policy name matches one schedule exactly. Otherwise the Java text repl\\_%
        // becomes the SQL pattern 'repl\_%', where \_ is a literal underscore, so only names
        // starting with repl_ match.
        if (query.scheduledQueryArgs.policyName != null) {
          whereClause.append(String.format("A.schedule_name = 'repl_%s'",
              query.scheduledQueryArgs.policyName));
        } else {
          whereClause.append("A.schedule_name LIKE  'repl\\_%'");
        }
        // Only a true enabled flag narrows the result to enabled schedules. A false or absent flag
        // returns both enabled and disabled ones.
        if (query.scheduledQueryArgs.enabled != null && query.scheduledQueryArgs.enabled == Boolean.TRUE) {
          whereClause.append(" AND A.enabled = TRUE");
        }
        sql = String.format(fmt, whereClause.toString());
        log("Execute sql: " + sql);

        // On an SQLException an empty result file is created only if none exists yet. Other
        // exceptions, such as a failure writing the JSON, leave the file untouched; both paths
        // return FAIL.
        try (ResultSet rs = stmt.executeQuery(sql)) {
          handleScheduledQueryResults(rs, args.resultFile);
          log("Execute sql: done");
        } catch (SQLException se) {
          se.printStackTrace();
          log("Exception: " + se.toString());
          returnValue = FAIL;
          createEmptyResult(args.resultFile);
        } catch (Exception e) {
          e.printStackTrace();
          log("Exception: " + e.toString());
          returnValue = FAIL;
        }

        return returnValue;
      }

      // Copies each row into a result object and serializes the whole list as one JSON document,
      // overwriting resultFile. An empty result set still writes a document whose results list is
      // empty.
      private void  handleScheduledQueryResults(ResultSet rs, String resultFile)
          throws SQLException, IOException {
        Hive3ScheduledQueriesResults results = new Hive3ScheduledQueriesResults();
        results.results = Lists.newArrayList();
        while (rs.next()) {
          Hive3ScheduledQueriesResults.Hive3ScheduledQueriesResult rowResult =
              new Hive3ScheduledQueriesResults.Hive3ScheduledQueriesResult();

          rowResult.queryId = rs.getLong("scheduled_query_id");
          rowResult.name = rs.getString("schedule_name");
          rowResult.enabled = rs.getBoolean("enabled");
          rowResult.nameSpace = rs.getString("cluster_namespace");
          rowResult.schedule = rs.getString("schedule");
          rowResult.user = rs.getString("user");
          rowResult.query = rs.getString("query");
          rowResult.nextExecution = rs.getString("next_execution");
          // getLong returns 0 for SQL NULL, so a schedule with no active execution reports
          // executionId 0.
          rowResult.executionId = rs.getLong("active_execution_id");

          results.results.add(rowResult);
        }
        ObjectMapper objectMapper = new ObjectMapper();
        String s = objectMapper.writeValueAsString(results);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(resultFile))) {
          writer.append(s);
        }
      }
    },
    SCHEDULED_EXECUTIONS {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        if (query.scheduledExecutionArgs == null) {
          System.err.println("QUERY SCHEDULED EXECUTIONS: query.scheduledExecutionArgs is null");
          System.exit(FAIL);
        }

        int returnValue = SUCCESS;
        String sql;
        String fmt = "SELECT A.scheduled_execution_id, A.schedule_name, A.executor_query_id," +
            " A.state, A.start_time, A.end_time," +
            " A.elapsed, A.error_message, A.last_update_time FROM information_schema.scheduled_executions A" +
            " WHERE %s ORDER BY 1 DESC %s";

        // The limit defaults to 1, and any count of 1 or less also gives 1. For example, count 5
        // gives a limit of 5.
        String limit = "1";
        if (query.scheduledExecutionArgs.count != null && query.scheduledExecutionArgs.count.intValue() > 1) {
          limit = String.valueOf(query.scheduledExecutionArgs.count);
        }
        StringBuilder limitClause = new StringBuilder();
        StringBuilder whereClause = new StringBuilder();
        // For one policy, a plain LIMIT on the rows ordered by execution id descending keeps that
        // policy's newest executions.
        if (query.scheduledExecutionArgs.policyName != null) {
          whereClause.append(String.format("A.schedule_name = 'repl_%s'",
              query.scheduledExecutionArgs.policyName));
          limitClause.append(" LIMIT "+limit);
        } else {
          // Across policies, the correlated subquery keeps a row when fewer than limit newer
          // executions of the same schedule exist, i.e. the newest limit rows per schedule. With
          // limit 2 and ids 7, 8, 9 for one schedule, rows 9 and 8 have 0 and 1 newer rows and
          // stay, while row 7 has 2 newer and is dropped.
          whereClause.append("( SELECT COUNT(*) from information_schema.scheduled_executions B WHERE " +
                              "B.schedule_name = A.schedule_name AND B.scheduled_execution_id > A.scheduled_execution_id ) < " +
                              String.valueOf(limit) + " AND A.schedule_name LIKE 'repl\\_%'");
        }

        // The second placeholder is empty on the all-policies path, so no LIMIT is appended there.
        sql = String.format(fmt, whereClause.toString(), limitClause.toString());
        log("Execute sql: " + sql);

        try (ResultSet rs = stmt.executeQuery(sql)) {
          handleScheduledExecutionResults(rs, args.resultFile);
          log("Execute sql: done");
        } catch (SQLException se) {
          se.printStackTrace();
          log("Exception: " + se.toString());
          returnValue = FAIL;
          createEmptyResult(args.resultFile);
        } catch (Exception e) {
          e.printStackTrace();
          log("Exception: " + e.toString());
          returnValue = FAIL;
        }

        return returnValue;
      }

      private void  handleScheduledExecutionResults(ResultSet rs, String resultFile)
          throws SQLException, IOException {
        Hive3ScheduledExecutionsResults results = new Hive3ScheduledExecutionsResults();
        results.results = Lists.newArrayList();
        while (rs.next()) {
          Hive3ScheduledExecutionsResults.Hive3ScheduledExecutionsResult rowResult =
              new Hive3ScheduledExecutionsResults.Hive3ScheduledExecutionsResult();

          rowResult.executionId = rs.getLong("scheduled_execution_id");
          rowResult.name = rs.getString("schedule_name");
          rowResult.queryId = rs.getString("executor_query_id");
          rowResult.state = rs.getString("state");
          rowResult.startTime = rs.getString("start_time");
          rowResult.endTime = rs.getString("end_time");
          // elapsed is read as an int, so a NULL value, e.g. for an execution still running,
          // becomes 0.
          rowResult.elapsed = rs.getInt("elapsed");
          rowResult.errorMessage = rs.getString("error_message");
          rowResult.lastUpdateTime = rs.getString("last_update_time");

          results.results.add(rowResult);
        }
        ObjectMapper objectMapper = new ObjectMapper();
        String s = objectMapper.writeValueAsString(results);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(resultFile))) {
          writer.append(s);
        }
      }
    },
    REPLICATION_METRICS {
      @Override
      int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException {
        if (query.replicationMetricsArgs == null) {
          System.err.println("QUERY REPLICATION METRICS: query.replicationMetricsArgs is null");
          System.exit(FAIL);
        }
        // Without a start time, the latest `count` executions of each policy are returned.
        // With a start time, executions starting at or after it are returned in start order,
        // limited to `count` rows.
        boolean queryByStartTime = query.replicationMetricsArgs.startTime != null;
        // A null count gives 1, but unlike SCHEDULED_EXECUTIONS a given count is used as is. For
        // example, count 0 makes the per-schedule filter COUNT(*) < 0, which no row meets.
        int limit = query.replicationMetricsArgs.count == null ? 1 : query.replicationMetricsArgs.count.intValue();
        String limitClause = "";
        String orderByClause = "";
        if (queryByStartTime) {
          limitClause = String.format("LIMIT %s", String.valueOf(limit));
          // Column 4 is start_time converted to epoch seconds, so start-time queries return the
          // oldest matching executions first.
          orderByClause = "ORDER BY 4 ASC";
        }
        StringBuilder whereSb = new StringBuilder();
        whereSb.append("WHERE ");
        if (!queryByStartTime) {
          // The same newest-N-per-schedule filter as in SCHEDULED_EXECUTIONS. It ends with AND so
          // the schedule_name condition appended next completes the expression.
          whereSb.append(String.format("( SELECT COUNT(*) from information_schema.scheduled_executions C " +
                  "WHERE C.schedule_name = A.schedule_name " +
                    "  AND C.scheduled_execution_id > A.scheduled_execution_id ) < %s AND",
              String.valueOf(limit)));
        }
        whereSb.append(" A.schedule_name ");

        if (query.replicationMetricsArgs.policyName != null) {
          whereSb.append(String.format("= 'repl_%s'",
              query.replicationMetricsArgs.policyName));
        } else {
          whereSb.append("LIKE 'repl\\_%'");
        }
        if (queryByStartTime) {
          // startTime is compared with UNIX_TIMESTAMP of the start column, so it must be given in
          // epoch seconds.
          whereSb.append(String.format(" AND UNIX_TIMESTAMP(A.start_time) >= %s",
              String.valueOf(query.replicationMetricsArgs.startTime.longValue())));
        }
        String whereClause = whereSb.toString();

        String sql;
        // The LEFT OUTER JOIN keeps executions that have no replication_metrics row, and the B
        // columns are then NULL. Without a start time the statement ends with the WHERE clause
        // only, because the order and limit placeholders are empty.
        String fmt = "SELECT A.scheduled_execution_id, A.schedule_name, B.dump_execution_id, " +
            "   UNIX_TIMESTAMP(A.start_time) AS start_time," +
            "    UNIX_TIMESTAMP(A.end_time) AS end_time," +
            "    A.error_message, B.metadata, B.progress FROM information_schema.scheduled_executions A" +
            " LEFT OUTER JOIN sys.replication_metrics B" +
            "   ON A.scheduled_execution_id = B.scheduled_execution_id " +
            " AND A.schedule_name = B.policy_name" +
            " %s %s %s";

        sql = String.format(fmt, whereClause, orderByClause, limitClause);

        // The same query is polled iterations times, sleeping sleepInterval seconds between runs,
        // and each run replaces the result file. For example, iterations 3 with sleep 10 means
        // three runs and two 10-second pauses.
        int iterations = query.replicationMetricsArgs.iterations == null ?
            1 : query.replicationMetricsArgs.iterations.intValue();
        int sleep = query.replicationMetricsArgs.sleepInterval == null ?
            0 : query.replicationMetricsArgs.sleepInterval.intValue();
        if (iterations == 1) {
          sleep = 0;
        }

        File resultFile = new File(args.resultFile);
        // Each run writes a sibling .tmp file and then renames it onto the result file, so the
        // result file is replaced only after the JSON has been fully written.
        File tempFile = new File(args.resultFile+".tmp");
        while (iterations > 0) {
          log("Execute sql: " + sql);
          try (ResultSet rs = stmt.executeQuery(sql)) {
            handleReplicationMetricsResults(rs, tempFile.getAbsolutePath());
            // Atomic
            if (!tempFile.renameTo(resultFile)) {
              log("Cannot rename  temp file");
              return FAIL;
            }
            log("Execute sql: done");
          } catch (SQLException se) {
            se.printStackTrace();
            // An SQL failure stops all remaining iterations. If an earlier iteration already wrote
            // the result file, createEmptyResult leaves that file in place.
            createEmptyResult(args.resultFile);
            return FAIL;
          } catch (Exception e) {
            e.printStackTrace();
            return FAIL;
          }
          iterations--;
          if (iterations > 0 && sleep > 0) {
            try {
              log("sleep " + String.valueOf(sleep) + " seconds");
              // sleep is in seconds and is converted to milliseconds for Thread.sleep.
              Thread.sleep(sleep * 1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
              return FAIL;
            }
          }
        }
        return SUCCESS;
      }

      private void handleReplicationMetricsResults(ResultSet rs, String resultFile)
          throws SQLException, IOException {
        Hive3ReplicationMetricsResults results = new Hive3ReplicationMetricsResults();
        results.results = Lists.newArrayList();
        ObjectMapper metadataMapper = new ObjectMapper();
        ObjectMapper progressMapper = new ObjectMapper();
        while (rs.next()) {
          // Joined columns are looked up by labels with the lowercase alias prefix (a. or b.),
          // while start_time and end_time use the AS names given in the select.
          long scheduledExecutionId = rs.getLong("a.scheduled_execution_id");
          String policyName = rs.getString("a.schedule_name");
          // wasNull turns a missing metrics row into a null dumpExecutionId rather than 0.
          // startTime stays a primitive, so a NULL start time would read as 0.
          Long dumpExecutionId = rs.getLong("b.dump_execution_id");
          if (rs.wasNull()) {
            dumpExecutionId = null;
          }
          long startTime = rs.getLong("start_time");
          Long endTime = rs.getLong("end_time");
          if (rs.wasNull()) {
            endTime = null;
          }
          String errorMessage =rs.getString("a.error_message");
          String metadataJson = rs.getString("b.metadata");
          String progressJson = rs.getString("b.progress");

          // The metadata and progress columns hold JSON text that is parsed into typed objects. A
          // malformed value throws, which the caller turns into FAIL without creating an empty
          // result.
          Metadata metadata = null;
          if (metadataJson != null) {
            metadata = metadataMapper.readValue(metadataJson, Metadata.class);
          }
          Progress progress = null;
          if (progressJson != null) {
            progress = progressMapper.readValue(progressJson, Progress.class);
          }

          Hive3ReplicationMetricsResults.ReplicationMetric rowResult =
              new Hive3ReplicationMetricsResults.ReplicationMetric(
              scheduledExecutionId,
              policyName,
              dumpExecutionId,
              startTime,
              endTime,
              errorMessage,
              metadata,
              progress);
          results.results.add(rowResult);
        }
        ObjectMapper objectMapper = new ObjectMapper();
        String s = objectMapper.writeValueAsString(results);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(resultFile))) {
          writer.append(s);
        }
      }
    };

    /**
     * Loaded by name in execute so that DriverManager can find the Hive JDBC driver.
     */
    static final String JDBC_DRIVER = "org.apache.hive.jdbc.HiveDriver";
    /**
     * Shared by log to prefix every stdout line with a millisecond timestamp.
     */
    static final DateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    abstract int doWork(Args args, Connection conn, Statement stmt, Hive3ReplicationQuery query) throws SQLException;
    /**
     * Opens the connection and statement, dispatches to this constant's doWork, and closes both
     * through try-with-resources. Every exception is printed and mapped to FAIL, so the process
     * exits with 2 unless doWork itself exits first.
     */
    public int execute(String jdbcUrl,
                          String username,
                          String password,
                          Args args,
                          Hive3ReplicationQuery query) {
      log("Load driver..");
      try {
        // A missing driver class throws ClassNotFoundException, which lands in the outermost
        // catch.
        Class.forName(JDBC_DRIVER);

        log("Connecting to database..." + jdbcUrl + ", " + username);
        try (Connection conn = DriverManager.getConnection(jdbcUrl, username, password)) {
          log("Creating statement...");
          try(Statement stmt = conn.createStatement()) {
            log("Dispatch "+query.operation.toString());
            return doWork (args, conn, stmt, query);
          } catch (SQLException se) {
            se.printStackTrace();
            return FAIL;
          } catch (Exception e) {
            e.printStackTrace();
            return FAIL;
          }
        } catch (SQLException se) {
          se.printStackTrace();
          return FAIL;
        } catch (Exception e) {
          e.printStackTrace();
          return FAIL;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return FAIL;
      }
    }
    void log(String s) {
      System.out.println(formater.format(new Date())+" "+s);
    }
    /**
     * Renders the map as a comma-separated list of quoted pairs for a WITH clause. For example,
     * {a=1, b=2} becomes 'a'='1', 'b'='2', in the map's iteration order. A null or empty map gives
     * an empty string.
     */
    String options(Map<String, String> options) {
      if (options == null) {
        return "";
      }
      StringBuilder sb = new StringBuilder();
      String sep = "";
      for (Map.Entry<String, String> entry : options.entrySet()) {
        sb.append(String.format("%s'%s'='%s'", sep, entry.getKey(), entry.getValue()));
        sep = ", ";
      }
      return sb.toString();
    }
    /**
     * Returns false when the file already exists, so earlier output is never truncated, and true
     * only if a new file was created. The new file has zero bytes and is not a JSON document.
     */
    boolean createEmptyResult(String resultFilePath) {
      try {
        File resultFile = new File(resultFilePath);
        if (resultFile.exists()) {
          return false;
        }
        return resultFile.createNewFile();
      } catch (IOException io) {
        return false;
      }
    }
  }

  /**
   * Operation results use 0 for success and 2 for failure. Argument and input errors exit with 1
   * through Args.error.
   */
  private static final int SUCCESS = 0;
  private static final int FAIL = 2;
  /**
   * Holds the connection settings and file paths gathered from the command line and environment.
   */
  static class Args {
    static String Usage = "Usage: Hive3QueryTool -c jdbc-connection -i input-file [ -r result-file ]";

    String jdbcUrl = null;
    String username = null;
    String password = null;
    String input = null;
    String resultFile = "result.json";

    /**
     * Reads flags as flag-value pairs. An unknown token, or a flag with no value after it, exits
     * with status 1. A repeated flag keeps its last value.
     */
    static Args handleCommandLineAndEnv(String[] args) {
      Args retArgs = new Args();
      System.out.println("Args: "+ Arrays.toString(args));
      int i = 0;
      while (i < args.length) {
        if (args[i].equals("-c")) {
          i++;
          if (i < args.length) {
            retArgs.jdbcUrl = args[i];
            i++;
          } else {
            error(new String[]{ "Expected jdbc-connection after -c.", Usage }, 1);
          }
        } else if (args[i].equals("-i")) {
          i++;
          if (i < args.length) {
            retArgs.input = args[i];
            i++;
          } else {
            error(new String[]{ "Expected input-file after -i.", Usage }, 1);
          }
        } else if (args[i].equals("-r")) {
          i++;
          if (i < args.length) {
            retArgs.resultFile = args[i];
            i++;
          } else {
            error(new String[]{ "Expected result-file after -r.", Usage }, 1);
          }
        } else {
          error(new String[]{ "Unrecognized option: "+args[i], Usage }, 1);
        }
      }
      // -c and -i are mandatory. -r is optional and defaults to result.json in the working
      // directory.
      if (retArgs.jdbcUrl == null || retArgs.input == null) {
        error(new String[]{ Usage }, 1);
      }
      // The variable's text is appended verbatim to the end of the URL given with -c.
      String jdbcSecurityClause = System.getenv("JDBC_SECURITY_CLAUSE");
      if (jdbcSecurityClause != null) {
        retArgs.jdbcUrl += jdbcSecurityClause;
      }

      // Credentials come only from the environment. HIVE3QT_USER must be set, while a missing
      // password becomes the empty string.
      retArgs.username = System.getenv("HIVE3QT_USER");
      retArgs.password = System.getenv("HIVE3QT_PASSWORD");
      if (retArgs.username == null) {
        error(new String[]{"HIVE3QT_USER is not set"}, 1);
      }
      if (retArgs.password == null) {
        retArgs.password = "";
      }
      return retArgs;
    }

    Hive3ReplicationQuery getQuery() {
      Hive3ReplicationQuery query = null;
      try {
        // new String(bytes) decodes the file with the platform default charset.
        String content = new String(Files.readAllBytes(Paths.get(input)));
        ObjectMapper objectMapper = new ObjectMapper();
        query = objectMapper.readValue(content, Hive3ReplicationQuery.class);
      } catch (IOException io) {
        io.printStackTrace();
        error(new String[]{ "Could not read input or could not deserialize input" }, 1);
      }
      // A file containing only the JSON literal null deserializes to null. A request with no
      // operation is rejected here, before any connection is made.
      if (query == null || query.operation == null) {
        error(new String[]{ "Could not read input or could not deserialize input" }, 1);
      }
      return query;
    }

    /**
     * Prints each message to stderr and exits with the given code, so it never returns to its
     * caller.
     */
    static void error(String[] msgs, int code) {
      for (int i = 0; i < msgs.length; i++) {
        System.err.println(msgs[i]);
      }
      System.exit(code);
    }
  }

  public static void main(String[] args) {
    Args cmdArgs = Args.handleCommandLineAndEnv(args);
    Hive3ReplicationQuery query = cmdArgs.getQuery();
    // The operation's text must equal a constant name exactly. Otherwise valueOf throws
    // IllegalArgumentException and the program ends with a stack trace.
    HiveOperation hiveOp = HiveOperation.valueOf(query.operation.toString());
    System.exit(hiveOp.execute(cmdArgs.jdbcUrl, cmdArgs.username, cmdArgs.password, cmdArgs, query));
  }
}
