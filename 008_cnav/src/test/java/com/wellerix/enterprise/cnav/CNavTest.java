/*
 * Runs the export, repair and help jobs by starting Main in a child JVM against a WireMock server
 * that serves the stub mappings, then inspects the exit code, the captured output, the request
 * journal and the written archive. Other tests call QueryBuilder, NavApiClient,
 * EntityConsistencyChecker and ZipSink directly. The server is started once for the class and its
 * journal is cleared before each test, so request counts cover only that test. Each test gets a
 * fresh temporary folder, which runMain also uses as Main's working directory.
 */
package com.wellerix.enterprise.cnav;

import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.WireMockServer;
import com.wellerix.enterprise.cnav.models.CNavOptions;
import com.wellerix.enterprise.cnav.models.Source;
import com.wellerix.enterprise.cnav.utils.JsonUtils;
import com.wellerix.enterprise.cnav.utils.QueryBuilder;
import com.wellerix.enterprise.cnav.utils.ZipSink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.client.HttpClientErrorException;

/** The export, repair and help jobs through Main, against the WireMock mappings in stubs/. */
public class CNavTest {
  private static final String PASSWORD = "secret";
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Shared by all tests and started once per class, so it must not be stopped or reconfigured
   * inside a test.
   */
  private static WireMockServer server;

  /**
   * A new folder per test; tests that list its root expect only the archive they asked for.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startServer() {
    // The free port chosen by dynamicPort is read back by url(). The stub directory is resolved
    // against the test JVM's working directory, so the tests must run from the module directory.
    server = new WireMockServer(options().bindAddress("127.0.0.1").dynamicPort()
        .usingFilesUnderDirectory(new File("../stubs/cnav-wiremock").getAbsolutePath()));
    server.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /**
   * Only the recorded requests are dropped and the mappings stay, so pagingCalls and
   * getAllServeEvents count this test's calls alone.
   */
  @Before
  public void resetJournal() {
    server.resetRequests();
  }

  @Test
  public void exportWritesEveryPageAndTheMaps() throws Exception {
    File out = new File(tmp.getRoot(), "out.zip");
    // The properties path is resolved here against the test JVM's working directory, because the
    // child JVM runs in the temporary folder.
    Result r = runMain(new File("cnav.properties"), "-n", url(), "-u", "admin", "-p", PASSWORD,
        "-c", "cluster1", "-o", out.getPath());
    // Main's stderr is the assertion message, so a failed run shows why it failed.
    assertEquals(r.err, 0, r.rc);
    // FILE and TABLE take two pages and an end page, the S3 bucket one page ending in a null mark
    assertEquals(9, pagingCalls("entities"));
    // Five relation pages against nine entity pages, counted as POSTs to the paging endpoint.
    assertEquals(5, pagingCalls("relations"));

    try (ZipFile zip = new ZipFile(out)) {
      // The entries must appear in exactly this order, with summary.json last.
      assertEquals(Arrays.asList("cluster.json", "sources.json", "namespaces.json",
          "property-mappings.json", "relations.json", "identity-guid-map.json", "guid-type-map.json",
          "entities.json", "summary.json"), names(zip));
      assertEquals(3, json(zip, "sources.json").size());
      assertEquals("costCenter", json(zip, "namespaces.json").get(0).at("/properties/0/name").asText());
      // the trailing {} absorbs the comma after the last object
      assertEquals(5, json(zip, "relations.json").get("relations").size());
      JsonNode entities = json(zip, "entities.json").get("entities");
      // The nine array elements are the eight entities plus the closing {}, which is why the
      // identity map and entityCount both show eight.
      assertEquals(9, entities.size());
      assertEquals("301", entities.get(7).get("identity").asText());
      List<String> ids = lines(zip, "identity-guid-map.json");
      assertEquals(8, ids.size());
      // Identities are zero-padded to twelve digits, so identity 101 appears as 000000000101.
      assertTrue(ids.get(0), ids.get(0).startsWith("000000000101,"));
      String guid = ids.get(7).split(",")[1];
      assertEquals(guid + ",s3bucket", lines(zip, "guid-type-map.json").get(7));
      // The archive comment carries the job summary as JSON, with per-query metrics keyed by the
      // query text itself.
      JsonNode comment = MAPPER.readTree(zip.getComment());
      assertEquals(8, comment.at("/metrics/entityCount").asInt());
      assertEquals(3, comment.at("/metrics/(extractorRunId:11##* ) AND type:FILE").asInt());
      // The password passed with -p must leak into neither the zip comment nor summary.json.
      assertFalse(zip.getComment().contains(PASSWORD));
      assertFalse(text(zip, "summary.json").contains(PASSWORD));
    }
    // runMain deletes its own stdout and stderr files, so any other entry here would have been
    // left by Main.
    assertEquals(Collections.singletonList("out.zip"), Arrays.asList(tmp.getRoot().list()));
  }

