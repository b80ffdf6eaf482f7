/*
 * Runs whole export and import jobs of Main between two Hive metastores. The source is embedded in
 * this JVM and configured through system properties. The target is a HiveMetaStore server started
 * as a child JVM on a free port, and setUp polls that port until it accepts connections. setUp
 * also seeds the source, starts a stub Impala catalog, and installs a security manager so that
 * System.exit from Main becomes an Exit exception, which chive() turns into a status. Each test
 * empties the target, exports to files under the temporary folder and imports them with the target
 * URI set, then compares metadata or the JSON summaries.
 */
package com.wellerix.enterprise.chive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.enterprise.chive.shaded.jackson.databind.ObjectMapper;
import com.wellerix.impala.stub.CatalogServer;
import com.wellerix.impala.thrift.TFunction;
import com.wellerix.impala.thrift.TGetFunctionsRequest;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.ColumnStatistics;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsData;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsDesc;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Function;
import org.apache.hadoop.hive.metastore.api.FunctionType;
import org.apache.hadoop.hive.metastore.api.Index;
import org.apache.hadoop.hive.metastore.api.InvalidOperationException;
import org.apache.hadoop.hive.metastore.api.LongColumnStatsData;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.PrincipalType;
import org.apache.hadoop.hive.metastore.api.ResourceType;
import org.apache.hadoop.hive.metastore.api.ResourceUri;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TProtocol;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs chive's Main against a source metastore embedded in this JVM (Derby, with
 * DbNotificationListener) and a target HiveMetaStore server in a child JVM (Derby).
 */
public class ChiveJobsTest {
  /**
   * A class rule, so the folder exists before setUp and lasts through tearDown. It holds both
   * Derby databases, both warehouses, the logs and every export file.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Destroyed and awaited in tearDown.
   */
  private static Process targetServer;
  /**
   * Set as hive.metastore.uris only while chiveOnTarget runs.
   */
  private static String targetUri;
  /**
   * Also the left side of the --path-map pair that fullImport adds.
   */
  private static String srcWarehouse;
  /**
   * Shared by all tests and never reset. Changes a test makes to the source persist unless that
   * test drops them itself.
   */
  private static IMetaStoreClient source;
  /**
   * Emptied of every database but default before each test.
   */
  private static IMetaStoreClient target;
  /**
   * Seeded with one function, ifn(INT) in db1, and served on a free port.
   */
  private static CatalogServer catalog;
  /**
   * The security manager in place before setUp, put back first in tearDown.
   */
  private static SecurityManager previous;

  /** System.exit of Main, trapped. */
  static class Exit extends SecurityException {
    /**
     * The code Main passed to System.exit, returned by chive().
     */
    final int status;

    Exit(int status) {
      this.status = status;
    }
  }

