/*
 * Tests the remote snapshot tools against a mini HBase cluster that holds snapshots of table t.
 * Exports go to directories under a temporary folder, and the files helper lists what lands in an
 * archive tree by file name. The tests cover the export, import and delete round trip through
 * RemoteSnapshotUtils, archive cleanup by DeleteRemoteSnapshotTool, and the exit status of both
 * mains when run in child JVMs.
 */
package com.wellerix.enterprise.bdr.snapshots.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.SnapshotDescription;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.snapshot.ExportSnapshot;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RemoteSnapshotTool's export/import/delete and DeleteRemoteSnapshotTool on one in-process HBase. */
public class RemoteSnapshotToolsTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
  private static final byte[] CF = Bytes.toBytes("f");
  private static Configuration conf;
  private static Admin admin;
  private static String root;

  /** s1 holds one HFile; s2 holds that one and a second. */
  @BeforeClass
  public static void setUp() throws Exception {
    UTIL.startMiniCluster();
    conf = UTIL.getConfiguration();
    admin = UTIL.getAdmin();
    // The HBase root dir is the copy-from side of exports and the copy-to side of imports.
    root = CommonFSUtils.getRootDir(conf).toString();
    TableName t = TableName.valueOf("t");
    try (Table table = UTIL.createTable(t, CF)) {
      table.put(new Put(Bytes.toBytes("r1")).addColumn(CF, CF, Bytes.toBytes("a")));
      // Flushing after each put writes a new HFile, so s2 references one more file than s1.
      admin.flush(t);
      admin.snapshot("s1", t);
      table.put(new Put(Bytes.toBytes("r2")).addColumn(CF, CF, Bytes.toBytes("b")));
      admin.flush(t);
      admin.snapshot("s2", t);
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  /**
   * Matches by name across all tables.
   */
  private static boolean listed(String snapshot) throws Exception {
    for (SnapshotDescription s : admin.listSnapshots()) {
      if (s.getName().equals(snapshot)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lists files recursively by bare file name and skips the .crc checksum files the local file
   * system writes alongside them.
   */
  private static Set<String> files(String dir) throws Exception {
    Set<String> names = new TreeSet<>();
    RemoteIterator<LocatedFileStatus> it = FileSystem.getLocal(conf).listFiles(new Path(dir), true);
    while (it.hasNext()) {
      Path p = it.next().getPath();
      if (!p.getName().endsWith(".crc")) {
        names.add(p.getName());
      }
    }
    return names;
  }

  @Test
  public void exportImportAndDeleteRemoteSnapshot() throws Exception {
    RemoteSnapshotUtils utils = new RemoteSnapshotUtils();
    String remote = new File(tmp.getRoot(), "remote").toURI().toString();
    // Exports s1 to the remote dir, keeping the name s1.
    String[] export = {"-snapshot", "s1", "-copy-from", root, "-copy-to", remote, "-target", "s1"};

    assertEquals(0, utils.invokeExportTool(conf, Arrays.asList(export)));
    String[] dirs = new File(tmp.getRoot(), "remote").list();
    assertEquals(1, dirs.length);
    assertTrue(dirs[0], dirs[0].startsWith("s1-"));
    // A second export to the same target is expected to fail with status 1.
    assertEquals(1, utils.invokeExportTool(conf, Arrays.asList(export)));

    admin.deleteSnapshot("s1");
    assertFalse(listed("s1"));
    // The import brings s1 back from the remote copy after the local snapshot was deleted.
    assertEquals(0, utils.invokeImportTool(conf,
        Arrays.asList("-snapshot", "s1", "-copy-from", remote, "-copy-to", root)));
    assertTrue(listed("s1"));

    // Deleting the remote snapshot removes its directory, leaving the remote root empty.
    assertEquals(0, utils.invokeDeleteTool(conf, Arrays.asList("-snapshots", "s1", "-remote-dir", remote)));
    assertEquals(0, new File(tmp.getRoot(), "remote").list().length);
  }

  @Test
  public void offlineDeleteKeepsHFilesOtherSnapshotsUse() throws Exception {
    String dir = new File(tmp.getRoot(), "offline").toURI().toString();
    // Both exports go to one directory, so s2 shares s1's HFile and the archive holds 2 files, not
    // 3.
    assertEquals(0, ToolRunner.run(conf, new ExportSnapshot(),
        new String[] {"-snapshot", "s1", "-copy-to", dir, "-no-checksum-verify"}));
    Set<String> s1Files = files(dir + "/archive");
    assertEquals(0, ToolRunner.run(conf, new ExportSnapshot(),
        new String[] {"-snapshot", "s2", "-copy-to", dir, "-no-checksum-verify"}));
    assertEquals(2, files(dir + "/archive").size());

    // Deleting s2 with archive cleanup must remove only the HFile that s1 does not reference.
    assertEquals(0, DeleteRemoteSnapshotTool.innerMain(
        new String[] {"-remote-dir", dir, "-snapshots", "s2", "-cleanup-archive"}));

    assertEquals(s1Files, files(dir + "/archive"));
    File snapshots = new File(tmp.getRoot(), "offline/.hbase-snapshot");
    assertTrue(new File(snapshots, "s1").isDirectory());
    assertFalse(new File(snapshots, "s2").exists());
  }

  /** ExportSnapshot writes a snapshot's manifest to .hbase-snapshot/.tmp until its files are in. */
  @Test
  public void deleteKeepsHFilesOfExportsInProgress() throws Exception {
    // u1's HFile is one that s1 lacks, so the archive holds 2 files.
    TableName u = TableName.valueOf("u");
    try (Table table = UTIL.createTable(u, CF)) {
      table.put(new Put(Bytes.toBytes("r1")).addColumn(CF, CF, Bytes.toBytes("c")));
    }
    admin.flush(u);
    admin.snapshot("u1", u);
    String dir = new File(tmp.getRoot(), "running").toURI().toString();
    File snapshots = new File(tmp.getRoot(), "running/.hbase-snapshot");
    for (String s : new String[] {"s1", "u1"}) {
      assertEquals(0, ToolRunner.run(conf, new ExportSnapshot(),
          new String[] {"-snapshot", s, "-copy-to", dir, "-no-checksum-verify"}));
      // Moving each finished manifest into .tmp makes its export look still in progress.
      assertTrue(new File(snapshots, s).renameTo(new File(snapshots, ".tmp/" + s)));
    }
    Set<String> archived = files(dir + "/archive");
    assertEquals(2, archived.size());

    // No snapshot is named, so only cleanup runs, and it must keep the files of exports found in
    // .tmp.
    assertEquals(0, DeleteRemoteSnapshotTool.innerMain(
        new String[] {"-remote-dir", dir, "-cleanup-archive"}));
    assertEquals(archived, files(dir + "/archive"));

    // both exports given up: no snapshot is left, so every archive file goes
    FileUtil.fullyDelete(snapshots);
    // With the whole snapshot directory gone, no manifest references the archive files any longer.
    assertEquals(0, DeleteRemoteSnapshotTool.innerMain(
        new String[] {"-remote-dir", dir, "-cleanup-archive"}));
    assertTrue(files(dir + "/archive").isEmpty());
  }

  @Test
  public void wrongCommandLinesExit1() throws Exception {
    // An unknown option gives status 1, and so does "copy", which is not a RemoteSnapshotTool
    // task.
    assertEquals(1, exitOf(DeleteRemoteSnapshotTool.class, "-remote-dir", "/x", "-bogus"));
    assertEquals(1, exitOf(RemoteSnapshotTool.class, "copy", "-snapshot", "s1"));
  }

  private static int exitOf(Class<?> main, String... args) throws Exception {
    // The four leading entries are the java binary, -cp, the classpath and the main class; the
    // tool arguments follow.
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = main.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    int rc = p.waitFor();
    // The expected text tells the two mains apart: usage text for the delete tool and a task
    // message for the other.
    assertTrue(out, out.contains(main == DeleteRemoteSnapshotTool.class ? "Usage:" : "Wrong remote snapshot task"));
    return rc;
  }
}
