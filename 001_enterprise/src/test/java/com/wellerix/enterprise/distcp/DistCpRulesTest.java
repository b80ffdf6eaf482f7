/*
 * Unit tests that fix the contract between command-line parsing and what the copy job reads from
 * its configuration, along with the path helpers, the mapping of exceptions to exit codes, listing
 * filters, client configuration and credential handling. Each test builds its own inputs: option
 * arrays, Configuration objects, and files under target. Results are checked only through the
 * public helpers. Two tests change process-wide state, the UserGroupInformation login and the
 * thread's context class loader, and restore it in a finally block so later tests start clean.
 */
package com.wellerix.enterprise.distcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.enterprise.distcp.DistCpOptions.FileAttribute;
import com.wellerix.enterprise.distcp.shaded.jackson.map.ObjectMapper;
import com.wellerix.enterprise.distcp.util.ClientConfig;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FsCache;
import com.wellerix.enterprise.distcp.util.SecurityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Test;

/**
 * The rules the part-1 programs rest on: options and their configuration keys, path rules, exit
 * codes and the copy filter.
 */
public class DistCpRulesTest {

  @Test
  public void optionsAreParsedAndWrittenUnderTheKeysTheJobReads() throws Exception {
    // The filter file holds two patterns on separate lines; the check further down shows its text
    // reaches the configuration verbatim, newline included.
    File filters = new File("target/rules-filters");
    FileUtils.writeStringToFile(filters, "a.*\n.*b", StandardCharsets.UTF_8);
    // -pugt asks for user, group and times; -async turns blocking off; the trailing non-option
    // arguments split into two sources and one target, the last being the target.
    DistCpOptions options = OptionsParser.parse(new String[] {"-pugt", "-delete", "-m", "7",
        "-async", "-atomic", "-log", "/logs", "-dryrun", "-rebase", "-filters", filters.getPath(),
        "-snapshots", "-diff", "-snapshotPrefix", "p", "-scheduleId", "42", "-cloudUsage",
        "target", "-useDistCpFileStatus", "/s1", "/s2", "/t"});
    assertEquals(Arrays.asList(new Path("/s1"), new Path("/s2")), options.getSourcePaths());
    assertEquals(new Path("/t"), options.getTargetPath());
    assertTrue(options.shouldPreserve(FileAttribute.USER));
    // Permission is not among the letters u, g and t, so it stays unpreserved.
    assertFalse(options.shouldPreserve(FileAttribute.PERMISSION));
    assertEquals(7, options.getMaxMaps());
    assertFalse(options.shouldBlock());
    assertEquals(Long.valueOf(42), options.getScheduleId());

    // Passing false skips default resources, so every key found afterwards was written by
    // appendToConf alone.
    Configuration conf = new Configuration(false);
    options.appendToConf(conf);
    assertTrue(conf.getBoolean("distcp.dry_run", false));
    assertEquals("/logs", conf.get("distcp.log.path"));
    assertTrue(conf.getBoolean("distcp.atomic.copy", false));
    assertTrue(conf.getBoolean("distcp.re_root_sources", false));
    assertEquals("a.*\n.*b", conf.get("distcp.filter.patterns"));
    // The preserved set is packed into one string under distcp.preserve.status, and unpacking it
    // must give back exactly the three requested attributes.
    assertEquals(EnumSet.of(FileAttribute.USER, FileAttribute.GROUP, FileAttribute.TIMES),
        DistCpUtils.unpackAttributes(conf.get("distcp.preserve.status")));
    assertTrue(conf.getBoolean(DistCpOptionSwitch.DELETE_MISSING.getConfigLabel(), false));
    assertTrue(conf.getBoolean(DistCpOptionSwitch.USE_DISTCP_FILESTATUS.getConfigLabel(), false));
    // -cloudUsage target marks only the target side as cloud, so the source check is false.
    assertTrue(DistCpUtils.isCloudTarget(conf));
    assertFalse(DistCpUtils.isCloudSource(conf));
    // No raw xattr preservation was requested, so the key is absent rather than set to false.
    assertNull(conf.get("distcp.preserve.rawxattrs"));

    // A bare -p keeps everything but ACLs and xattrs; a copy is independent of its original.
    options = OptionsParser.parse(new String[] {"-p", "-f", "listing", "/t"});
    // With -f the listing file takes the place of source paths, so the single remaining positional
    // argument is the target.
    assertEquals("listing", options.getSourceFileListing());
    assertEquals("rbugpct", options.packAttributes());
    DistCpOptions copy = new DistCpOptions(options);
    copy.setUseDiff(true);
    assertFalse(options.getUseDiff());
  }