  @BeforeClass
  public static void setUp() throws Exception {
    File dir = tmp.getRoot();
    srcWarehouse = new File(dir, "srcwh").getAbsolutePath();
    int port;
    // Binding port 0 gets a free port. The socket is closed at once so the child JVM can bind that
    // port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // Uses the same java binary and class path as the test, with its own Derby database, warehouse
    // and error log under the temporary folder. The -p argument sets the listening port.
    List<String> cmd = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx384m",
        "--add-opens", "java.base/java.net=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "--add-opens", "java.base/java.util=ALL-UNNAMED",
        "-Djavax.jdo.option.ConnectionURL=jdbc:derby:;databaseName=" + dir + "/tgtdb;create=true",
        "-Ddatanucleus.schema.autoCreateAll=true", "-Dhive.metastore.schema.verification=false",
        "-Dhive.metastore.warehouse.dir=" + dir + "/tgtwh", "-Dderby.stream.error.file=" + dir + "/tgt-derby.log",
        "-cp", System.getProperty("java.class.path"),
        "org.apache.hadoop.hive.metastore.HiveMetaStore", "-p", String.valueOf(port)));
    // Standard output and error both go to target-hms.log, which the startup failure message
    // names.
    targetServer = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(new File(dir, "target-hms.log")).start();
    targetUri = "thrift://127.0.0.1:" + port;

    // These properties configure the embedded source metastore, so they must be set before the
    // HiveConf below is built. The DbNotificationListener records the events the incremental test
    // reads.
    System.setProperty("javax.jdo.option.ConnectionURL",
        "jdbc:derby:;databaseName=" + dir + "/srcdb;create=true");
    System.setProperty("datanucleus.schema.autoCreateAll", "true");
    System.setProperty("hive.metastore.schema.verification", "false");
    System.setProperty("hive.metastore.warehouse.dir", srcWarehouse);
    System.setProperty("derby.stream.error.file", dir + "/src-derby.log");
    System.setProperty("hive.metastore.transactional.event.listeners",
        "org.apache.hive.hcatalog.listener.DbNotificationListener");
    source = new HiveMetaStoreClient(new HiveConf());
    seed(source);

    catalog = new CatalogServer();
    catalog.seed("db1", "ifn", "/udfs/ifn.jar", "INT");
    catalog.serve(0);

    // Tries to connect every 500 ms for up to 180 000 ms. It fails early if the child process has
    // already exited.
    long deadline = System.currentTimeMillis() + 180_000;
    while (true) {
      // A successful connect means the server is listening; the socket is closed right away.
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (IOException e) {
        if (!targetServer.isAlive() || System.currentTimeMillis() > deadline) {
          fail("target metastore did not start, see " + dir + "/target-hms.log");
        }
        Thread.sleep(500);
      }
    }
    // Built only after the port accepts connections.
    HiveConf conf = new HiveConf();
    conf.setVar(HiveConf.ConfVars.METASTOREURIS, targetUri);
    target = new HiveMetaStoreClient(conf);

    previous = System.getSecurityManager();
    // Installed last, once all clients exist. Every permission check passes; only checkExit
    // throws, so Main's System.exit unwinds as Exit instead of stopping the test JVM.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkPermission(Permission perm, Object context) {
      }

      @Override
      public void checkExit(int status) {
        throw new Exit(status);
      }
    });
  }

  @AfterClass
  public static void tearDown() throws Exception {
    System.setSecurityManager(previous);
    if (catalog != null) {
      catalog.stop();
    }
    // waitFor makes sure the child has ended before the class finishes.
    if (targetServer != null) {
      targetServer.destroy();
      targetServer.waitFor();
    }
  }

  /** Every test starts from an empty target. */
  @Before
  public void emptyTarget() throws Exception {
    // Each database is dropped with cascade and ignoreUnknownDb true and deleteData false, so its
    // tables go but its files stay. Objects imported into default would remain.
    for (String db : target.getAllDatabases()) {
      if (!"default".equals(db)) {
        target.dropDatabase(db, false, true, true);
      }
    }
  }

  private static void seed(IMetaStoreClient ms) throws Exception {
    // Each database is placed at <srcWarehouse>/<name>.db.
    for (String db : Arrays.asList("db1", "db2")) {
      ms.createDatabase(new Database(db, "seeded", srcWarehouse + "/" + db + ".db", null));
    }
    ms.createTable(table("db1", "t_plain", false));
    ms.createTable(table("db1", "t_part", true));
    ms.createTable(table("db2", "t_drop", false));
    // Gives t_part the partitions ds=1 and ds=2.
    for (String ds : Arrays.asList("1", "2")) {
      addPartition(ms, "db1", "t_part", ds);
    }
    // Stores table-level statistics for t_plain and partition statistics for ds=1 only, so ds=2
    // has none.
    ms.updateTableColumnStatistics(stats("db1", "t_plain", null));
    ms.updatePartitionColumnStatistics(stats("db1", "t_part", "ds=1"));
    // The index table is created together with the index on t_plain. Its type is set to
    // INDEX_TABLE before createIndex.
    Table idxTable = table("db1", "db1__t_plain_idx_plain__", false);
    idxTable.setTableType(TableType.INDEX_TABLE.name());
    ms.createIndex(new Index("idx_plain", "org.apache.hadoop.hive.ql.index.compact.CompactIndexHandler",
        "db1", "t_plain", 0, 0, idxTable.getTableName(), idxTable.getSd().deepCopy(),
        new HashMap<>(), true), idxTable);
    // The JAR resource lies under the source warehouse, so --path-map rewrites it on import.
    ms.createFunction(new Function("incr", "db1", TestIncrUDF.class.getName(), "hive",
        PrincipalType.USER, 0, FunctionType.JAVA, Collections.singletonList(
            new ResourceUri(ResourceType.JAR, "file:" + srcWarehouse + "/udf.jar"))));
  }

  /**
   * Builds a managed table with columns id int and name string, stored as text with
   * LazySimpleSerDe. The location is null, so the metastore places the table under its database.
   * The partitioned form has the single key ds string.
   */
  static Table table(String db, String name, boolean partitioned) {
    StorageDescriptor sd = new StorageDescriptor(
        Arrays.asList(new FieldSchema("id", "int", null), new FieldSchema("name", "string", null)),
        null, "org.apache.hadoop.mapred.TextInputFormat",
        "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat", false, -1,
        new SerDeInfo(null, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", new HashMap<>()),
        new ArrayList<>(), new ArrayList<>(), new HashMap<>());
    List<FieldSchema> keys = partitioned
        ? Collections.singletonList(new FieldSchema("ds", "string", null)) : new ArrayList<>();
    return new Table(name, db, "hive", 0, 0, 0, sd, keys, new HashMap<>(), null, null,
        TableType.MANAGED_TABLE.name());
  }

  /**
   * The table must already exist on ms and be partitioned by ds alone. The partition copies the
   * table's storage descriptor and lives at the table location plus "/ds=" + ds, for example
   * .../t_part/ds=9 for "9".
   */
  static void addPartition(IMetaStoreClient ms, String db, String tbl, String ds) throws Exception {
    Table t = ms.getTable(db, tbl);
    StorageDescriptor sd = t.getSd().deepCopy();
    sd.setLocation(t.getSd().getLocation() + "/ds=" + ds);
    ms.add_partition(new Partition(Collections.singletonList(ds), db, tbl, 0, 0, sd, new HashMap<>()));
  }

  private static ColumnStatistics stats(String db, String tbl, String partName) {
    // isTblLevel is true exactly when partName is null. The statistics cover column id only: 0
    // nulls and 7 distinct values.
    ColumnStatisticsDesc desc = new ColumnStatisticsDesc(partName == null, db, tbl);
    desc.setPartName(partName);
    return new ColumnStatistics(desc, Collections.singletonList(new ColumnStatisticsObj("id", "int",
        ColumnStatisticsData.longStats(new LongColumnStatsData(0, 7)))));
  }

  /** Runs Main and returns its exit status. */
  static int chive(String... args) throws Exception {
    // Any exception other than Exit propagates to the test.
    try {
      Main.main(args);
    } catch (Exit e) {
      return e.status;
    }
    // Reached only if Main returns without calling System.exit.
    throw new AssertionError("Main did not exit");
  }

  /** Runs Main against the target metastore. */
  static int chiveOnTarget(String... args) throws Exception {
    // Points Main's metastore connection at the target. The property is cleared in finally, so
    // later chive() calls use the embedded source again.
    System.setProperty("hive.metastore.uris", targetUri);
    try {
      return chive(args);
    } finally {
      System.clearProperty("hive.metastore.uris");
    }
  }

  private static String path(String name) {
    return new File(tmp.getRoot(), name).getAbsolutePath();
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> summary(String file) throws IOException {
    // Small JSON integers are read back as Integer, so assertEquals(1, counter(...)) compares two
    // Integers.
    return new ObjectMapper().readValue(new File(file), Map.class);
  }

  @SuppressWarnings("unchecked")
  private static Object counter(Map<String, Object> summary, String type) {
    // currentCounter maps an object type name, such as "Index" or "Partition", to its count.
    return ((Map<String, Object>) summary.get("currentCounter")).get(type);
  }

  /** The target holds the source's tables, partitions, statistics, indexes and functions. */
  private static void assertSameMetadata(String... dbs) throws Exception {
    // For each database, compares the sorted table lists. Then, for each table, it compares
    // statistics for id and name, partition names in listing order, partition statistics and index
    // names. Finally it compares the database's functions, using the pattern "*".
    for (String db : dbs) {
      List<String> tables = source.getAllTables(db);
      Collections.sort(tables);
      List<String> copied = target.getAllTables(db);
      Collections.sort(copied);
      assertEquals(tables, copied);
      for (String t : tables) {
        List<String> cols = Arrays.asList("id", "name");
        assertEquals(source.getTableColumnStatistics(db, t, cols),
            target.getTableColumnStatistics(db, t, cols));
        List<String> parts = source.listPartitionNames(db, t, (short) -1);
        assertEquals(parts, target.listPartitionNames(db, t, (short) -1));
        assertEquals(source.getPartitionColumnStatistics(db, t, parts, cols),
            target.getPartitionColumnStatistics(db, t, parts, cols));
        assertEquals(indexNames(source, db, t), indexNames(target, db, t));
      }
      assertEquals(source.getFunctions(db, "*"), target.getFunctions(db, "*"));
    }
  }

  private static List<String> indexNames(IMetaStoreClient ms, String db, String t) throws Exception {
    List<String> names = new ArrayList<>();
    for (Index idx : ms.listIndexes(db, t, (short) -1)) {
      names.add(idx.getIndexName());
    }
    return names;
  }

  /** An import of everything, with the source warehouse mapped to the target's. */
  private static String[] fullImport(String... args) {
    // The path map sends <srcWarehouse>/db1.db to <tmp>/tgtwh/db1.db.
    List<String> all = new ArrayList<>(Arrays.asList(args));
    all.addAll(Arrays.asList("--import", "--update-partitions", "--update-indices",
        "--update-parameters", "--path-map", srcWarehouse + "=" + path("tgtwh")));
    return all.toArray(new String[0]);
  }

  @Test
  public void singleThreadedExportAndImport() throws Exception {
    // The file sits in subdirectory st; the import's perf log is expected beside it at
    // st/perfLogHiveImport.log.
    String file = path("st/export.json");
    assertEquals(0, chive("--export", "--file", file, "--summary", path("st-export.summary")));
    Map<String, Object> exported = summary(path("st-export.summary"));
    assertEquals(1, counter(exported, "Index"));
    assertEquals(1, counter(exported, "Function"));
    // The partition count is compared with the source's current count, not a fixed number.
    assertEquals(source.listPartitionNames("db1", "t_part", (short) -1).size(),
        counter(exported, "Partition"));

    assertEquals(0, chiveOnTarget(fullImport("--file", file,
        "--summary", path("st-import.summary"))));
    assertSameMetadata("db1", "db2");
    Map<String, Object> imported = summary(path("st-import.summary"));
    // The import must count exactly what the export counted, type by type.
    assertEquals(exported.get("currentCounter"), imported.get("currentCounter"));
    assertTrue(new File(path("st/perfLogHiveImport.log")).length() > 0);
  }

  @Test
  public void multithreadedExportAndImport() throws Exception {
    String file = path("mt/export.json");
    assertEquals(0, chive("--export", "--multithreaded", "--file", file, "--summary",
        path("mt-export.summary")));
    assertEquals(0, chiveOnTarget(fullImport("--multithreaded", "--file", file,
        "--summary", path("mt-import.summary"))));
    assertSameMetadata("db1", "db2");
    assertEquals(counter(summary(path("mt-export.summary")), "Table"),
        counter(summary(path("mt-import.summary")), "Table"));

    // The multithreaded import needs the phased order: every database, every table, the index
    // pairs, then partitions and functions, then statistics.
    List<String> kinds = new ArrayList<>();
    // Reads objects until readObject returns null. The object right after an Index is labelled
    // IndexTable, Functions are folded into Partition, and runs of the same kind are merged. For
    // example, Database, Database, Table, Index, Table, Partition, Function, ColumnStatistics
    // collapses to the expected six kinds.
    TProtocol in = ThriftUtils.openExportFile(FileSystem.getLocal(new org.apache.hadoop.conf.Configuration()), file);
    for (TBase<?, ?> o = ThriftUtils.readObject(in); o != null; o = ThriftUtils.readObject(in)) {
      String kind = o.getClass().getSimpleName();
      if (!kinds.isEmpty() && kinds.get(kinds.size() - 1).equals("Index")) {
        kind = "IndexTable";
      } else if (kind.equals("Function")) {
        kind = "Partition";
      }
      if (kinds.isEmpty() || !kinds.get(kinds.size() - 1).equals(kind)) {
        kinds.add(kind);
      }
    }
    in.getTransport().close();
    assertEquals(Arrays.asList("Database", "Table", "Index", "IndexTable", "Partition",
        "ColumnStatistics"), kinds);

    // A dry run drops no target partition that the export lacks.
    addPartition(target, "db1", "t_part", "99");
    assertEquals(0, chiveOnTarget(fullImport("--multithreaded", "--dry-run", "--file", file)));
    assertTrue(target.listPartitionNames("db1", "t_part", (short) -1).contains("ds=99"));
  }

  @Test
  public void singleThreadedFileIsRefusedByMultithreadedImport() throws Exception {
    String file = path("order/export.json");
    // A single-threaded export of db1.t_part alone; the multithreaded import must exit with 1.
    assertEquals(0, chive("--export", "--file", file, "--tables", "db1.t_part"));
    assertEquals(1, chiveOnTarget("--import", "--multithreaded", "--update-partitions",
        "--update-parameters", "--file", file));
  }

  @Test
  public void incrementalExportAndImport() throws Exception {
    assertEquals(0, chive("--export", "--file", path("inc/full.json")));
    assertEquals(0, chiveOnTarget(fullImport("--file", path("inc/full.json"))));
    // The id is taken after the full copy, so only the two changes below fall after it.
    long lastEvent = source.getCurrentNotificationEventId().getEventId();
    addPartition(source, "db1", "t_part", "9");
    source.dropTable("db2", "t_drop");

    String file = path("inc/changes.json");
    assertEquals(0, chive("--export", "--incremental", "--last-event-id", String.valueOf(lastEvent),
        "--file", file, "--summary", path("inc-export.summary")));
    Map<String, Object> exported = summary(path("inc-export.summary"));
    // The incremental summary counts one table and one partition and records a drop, the drop of
    // db2.t_drop.
    assertEquals(1, counter(exported, "Table"));
    assertEquals(1, counter(exported, "Partition"));
    assertEquals(Boolean.TRUE, exported.get("hasDropInfo"));
    // Events after lastEvent were consumed, so the last successful id must pass it.
    assertTrue(((Number) exported.get("lastSuccessfulEventId")).longValue() > lastEvent);
    assertEquals(0, chiveOnTarget(fullImport("--incremental", "--file", file)));
    // Also checks that t_drop is gone from db2 on the target.
    assertSameMetadata("db1", "db2");
  }

  @Test
  public void importOptions() throws Exception {
    String file = path("opt/export.json");
    // The --tables value db1, with no table part, selects the whole database.
    assertEquals(0, chive("--export", "--file", file, "--tables", "db1"));
    assertEquals(0, chiveOnTarget(fullImport("--file", file)));
    // Only the path parts are compared, so a scheme difference does not matter. ds=1 must now lie
    // under tgtwh rather than the source warehouse.
    assertEquals(new Path(path("tgtwh") + "/db1.db/t_part/ds=1").toUri().getPath(),
        new Path(target.getPartition("db1", "t_part", Collections.singletonList("1")).getSd()
            .getLocation()).toUri().getPath());

    // The target now differs in three ways: an extra partition ds=99, an extra index on t_part and
    // a missing t_plain. A dry run must leave all three.
    addPartition(target, "db1", "t_part", "99");
    Table idxTable = table("db1", "extra_idx_tbl", false);
    idxTable.setTableType(TableType.INDEX_TABLE.name());
    target.createIndex(new Index("extra", "org.apache.hadoop.hive.ql.index.compact.CompactIndexHandler",
        "db1", "t_part", 0, 0, "extra_idx_tbl", idxTable.getSd().deepCopy(), new HashMap<>(), true), idxTable);
    target.dropTable("db1", "t_plain", false, true);
    assertEquals(0, chiveOnTarget(fullImport("--dry-run", "--file", file)));
    assertEquals(source.listPartitionNames("db1", "t_part", (short) -1).size() + 1,
        target.listPartitionNames("db1", "t_part", (short) -1).size());
    // The source has no index on t_part, so this single index is the extra one.
    assertEquals(1, target.listIndexes("db1", "t_part", (short) -1).size());
    assertFalse(target.tableExists("db1", "t_plain"));

    // With --delete-missing, the extras are removed and t_plain is restored, so db1 matches the
    // source.
    assertEquals(0, chiveOnTarget(fullImport("--delete-missing", "--file", file)));
    assertSameMetadata("db1");
  }

  @Test
  public void impalaFunctionsGoThroughTheCatalog() throws Exception {
    String file = path("impala/export.json");
    // Export reads functions from the seeded catalog; the summary's "functions" maps db1 to
    // ["ifn(INT)"].
    String catalogAddr = "127.0.0.1:" + catalog.getPort();
    assertEquals(0, chive("--export", "--file", file, "--tables", "db1", "--summary",
        path("impala.summary"), "--impala-catalog", catalogAddr));
    assertEquals(Collections.singletonMap("db1", Collections.singletonList("ifn(INT)")),
        summary(path("impala.summary")).get("functions"));

    // A fresh, empty catalog stands as the import side, stopped in finally. It must end up with
    // exactly the one function at its seeded location.
    CatalogServer targetCatalog = new CatalogServer();
    targetCatalog.serve(0);
    try {
      assertEquals(0, chiveOnTarget(fullImport("--file", file,
          "--impala-catalog", "127.0.0.1:" + targetCatalog.getPort())));
      List<TFunction> fns = targetCatalog.GetFunctions(new TGetFunctionsRequest().setDb_name("db1"))
          .getFunctions();
      assertEquals(1, fns.size());
      assertEquals("/udfs/ifn.jar", fns.get(0).getHdfs_location());
    } finally {
      targetCatalog.stop();
    }
  }

  @Test
  public void badCommandLineAndMissingTables() throws Exception {
    // Status 64 for a missing --file, for both --export and --import, and for --max-partitions 0.
    assertEquals(64, chive("--export"));
    assertEquals(64, chive("--export", "--import", "--file", path("x")));
    assertEquals(64, chive("--export", "--file", path("x"), "--max-partitions", "0"));
    String file = path("missing/export.json");
    // A listed table that does not exist gives status 1 unless --ignore-table-not-found is given.
    assertEquals(1, chive("--export", "--file", file, "--tables", "db1.t_plain,db1.nosuch"));
    assertEquals(0, chive("--export", "--file", file, "--tables", "db1.t_plain,db1.nosuch",
        "--ignore-table-not-found", "--multithreaded"));
  }

  @Test
  public void dropPartitionsKeepsThoseTheExportHolds() throws Exception {
    Table t = table("db1", "t_escaped", true);
    source.createTable(t);
    try {
      // The value "a/b=c" holds '/' and '=', so its partition name differs from the raw value.
      // Keeping it checks that matching goes by values, while ds=x and ds=y are dropped.
      for (String ds : Arrays.asList("a/b=c", "x", "y")) {
        addPartition(source, "db1", "t_escaped", ds);
      }
      DropPartition.dropPartitions(source, "db1", "t_escaped",
          source.listPartitionNames("db1", "t_escaped", (short) -1),
          Collections.singleton(Collections.singletonList("a/b=c")));
      List<Partition> left = source.listPartitions("db1", "t_escaped", (short) -1);
      assertEquals(1, left.size());
      assertEquals(Collections.singletonList("a/b=c"), left.get(0).getValues());
    } finally {
      // Removes the table so later tests see the seeded source.
      source.dropTable("db1", "t_escaped");
    }
  }

  /** A table that fails in one database leaves a same-named table of another database whole. */
  @Test
  public void sameNamedTableInAnotherDatabase() throws Exception {
    // db2 has no t_part, so its export fails; db1.t_part keeps its partitions.
    assertEquals(0, chive("--export", "--multithreaded", "--file", path("same/missing.json"),
        "--tables", "db1.t_part,db2.t_part", "--ignore-table-not-found", "--summary",
        path("same-missing.summary")));
    // Only db1.t_part's partitions are counted, because the missing db2.t_part adds none.
    assertEquals(source.listPartitionNames("db1", "t_part", (short) -1).size(),
        counter(summary(path("same-missing.summary")), "Partition"));

    // db2 differs on the target, so its import fails; db1.t_part still gets its partitions.
    source.createTable(table("db2", "t_part", true));
    try {
      String file = path("same/export.json");
      assertEquals(0, chive("--export", "--multithreaded", "--file", file, "--tables",
          "db1.t_part,db2.t_part"));
      // Gives the target a db2 whose description and location differ from the source's.
      target.createDatabase(new Database("db2", "other", path("tgtwh") + "/db2.db", null));
      // The import exits 1 because db2 fails, yet db1.t_part must still match.
      assertEquals(1, chiveOnTarget(fullImport("--multithreaded", "--file", file)));
      assertEquals(source.listPartitionNames("db1", "t_part", (short) -1),
          target.listPartitionNames("db1", "t_part", (short) -1));
    } finally {
      source.dropTable("db2", "t_part");
    }
  }

  /** A database whose table listing is null is exported without tables, the others whole. */
  @Test
  public void nullTableListIsSkipped() throws Exception {
    // Options are built directly; the --file path is where execute() writes.
    ChiveOptions options = new ChiveOptions(new String[] {"--export", "--multithreaded",
        "--file", path("nolist/export.json")});
    JobSummary summary = new JobSummary(options);
    // An anonymous subclass returns null as the table list of db2 only.
    try (MTExporter exporter = new MTExporter(options, summary, null, null) {
      @Override
      protected Collection<String> getTables(String db) throws Exception {
        return "db2".equals(db) ? null : super.getTables(db);
      }
    }) {
      // try-with-resources closes the exporter after execute.
      exporter.execute();
    }
    assertFalse(summary.hasErrors());
    // db2 gets no entry in the summary, and db1 is still counted in full.
    assertFalse(summary.tables.containsKey("db2"));
    assertEquals(source.listPartitionNames("db1", "t_part", (short) -1).size(),
        summary.currentCounter.get(JobSummary.HiveObjectType.Partition).get());
  }

  /** A function created on the target is a SUCCESS; a drop the metastore refuses is no SUCCESS. */
  @Test
  public void createdFunctionAndRefusedDrop() throws Exception {
    // Only the path map matters here; the --file path is never read.
    ChiveOptions options = new ChiveOptions(new String[] {"--import", "--file", path("x"),
        "--path-map", srcWarehouse + "=" + path("tgtwh")});
    JobSummary summary = new JobSummary(options);
    // db1 must exist on the target before the function can be created in it.
    target.createDatabase(new Database("db1", "seeded", path("tgtwh") + "/db1.db", null));
    Function fn = source.getFunction("db1", "incr");
    Cdh53Utils utils = Cdh53Utils.getInstance();
    assertEquals(Importer.Status.SUCCESS, ImportFunction.handleFunction(target, fn,
        utils.getAsHiveFunction(fn), utils, options, summary));

    // A table in db1 makes the database non-empty, so the drop below must throw
    // InvalidOperationException. db1 stays until the next test empties the target.
    target.createTable(table("db1", "t_plain", false));
    try {
      ImportDropInfo.handleDropInfo(target, new DropInfo("db1", null, null), options, summary);
      fail("a database that holds a table was reported dropped");
    } catch (Exception expected) {
      assertTrue(expected instanceof InvalidOperationException);
    }
  }
}
