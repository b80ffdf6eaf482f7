/*
 * Integration tests that run each command-line tool through ToolRunner against one in-process HDFS
 * cluster, started once for the whole class, and check both exit codes and what the tools leave in
 * the file system. The static cluster, file system and configuration are shared by all tests. Each
 * test works under its own top-level folder (/rs, /pc, /hc and so on), so the tests do not disturb
 * each other whatever order they run in. Most tests go through run, which adds the tool defaults
 * to a fresh copy of the cluster configuration. A few build the snapshot diff generator or the
 * input format directly to inspect results the tools only log.
 */
package com.wellerix.enterprise.distcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.distcp.mapred.lib.DynamicInputFormat;
import com.wellerix.enterprise.distcp.util.ListingSeqFileCreator;
import com.wellerix.enterprise.distcp.util.RunCopyListing;
import com.wellerix.enterprise.distcp.util.RunInputSplitting;
import com.wellerix.enterprise.tools.CopyFileToHDFS;
import com.wellerix.enterprise.tools.CopyFileToHDFSNestedDirectories;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each part-1 program of the distributed copy, as its main does, against one in-process HDFS.
 */
public class DistCpToolsTest {
  /**
   * Set once in startCluster and read by every test; null if the cluster failed to build.
   */
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem fs;
  private static Configuration conf;
  /**
   * Local scratch folder under target, wiped at class start; it holds the cluster storage and the
   * summary and CSV files.
   */
  private static File tmp;

