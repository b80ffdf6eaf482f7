/*
 * Runs DistCp end to end the way a user does, through run with command-line arguments, and then
 * checks the skip, append and commit rules it relies on. One single-datanode MiniDFSCluster is
 * started for the whole class, and MapReduce runs in local mode. Every test shares that cluster
 * and file system without a reset, so each test works under its own path root. After a run, a test
 * checks target contents, the counters that counter reads from the JSON summary in counters.txt,
 * and the Avro job.status records decoded by readAvro. The last tests call
 * CopyMapper.getFileAction and CopyCommitter.commitJob directly.
 */
package com.wellerix.enterprise.distcp.mapred;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.enterprise.distcp.CopyListing;
import com.wellerix.enterprise.distcp.DistCp;
import com.wellerix.enterprise.distcp.HdfsCopyListing;
import com.wellerix.enterprise.distcp.OptionsParser;
import com.wellerix.enterprise.distcp.avro.FileCopyStatus;
import com.wellerix.enterprise.distcp.shaded.avro.file.DataFileStream;
import com.wellerix.enterprise.distcp.shaded.avro.generic.GenericDatumReader;
import com.wellerix.enterprise.distcp.shaded.avro.generic.GenericRecord;
import com.wellerix.enterprise.distcp.shaded.jackson.map.ObjectMapper;
import com.wellerix.enterprise.distcp.util.DistCpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DistCp jobs run as a user runs them (DistCp.run with command-line arguments), on an
 * in-process HDFS with MapReduce in local mode, then the rules they rest on.
 */
public class DistCpTest {
  /**
   * Holds the DFS storage, hadoop.tmp.dir and the local-file-system test trees. It is made
   * absolute so those paths do not depend on how later code resolves relative names.
   */
  private static final File WORK = new File("target/distcp-test").getAbsoluteFile();
  // DistCp writes counters.txt, and HdfsCopyListing reads hadoop-conf, in the working directory.
  private static final File COUNTERS = new File("counters.txt");
  /**
   * Only the copy-listing test writes this. It is deleted in stopCluster together with COUNTERS,
   * because both sit outside WORK.
   */
  private static final File HADOOP_CONF = new File("hadoop-conf");

  /**
   * All three are set once in startCluster and shared by every test and helper. conf gains
   * fs.defaultFS only after the cluster is up.
   */
  private static MiniDFSCluster cluster;
  private static Configuration conf;
  private static DistributedFileSystem fs;