  @Test
  public void listingSummaryFromTheSourceFillsTheJobConf() throws Exception {
    // The three counters get distinct values so that a swapped key would show up in the checks
    // below.
    Configuration listingConf = new Configuration(false);
    listingConf.setLong("mapred.number.of.files", 3);
    listingConf.setLong("mapred.number.of.records", 5);
    listingConf.setLong("mapred.total.bytes.expected", 99);
    DistCpOptions options = OptionsParser.parse(new String[] {"-sequenceFilePath",
        "/meta/list.seq", "-summaryFile", "target/rules-summary.json", "/s", "/t"});
    // The summary is serialized to the path given by -summaryFile; addCopyListingSummaryToConf
    // reads it back from there and never sees listingConf directly.
    DistCpUtils.writeObjectToFile(new CopyListingSummary(listingConf, options, true),
        options.getSummaryFile());

    Configuration jobConf = new Configuration(false);
    DistCpOptions.addCopyListingSummaryToConf(jobConf, options, false);
    assertEquals(3, jobConf.getLong("mapred.number.of.files", 0));
    assertEquals(5, jobConf.getLong("mapred.number.of.records", 0));
    assertEquals(99, jobConf.getLong("mapred.total.bytes.expected", 0));
    // The -sequenceFilePath value is carried through the summary and ends up under the key for the
    // listing file path.
    assertEquals("/meta/list.seq", jobConf.get("distcp.listing.file.path"));
    // The lookup default is true, so passing only proves the diff label was written explicitly as
    // false.
    assertFalse(jobConf.getBoolean(DistCpOptionSwitch.DIFF.getConfigLabel(), true));
  }

  @Test
  public void fileStatusMetaReadBackEqualsTheOriginal() throws Exception {
    // Only the path and one xattr are set, so the round trip also covers every field left at its
    // default.
    FileStatusMeta meta = new FileStatusMeta();
    meta.setPath("/a");
    meta.setXattrs(Collections.singletonMap("user.k", new byte[] {1, 2}));
    ObjectMapper mapper = new ObjectMapper();
    FileStatusMeta back = mapper.readValue(mapper.writeValueAsString(meta), FileStatusMeta.class);
    assertEquals(meta, back);
    // A hash set lookup succeeds only if hashCode agrees with equals for the deserialized copy,
    // including its byte-array xattr value.
    assertTrue(new HashSet<FileStatusMeta>(Arrays.asList(meta)).contains(back));
  }