  @BeforeClass
  public static void startCluster() throws Exception {
    tmp = new File("target/tools-test");
    FileUtils.deleteQuietly(tmp);
    tmp.mkdirs();
    Configuration c = new Configuration();
    // Cluster storage lives under tmp, so wiping tmp at the next start removes it too.
    c.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(tmp, "dfs").getAbsolutePath());
    // ACLs are enabled so that the ACL preservation requested in the pre-copy check can be
    // reported as true.
    c.setBoolean("dfs.namenode.acls.enabled", true);
    cluster = new MiniDFSCluster.Builder(c).numDataNodes(1).build();
    cluster.waitActive();
    fs = cluster.getFileSystem();
    // A copy of the cluster configuration, which carries the fs.defaultFS the tools and the local
    // hadoop-conf site file use.
    conf = new Configuration(cluster.getConfiguration(0));
  }

  @AfterClass
  public static void stopCluster() {
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  private static int run(Tool tool, String... args) throws Exception {
    // Each run gets its own copy, so keys a tool writes do not leak into the shared conf or into
    // later runs.
    Configuration c = new Configuration(conf);
    c.addResource("enterprise-distcp-default.xml");
    return ToolRunner.run(c, tool, args);
  }

  private static void write(String path, String text) throws Exception {
    // Overwrite is true so that a test can rewrite the same path, as the pre-copy check does to
    // change the target.
    FSDataOutputStream out = fs.create(new Path(path), true);
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.close();
  }

  /**
   * Only keys are read; the values written beside them are skipped.
   */
  private static List<String> listingKeys(Configuration c, Path listing) throws Exception {
    List<String> keys = new ArrayList<String>();
    SequenceFile.Reader reader = new SequenceFile.Reader(c, SequenceFile.Reader.file(listing));
    Text key = new Text();
    while (reader.next(key)) {
      keys.add(key.toString());
    }
    reader.close();
    return keys;
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void renameSnapshotsRotatesNewToOld() throws Exception {
    fs.mkdirs(new Path("/rs/src"));
    fs.allowSnapshot(new Path("/rs/src"));
    fs.createSnapshot(new Path("/rs/src"), "p-old");
    String[] args = {"-snapshots", "-diff", "-snapshotPrefix", "p", "-raiseSnapshotDiffFailures",
        "/rs/src", "/rs/tgt"};
    // With only p-old present, the run succeeds, keeps p-old and leaves no p-new behind.
    assertEquals(0, run(new RenameSnapshots(), args));
    assertTrue(fs.exists(new Path("/rs/src/.snapshot/p-old")));
    assertFalse(fs.exists(new Path("/rs/src/.snapshot/p-new")));

    // A source that is not snapshottable fails the run when failures are raised.
    fs.mkdirs(new Path("/rs/plain"));
    // The source is the second-to-last argument, so this swaps in a folder that was never made
    // snapshottable.
    args[args.length - 2] = "/rs/plain";
    assertEquals(6, run(new RenameSnapshots(), args));
    // Bad arguments print the usage and exit 1.
    assertEquals(1, run(new RenameSnapshots(), "-snapshots", "/only-one"));
  }

  @Test
  public void preCopyListingCheckSeesChangesOnTarget() throws Exception {
    // The target folder is the source's last component under the target root, and it is the folder
    // that gets snapshot p-old.
    fs.mkdirs(new Path("/pc/src"));
    Path target = new Path("/pc/tgt/src");
    write("/pc/tgt/src/f", "one");
    fs.allowSnapshot(target);
    fs.createSnapshot(target, "p-old");
    File summary = new File(tmp, "precheck.json");
    String[] args = {"-snapshots", "-diff", "-snapshotPrefix", "p", "-pa",
        "-summaryFile", summary.getPath(), "/pc/src", "/pc/tgt"};

    assertEquals(0, run(new PreCopyListingCheck(), args));
    // Whitespace is stripped so the matches do not depend on how the JSON is formatted.
    String json = read(summary).replaceAll("\\s", "");
    assertTrue(json, json.contains("\"changesToTarget\":false"));
    assertTrue(json, json.contains("\"preserveAcl\":true"));
    assertTrue(json, json.contains("\"preserveXattr\":false"));

    // Changing a file on the target after its snapshot is what flips changesToTarget to true.
    write("/pc/tgt/src/f", "changed on the target");
    assertEquals(0, run(new PreCopyListingCheck(), args));
    assertTrue(read(summary).replaceAll("\\s", "").contains("\"changesToTarget\":true"));
  }

  @Test
  public void hdfsCopyListingWritesListingSummaryAndDiff() throws Exception {
    // A core-site.xml pointing at the mini cluster is placed in a hadoop-conf folder in the
    // working directory and removed in finally.
    File hadoopConf = new File("hadoop-conf");
    hadoopConf.mkdirs();
    Configuration site = new Configuration(false);
    site.set("fs.defaultFS", conf.get("fs.defaultFS"));
    java.io.OutputStream out = new java.io.FileOutputStream(new File(hadoopConf, "core-site.xml"));
    site.writeXml(out);
    out.close();
    try {
      write("/hc/src/a", "aaa");
      write("/hc/src/b", "bb");
      write("/hc/src/d/c", "c");
      // The source is made snapshottable but has no snapshot yet, which leads to the full listing
      // in the first run.
      fs.allowSnapshot(new Path("/hc/src"));
      File summary = new File(tmp, "listing.json");
      String[] args = {"-snapshots", "-diff", "-snapshotPrefix", "q",
          "-sequenceFilePath", "/hc/meta/list.seq", "-diffRenameDeletePath", "/hc/meta/diff.json",
          "-summaryFile", summary.getPath(), "/hc/src", "/hc/tgt"};

      // First run: no old snapshot, so a full listing of the new snapshot.
      assertEquals(0, run(new HdfsCopyListing(), args));
      List<String> keys = listingKeys(conf, new Path("/hc/meta/list.seq"));
      assertTrue(keys.toString(), keys.contains("/src/") && keys.contains("/src/d/c"));
      String json = read(summary).replaceAll("\\s", "");
      // Three files a, b and d/c are listed, and with no old snapshot the diff is off.
      assertTrue(json, json.contains("\"totalFiles\":3") && json.contains("\"diffEnabled\":false"));
      // A full listing writes no rename/delete diff file.
      assertFalse(fs.exists(new Path("/hc/meta/diff.json")));

      // Second run after a rename, a delete, a create and a modify: incremental.
      fs.renameSnapshot(new Path("/hc/src"), "q-new", "q-old");
      fs.rename(new Path("/hc/src/a"), new Path("/hc/src/a2"));
      fs.delete(new Path("/hc/src/b"), false);
      write("/hc/src/e", "new");
      FSDataOutputStream append = fs.append(new Path("/hc/src/d/c"));
      append.write('x');
      append.close();
      assertEquals(0, run(new HdfsCopyListing(), args));

      json = read(summary).replaceAll("\\s", "");
      assertTrue(json, json.contains("\"diffEnabled\":true"));
      keys = listingKeys(conf, new Path("/hc/meta/list.seq"));
      assertTrue(keys.toString(), keys.contains("/src/e") && keys.contains("/src/d/c"));
      // The renamed a2 and the deleted b stay out of the listing; the new e and the appended d/c
      // are in it.
      assertFalse(keys.toString(), keys.contains("/src/a2") || keys.contains("/src/b"));

      InputStream in = fs.open(new Path("/hc/meta/diff.json"));
      HashMap<Path, List<DiffInfo>> diffs = SnapshotDiffGenerator.readFromFile(in);
      in.close();
      // Diffs are keyed by the target folder, and only the delete and the rename appear there, in
      // that order.
      List<DiffInfo> list = diffs.get(new Path("/hc/tgt/src"));
      assertEquals(list.toString(), 2, list.size());
      assertEquals(DiffInfo.DiffType.DELETE, list.get(0).getType());
      assertEquals(new Path("/hc/tgt/src/b"), list.get(0).source);
      assertEquals(DiffInfo.DiffType.RENAME, list.get(1).getType());
      assertEquals(new Path("/hc/tgt/src/a2"), list.get(1).target);
    } finally {
      FileUtils.deleteQuietly(hadoopConf);
    }
  }

  /**
   * Each diff is rendered as its type, the source and an optional arrow to the target, ended by a
   * semicolon, so a whole list compares as one string.
   */
  private static String types(List<DiffInfo> diffs) {
    StringBuilder text = new StringBuilder();
    for (DiffInfo diff : diffs) {
      text.append(diff.getType()).append(' ').append(diff.source)
          .append(diff.target != null ? "->" + diff.target : "").append(';');
    }
    return text.toString();
  }

  /**
   * HdfsCopyListing's test covers the diff of an HDFS target; for a cloud target a rename becomes
   * a create of the new name and a delete of the old one.
   */
  @Test
  public void snapshotDiffForACloudTargetTurnsARenameIntoCreateAndDelete() throws Exception {
    Path root = new Path("/sd/src");
    write("/sd/src/gone", "g");
    write("/sd/src/old", "o");
    fs.allowSnapshot(root);
    fs.createSnapshot(root, "s-old");
    fs.delete(new Path("/sd/src/gone"), false);
    fs.rename(new Path("/sd/src/old"), new Path("/sd/src/renamed"));
    // s-old and s-new bracket one delete and one rename, so the diff between them holds exactly
    // those two changes.
    fs.createSnapshot(root, "s-new");

    DistCpOptions options = OptionsParser.parse(new String[] {"/sd/src", "/sd/tgt"});
    options.setCloudUsage("target");
    SnapshotDiffGenerator generator =
        new SnapshotDiffGenerator(options, new SnapshotMgr(fs, true, "s", false));
    assertTrue(generator.generateDiffs(conf, false));
    // For a cloud target the rename shows as a create whose source and target are both the
    // relative new name.
    assertTrue(types(generator.getDiffList(root)).contains("CREATE renamed->renamed;"));
    // The rename/delete map keyed by the target folder holds a normal delete of gone and a
    // CLOUD_DELETE of the old name, in that order.
    assertEquals("DELETE /sd/tgt/src/gone;CLOUD_DELETE /sd/tgt/src/old;",
        types(generator.getPathToRenameDeleteDiff().get(new Path("/sd/tgt/src"))));
  }

  @Test
  public void traverseExcludeListFollowsTheSourcePathAskedFor() throws Exception {
    write("/ex/a/y", "y");
    write("/ex/b/z", "z");
    // Both sources lie under one snapshot root, and each has a file moved into a subfolder named
    // new.
    fs.allowSnapshot(new Path("/ex"));
    fs.createSnapshot(new Path("/ex"), "e-old");
    fs.mkdirs(new Path("/ex/a/new"));
    fs.mkdirs(new Path("/ex/b/new"));
    fs.rename(new Path("/ex/a/y"), new Path("/ex/a/new/y"));
    fs.rename(new Path("/ex/b/z"), new Path("/ex/b/new/z"));
    fs.createSnapshot(new Path("/ex"), "e-new");

    DistCpOptions options = OptionsParser.parse(new String[] {"/ex/a", "/ex/b", "/ex/t"});
    SnapshotDiffGenerator generator =
        new SnapshotDiffGenerator(options, new SnapshotMgr(fs, true, "e", false));
    assertTrue(generator.generateDiffs(conf, false));
    // The same relative path new, resolved against each source, excludes only the file moved
    // inside that source.
    assertEquals(Collections.singleton("/ex/a/new/y"),
        generator.getTraverseExcludeList(new Path("new"), new Path("/ex/a")));
    assertEquals(Collections.singleton("/ex/b/new/z"),
        generator.getTraverseExcludeList(new Path("new"), new Path("/ex/b")));
  }

  @Test
  public void copyFileCopiesThenQuietMissingSourceExits7() throws Exception {
    write("/cf/in.txt", "payload");
    assertEquals(0, run(new CopyFile(), "/cf/in.txt", "/cf/out.txt"));
    // "payload" is 7 bytes, and the source is gone afterwards, so the copy acts as a move.
    assertEquals(7, fs.getFileStatus(new Path("/cf/out.txt")).getLen());
    assertFalse(fs.exists(new Path("/cf/in.txt")));
    // A missing source with -quietIfFileNotExist gives exit code 7 rather than a failure.
    assertEquals(7, run(new CopyFile(), "-quietIfFileNotExist", "/cf/missing", "/cf/x"));
    // Into an existing directory: the copy there is checked, then the source is deleted.
    write("/cf/in2.txt", "payload");
    fs.mkdirs(new Path("/cf/dir"));
    assertEquals(0, run(new CopyFile(), "/cf/in2.txt", "/cf/dir"));
    // Copying into a directory keeps the source's file name.
    assertEquals(7, fs.getFileStatus(new Path("/cf/dir/in2.txt")).getLen());
  }

  @Test
  public void runCopyListingListsEachSourceFile() throws Exception {
    write("/rcl/src/a.txt", "a");
    write("/rcl/src/sub/b.txt", "b");
    Configuration c = new Configuration(conf);
    assertEquals(0, ToolRunner.run(c, new RunCopyListing(), new String[] {"/rcl/src", "/rcl/t"}));
    // The tool records its meta folder in the configuration it was given, so reading the listing
    // needs the same copy c.
    Path listing = new Path(c.get("distcp.meta.folder"), "fileList.seq");
    List<String> keys = listingKeys(c, listing);
    assertTrue(keys.toString(), keys.contains("/src/a.txt") && keys.contains("/src/sub/b.txt"));
    // Two files are counted; directories are not.
    assertEquals(2, c.getLong("mapred.number.of.files", 0));

    // A subdirectory the user may not list fails the listing, threaded as unthreaded.
    fs.setPermission(new Path("/rcl/src/sub"), new FsPermission((short) 0700));
    fs.mkdirs(new Path("/user/bob"));
    fs.setOwner(new Path("/user/bob"), "bob", "bob");
    int exit = UserGroupInformation.createRemoteUser("bob").doAs(
        (PrivilegedExceptionAction<Integer>) () -> ToolRunner.run(new Configuration(conf),
            new RunCopyListing(), new String[] {"/rcl/src", "/rcl/t"}));
    // Exit code 1 shows that the listing failed rather than silently skipping the folder.
    assertEquals(1, exit);
  }

  @Test
  public void listingFromCsvIsSplitIntoAboutMapsSplits() throws Exception {
    File csv = new File(tmp, "listing.csv");
    // One header, one directory and nine files of 0 to 800 bytes in steps of 100, 3600 bytes in
    // all.
    StringBuilder text = new StringBuilder("type,size,path\nDIRECTORY,0,/data\n");
    for (int i = 0; i < 9; i++) {
      text.append("FILE,").append(100 * i).append(",/data/f").append(i).append('\n');
    }
    FileUtils.writeStringToFile(csv, text.toString(), StandardCharsets.UTF_8);
    String seq = conf.get("fs.defaultFS") + "/split/list.seq";
    assertEquals(0, run(new ListingSeqFileCreator(), csv.getPath(), seq));
    // Ten records come out: the directory and the nine files.
    assertEquals(10, listingKeys(conf, new Path(seq)).size());

    // The no-arg constructor is not accessible, so reflection opens it.
    Constructor<RunInputSplitting> constructor = RunInputSplitting.class.getDeclaredConstructor();
    constructor.setAccessible(true);
    assertEquals(0, run(constructor.newInstance(), "-f", seq, "-n", "10", "-m", "3"));

    // The splits RunInputSplitting logs: 4 + 4 + 2 records, each read exactly once.
    Configuration c = new Configuration(conf);
    // These keys give the input format the same file, record count and map count as -f, -n and -m
    // above.
    c.set("distcp.listing.file.path", seq);
    c.set("mapred.number.of.records", "10");
    c.set("mapreduce.job.maps", "3");
    DynamicInputFormat<Text, FileStatus> format = new DynamicInputFormat<Text, FileStatus>();
    List<InputSplit> splits = format.getSplits(new JobContextImpl(c, new JobID("1", 0)));
    assertEquals(3, splits.size());
    int total = 0;
    for (InputSplit split : splits) {
      TaskAttemptContextImpl context = new TaskAttemptContextImpl(c, new TaskAttemptID());
      RecordReader<Text, FileStatus> reader = format.createRecordReader(split, context);
      reader.initialize(split, context);
      int count = 0;
      while (reader.nextKeyValue()) {
        count++;
      }
      reader.close();
      // No split holds more than 4 records, which is ceil(10 / 3).
      assertTrue(count <= 4);
      total += count;
    }
    // A total of 10 shows that no record was lost or read twice across splits.
    assertEquals(10, total);

    // By size, the 3600 bytes are cut into chunks of about 1200.
    c.setBoolean("distcp.dynamic.chunk.by.size", true);
    // Splitting by size still gives three splits.
    assertEquals(3, format.getSplits(new JobContextImpl(c, new JobID("1", 0))).size());
  }

  @Test
  public void loadAndTreeGeneratorsCopyTheFile() throws Exception {
    write("/gen/seed.txt", "seed");
    // The namenode port is passed as a plain argument, next to the host name.
    String port = String.valueOf(cluster.getNameNodePort());
    // Generic options reach the file system the copies are made with.
    assertEquals(0, ToolRunner.run(null, new CopyFileToHDFS(),
        new String[] {"-D", "dfs.blocksize=1048576", "-D", "fs.hdfs.impl.disable.cache=true",
            "localhost", port, "/gen/seed.txt", "/gen/flat", "5", "0", "2"}));
    assertEquals(5, fs.listStatus(new Path("/gen/flat")).length);
    // The -D block size reaches the files the tool creates.
    assertEquals(1048576, fs.getFileStatus(new Path("/gen/flat/file4.txt")).getBlockSize());

    assertEquals(0, ToolRunner.run(null, new CopyFileToHDFSNestedDirectories(),
        new String[] {"localhost", port, "/gen/seed.txt", "/gen/tree", "2", "2", "2", "2"}));
    // Directory counts include /gen/tree itself.
    assertEquals(7, fs.getContentSummary(new Path("/gen/tree")).getDirectoryCount());
    assertEquals(14, fs.getContentSummary(new Path("/gen/tree")).getFileCount());
    // With too few arguments the tool exits with 1.
    assertEquals(1, ToolRunner.run(null, new CopyFileToHDFS(), new String[] {"localhost"}));
  }
}
