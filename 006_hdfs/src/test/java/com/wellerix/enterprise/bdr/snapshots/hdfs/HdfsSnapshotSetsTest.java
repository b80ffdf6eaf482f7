/*
 * Runs the snapshot-hdfs work end to end against a one-datanode MiniDFSCluster that is started
 * once and shared by both tests. Each call to run parses a command line and lets
 * HdfsSnapshotSetMgr create and prune snapshots on the shared file system. It then writes the
 * summary JSON and reads it back so the test can check it. The snapshots helper lists what really
 * exists under a directory's .snapshot. The two tests touch disjoint directories, so their order
 * does not change the results.
 */
package com.wellerix.enterprise.bdr.snapshots.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellerix.enterprise.bdr.snapshots.common.SnapshotOptions;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The snapshot-hdfs program (Main's work) on an in-process HDFS. */
public class HdfsSnapshotSetsTest {
  /**
   * As a class rule the folder exists before setUp and is deleted after tearDown; it holds the
   * cluster storage and every summary file.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared by both tests; run and snapshots both go through fs.
   */
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem fs;

  @BeforeClass
  public static void setUp() throws Exception {
    Configuration conf = new Configuration();
    // Keeps the cluster's block and name storage inside the temporary folder.
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp.newFolder("dfs").getPath());
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    fs = cluster.getFileSystem();
    for (String d : new String[] {"/data/a", "/data/b", "/data/c", "/other/d"}) {
      fs.mkdirs(new Path(d));
    }
    // Only these three directories become snapshottable; /data/c stays plain so the second test
    // can provoke a creation failure.
    fs.allowSnapshot(new Path("/data/a"));
    fs.allowSnapshot(new Path("/data/b"));
    fs.allowSnapshot(new Path("/other/d"));
  }

  @AfterClass
  public static void tearDown() {
    cluster.shutdown();
  }

  /**
   * summaryFile must name the same path as the -f argument, because the summary is saved to the
   * parsed option but read back from this parameter; errors is the expected value of hasErrors.
   */
  private static JsonNode run(File summaryFile, boolean errors, String... args) throws Exception {
    // Without the pause, two runs within one second could produce the same snapshot name.
    Thread.sleep(1100); // snapshot names carry the time in seconds
    SnapshotOptions options = new SnapshotOptions("snapshot-hdfs");
    options.parse(args);
    HdfsSnapshotSetMgmtSummary summary = new HdfsSnapshotSetMgmtSummary();
    new HdfsSnapshotSetMgr(options, summary, fs).processSnapshots();
    summary.saveSummary(options.getSummaryFile());
    assertEquals(errors, summary.hasErrors());
    return new ObjectMapper().readTree(summaryFile);
  }

  /**
   * A TreeSet keeps the names sorted, so iterator().next() yields the lexicographically smallest
   * one.
   */
  private static Set<String> snapshots(String dir) throws Exception {
    Set<String> names = new TreeSet<>();
    for (FileStatus s : fs.listStatus(new Path(dir, ".snapshot"))) {
      names.add(s.getPath().getName());
    }
    return names;
  }

  @Test
  public void setsKeepTheNewestPerDirectory() throws Exception {
    // A snapshot outside the prefix naming; the test checks that pruning leaves it in place.
    fs.createSnapshot(new Path("/data/a"), "manual");
    File f = new File(tmp.getRoot(), "summary.json");
    // The same arguments are used for all three runs.
    String[] args = {"-p", "snap", "-s", "daily,2,True", "-s", "weekly,1,False",
        "-f", f.getPath(), "/data/[ab]"};
    run(f, false, args);
    // /data/b holds no other snapshot after the first run, so this is the snapshot that run
    // created.
    String first = snapshots("/data/b").iterator().next();
    run(f, false, args);
    // Only the third run's summary is checked: it expects one created snapshot per directory and
    // two deletions, with /data/b's oldest snapshot listed second.
    JsonNode json = run(f, false, args);

    assertEquals(2, json.get("processedPathCount").asInt());
    assertEquals(2, json.get("createdSnapshotCount").asInt());
    JsonNode deleted = json.get("deletedSnapshots");
    assertEquals(2, deleted.size());
    assertEquals("/data/b/.snapshot/" + first, deleted.get(1).get("snapshotPath").asText());
    for (String d : new String[] {"/data/a", "/data/b"}) {
      Set<String> names = snapshots(d);
      names.remove("manual");
      // After three runs each directory keeps exactly two prefixed snapshots, and the one from the
      // first run is gone.
      assertEquals(d + names, 2, names.size());
      assertFalse(names.contains(first));
      for (String name : names) {
        // Each remaining name is prefix, set name, then date and time joined by underscores and
        // dashes.
        assertTrue(name, name.matches("snap_daily_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
      }
    }
    assertTrue(snapshots("/data/a").contains("manual"));
  }

  @Test
  public void notSnapshottableDirectoryIsACreationError() throws Exception {
    File f = new File(tmp.getRoot(), "error.json");
    JsonNode json = run(f, true, "-p", "err", "-s", "daily,1,True", "-f", f.getPath(),
        "/data/c", "/other/*");

    // The JSON array ["/data/c","/other/d"] loses its quotes and gains a space after the comma,
    // giving [/data/c, /other/d], which matches the List toString.
    assertEquals(Arrays.asList("/data/c", "/other/d").toString(),
        json.get("processedPaths").toString().replace("\"", "").replace(",", ", "));
    assertEquals(1, json.get("creationErrorCount").asInt());
    JsonNode error = json.get("creationErrors").get(0);
    assertEquals("/data/c", error.get("path").asText());
    assertTrue(error.get("error").asText(), error.get("error").asText().contains("snapshot"));
    // Processing continues past the failed /data/c, so /other/d still gets exactly one snapshot.
    assertEquals(1, snapshots("/other/d").size());
  }
}
