/*
 * Runs Hive3QueryTool end to end. Before each test a HiveServer2StandIn starts on the rows in
 * hiveserver2-data.json. A test writes an input JSON for one operation and starts the tool in a
 * child JVM. It then checks the exit code, the SQL in the child's output, the rows the server now
 * holds and the result JSON. Every run uses the same input.json and result.json paths, and out
 * holds only the last child's output, so each assertion must follow the run it checks.
 */
package com.wellerix.enterprise.hive3qt;

import com.wellerix.enterprise.hive3qt.shaded.jackson.databind.JsonNode;
import com.wellerix.enterprise.hive3qt.shaded.jackson.databind.ObjectMapper;
import com.wellerix.enterprise.stubs.hiveserver2.HiveServer2StandIn;
import com.wellerix.enterprise.stubs.hiveserver2.ReplicationTables;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Runs Hive3QueryTool from its main, in its own JVM, against the HiveServer2 stand-in over the hive-jdbc driver. */
public class Hive3QueryToolTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private HiveServer2StandIn hs2;
  private String url;
  private String out;

  @Before
  public void startHiveServer2() throws Exception {
    hs2 = new HiveServer2StandIn(new ReplicationTables(getClass().getResourceAsStream("/hiveserver2-data.json")));
    // start returns the port the server listens on, which goes into the URL.
    url = "jdbc:hive2://127.0.0.1:" + hs2.start(0) + "/default;auth=noSasl";
  }

  @After
  public void stopHiveServer2() {
    hs2.stop();
  }

  @Test
  public void scheduleChangesApplyTheirStatements() throws Exception {
    String options = "\"options\":{\"hive.repl.rootdir\":\"/repl\"}";
    // Exit code 0 means success. Policy crm becomes the scheduled query repl_crm, and the options
    // become the quoted WITH pairs of a REPL DUMP.
    assertEquals(0, run("CREATE_SOURCE_SCHEDULE", "\"scheduleArgs\":{\"policyName\":\"crm\",\"schedule\":"
        + "\"CRON '0 */10 * * * ? *'\",\"runAs\":\"hive\",\"sourceDbName\":\"crm\"," + options + "}"));
    assertSql("CREATE SCHEDULED QUERY repl_crm CRON '0 */10 * * * ? *' EXECUTED AS \"hive\""
        + " AS REPL DUMP crm WITH ('hive.repl.rootdir'='/repl')");
    // state reads the row the server stored, so this checks the effect and not just the logged
    // SQL.
    assertEquals("0 */10 * * * ? *|hive|REPL DUMP crm WITH ('hive.repl.rootdir'='/repl')|true", state("repl_crm"));

    assertEquals(0, run("CREATE_TARGET_SCHEDULE", "\"scheduleArgs\":{\"policyName\":\"crm_in\",\"schedule\":"
        + "\"EVERY 2 HOURS\",\"runAs\":\"etl\",\"sourceDbName\":\"crm\",\"targetDbName\":\"crm_copy\"," + options + "}"));
    assertEquals("EVERY 2 HOURS|etl|REPL LOAD crm INTO crm_copy WITH ('hive.repl.rootdir'='/repl')|true",
        state("repl_crm_in"));

    String crm = "\"policyNameArgs\":{\"policyName\":\"crm\"}";
    // The policy comes from policyNameArgs, and the new clause comes from scheduleArgs.
    assertEquals(0, run("ALTER_SCHEDULE_CLAUSE", crm + ",\"scheduleArgs\":{\"schedule\":\"CRON '0 0 * * * ? *'\"}"));
    assertSql("ALTER SCHEDULED QUERY repl_crm CRON '0 0 * * * ? *'");
    assertEquals(0, run("ALTER_SCHEDULE_RUN_AS", crm + ",\"scheduleArgs\":{\"runAs\":\"repl\"}"));
    assertSql("ALTER SCHEDULED QUERY repl_crm EXECUTED AS \"repl\"");
    // Options a and b come out as 'a'='1', 'b'='2', in the order the JSON gives them.
    assertEquals(0, run("ALTER_SCHEDULE_SOURCE_OPTIONS", crm + ",\"scheduleArgs\":{\"sourceDbName\":\"crm\","
        + "\"options\":{\"a\":\"1\",\"b\":\"2\"}}"));
    assertSql("ALTER SCHEDULED QUERY repl_crm AS REPL DUMP crm WITH ('a'='1', 'b'='2')");
    assertEquals("0 0 * * * ? *|repl|REPL DUMP crm WITH ('a'='1', 'b'='2')|true", state("repl_crm"));
    // An empty options map still yields WITH (), and the target database changes to crm2.
    assertEquals(0, run("ALTER_SCHEDULE_TARGET_OPTIONS", "\"policyNameArgs\":{\"policyName\":\"crm_in\"},"
        + "\"scheduleArgs\":{\"sourceDbName\":\"crm\",\"targetDbName\":\"crm2\",\"options\":{}}"));
    assertEquals("EVERY 2 HOURS|etl|REPL LOAD crm INTO crm2 WITH ()|true", state("repl_crm_in"));

    assertEquals(0, run("RUN_NOW", crm));
    assertSql("ALTER SCHEDULED QUERY repl_crm EXECUTE");
    // Running a schedule now adds an EXECUTING execution row, and the query row holds that row's
    // id as active_execution_id.
    Map<String, Object> execution = hs2.tables().rows(ReplicationTables.EXECUTIONS).stream()
        .filter(e -> "repl_crm".equals(e.get("schedule_name"))).findFirst().get();
    assertEquals("EXECUTING", execution.get("state"));
    assertEquals(execution.get("scheduled_execution_id"), query("repl_crm").get("active_execution_id"));

    assertEquals(0, run("PAUSE_SCHEDULE", crm));
    assertSql("ALTER SCHEDULED QUERY repl_crm DISABLED");
    assertEquals(false, query("repl_crm").get("enabled"));
    assertEquals(0, run("RESUME_SCHEDULE", crm));
    assertSql("ALTER SCHEDULED QUERY repl_crm ENABLED");
    assertEquals(true, query("repl_crm").get("enabled"));
    assertEquals(0, run("DELETE_SCHEDULE", crm));
    assertSql("DROP SCHEDULED QUERY repl_crm");
    assertNull(query("repl_crm"));
  }

  @Test
  public void scheduledQueriesByNameOrEnabledReplOnes() throws Exception {
    assertEquals(0, run("SCHEDULED_QUERIES", "\"scheduledQueryArgs\":{\"policyName\":\"hr\"}"));
    // A policy name filters by equality with no enabled filter, so the disabled repl_hr is still
    // returned.
    assertSql("FROM information_schema.scheduled_queries A WHERE A.schedule_name = 'repl_hr' ORDER BY 9 DESC");
    JsonNode hr = result().get(0);
    assertEquals(1, result().size());
    assertEquals("repl_hr|false|etl|2026-12-19 01:30:00.0|0", hr.get("name").asText() + "|" + hr.get("enabled")
        + "|" + hr.get("user").asText() + "|" + hr.get("nextExecution").asText() + "|" + hr.get("executionId"));

    assertEquals(0, run("SCHEDULED_QUERIES", "\"scheduledQueryArgs\":{\"enabled\":true}"));
    // The backslash makes the underscore literal in LIKE; of the repl_ rows, only repl_sales is
    // enabled.
    assertSql("WHERE A.schedule_name LIKE  'repl\\_%' AND A.enabled = TRUE ORDER BY 9 DESC");
    assertEquals("[repl_sales]", names(result(), "name"));
  }

  @Test
  public void scheduledExecutionsLatestPerPolicy() throws Exception {
    assertEquals(0, run("SCHEDULED_EXECUTIONS", "\"scheduledExecutionArgs\":{\"policyName\":\"sales\",\"count\":2}"));
    // count 2 becomes LIMIT 2 after newest-first order on execution id, so executions 12 and 10
    // come back; 11 belongs to another schedule.
    assertSql("WHERE A.schedule_name = 'repl_sales' ORDER BY 1 DESC  LIMIT 2");
    assertEquals("[12, 10]", names(result(), "executionId"));
    assertTrue(result().get(0).get("endTime").isNull());

    assertEquals(0, run("SCHEDULED_EXECUTIONS", "\"scheduledExecutionArgs\":{}"));
    // The correlated subquery keeps a row only when no later execution of the same schedule
    // exists. This gives the latest execution of each repl_ schedule: 12 and 11.
    assertSql("WHERE ( SELECT COUNT(*) from information_schema.scheduled_executions B WHERE B.schedule_name ="
        + " A.schedule_name AND B.scheduled_execution_id > A.scheduled_execution_id ) < 1"
        + " AND A.schedule_name LIKE 'repl\\_%' ORDER BY 1 DESC");
    assertEquals("[12, 11]", names(result(), "executionId"));
    assertEquals(9, result().get(1).get("elapsed").asInt());
  }

  @Test
  public void replicationMetricsWithMetadataAndProgress() throws Exception {
    assertEquals(0, run("REPLICATION_METRICS", "\"replicationMetricsArgs\":{}"));
    assertSql(") < 1 AND A.schedule_name LIKE 'repl\\_%'");
    JsonNode running = result().get(1);
    assertEquals("[11, 12]", names(result(), "scheduledExecutionId"));
    assertEquals(1797580802L, running.get("startTime").asLong());
    assertTrue("a running execution has no end time", running.get("endTime").isNull());
    // lastReplId and the nested stage metrics come through the Metadata and Progress maps intact.
    assertEquals(1204, running.get("metadata").get("lastReplId").asInt());
    assertEquals(30, running.get("progress").get("stages").get(0).get("metrics").get(0).get("currentCount").asInt());
    assertEquals(1797557409L, result().get(0).get("endTime").asLong());

    assertEquals(0, run("REPLICATION_METRICS", "\"replicationMetricsArgs\":{\"policyName\":\"sales\","
        + "\"startTime\":1797552001,\"count\":1,\"iterations\":2,\"sleepInterval\":1}"));
    // start_time is compared as UNIX_TIMESTAMP, and ascending order on column 4 with LIMIT 1 gives
    // the earliest sales execution at or after startTime.
    assertSql("WHERE  A.schedule_name = 'repl_sales' AND UNIX_TIMESTAMP(A.start_time) >= 1797552001"
        + " ORDER BY 4 ASC LIMIT 1");
    // Splitting on the marker gives one more piece than it has occurrences, hence the minus one.
    assertEquals(2, out.split("Execute sql: done").length - 1);
    assertEquals("[10]", names(result(), "scheduledExecutionId"));
    assertEquals(5120.5, result().get(0).get("metadata").get("replicatedDBSizeInKB").asDouble(), 0);
    // The tool must leave no temporary result file behind.
    assertFalse(new File(tmp.getRoot(), "result.json.tmp").exists());
  }

  @Test
  public void badInputExitsOneAndFailingStatementTwo() throws Exception {
    // An unknown operation name fails deserialization and exits 1; missing -i and -r below also
    // exit 1.
    assertEquals(1, run("DROP_EVERYTHING", "\"policyNameArgs\":{\"policyName\":\"sales\"}"));
    assertTrue(out.contains("Could not read input or could not deserialize input"));
    assertEquals(1, exec("-c", url));
    assertTrue(out.contains("Usage: Hive3QueryTool"));
    // A statement the server rejects exits 2, with the server's message in the output.
    assertEquals(2, run("PAUSE_SCHEDULE", "\"policyNameArgs\":{\"policyName\":\"nosuch\"}"));
    assertTrue(out.contains("Scheduled query repl_nosuch does not exist"));
  }

  private int run(String operation, String args) throws Exception {
    File input = new File(tmp.getRoot(), "input.json");
    Files.write(input.toPath(), ("{\"operation\":\"" + operation + "\"," + args + "}").getBytes(StandardCharsets.UTF_8));
    return exec("-c", url, "-i", input.getPath(), "-r", new File(tmp.getRoot(), "result.json").getPath());
  }

  /** Starts the tool's main as a user would, with the driver jar first on the class path. */
  private int exec(String... args) throws Exception {
    File log = new File(tmp.getRoot(), "out.log");
    // The jar named by the hive.jdbc.jar property comes before the test class path, so the child
    // loads the driver from it first.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx256m", "-cp",
        System.getProperty("hive.jdbc.jar") + File.pathSeparator + System.getProperty("java.class.path"),
        Hive3QueryTool.class.getName());
    pb.command().addAll(java.util.Arrays.asList(args));
    // HIVE3QT_USER is fixed and JDBC_SECURITY_CLAUSE removed, so the child does not depend on the
    // environment running the tests.
    pb.environment().put("HIVE3QT_USER", "alice");
    pb.environment().remove("JDBC_SECURITY_CLAUSE");
    // stdout and stderr go to one log file, which is read into out after the child exits.
    pb.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log);
    int rc = pb.start().waitFor();
    out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    return rc;
  }

  private void assertSql(String part) {
    // Each whitespace run followed by a non-space character becomes one space on both sides. So
    // line breaks in the logged SQL, and the double space in "DESC  LIMIT 2", still match. out is
    // the failure message.
    assertTrue(out, out.replaceAll("\\s+(?=\\S)", " ").contains(part.replaceAll("\\s+(?=\\S)", " ")));
  }

  private JsonNode result() throws Exception {
    return new ObjectMapper().readTree(new File(tmp.getRoot(), "result.json")).get("results");
  }

  private static String names(JsonNode results, String field) {
    StringBuilder sb = new StringBuilder();
    // Joins one field of every result as text; for example, executionId gives [12, 10].
    results.forEach(r -> sb.append(sb.length() == 0 ? "" : ", ").append(r.get(field).asText()));
    return "[" + sb + "]";
  }

  private Map<String, Object> query(String name) {
    // Returns the first row in the server's scheduled query table with that schedule_name, or null
    // when there is none.
    return hs2.tables().rows(ReplicationTables.QUERIES).stream()
        .filter(q -> name.equals(q.get("schedule_name"))).findFirst().orElse(null);
  }

  private String state(String name) {
    Map<String, Object> q = query(name);
    return q.get("schedule") + "|" + q.get("user") + "|" + q.get("query") + "|" + q.get("enabled");
  }
}