  @BeforeClass
  public static void startCluster() throws IOException {
    // Clearing earlier storage means the new cluster starts from empty name and data directories.
    // Without it, files from an earlier run would change the counts the tests assert.
    FileUtils.deleteQuietly(WORK);
    conf = new Configuration();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(WORK, "dfs").getPath());
    // The preserve test calls modifyAclEntries, which HDFS rejects unless ACLs are enabled on the
    // namenode.
    conf.setBoolean("dfs.namenode.acls.enabled", true);
    conf.set("hadoop.tmp.dir", new File(WORK, "tmp").getPath());
    // Local mode runs the tasks inside this JVM, so no cluster scheduler is needed.
    conf.set("mapreduce.framework.name", "local");
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    fs = cluster.getFileSystem();
    // The cluster URI, including its port, is known only after the build. Setting it here lets
    // bare paths such as /plain/src resolve to HDFS, and every Configuration copied from conf
    // later inherits it.
    conf.set("fs.defaultFS", fs.getUri().toString());
  }

  @AfterClass
  public static void stopCluster() {
    // cluster stays null if the build in startCluster threw.
    if (cluster != null) {
      cluster.shutdown();
    }
    FileUtils.deleteQuietly(COUNTERS);
    FileUtils.deleteQuietly(HADOOP_CONF);
  }

  @Test
  public void plainCopyOnHdfsWritesResultsAndSkipsUnchangedFilesNextTime() throws Exception {
    write(new Path("/plain/src/a.txt"), "alpha");
    write(new Path("/plain/src/d/b.txt"), "beta");

    // The copy lands under /plain/tgt/src: the source directory's name becomes a folder inside the
    // target.
    assertEquals(0, distcp(conf, "-log", "/plain/log1", "/plain/src", "/plain/tgt"));
    assertEquals("alpha", read(new Path("/plain/tgt/src/a.txt")));
    assertEquals("beta", read(new Path("/plain/tgt/src/d/b.txt")));
    assertEquals(2, counter("COPY"));
    // 9 bytes is "alpha" (5) plus "beta" (4).
    assertEquals(9, counter("BYTESCOPIED"));
    // The listing holds four records for only two files, so directory entries are listed as well.
    assertEquals(4, countRecords(fs.open(new Path("/plain/log1/source.listing"))));
    assertTrue(fs.exists(new Path("/plain/log1/job.status")));

    // This is the same copy with a fresh log folder. Both files are unchanged, so both are skipped
    // and none is copied.
    assertEquals(0, distcp(conf, "-log", "/plain/log2", "/plain/src", "/plain/tgt"));
    assertEquals(0, counter("COPY"));
    assertEquals(2, counter("SKIP"));
    List<String> statuses = statuses(fs.open(new Path("/plain/log2/job.status")));
    assertEquals(2, statuses.size());
    assertTrue(statuses.get(0).startsWith("SKIPPED"));
  }

  @Test
  public void plainCopyOnLocalFileSystemWithSourceConfAndSslFilesInTheCache() throws Exception {
    File src = new File(WORK, "local/src");
    FileUtils.writeStringToFile(new File(src, "x/y.txt"), "local", StandardCharsets.UTF_8);
    // Unqualified paths in this run resolve to the local file system instead of the cluster.
    Configuration local = new Configuration(conf);
    local.set("fs.defaultFS", "file:///");
    // The source client config and the SSL files reach the mappers through the cache.
    File sourceConf = new File(WORK, "local/source-conf");
    Configuration site = new Configuration(false);
    site.set("fs.defaultFS", "file:///");
    writeXml(site, new File(sourceConf, "core-site.xml"));
    File sslDir = new File(WORK, "local/ssl");
    Configuration ssl = new Configuration(false);
    // Each store file holds only its own name as text. The test checks only that a run succeeds
    // with these locations listed in the SSL config.
    for (String store : new String[] {"truststore", "keystore"}) {
      File f = new File(sslDir, store + ".jks");
      FileUtils.writeStringToFile(f, store, StandardCharsets.UTF_8);
      ssl.set("ssl.client." + store + ".location", f.getPath());
    }
    writeXml(ssl, new File(sslDir, "test-ssl-client.xml"));
    // Putting sslDir on the Configuration's class loader lets test-ssl-client.xml be found as a
    // resource by the bare name passed to -mapredSslConf.
    local.setClassLoader(new URLClassLoader(new URL[] {sslDir.toURI().toURL()},
        local.getClassLoader()));
    // A file URI keeps the log on the local file system whatever the default file system is.
    String log = new File(WORK, "local/log").toURI().toString();

    assertEquals(0, distcp(local, "-log", log, "-sourceConf", sourceConf.getPath(),
        "-mapredSslConf", "test-ssl-client.xml", src.toURI().toString(),
        new File(WORK, "local/tgt").toURI().toString()));
    assertEquals("local", FileUtils.readFileToString(new File(WORK, "local/tgt/src/x/y.txt"),
        StandardCharsets.UTF_8));
    assertEquals(1, counter("COPY"));
    assertTrue(new File(WORK, "local/log/job.status").exists());
    assertTrue(new File(WORK, "local/log/source.listing").exists());
  }

  @Test
  public void deleteMissingRemovesTargetOnlyFilesButKeepsSkippedFolders() throws Exception {
    write(new Path("/del/src/a.txt"), "a");
    write(new Path("/del/tgt/src/old.txt"), "old");
    write(new Path("/del/tgt/src/keep/k.txt"), "k");
    Configuration c = new Configuration(conf);
    // Naming "keep" as a skip folder is what lets /del/tgt/src/keep survive -delete.
    c.set("distcp.delete.skip.folders", "keep");

    // StatusReducer keeps the log path's parent, so the log is not put under /del.
    assertEquals(0, distcp(c, "-delete", "-log", "/dellog/log", "/del/src", "/del/tgt"));
    assertEquals("a", read(new Path("/del/tgt/src/a.txt")));
    assertFalse(fs.exists(new Path("/del/tgt/src/old.txt")));
    assertTrue(fs.exists(new Path("/del/tgt/src/keep/k.txt")));
    // The deleted path is recorded fully qualified, and a deletion carries no message, so the
    // message prints as "null".
    assertTrue(statuses(fs.open(new Path("/dellog/log/job.status")))
        .contains("DELETED " + fs.makeQualified(new Path("/del/tgt/src/old.txt")) + " null"));
  }

  @Test
  public void dryRunWritesNothingAndCountsNewAndUpdatedFiles() throws Exception {
    write(new Path("/dry/src/new.txt"), "n");
    write(new Path("/dry/src/upd.txt"), "new content");
    write(new Path("/dry/src/same.txt"), "same");
    write(new Path("/dry/tgt/src/upd.txt"), "old");
    write(new Path("/dry/tgt/src/same.txt"), "same");

    // Without a log option, the run is judged by counters alone.
    assertEquals(0, distcp(conf, "-dryrun", "/dry/src", "/dry/tgt"));
    assertFalse(fs.exists(new Path("/dry/tgt/src/new.txt")));
    assertEquals("old", read(new Path("/dry/tgt/src/upd.txt")));
    // new.txt has no target, so it counts as new. upd.txt differs (11 bytes against 3), so it
    // counts as updated. same.txt matches and is skipped.
    assertEquals(1, counter("FILESNEW"));
    assertEquals(1, counter("FILESUPDATED"));
    assertEquals(1, counter("SKIP"));
  }

  @Test
  public void atomicCommitMovesTheWholeTargetIntoPlace() throws Exception {
    write(new Path("/atomic/src/a.txt"), "a");
    write(new Path("/atomic/src/d/b.txt"), "b");

    assertEquals(0, distcp(conf, "-atomic", "/atomic/src", "/atomic/out/tgt"));
    assertEquals("b", read(new Path("/atomic/out/tgt/src/d/b.txt")));
    // Only tgt is left under /atomic/out, so no working folder remains beside it after the commit.
    assertEquals(1, fs.listStatus(new Path("/atomic/out")).length);
    // A second atomic run refuses the existing target.
    assertEquals(DistCpUtils.handleException(new CopyListing.InvalidInputException("x")),
        distcp(conf, "-atomic", "/atomic/src", "/atomic/out/tgt"));
  }

  @Test
  public void asyncJobKeepsItsMetaFolderWhenTheClientExits() throws Exception {
    write(new Path("/async/src/a.txt"), "a");
    // DistCp is built directly rather than through run, so execute returns the Job without waiting
    // for it to finish.
    DistCp distCp = new DistCp(conf, OptionsParser.parse(new String[] {"-async", "/async/src",
        "/async/tgt"}));
    Job job = distCp.execute();
    // The shutdown hook that main registers runs as the client JVM exits.
    Constructor<?> hook =
        Class.forName(DistCp.class.getName() + "$Cleanup").getDeclaredConstructor(DistCp.class);
    hook.setAccessible(true);
    ((Runnable) hook.newInstance(distCp)).run();
    // The job still completes after the hook has run, showing the hook left behind what the
    // running job needs.
    assertTrue(job.waitForCompletion(false));
    assertEquals("a", read(new Path("/async/tgt/src/a.txt")));
  }

  @Test
  public void preservesPermissionOwnerTimesAclsAndXAttrs() throws Exception {
    Path file = new Path("/pres/src/f.txt");
    write(file, "p");
    fs.setPermission(file, new FsPermission((short) 0640));
    // Changing the owner only works because the test process is the cluster's superuser.
    fs.setOwner(file, "alice", "staff");
    fs.setTimes(file, 1000000000000L, 1000000000000L);
    fs.modifyAclEntries(file, AclEntry.parseAclSpec("user:bob:r--", true));
    fs.setXAttr(file, "user.origin", "pres".getBytes(StandardCharsets.UTF_8));
    // A separate FileSystem instance writes crc.txt with CRC32 checksums, so it differs from the
    // cluster default. newInstance leaves the cached fs unchanged.
    Configuration crc32 = new Configuration(conf);
    crc32.set("dfs.checksum.type", "CRC32");
    Path crcFile = new Path("/pres/src/crc.txt");
    try (FileSystem crcFs = FileSystem.newInstance(crc32);
        OutputStream out = crcFs.create(crcFile)) {
      out.write("crc".getBytes(StandardCharsets.UTF_8));
    }

    // Without the c flag the copy is written with the default checksum type, CRC32C.
    assertEquals(0, distcp(conf, "-pugptax", "/pres/src", "/pres/tgt"));
    assertTrue(checksumType("/pres/tgt/src/crc.txt").endsWith("CRC32C"));
    // -pc keeps the source's checksum type, so the copy reports CRC32 over 512-byte chunks.
    assertEquals(0, distcp(conf, "-pc", "/pres/src", "/pres/crc"));
    assertTrue(checksumType("/pres/crc/src/crc.txt").endsWith("512CRC32"));
    Path copy = new Path("/pres/tgt/src/f.txt");
    FileStatus st = fs.getFileStatus(copy);
    assertEquals("alice", st.getOwner());
    assertEquals("staff", st.getGroup());
    assertEquals(1000000000000L, st.getModificationTime());
    assertEquals(fs.getAclStatus(file).getEntries(), fs.getAclStatus(copy).getEntries());
    assertEquals(fs.getFileStatus(file).getPermission(), st.getPermission());
    assertArrayEquals("pres".getBytes(StandardCharsets.UTF_8), fs.getXAttr(copy, "user.origin"));
  }

  @Test
  public void incrementalCopyAppliesRenamesAndDeletesAndCopiesOnlyChanges() throws Exception {
    write(new Path("/snap/src/keep.txt"), "keep");
    write(new Path("/snap/src/gone.txt"), "gone");
    write(new Path("/snap/src/moved.txt"), "moved");
    write(new Path("/snap/src/changed.txt"), "v1");
    fs.mkdirs(new Path("/snap/tgt"));
    fs.allowSnapshot(new Path("/snap/src"));
    fs.allowSnapshot(new Path("/snap/tgt"));
    // Both runs use the same arguments. The second run finds the snapshots left by the first and
    // copies only the difference.
    String[] args = {"-snapshots", "-diff", "-snapshotPrefix", "inc", "/snap/src", "/snap/tgt"};

    // The first run copies all four files and leaves an inc-old snapshot on both source and
    // target.
    assertEquals(0, distcp(conf, args));
    assertEquals(4, counter("COPY"));
    assertTrue(fs.exists(new Path("/snap/src/.snapshot/inc-old")));
    assertTrue(fs.exists(new Path("/snap/tgt/.snapshot/inc-old")));

    fs.rename(new Path("/snap/src/moved.txt"), new Path("/snap/src/renamed.txt"));
    fs.delete(new Path("/snap/src/gone.txt"), false);
    write(new Path("/snap/src/changed.txt"), "v2");

    // Only changed.txt counts as a copy. The rename and the delete are applied to the target
    // directly rather than by copying data.
    assertEquals(0, distcp(conf, args));
    assertEquals(1, counter("COPY"));
    assertEquals("v2", read(new Path("/snap/tgt/src/changed.txt")));
    assertEquals("moved", read(new Path("/snap/tgt/src/renamed.txt")));
    assertFalse(fs.exists(new Path("/snap/tgt/src/moved.txt")));
    assertFalse(fs.exists(new Path("/snap/tgt/src/gone.txt")));
  }

  @Test
  public void copyListingOnSourceThenDistCpWithItsListingAndSummary() throws Exception {
    write(new Path("/cls/src/a.txt"), "a");
    fs.mkdirs(new Path("/cls/tgt"));
    fs.allowSnapshot(new Path("/cls/src"));
    // HdfsCopyListing reads hadoop-conf/core-site.xml from the working directory, so conf,
    // pointing at the cluster, is written there first.
    writeXml(conf, new File(HADOOP_CONF, "core-site.xml"));
    String summary = new File(WORK, "cls-summary.json").getPath();
    List<String> common = Arrays.asList("-snapshots", "-snapshotPrefix", "cls",
        "-sequenceFilePath", "/cls/meta/fileList.seq", "-diffRenameDeletePath",
        "/cls/meta/diff.json", "-summaryFile", summary);
    List<String> args = new ArrayList<String>(common);
    args.addAll(Arrays.asList("/cls/src", "/cls/tgt"));

    // The listing tool runs first with the same options. It writes the sequence file and the
    // summary that the DistCp run below relies on.
    assertEquals(0, ToolRunner.run(new Configuration(conf), new HdfsCopyListing(),
        args.toArray(new String[0])));
    assertTrue(fs.exists(new Path("/cls/meta/fileList.seq")));
    assertTrue(new File(summary).length() > 0);

    // -copyListingOnSource goes at the front, before the paths, and the other options are kept so
    // DistCp finds the files written above.
    args.add(0, "-copyListingOnSource");
    assertEquals(0, distcp(conf, args.toArray(new String[0])));
    assertEquals("a", read(new Path("/cls/tgt/src/a.txt")));
    assertEquals(1, counter("COPY"));
  }

  @Test
  public void missingSourceAndBadArgumentsGiveTheirExitCodes() throws Exception {
    // A missing source gives the exit code handleException maps to InvalidInputException, computed
    // here so the test follows that mapping.
    assertEquals(DistCpUtils.handleException(new CopyListing.InvalidInputException("x")),
        distcp(conf, "/no/such/src", "/no/tgt"));
    // stderr is swapped out to capture the usage text that bad arguments print.
    PrintStream err = System.err;
    ByteArrayOutputStream usage = new ByteArrayOutputStream();
    System.setErr(new PrintStream(usage, true, "UTF-8"));
    try {
      // "-m" with no value is rejected with exit code 1.
      assertEquals(1, distcp(conf, "-m"));
    } finally {
      // Restoring stderr in finally keeps later tests' output visible even if the assertion fails.
      System.setErr(err);
    }
    assertTrue(usage.toString("UTF-8").contains("Invalid arguments"));
    assertTrue(usage.toString("UTF-8").contains("-delete"));
  }

  @Test
  public void skipAndAppendDecisions() throws Exception {
    Path src = new Path("/rules/src.txt");
    write(src, "0123456789");
    write(new Path("/rules/same.txt"), "0123456789");
    write(new Path("/rules/samelen.txt"), "9876543210");
    write(new Path("/rules/prefix.txt"), "01234");
    write(new Path("/rules/other.txt"), "abcde");
    fs.mkdirs(new Path("/rules/dir"));
    FileStatus s = fs.getFileStatus(src);

    // With no target status the file is always copied.
    assertEquals(CopyMapper.FileAction.COPY, action(s, null, false));
    assertEquals(CopyMapper.FileAction.SKIP, action(s, "/rules/same.txt", false));
    // The lengths are equal but the bytes differ, so the decision looks past length and the file
    // is copied.
    assertEquals(CopyMapper.FileAction.COPY, action(s, "/rules/samelen.txt", false));
    // Target "01234" is a prefix of source "0123456789", so with append on only the rest is added.
    assertEquals(CopyMapper.FileAction.APPEND, action(s, "/rules/prefix.txt", true));
    assertEquals(CopyMapper.FileAction.COPY, action(s, "/rules/prefix.txt", false));
    // "abcde" is not a prefix of the source, so it is copied even with append on.
    assertEquals(CopyMapper.FileAction.COPY, action(s, "/rules/other.txt", true));
    try {
      // A directory where a file is expected must raise IOException, not return an action.
      action(s, "/rules/dir", false);
      fail("a directory target is an error");
    } catch (IOException expected) {
    }

    // Through a run with append copy on: the target keeps its prefix and gets the rest.
    write(new Path("/rules/asrc/f.txt"), "0123456789");
    write(new Path("/rules/atgt/asrc/f.txt"), "01234");
    Configuration c = new Configuration(conf);
    c.setBoolean("distcp.enable.append.copy", true);
    assertEquals(0, distcp(c, "/rules/asrc", "/rules/atgt"));
    assertEquals("0123456789", read(new Path("/rules/atgt/asrc/f.txt")));
    // The target's "01234" counts as skipped and only "56789" is copied: 5 bytes each.
    assertEquals(5, counter("BYTESCOPIED"));
    assertEquals(5, counter("BYTESSKIPPED"));
  }

  @Test
  public void commitWritesStatusRecordsByPrefix() throws Exception {
    Path log = new Path("/commit/log");
    Configuration c = new Configuration(conf);
    // The output folder and the log path are the same, so commitJob finds the part file written
    // below in the folder where it writes job.status.
    c.set("mapreduce.output.fileoutputformat.outputdir", log.toString());
    c.set("distcp.log.path", log.toString());
    // The listing path names a file that is never written, with dry run on. The commit must still
    // succeed.
    c.set("distcp.listing.file.path", "/commit/none.seq");
    c.set("distcp.meta.folder", "/commit/meta");
    c.setBoolean("distcp.dry_run", true);
    JobID jobId = new JobID("commit", 1);
    TaskAttemptContextImpl task = new TaskAttemptContextImpl(c,
        new TaskAttemptID(jobId.getJtIdentifier(), 1, TaskType.REDUCE, 0, 0));
    CopyCommitter committer = new CopyCommitter(log, task);
    JobContextImpl job = new JobContextImpl(c, jobId);
    // setupJob comes before the part file is written, matching the order a real job follows.
    committer.setupJob(job);
    SequenceFile.Writer writer = SequenceFile.createWriter(c,
        SequenceFile.Writer.file(new Path(log, "part-r-00000")),
        SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(Text.class));
    // The progress-marker record yields no status line. "DELETED:" gives a null message, and
    // "SKIP: same " gives SKIPPED with the message trimmed to "same". "FAIL:boom" becomes ERROR,
    // and a value with no known prefix becomes ERROR carrying the whole value.
    String[][] records = {{CopyMapper.PROGRESS_MARKER.toString(), "Copied 1 files"},
        {"/a", "DELETED:"}, {"/b", "SKIP: same "}, {"/c", "FAIL:boom"}, {"/d", "odd"}};
    try {
      for (String[] r : records) {
        writer.append(new Text(r[0]), new Text(r[1]));
      }
    } finally {
      writer.close();
    }
    // The meta folder is created only so the commit's removal of it can be checked.
    fs.mkdirs(new Path("/commit/meta"));

    committer.commitJob(job);
    assertEquals(Arrays.asList("DELETED /a null", "SKIPPED /b same", "ERROR /c boom",
        "ERROR /d odd"), statuses(fs.open(new Path(log, CopyCommitter.STATUS_FILE_NAME))));
    assertFalse(fs.exists(new Path("/commit/meta")));
  }

  /**
   * A null target path becomes a null target status, the "nothing at the target" case.
   */
  private static CopyMapper.FileAction action(FileStatus source, String target, boolean append)
      throws IOException {
    return CopyMapper.getFileAction(fs, source, fs,
        target == null ? null : fs.getFileStatus(new Path(target)), append);
  }

  private static int distcp(Configuration c, String... args) throws Exception {
    // No options are passed in, so run parses args itself, exactly as the command line would.
    return new DistCp(c, null).run(args);
  }

  private static long counter(String name) throws IOException {
    // The summary has the shape counters → counter class name → name → number. A missing group or
    // name reads as 0, so a counter a run never touched compares equal to 0.
    Map<?, ?> summary = new ObjectMapper().readValue(COUNTERS, Map.class);
    Map<?, ?> group = (Map<?, ?>) ((Map<?, ?>) summary.get("counters"))
        .get(CopyMapper.Counter.class.getName());
    Object value = group == null ? null : group.get(name);
    return value == null ? 0 : ((Number) value).longValue();
  }

  private static void writeXml(Configuration c, File file) throws IOException {
    // Parent folders are created because writeXml targets folders that do not exist yet.
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      c.writeXml(out);
    } finally {
      out.close();
    }
  }

  private static void write(Path p, String text) throws IOException {
    // Overwrite is on, so rewriting a path, as the incremental test does, replaces its contents.
    OutputStream out = fs.create(p, true);
    try {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    } finally {
      out.close();
    }
  }

  private static String checksumType(String p) throws IOException {
    return fs.getFileChecksum(new Path(p)).getAlgorithmName();
  }

  private static String read(Path p) throws IOException {
    InputStream in = fs.open(p);
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // The false flag leaves the stream open. The finally block closes it, even when copying
      // fails.
      IOUtils.copyBytes(in, buf, 4096, false);
      return buf.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  private static int countRecords(InputStream in) throws IOException {
    return readAvro(in).size();
  }

  /** The records of a job.status file as "STATUS path message". */
  private static List<String> statuses(InputStream in) throws IOException {
    List<String> out = new ArrayList<String>();
    for (GenericRecord r : readAvro(in)) {
      // Every record must carry the FileCopyStatus schema, so a file written with another schema
      // fails here.
      assertEquals(FileCopyStatus.SCHEMA$, r.getSchema());
      out.add(r.get("status") + " " + r.get("path") + " " + r.get("message"));
    }
    return out;
  }

  private static List<GenericRecord> readAvro(InputStream in) throws IOException {
    List<GenericRecord> records = new ArrayList<GenericRecord>();
    // All records are read into memory before the stream is closed, so callers may use the list
    // after the file is gone.
    DataFileStream<GenericRecord> stream =
        new DataFileStream<GenericRecord>(in, new GenericDatumReader<GenericRecord>());
    try {
      for (GenericRecord r : stream) {
        records.add(r);
      }
    } finally {
      stream.close();
    }
    return records;
  }
}