  @Test
  public void repairRebuildsTheArchiveWithoutRestCalls() throws Exception {
    File out = new File(tmp.getRoot(), "old.zip");
    // One real entity followed by the closing {} element.
    writeArchive(out, "{\"entities\":[{\"identity\":\"7\",\"internalType\":\"hv_view\"},{}]}");
    // Repair mode with "-" for user, password and cluster; no properties file is passed.
    Result r = runMain(null, "-n", url(), "-u", "-", "-p", "-", "-c", "-", "-o", out.getPath(),
        "-r", "ON");
    assertEquals(r.err, 0, r.rc);
    // The journal was cleared before this test, so zero events means the repair made no HTTP call.
    assertEquals(0, server.getAllServeEvents().size());
    String ids;
    String types;
    try (ZipFile zip = new ZipFile(out)) {
      assertEquals(9, names(zip).size());
      ids = text(zip, "identity-guid-map.json");
      types = text(zip, "guid-type-map.json");
      // Identity 7 padded to twelve digits.
      assertTrue(ids.startsWith("000000000007,"));
      assertTrue(zip.getComment().contains("\"repair\":true"));
    }
    // a checked archive keeps its maps
    r = runMain(null, "-n", url(), "-u", "-", "-p", "-", "-c", "-", "-o", out.getPath(), "-r", "ON");
    assertEquals(r.err, 0, r.rc);
    try (ZipFile zip = new ZipFile(out)) {
      assertEquals(9, names(zip).size());
      // Both maps must come back unchanged, as text.
      assertEquals(ids, text(zip, "identity-guid-map.json"));
      assertEquals(types, text(zip, "guid-type-map.json"));
      assertEquals("{}", text(zip, "summary.json"));
    }
  }

  @Test
  public void exportWithoutPropertiesFetchesNoEntities() throws Exception {
    File out = new File(tmp.getRoot(), "out.zip");
    // Without a properties file the export still writes all nine entries but asks for no entity
    // pages.
    Result r = runMain(null, "-n", url(), "-u", "admin", "-p", PASSWORD, "-c", "cluster1",
        "-o", out.getPath());
    assertEquals(r.err, 0, r.rc);
    assertEquals(0, pagingCalls("entities"));
    try (ZipFile zip = new ZipFile(out)) {
      assertEquals(9, names(zip).size());
      // Only the closing {} is left in the entities array.
      assertEquals("{\"entities\":[{}]}", text(zip, "entities.json"));
    }
  }

  @Test
  public void wrongPasswordFailsTheExport() throws Exception {
    File out = new File(tmp.getRoot(), "out.zip");
    Result r = runMain(new File("cnav.properties"), "-n", url(), "-u", "admin", "-p", "wrong",
        "-c", "cluster1", "-o", out.getPath());
    // Exit code 1 for a rejected login, checked with stderr as the message.
    assertEquals(r.err, 1, r.rc);
    // the version lookup fails, so no call goes on to /api/null/...
    assertEquals(1, server.getAllServeEvents().size());
  }

  @Test
  public void missingRequiredOptionPrintsHelpAndFails() throws Exception {
    // Option -c is left out.
    Result r = runMain(null, "-n", url(), "-u", "a", "-p", "b", "-o", "x.zip");
    // The test expects the usage text on stdout and the missing-option error on stderr.
    assertEquals(255, r.rc);
    assertTrue(r.err, r.err.contains("Missing required option: c"));
    assertTrue(r.out, r.out.contains("usage: cnav.sh"));
  }

