/*
 * Runs the snapshot-hbase work against a mini HBase cluster started once for the class. The
 * cluster's configuration goes into HBaseSnapshotSetMgr's static hbConf before any manager is
 * built. Each run parses options, builds a summary and manager, processes snapshots, closes the
 * manager, and saves a JSON summary that the test reads back. All tests share the cluster, so each
 * uses its own prefix and table pattern. The last test launches Main in a separate JVM to check
 * its exit status.
 */
package com.wellerix.enterprise.bdr.snapshots.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellerix.enterprise.bdr.snapshots.common.SnapshotOptions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.SnapshotDescription;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;
import org.apache.hadoop.hbase.snapshot.SnapshotInfo;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The snapshot-hbase program (Main's work) on one in-process HBase. */
public class HBaseSnapshotSetsTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final byte[] CF = Bytes.toBytes("f");
  private static Admin admin;

  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.startMiniCluster();
    HBaseSnapshotSetMgr.hbConf = UTIL.getConfiguration();
    admin = UTIL.getAdmin();
    admin.createNamespace(NamespaceDescriptor.create("ns1").build());
    // Creates seven tables, one of them in the ns1 namespace, and gives each one row so its
    // snapshots hold data to export.
    for (String t : new String[] {"t1", "t2", "ns1:t3", "x1", "r1", "r2", "r3"}) {
      try (Table table = UTIL.createTable(TableName.valueOf(t), CF)) {
        table.put(new Put(Bytes.toBytes("row")).addColumn(CF, CF, Bytes.toBytes(t)));
      }
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  /** Runs what Main runs, without its 10 s summary loop and System.exit. */
  private static JsonNode run(File summaryFile, String... args) throws Exception {
    // Waiting over a second keeps two quick runs from generating the same snapshot name.
    Thread.sleep(1100); // snapshot names carry the time in seconds
    SnapshotOptions options = new SnapshotOptions("snapshot-hbase");
    options.parse(args);
    HBaseSnapshotSetMgmtSummary summary = new HBaseSnapshotSetMgmtSummary();
    HBaseSnapshotSetMgr mgr = new HBaseSnapshotSetMgr(options, summary);
    try {
      mgr.processSnapshots();
    } finally {
      mgr.close();
    }
    // Reads the private connection field by reflection to check that close shut it.
    Field connection = HBaseSnapshotSetMgr.class.getDeclaredField("connection");
    connection.setAccessible(true);
    assertTrue(((Connection) connection.get(mgr)).isClosed());
    // The summary is saved to the file named in the options, and the caller passes the same file
    // again so it can be read back.
    summary.saveSummary(options.getSummaryFile());
    assertFalse(summary.hasErrors());
    return new ObjectMapper().readTree(summaryFile);
  }

  private static List<String> localSnapshots(String table) throws Exception {
    List<String> names = new ArrayList<>();
    for (SnapshotDescription s : admin.listSnapshots()) {
      if (s.getTableNameAsString().equals(table)) {
        names.add(s.getName());
      }
    }
    return names;
  }

  @Test
  public void localSetsKeepTheNewestPerTable() throws Exception {
    // A snapshot without the prefix, which retention must leave untouched.
    admin.snapshot("other_t1", TableName.valueOf("t1"));
    File f = new File(tmp.getRoot(), "local/summary.json");
    String[] args = {"-p", "snap", "-s", "daily,2,True", "-s", "weekly,1,False",
        "-f", f.getPath(), "t.*", "ns1:.*"};
    // Daily creates one snapshot per table on each run and keeps two, so the third run creates
    // three and deletes three, one per table. Weekly does not create, so it adds nothing.
    run(f, args);
    run(f, args);
    JsonNode json = run(f, args);

    assertEquals(3, json.get("processedTableCount").asInt());
    assertEquals(0, json.get("unprocessedTableCount").asInt());
    assertEquals(3, json.get("createdSnapshotCount").asInt());
    assertEquals(3, json.get("deletedSnapshotCount").asInt());
    assertEquals("LOCAL", json.get("createdSnapshots").get(0).get("storage").asText());
    // The expected names carry ns1:t3 with its colon replaced by a dot.
    for (String t : new String[] {"t1", "t2", "ns1:t3"}) {
      List<String> names = localSnapshots(t);
      names.remove("other_t1");
      assertEquals(t + ": " + names, 2, names.size());
      for (String name : names) {
        assertTrue(name, name.matches("snap_daily_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_"
            + t.replace(':', '.')));
      }
    }
    assertTrue(localSnapshots("t1").contains("other_t1"));
    // x1 matches neither pattern, so it must have no snapshots.
    assertTrue(localSnapshots("x1").isEmpty());
  }

  @Test
  public void remoteSetsExportAndKeepTheNewestRemoteCopy() throws Exception {
    String remote = new File(tmp.getRoot(), "remote").toURI().toString();
    File f = new File(tmp.getRoot(), "remote-summary.json");
    // Keeps one remote copy per table over two runs. The second run's deletions are expected to
    // come from remote storage.
    String[] args = {"-p", "rsnap", "-s", "daily,1,True", "-f", f.getPath(), "-r", remote, "r.*"};
    run(f, args);
    JsonNode json = run(f, args);

    // the three tables are exported at once, each export complete in its own directory
    JsonNode created = json.get("createdSnapshots");
    assertEquals(3, created.size());
    assertEquals("REMOTE_S3", created.get(0).get("storage").asText());
    assertEquals("REMOTE_S3", json.get("deletedSnapshots").get(0).get("storage").asText());
    FileSystem local = FileSystem.getLocal(UTIL.getConfiguration());
    // Only three directories remain under the remote root, one per table.
    assertEquals(3, local.listStatus(new Path(remote)).length);
    for (JsonNode snapshot : created) {
      String name = snapshot.get("snapshotName").asText();
      // No local snapshot may be left behind for an exported table.
      assertTrue(localSnapshots(snapshot.get("tableName").asText()).isEmpty());
      // Each export sits in a directory named after the snapshot followed by a dash and a suffix.
      FileStatus[] dirs = local.globStatus(new Path(remote, name + "-*"));
      assertEquals(name, 1, dirs.length);
      // A copy of the configuration points its root dir at the export directory, so SnapshotInfo
      // reads the exported snapshot. The snapshot must have store files and none missing.
      Configuration conf = new Configuration(UTIL.getConfiguration());
      CommonFSUtils.setRootDir(conf, dirs[0].getPath());
      SnapshotInfo.SnapshotStats stats = SnapshotInfo.getSnapshotStats(conf,
          SnapshotDescriptionUtils.readSnapshotInfo(local,
              SnapshotDescriptionUtils.getCompletedSnapshotDir(name, dirs[0].getPath())), null);
      assertTrue(name, stats.getStoreFilesCount() > 0);
      assertFalse(name + " " + stats.getMissingStoreFilesCount(), stats.isSnapshotCorrupted());
    }
    // each export wrote its settings into a configuration of its own, not the shared one
    assertEquals(null, UTIL.getConfiguration().get("snapshot.export.output.root"));
  }

  /**
   * Fails after 60 s instead of hanging if the failed create task blocks the manager.
   */
  @Test(timeout = 60000)
  public void createTaskWithoutAdminIsACreationError() throws Exception {
    AtomicInteger admins = new AtomicInteger();
    try (Connection real = ConnectionFactory.createConnection(UTIL.getConfiguration())) {
      // the manager's own Admin comes first; the create task's is refused
      Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {Connection.class}, (proxy, method, args) -> {
            // Counts getAdmin calls: the first passes, and the second throws IOException.
            if (method.getName().equals("getAdmin") && admins.incrementAndGet() == 2) {
              throw new IOException("no admin");
            }
            try {
              return method.invoke(real, args);
            } catch (InvocationTargetException e) {
              // Rethrows the underlying exception rather than the reflection wrapper.
              throw e.getCause();
            }
          });
      SnapshotOptions options = new SnapshotOptions("snapshot-hbase");
      options.parse(new String[] {"-p", "nosnap", "-s", "daily,1,True", "-f", "unused", "x1"});
      HBaseSnapshotSetMgmtSummary summary = new HBaseSnapshotSetMgmtSummary();
      // The manager is handed the proxy connection instead of opening its own.
      try (HBaseSnapshotSetMgr mgr = new HBaseSnapshotSetMgr(options, summary, conn, null)) {
        mgr.processSnapshots();
      }
      assertTrue(summary.hasErrors());
      // The real connection stays open, so the manager did not close the connection it was given.
      assertFalse(real.isClosed());
    }
  }

  @Test
  public void wrongCommandLineExits64() throws Exception {
    // Main runs in a child JVM on the test classpath because it calls System.exit. The line is
    // wrong because it lacks a set and a summary file.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), Main.class.getName(), "-p", "snap", "t1")
        .redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    // 64 is the exit status the test expects for a wrong command line; the output is shown if the
    // status differs.
    assertEquals(out, 64, p.waitFor());
    assertTrue(out, out.contains("usage: snapshot-hbase"));
  }
}