  @Test
  public void badArgumentsAreRejected() {
    // One case per rejection: a lone path with no target, a non-numeric -m, an unknown switch, a
    // -cloudUsage value that is not accepted, -f together with source paths, and an unknown
    // preserve letter.
    String[][] bad = {{"/only"}, {"-m", "x", "/s", "/t"}, {"-nosuch", "/s", "/t"},
        {"-cloudUsage", "both", "/s", "/t"}, {"-f", "l", "/s", "/t"}, {"-pz", "/s", "/t"}};
    for (String[] args : bad) {
      try {
        OptionsParser.parse(args);
        // fail throws AssertionError, which the IllegalArgumentException catch does not swallow,
        // so any accepted argument set fails the test.
        fail("accepted " + Arrays.toString(args));
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void relativeAndTargetPathRules() throws Exception {
    // Scheme and authority are ignored when comparing, and a path equal to the root gives "."
    // rather than an empty string.
    assertEquals(".", DistCpUtils.getRelativePathWithoutLeadingSlash(new Path("/a/b"),
        new Path("hdfs://nn:8020/a/b")));
    assertEquals("c/d", DistCpUtils.getRelativePathWithoutLeadingSlash(new Path("/a/b"),
        new Path("/a/b/c/d")));
    // Unlike the method above, getRelativePath keeps the leading slash: /a against /a/b/c gives
    // /b/c.
    assertEquals("/b/c", DistCpUtils.getRelativePath(new Path("/a"), new Path("/a/b/c")));
    assertEquals("/x", DistCpUtils.getRelativePath("/", "/x"));

    DistCpOptions options = OptionsParser.parse(new String[] {"/src/dir", "/tgt"});
    // Without rebase only the last source component goes under the target: /src/dir under /tgt
    // becomes /tgt/dir.
    assertEquals(new Path("/tgt/dir"),
        DistCpUtils.getTargetPath(options, new Path("/tgt"), new Path("/src/dir")));
    options.setRebase(true);
    assertEquals(new Path("/tgt/src/dir"),
        DistCpUtils.getTargetPath(options, new Path("/tgt"), new Path("hdfs://nn/src/dir")));

    // The roots share the text prefix /a with /ab, so the lookups below show that matching works
    // on whole path components.
    List<String> roots = Arrays.asList("/a", "/ab/c");
    assertEquals(new Path("/a"), DistCpUtils.findSnapshottablePath(new Path("/a/x"), roots));
    assertEquals(new Path("/a"), DistCpUtils.findSnapshottablePath(new Path("hdfs://nn/a"), roots));
    // /ab is neither /a nor below it, and is only the parent of /ab/c, so no snapshottable root is
    // found.
    assertNull(DistCpUtils.findSnapshottablePath(new Path("/ab"), roots));
    assertFalse(DistCpUtils.isPathEqualOrChild("/ab", "/a"));
    assertTrue(DistCpUtils.isPathEqualOrChild("/x", "/"));
    // The name must match a whole component, whether it is written bare or with slashes around it;
    // my.Trash below therefore does not match.
    assertTrue(DistCpUtils.isPathContainsOrEndsWith("/d/.Trash/f", ".Trash"));
    assertTrue(DistCpUtils.isPathContainsOrEndsWith("/d/.Trash", "/.Trash/"));
    assertFalse(DistCpUtils.isPathContainsOrEndsWith("/d/my.Trash", ".Trash"));
    // Only the path part is compared, so a scheme-qualified root still counts as root.
    assertTrue(DistCpUtils.isRoot(new Path("/"), new Path("hdfs://nn/")));
    // The scheme and authority of the input are kept, and its path is replaced with /NONE.
    assertEquals(new Path("hdfs://nn:1/NONE"),
        DistCpUtils.getResultNonePath(new Path("hdfs://nn:1/t/w")));
  }

  @Test
  public void exceptionsMapToExitCodes() {
    // The wrapped exception still maps to INVALID_INPUT, so the exception's cause is examined and
    // not only the outer type.
    assertEquals(DistCpUtils.INVALID_INPUT, DistCpUtils.handleException(
        new RuntimeException(new CopyListing.InvalidInputException("x"))));
    assertEquals(DistCpUtils.DUPLICATE_INPUT,
        DistCpUtils.handleException(new CopyListing.DuplicateFileException("x")));
    assertEquals(DistCpUtils.ACLS_NOT_SUPPORTED,
        DistCpUtils.handleException(new CopyListing.AclsNotSupportedException("x")));
    assertEquals(DistCpUtils.UNKNOWN_ERROR, DistCpUtils.handleException(new IOException("x")));

    DistCpOptions options = OptionsParser.parse(new String[] {"/s", "/t"});
    // The raise flag is off after parsing, so this call must return without throwing.
    DistCpUtils.handleSnapshotDiffFailure(options, "logged only, ");
    options.setRaiseSnapshotDiffFailures(true);
    try {
      DistCpUtils.handleSnapshotDiffFailure(options, "raised, ");
      fail();
    } catch (RuntimeException e) {
      // A raised snapshot-diff failure maps to exit code 6, the same code the rename tool returns
      // in the tools test.
      assertEquals(6, DistCpUtils.handleException(e));
    }
  }

  @Test
  public void filterPatternsLeavePathsOutOfTheListing() throws Exception {
    File root = new File("target/rules-listing").getAbsoluteFile();
    // Deleting first makes a rerun start from an empty tree.
    FileUtils.deleteQuietly(root);
    FileUtils.writeStringToFile(new File(root, "src/keep.txt"), "k", StandardCharsets.UTF_8);
    FileUtils.writeStringToFile(new File(root, "src/sub/drop.tmp"), "d", StandardCharsets.UTF_8);
    File filters = new File(root, "filters");
    FileUtils.writeStringToFile(filters, ".*\\.tmp", StandardCharsets.UTF_8);
    // The glob sr* matches only the src folder, so the listing comes out relative to src's parent.
    String src = "file://" + root + "/sr*";
    DistCpOptions options = OptionsParser.parse(new String[] {"-filters", filters.getPath(),
        src, "file://" + root + "/tgt"});
    Configuration conf = new Configuration();
    options.appendToConf(conf);
    Path listing = new Path("file://" + root + "/list.seq");
    new GlobbedCopyListing(conf, null, null).buildListing(listing, options);

    List<String> keys = new ArrayList<String>();
    SequenceFile.Reader reader = new SequenceFile.Reader(conf, SequenceFile.Reader.file(listing));
    Text key = new Text();
    while (reader.next(key)) {
      keys.add(key.toString());
    }
    reader.close();
    java.util.Collections.sort(keys);
    // Keys are relative to the source's parent and directories end in a slash; drop.tmp is left
    // out by the filter, while its folder sub/ stays listed.
    assertEquals(Arrays.asList("/src/", "/src/keep.txt", "/src/sub/"), keys);
    // Only keep.txt counts as a file; the filtered file and the directories do not.
    assertEquals(1, conf.getLong("mapred.number.of.files", 0));
    // buildListing records the listing location in the same configuration the job would read.
    assertEquals(listing.toString(), conf.get("distcp.listing.file.path"));

    // A source that matches nothing fails the listing.
    options.setSourcePaths(Arrays.asList(new Path("file://" + root + "/missing")));
    try {
      new GlobbedCopyListing(conf, null, null).buildListing(listing, options);
      fail();
    } catch (CopyListing.InvalidInputException expected) {
    }
  }

  @Test
  public void webHdfsSourceWithoutAPortUsesTheDefaultNameNodePort() throws Exception {
    File dir = new File("target/rules-webhdfs-conf");
    dir.mkdirs();
    Configuration site = new Configuration(false);
    // The default file system has no port, and the HTTP address supplies port 50070 for the check
    // below.
    site.set("fs.defaultFS", "hdfs://localhost");
    site.set("dfs.namenode.http-address", "localhost:50070");
    OutputStream out = new FileOutputStream(new File(dir, "core-site.xml"));
    site.writeXml(out);
    out.close();
    ClientConfig clientConfig = new ClientConfig(dir.getPath(), "source", true, null, false);
    // The resulting default file system switches to the webhdfs scheme and takes the namenode HTTP
    // port, since the hdfs URI had none.
    assertEquals("webhdfs://localhost:50070", clientConfig.getConfiguration().get("fs.defaultFS"));
  }

  @Test
  public void unsecureSourceOfASecureRunKeepsOneCachedClient() throws Exception {
    // Any authentication but simple makes the run secure; token needs no Kerberos realm here.
    Configuration secure = new Configuration(false);
    // setConfiguration and setLoginUser are process-wide, which is why reset runs in finally.
    secure.set("hadoop.security.authentication", "token");
    UserGroupInformation.setConfiguration(secure);
    UserGroupInformation.setLoginUser(UserGroupInformation.createRemoteUser("copier"));
    try {
      Configuration source = new HdfsConfiguration();
      // The source tag keys the cache entry for this side of the copy.
      source.set(FsCache.FS_UNIQUE_IDENTIFIER, "source");
      // Two lookups with the same URI and configuration must return the very same instance.
      assertSame(FsCache.get(new URI("file:///"), source), FsCache.get(new URI("file:///"), source));
    } finally {
      UserGroupInformation.reset();
    }
  }

  @Test
  public void credentialStorePasswordFileIsOnTheClassLoaderPathOutsideTheTempFolder()
      throws Exception {
    Credentials credentials = new Credentials();
    // The secret is stored under the credential-store password alias that setCredPassword reads.
    credentials.addSecretKey(SecurityUtils.HADOOP_CREDSTORE_PASSWORD,
        "secret".getBytes(StandardCharsets.UTF_8));
    Configuration conf = new Configuration(false);
    // The current loader is saved because setCredPassword replaces the context class loader, as
    // the cast and the restore below show.
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    try {
      SecurityUtils.setCredPassword(credentials, conf);
      URLClassLoader loader = (URLClassLoader) Thread.currentThread().getContextClassLoader();
      // The password-file key holds a resource name that the new loader resolves to a file holding
      // the secret.
      URL file = loader.getResource(
          conf.get("hadoop.security.credstore.java-keystore-provider.password-file"));
      assertEquals("secret", IOUtils.toString(file, StandardCharsets.UTF_8));
      URL tmp = new File(System.getProperty("java.io.tmpdir")).toURI().toURL();
      // The message lists the loader's URLs so a failure shows them; the system temp folder must
      // not be among them.
      assertFalse(Arrays.asList(loader.getURLs()).toString(),
          Arrays.asList(loader.getURLs()).contains(tmp));
    } finally {
      Thread.currentThread().setContextClassLoader(context);
    }
  }
}