  @Test
  public void queriesJoinSourcesByTypeAndExtractorRun() {
    Source hdfs = source("11", "HDFS");
    Source hdfs2 = source("14", "HDFS");
    Source[] sources = {hdfs, source("12", "HIVE"), hdfs2};

    // Type matching is case-sensitive and keeps the sources in array order.
    assertEquals(Arrays.asList(hdfs, hdfs2), QueryBuilder.getSourceTypeByName("HDFS", sources));
    assertTrue(QueryBuilder.getSourceTypeByName("hdfs", sources).isEmpty());
    String or = QueryBuilder.getSourceIdsQueryWithOR(Arrays.asList(hdfs, hdfs2));
    // Two sources give one OR group, spaces exactly as built; an empty list gives an empty string.
    assertEquals("(extractorRunId:11##*  OR extractorRunId:14##* )", or);
    assertEquals("", QueryBuilder.getSourceIdsQueryWithOR(new ArrayList<>()));
    assertEquals(or + " AND type:FILE", QueryBuilder.getExtractorRunIdForType(or, "FILE"));
    assertEquals("+(extractorRunId:11##* )", QueryBuilder.getExtractorRunIdForRelations(hdfs));
  }

  @Test
  public void pagingUsesTheDefaultPageSizeAndEndsOnAFailedPage() throws Exception {
    // The client is built without Main; the options set only URL and credentials, so the page
    // limit is its default.
    CNavOptions options = new CNavOptions();
    options.setNavigatorURL(url());
    options.setUsername("admin");
    options.setPassword(PASSWORD);
    JobSummary summary = new JobSummary(options);
    summary.setProperties(new Properties());
    NavApiClient client = new NavApiClient(options, summary);
    assertEquals(10000, options.getPageLimit());

    // Cleared again so the counts below cover only the writeEntities call.
    server.resetRequests();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // no mapping serves this query: the failed page fails the query
    String query = "(extractorRunId:99##* ) AND type:FILE";
    // The first page fails with 404, so nothing reaches the stream and exactly one paging request
    // is made.
    assertThrows(HttpClientErrorException.NotFound.class, () -> client.writeEntities(os, query));
    assertEquals("", os.toString("UTF-8"));
    assertEquals(1, pagingCalls("entities"));
    // The request body must carry the default limit of 10000.
    assertTrue(server.getAllServeEvents().get(0).getRequest().getBodyAsString()
        .contains("\"limit\":10000"));
  }

  @Test
  public void consistencyPassAddsPaddedMapsInArchiveOrder() throws Exception {
    File out = new File(tmp.getRoot(), "a.zip");
    // An identity with a type, an element with no identity, a thirteen-digit identity and the
    // closing {}.
    writeArchive(out, "{\"entities\":[{\"identity\":\"4711\",\"internalType\":\"fselement\"},"
        + "{\"name\":\"no identity\"},{\"identity\":\"1234567890123\"},{}]}");
    CNavOptions options = new CNavOptions();
    options.setOutputPath(out.getPath());
    JobSummary summary = new JobSummary(options);

    new EntityConsistencyChecker().check(options, summary);

    try (ZipFile zip = new ZipFile(out)) {
      assertEquals(Arrays.asList("cluster.json", "sources.json", "namespaces.json",
          "property-mappings.json", "relations.json", "identity-guid-map.json", "guid-type-map.json",
          "entities.json", "summary.json"), names(zip));
      List<String> ids = lines(zip, "identity-guid-map.json");
      List<String> types = lines(zip, "guid-type-map.json");
      // The element without identity and the closing {} get no map lines, leaving two.
      assertEquals(2, ids.size());
      assertTrue(ids.get(0).startsWith("000000004711,"));
      // A thirteen-digit identity is longer than twelve, so it is kept without padding.
      assertTrue(ids.get(1).startsWith("1234567890123,"));
      assertEquals(ids.get(0).split(",")[1] + ",fselement", types.get(0));
      // An entity without internalType is mapped to the text null.
      assertTrue(types.get(1).endsWith(",null"));
      assertEquals("{}", text(zip, "summary.json"));
      // The checker writes the same summary JSON into the zip comment.
      assertEquals(summary.writeSummary(), zip.getComment());
      assertTrue(zip.getComment().contains("\"entityCount\":2"));
    }
    // The rewrite leaves no temporary file beside the archive.
    assertEquals(Collections.singletonList("a.zip"), Arrays.asList(tmp.getRoot().list()));
  }

  @Test
  public void consistencyPassLeavesAnArchiveWithoutSourcesAsItWas() throws Exception {
    File out = new File(tmp.getRoot(), "a.zip");
    // An archive without sources.json, relations or summary.
    ZipSink sink = new ZipSink(Files.newOutputStream(out.toPath()));
    sink.add(ZipSink.FileNames.CLUSTER, "[]");
    sink.add(ZipSink.FileNames.NAMESPACES, "[]");
    sink.add(ZipSink.FileNames.ENTITIES, "{\"entities\":[{}]}");
    sink.close();
    byte[] archive = Files.readAllBytes(out.toPath());
    CNavOptions options = new CNavOptions();
    options.setOutputPath(out.getPath());

    // The checker must fail with IOException and leave the archive byte-for-byte as it was.
    assertThrows(IOException.class,
        () -> new EntityConsistencyChecker().check(options, new JobSummary(options)));
    assertArrayEquals(archive, Files.readAllBytes(out.toPath()));
  }

  @Test
  public void longPayloadIsWrittenWhole() throws Exception {
    // as a float, 2^24 + 1 is 2^24: one chunk of 2^24 characters would lose the last one
    String payload = "a".repeat((1 << 24) + 1);
    // The method is private static, so it is reached by reflection and invoked with a null target.
    Method split = ZipSink.class.getDeclaredMethod(
        "splitAndWriteBytes", String.class, int.class, OutputStream.class);
    split.setAccessible(true);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // A chunk size of 2^24 on 2^24 + 1 characters; each 'a' takes one byte, so the byte count must
    // equal the length.
    split.invoke(null, payload, 1 << 24, os);
    assertEquals(payload.length(), os.size());
  }

  private static Source source(String identity, String type) {
    // A Source with only identity and sourceType set, parsed from JSON.
    return JsonUtils.from(
        String.format("{\"identity\":\"%s\",\"sourceType\":\"%s\"}", identity, type), Source.class);
  }

  /** An archive as an export leaves it, before the consistency pass. */
  private static void writeArchive(File file, String entities) throws Exception {
    ZipSink sink = new ZipSink(Files.newOutputStream(file.toPath()));
    // The four list entries first, then relations, entities and summary, as an export writes them.
    for (ZipSink.FileNames name : new ZipSink.FileNames[] {ZipSink.FileNames.CLUSTER,
        ZipSink.FileNames.SOURCES, ZipSink.FileNames.NAMESPACES,
        ZipSink.FileNames.PROPERTY_MAPPINGS}) {
      sink.add(name, "[]");
    }
    sink.add(ZipSink.FileNames.RELATIONS, "{\"relations\":[{}]}");
    sink.add(ZipSink.FileNames.ENTITIES, entities);
    sink.add(ZipSink.FileNames.SUMMARY, "{}");
    sink.close();
  }

  private static String url() {
    return "http://127.0.0.1:" + server.port();
  }

  /**
   * Counts POSTs to /api/v9/<kind>/paging in the current journal.
   */
  private static int pagingCalls(String kind) {
    return server.countRequestsMatching(
        postRequestedFor(urlEqualTo("/api/v9/" + kind + "/paging")).build()).getCount();
  }

  private static List<String> names(ZipFile zip) {
    List<String> names = new ArrayList<>();
    // Entry names in the order they were written.
    zip.stream().map(ZipEntry::getName).forEach(names::add);
    return names;
  }

  private static String text(ZipFile zip, String entry) throws Exception {
    return new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
  }

  private static JsonNode json(ZipFile zip, String entry) throws Exception {
    return MAPPER.readTree(text(zip, entry));
  }

  private static List<String> lines(ZipFile zip, String entry) throws Exception {
    // String.split drops trailing empty strings, so a final newline adds no empty line.
    return Arrays.asList(text(zip, entry).split("\n"));
  }

  /**
   * Exit code plus captured stdout and stderr of one Main run.
   */
  private static class Result {
    int rc;
    String out;
    String err;
  }

  /** Starts Main in its own JVM, as a user would, with the test's classpath. */
  private Result runMain(File properties, String... args) throws Exception {
    // The child uses the same java binary as the test with a 256 MB heap cap.
    List<String> cmd = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-Xmx256m"));
    if (properties != null) {
      cmd.add("-Dcnav.properties=" + properties.getAbsolutePath());
    }
    // The test classpath is passed whole, so the child sees the same classes as the test.
    cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Main.class.getName()));
    cmd.addAll(Arrays.asList(args));
    File out = tmp.newFile();
    File err = tmp.newFile();
    // Output goes to files rather than pipes, so a chatty child cannot block on a full pipe.
    Process p = new ProcessBuilder(cmd).directory(tmp.getRoot())
        .redirectOutput(out).redirectError(err).start();
    // A run longer than 120 seconds fails the test.
    assertTrue("Main did not end", p.waitFor(120, TimeUnit.SECONDS));
    Result r = new Result();
    r.rc = p.exitValue();
    r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    r.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
    // Deleted so the folder listing that follows shows only what Main wrote.
    out.delete();
    err.delete();
    return r;
  }
}
