/*
 * Picks the HBase tables whose full names match the configured regex patterns, finds their
 * existing snapshots that start with the configured prefix (in the cluster, or in a remote
 * directory when one is set), and optionally makes a new snapshot of every matched table. It then
 * prunes old snapshots by each snapshot set's retention count and records every outcome in the
 * shared summary. processSnapshots drives the run: it lists snapshots and tables, initializes the
 * summary, and then takes the local or the remote workflow. Creation tasks report into a blocking
 * queue that the calling thread drains one result per table, and per-table delete or export tasks
 * run on a second pool that the caller waits on with a timeout. Each task opens and closes its own
 * Admin from the shared Connection, while the manager's Admin does the listing and is closed by
 * close().
 */
package com.wellerix.enterprise.bdr.snapshots.hbase;

import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.enterprise.bdr.snapshots.common.SnapshotOptions;
import com.wellerix.enterprise.bdr.snapshots.common.SnapshotSetUtil;
import com.wellerix.enterprise.bdr.snapshots.hbase.util.HBaseSnapshotDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for managing HBase snapshots.
 */
public class HBaseSnapshotSetMgr implements Closeable {
  private static final Logger LOG =
      LoggerFactory.getLogger(HBaseSnapshotSetMgr.class);

  /**
   * 120 * 60 gives 7200, which awaitTermination in runRemoteOpsAndFinalize receives as a count of
   * minutes when no property or configuration value overrides it.
   */
  private static final long DEFAULT_REMOTE_TASKS_TIME_OUT_MINUTES = 120 * 60L;
  /**
   * 5 * 60 gives 300, which deleteLocalSnapshotsAndFinalize passes to awaitTermination as minutes
   * unless overridden.
   */
  private static final long DEFAULT_LOCAL_TASKS_TIME_OUT_MINUTES = 5 * 60L;

  /**
   * Fallback pool sizes, used only when neither a system property nor the HBase configuration
   * supplies the matching key read below.
   */
  @VisibleForTesting
  static final int DEFAULT_REMOTE_TASKS_THREADPOOL_SIZE = 10;

  @VisibleForTesting
  static final int DEFAULT_CREATE_TASKS_THREADPOOL_SIZE = 10;

  @VisibleForTesting
  static final int DEFAULT_DELETE_TASKS_THREADPOOL_SIZE = 5;

  /**
   * Static initializers run in textual order, so this field must stay above the fields that call
   * getPropertyValue; otherwise that method would read a null configuration during class loading.
   */
  @VisibleForTesting
  static Configuration hbConf = HBaseConfiguration.create();

  /**
   * Reads a value from the system properties, falling back to the HBase configuration.
   */
  @VisibleForTesting
  static long getPropertyValue(String key, long defaultValue) {
    // -1 is a sentinel for "not set": an absent or non-numeric system property yields -1, and so
    // does a property explicitly set to -1, and all three fall through to the HBase configuration.
    // Example: -Dcm.snapshot.hbase.local.tasks.timeout=30 gives 30, while leaving it unset gives
    // the configured value or the default 300.
    Long value = Long.getLong(key, -1);
    if (value == -1) {
      value = hbConf.getLong(key, defaultValue);
    }

    return value;
  }

  /**
   * These values are read once, when the class loads, so changing the properties later does not
   * affect a running process.
   */
  private static long REMOTE_TASKS_TIME_OUT_MINUTES = 
      getPropertyValue("cm.snapshot.hbase.remote.tasks.timeout",
          DEFAULT_REMOTE_TASKS_TIME_OUT_MINUTES);

  private static long LOCAL_TASKS_TIME_OUT_MINUTES = 
      getPropertyValue("cm.snapshot.hbase.local.tasks.timeout",
          DEFAULT_LOCAL_TASKS_TIME_OUT_MINUTES);

  /**
   * Ints.checkedCast throws IllegalArgumentException when the long is outside int range, which
   * makes class initialization fail.
   */
  private static int REMOTE_TASKS_THREADPOOL_SIZE = 
      Ints.checkedCast(getPropertyValue("cm.snapshot.remote.tasks.threadpool.size",
          DEFAULT_REMOTE_TASKS_THREADPOOL_SIZE));

  private static int CREATE_TASKS_THREADPOOL_SIZE = 
      Ints.checkedCast(getPropertyValue("cm.snapshot.create.tasks.threadpool.size",
          DEFAULT_CREATE_TASKS_THREADPOOL_SIZE));

  private static int DELETE_TASKS_THREADPOOL_SIZE = 
      Ints.checkedCast(getPropertyValue("cm.snapshot.delete.tasks.threadpool.size",
          DEFAULT_DELETE_TASKS_THREADPOOL_SIZE));

  /**
   * Adapts HBaseSnapshotDescription to the name and creation-time accessors that
   * SnapshotSetUtil.determineSnapshotsToDelete works with.
   */
  private static final SnapshotSetUtil.SnapshotInfoProvider<HBaseSnapshotDescription>
  snapshotInfoProvider =
      new SnapshotSetUtil.SnapshotInfoProvider<HBaseSnapshotDescription>() {

        @Override
        public String getSnapshotName(HBaseSnapshotDescription snapshotDesc) {
          return snapshotDesc.getName();
        }

        @Override
        public long getCreationTime(HBaseSnapshotDescription snapshotDesc) {
          return snapshotDesc.getCreationTime();
        }
      };

  private final SnapshotOptions options;
  /**
   * One compiled regex per configured entity, in the same order as getEntitiesToSnapshot.
   */
  private final Pattern[] tablePatterns;
  private final Connection connection;
  private final Admin hbaseAdmin;
  private final HBaseSnapshotSetMgmtSummary summary;
  private final RemoteSnapshotUtils remoteSnapshotUtils;
  /**
   * Set to true only by the constructor that creates the Connection itself, and close() reads it
   * to decide whether to close the Connection.
   */
  private boolean ownsConnection;

  /**
   * Builds a Connection from the static hbConf and creates RemoteSnapshotUtils only when a remote
   * snapshot directory is configured. Ownership is marked only after the delegated constructor
   * returns.
   */
  public HBaseSnapshotSetMgr(
      SnapshotOptions options, HBaseSnapshotSetMgmtSummary summary) throws Exception {
    this(options, summary, ConnectionFactory.createConnection(hbConf),
        (options.getRemoteSnapshotDir() != null) ? new RemoteSnapshotUtils() : null);
    ownsConnection = true;
  }

  /**
   * Opens the Admin used for listing tables and snapshots. Pattern.compile throws
   * PatternSyntaxException on an invalid entity regex, and an empty entity list leaves no
   * patterns, so no table or snapshot matches.
   */
  public HBaseSnapshotSetMgr(
      SnapshotOptions options, HBaseSnapshotSetMgmtSummary summary,
      Connection connection, RemoteSnapshotUtils remoteSnapshotUtils) throws Exception {
    this.options = options;
    this.summary = summary;
    this.connection = connection;
    this.hbaseAdmin = connection.getAdmin();
    this.remoteSnapshotUtils = remoteSnapshotUtils;

    // All table patterns.
    List<String> entitiesToSnapshot = options.getEntitiesToSnapshot();
    tablePatterns = new Pattern[entitiesToSnapshot.size()];
    for (int i = 0; i < entitiesToSnapshot.size(); i++) {
      tablePatterns[i] = Pattern.compile(entitiesToSnapshot.get(i));
    }
  }

  /**
   * Only the sets flagged createSnapshot are given to SnapshotSetUtil for naming new snapshots,
   * while every set goes into the retention map. Existing snapshots are listed and the summary is
   * initialized before any task starts, so the tasks can record their results against it.
   */
  public void processSnapshots() throws InterruptedException {
    List<String> setsRequiringNewSnapshots = Lists.newArrayList();

    for (SnapshotOptions.SnapshotSet set : options.getSnapshotSets()) {
      if (set.createSnapshot) {
        setsRequiringNewSnapshots.add(set.setName);
      }
    }

    SnapshotSetUtil snapshotSetUtil =
        new SnapshotSetUtil(options.getSnapshotPrefix(), setsRequiringNewSnapshots);

    // Map of table name to its existing snapshots.
    Multimap<String, HBaseSnapshotDescription> existingSnapshots = getSnapshotsToProcess();

    // All tables matching the configured patterns.
    Set<String> tablesToSnapshot = getTablesToSnapshot();

    summary.initializeResults(tablesToSnapshot, existingSnapshots.keySet());

    ImmutableMap.Builder<String, Long> mapBuilder = ImmutableMap.builder();
    for (SnapshotOptions.SnapshotSet set : options.getSnapshotSets()) {
      // ImmutableMap.Builder.build throws IllegalArgumentException if two snapshot sets share a
      // name.
      mapBuilder.put(set.setName, set.numSnapshotsToRetain);
    }

    ImmutableMap<String, Long> setNameToNumToRetain = mapBuilder.build();

    // When no set asks for new snapshots, the workflows skip creation and only prune existing
    // snapshots.
    boolean createSnapshots = !setsRequiringNewSnapshots.isEmpty();

    if (options.getRemoteSnapshotDir() == null) {
      runLocalSnapshotsWorkflow(tablesToSnapshot, snapshotSetUtil,
          createSnapshots, existingSnapshots, setNameToNumToRetain);
    } else {
      runRemoteSnapshotsWorkflow(tablesToSnapshot,
          options.getRemoteSnapshotDir(), snapshotSetUtil,
          createSnapshots, existingSnapshots, setNameToNumToRetain);
    }
  }

  /**
   * Submits one CreateSnapshotTask per table and returns at once, and the queue fills as the tasks
   * finish. shutdown in the finally block refuses new work but lets the submitted tasks run, and
   * the daemon threads do not keep the JVM alive.
   */
  private LinkedBlockingQueue<CreateSnapshotResult> startCreatingSnapshots(
      Set<String> tablesToSnapshot, SnapshotSetUtil snapshotSetUtil) {
    LinkedBlockingQueue<CreateSnapshotResult>  resultQueue =
        new LinkedBlockingQueue<CreateSnapshotResult>();
    ExecutorService executor =
        Executors.newFixedThreadPool(CREATE_TASKS_THREADPOOL_SIZE,
            new ThreadFactoryBuilder()
            .setNameFormat(HBaseSnapshotSetMgr.class.getSimpleName() + "-create-%d")
            .setDaemon(true)
            .build());

    try {
      for (String tableName : tablesToSnapshot) {
        // Only the name generation sees the namespace separator replaced, for example "ns:orders"
        // becomes "ns.orders", while the task still gets "ns:orders" as the table to snapshot.
        String snapshotName = snapshotSetUtil.generateSnapshotName(tableName.replace(':', '.'));
        executor.submit(new CreateSnapshotTask(connection, tableName, snapshotName, resultQueue));
      }
    } finally {
      executor.shutdown();
    }

    return resultQueue;
  }

  /**
   * Runs the snapshot creation workflow for local snapshots.
   *
   * @param tablesToProcess Name of tables to process, some of which may already have snapshots
   *     and some of which may not have any snapshots at all.
   * @param snapshotSetUtil Utility class for handling snapshot sets.
   * @param createSnapshots Whether new snapshots need to be created or not, based on whether
   *     there is atleast one snapshot set for which we need to create new snapshots.
   * @param existingSnapshots Multimap of existing snapshots for tables to process.
   * @param setNameToNumToRetain setName->numToRetain map.
   * @throws InterruptedException
   */
  private void runLocalSnapshotsWorkflow(
      Set<String> tablesToProcess,
      SnapshotSetUtil snapshotSetUtil,
      boolean createSnapshots,
      Multimap<String, HBaseSnapshotDescription> existingSnapshots,
      ImmutableMap<String, Long> setNameToNumToRetain)
          throws InterruptedException {

    if (createSnapshots) {
      LinkedBlockingQueue<CreateSnapshotResult> newSnapshotsQueue =
          startCreatingSnapshots(tablesToProcess, snapshotSetUtil);

      // The loop below needs exactly this many results; an empty table set skips it entirely.
      int expectedSnapshots = tablesToProcess.size();

      for (int i = 0; i < expectedSnapshots; i++) {
        // take() blocks until a result arrives. The loop relies on every create task adding
        // exactly one result, success or error (also when getAdmin fails in SnapshotTaskBase.run),
        // so it takes exactly tablesToProcess.size() results.
        CreateSnapshotResult result = newSnapshotsQueue.take();

        if (result.error != null) {
          summary.addSnapshotCreationError(
              result.tableName, result.snapshotName, ApiHBaseSnapshot.Storage.LOCAL, result.error);
        } else {
          summary.addCreatedSnapshot(
              result.tableName, result.snapshotName,  ApiHBaseSnapshot.Storage.LOCAL);
          // The successful snapshot joins the table's existing ones with creation time
          // Long.MAX_VALUE, later than any listed snapshot. A table that had no snapshots now
          // gains a key, so it is handled by a delete task instead of being marked processed
          // directly. Failed creations add nothing.
          existingSnapshots.put(result.tableName,
              createSnapshotDesc(result.tableName, result.snapshotName));
        }
      }
    }

    deleteLocalSnapshotsAndFinalize(tablesToProcess, snapshotSetUtil,
        existingSnapshots, setNameToNumToRetain);
  }

  /**
   * Starts one delete task per table key in the multimap, which can include tables that match the
   * patterns but were not listed as existing tables. Tables with no snapshots are marked processed
   * on the calling thread. The caller then blocks until the pool drains or the local timeout
   * expires.
   */
  private void deleteLocalSnapshotsAndFinalize(
      Set<String> tablesToProcess,
      SnapshotSetUtil snapshotSetUtil,
      Multimap<String, HBaseSnapshotDescription> existingSnapshots,
      ImmutableMap<String, Long> setNameToNumToRetain) throws InterruptedException {

    ExecutorService executor =
        Executors.newFixedThreadPool(DELETE_TASKS_THREADPOOL_SIZE,
            new ThreadFactoryBuilder()
            .setNameFormat(HBaseSnapshotSetMgr.class.getSimpleName() + "-delete-%d")
            .setDaemon(true)
            .build());

    try {
      for (Map.Entry<String, Collection<HBaseSnapshotDescription>> entry :
        existingSnapshots.asMap().entrySet()) {
        executor.submit(createLocalDeleteAndFinalizeTask(
            entry.getKey(), entry.getValue(), setNameToNumToRetain, snapshotSetUtil));
      }

      // Handle tables that do not yet have snapshots.
      for (String table : tablesToProcess) {
        if (!existingSnapshots.containsKey(table)) {
          summary.addProcessedTable(table);
        }
      }
    } finally {
      executor.shutdown();
    }

    if (!executor.awaitTermination(LOCAL_TASKS_TIME_OUT_MINUTES, TimeUnit.MINUTES)) {
      // After this exception the remaining tasks keep running on their daemon threads, because
      // shutdown does not interrupt them.
      throw new RuntimeException("Timed out waiting for delete of local snapshots");
    }
  }

  private Runnable createLocalDeleteAndFinalizeTask(
      String tableName,
      Collection<HBaseSnapshotDescription> existingSnapshots,
      ImmutableMap<String, Long> setNameToNumToRetain,
      SnapshotSetUtil snapshotSetUtil) {

    // The wrapper is a read-only view over the multimap's live collection, not a copy, so the task
    // cannot change the multimap through it.
    existingSnapshots = Collections.unmodifiableCollection(existingSnapshots);

    return new LocalDeleteAndFinalizeTask(
        connection, snapshotSetUtil, summary,
        tableName, existingSnapshots, setNameToNumToRetain);
  }

  /**
   * Creation starts before the remote pool exists, so local snapshots are being made while the
   * remote tasks for other tables are already submitted.
   */
  private void runRemoteSnapshotsWorkflow(
      Set<String> tablesToProcess,
      String remoteSnapshotDir,
      SnapshotSetUtil snapshotSetUtil,
      boolean createSnapshots,
      Multimap<String, HBaseSnapshotDescription> existingRemoteSnapshots,
      ImmutableMap<String, Long> setNameToNumToRetain)
          throws InterruptedException {

    LinkedBlockingQueue<CreateSnapshotResult> newSnapshotsQueue =
        (createSnapshots) ? startCreatingSnapshots(tablesToProcess, snapshotSetUtil) : null;

    runRemoteOpsAndFinalize(tablesToProcess, remoteSnapshotDir, newSnapshotsQueue,
        snapshotSetUtil, existingRemoteSnapshots, setNameToNumToRetain);
  }

  /**
   * Every table gets exactly one export or delete task: tables with remote snapshots that are not
   * in tablesToProcess get one up front, and each table in tablesToProcess gets one when its
   * creation result arrives. That task records the table as processed. Without creation, this
   * method falls back to the same split as the local workflow.
   */
  private void runRemoteOpsAndFinalize(
      Set<String> tablesToProcess,
      String remoteSnapshotDir,
      LinkedBlockingQueue<CreateSnapshotResult> newSnapshotsQueue,
      SnapshotSetUtil snapshotSetUtil,
      Multimap<String, HBaseSnapshotDescription> existingRemoteSnapshots,
      ImmutableMap<String, Long> setNameToNumToRetain) throws InterruptedException {

    ExecutorService executor =
        Executors.newFixedThreadPool(REMOTE_TASKS_THREADPOOL_SIZE,
            new ThreadFactoryBuilder()
            .setNameFormat(HBaseSnapshotSetMgr.class.getSimpleName() + "-export-%d")
            .setDaemon(true)
            .build());

    try {
      if (newSnapshotsQueue != null)  {

        // new + existing records.
        for (Map.Entry<String, Collection<HBaseSnapshotDescription>> entry :
          existingRemoteSnapshots.asMap().entrySet()) {
          // Process exisiting snapshots for tables not being processed in this batch.
          if (!tablesToProcess.contains(entry.getKey())) {
            executor.submit(createRemoteOpsAndFinalizeTask(
                entry.getKey(), null, remoteSnapshotDir,
                entry.getValue(), setNameToNumToRetain, snapshotSetUtil));
          }
        }

        // Here we learn about new snapshots -- every new snapshot should be matched with its
        // corresponding existing snapshots, if there are any.
        int expectedSnapshots = tablesToProcess.size();

        for (int i = 0; i < expectedSnapshots; i++) {
          // Blocks until the next creation result arrives, in completion order rather than table
          // order.
          CreateSnapshotResult result = newSnapshotsQueue.take();

          String newSnapshotName = null;

          // A failed creation still submits a task, with a null snapshot name, so the table's
          // existing remote snapshots are pruned and the table is marked processed. The error is
          // recorded against LOCAL storage because the snapshot was never made locally.
          if (result.error != null) {
            summary.addSnapshotCreationError(
                result.tableName, result.snapshotName, ApiHBaseSnapshot.Storage.LOCAL, result.error);
          } else {
            newSnapshotName = result.snapshotName;
          }

          // ArrayListMultimap.get returns an empty collection, never null, for a table with no
          // remote snapshots.
          executor.submit(createRemoteOpsAndFinalizeTask(
              result.tableName, newSnapshotName, remoteSnapshotDir,
              existingRemoteSnapshots.get(result.tableName),
              setNameToNumToRetain, snapshotSetUtil));
        }
      } else { // only existing records.
        for (Map.Entry<String, Collection<HBaseSnapshotDescription>> entry :
          existingRemoteSnapshots.asMap().entrySet()) {
          executor.submit(createRemoteOpsAndFinalizeTask(
              entry.getKey(), null, remoteSnapshotDir,
              entry.getValue(), setNameToNumToRetain, snapshotSetUtil));
        }

        // Handle tables that do not yet have snapshots.
        for (String table : tablesToProcess) {
          if (!existingRemoteSnapshots.containsKey(table)) {
            summary.addProcessedTable(table);
          }
        }
      }
    } finally {
      executor.shutdown();
    }

    // On timeout the caller gets an exception while any unfinished export tasks continue on their
    // threads.
    if (!executor.awaitTermination(REMOTE_TASKS_TIME_OUT_MINUTES, TimeUnit.MINUTES)) {
      throw new RuntimeException("Timed out waiting for tasks of remote snapshots");
    }
  }

  /**
   * A null localSnapshotName means the task has nothing to export and only prunes the remote
   * snapshots.
   */
  private Runnable createRemoteOpsAndFinalizeTask(
      String tableName,
      String localSnapshotName,
      String remoteSnapshotDir,
      Collection<HBaseSnapshotDescription> existingRemoteSnapshots,
      ImmutableMap<String, Long> setNameToNumToRetain,
      SnapshotSetUtil snapshotSetUtil) {

    existingRemoteSnapshots = Collections.unmodifiableCollection(existingRemoteSnapshots);

    return new ExportDeleteAndFinalizeTask(
        connection, remoteSnapshotUtils, snapshotSetUtil, summary, tableName,
        existingRemoteSnapshots, setNameToNumToRetain, localSnapshotName, remoteSnapshotDir);
  }

  private static HBaseSnapshotDescription createSnapshotDesc(String tableName, String snapshotName) {
    // Long.MAX_VALUE as the creation time makes the new snapshot later than any snapshot listed
    // from storage.
    return new HBaseSnapshotDescription(snapshotName, tableName, Long.MAX_VALUE);
  }

  /**
   * matches() requires the whole table name to match, so the pattern "orders" does not accept
   * "ns:orders". The loop returns on the first matching pattern and returns false when there are
   * no patterns.
   */
  private boolean doesTableNameMatchAnyPattern(String tableName) {
    for (Pattern pattern : tablePatterns) {
      if (pattern.matcher(tableName).matches()) {
        return true;
      }
    }

    return false;
  }

  private Set<String> getTablesToSnapshot() {
    HTableDescriptor[] allTables;
    try {
      allTables = hbaseAdmin.listTables();
    } catch (IOException e) {
      LOG.error("Error listing hbase tables: {}", e.getMessage());
      // Throwables.propagate wraps the checked IOException in a RuntimeException, so
      // processSnapshots fails without declaring IOException.
      throw Throwables.propagate(e);
    }

    Set<String> matchedTables = Sets.newHashSet();
    for (HTableDescriptor table : allTables) {
      String tableName = table.getNameAsString();
      if (doesTableNameMatchAnyPattern(tableName)) {
        matchedTables.add(tableName);
      }
    }
    return matchedTables;
  }

  /**
   * In remote mode snapshots come from the remote directory, and otherwise from the cluster's own
   * snapshot list. Only snapshots whose name starts with the prefix and whose table matches a
   * pattern are kept, grouped by table name.
   */
  private Multimap<String, HBaseSnapshotDescription> getSnapshotsToProcess() {
    String remoteSnapshotsDir = options.getRemoteSnapshotDir();
    Collection<HBaseSnapshotDescription> allSnapshots;
    try {
      allSnapshots = (remoteSnapshotsDir != null)
          ? remoteSnapshotUtils.listSnapshots(
              hbaseAdmin.getConfiguration(), remoteSnapshotsDir).values()
          : RemoteSnapshotUtils.getHBaseSnapshotDescriptions(hbaseAdmin.listSnapshots());
    } catch (IOException e) {
      LOG.error("Error listing HBase snapshots: {}", e.getMessage());
      throw Throwables.propagate(e);
    }

    Multimap<String, HBaseSnapshotDescription> multimap = ArrayListMultimap.create();
    for (HBaseSnapshotDescription snapshot : allSnapshots) {
      if (snapshot.getName().startsWith(options.getSnapshotPrefix()) &&
          doesTableNameMatchAnyPattern(snapshot.getTableName())) {
        multimap.put(snapshot.getTableName(), snapshot);
      }
    }

    return multimap;
  }

  @Override
  public void close() {
    // The shared Admin is closed here, and the Connection only when the constructor created it; a
    // Connection passed in stays open for its owner.
    if (hbaseAdmin != null) {
      try {
        hbaseAdmin.close();
      } catch (IOException e) {
        LOG.error("Error closing 'Admin' instance.", e);
      }
    }
    // ownsConnection stays false for instances built with a supplied Connection.
    if (ownsConnection) {
      try {
        connection.close();
      } catch (IOException e) {
        LOG.error("Error closing 'Connection' instance.", e);
      }
    }
  }

  /**
   * Base class for tasks that run snapshot operations with their own Admin instance.
   */
  private static abstract class SnapshotTaskBase implements Runnable {
    private final Connection connection;
    private final RemoteSnapshotUtils remoteSnapshotUtils;

    /**
     * Null until run() builds it, so subclasses may call getSnapshotOps only from runImpl.
     */
    private SnapshotOperations snapshotOps;
    private Admin hbaseAdmin;

    public SnapshotTaskBase(Connection connection, RemoteSnapshotUtils remoteSnapshotUtils) {
      this.connection = connection;
      this.remoteSnapshotUtils = remoteSnapshotUtils;
    }

    protected SnapshotOperations getSnapshotOps() {
      return snapshotOps;
    }

    /**
     * Final, so no subclass can skip closing the per-task Admin.
     */
    @Override
    public final void run() {
      try {
        // Each task opens its own Admin from the shared Connection and closes it in the finally
        // block below. A getAdmin failure is passed to adminFailed and rethrown before runImpl.
        this.hbaseAdmin = connection.getAdmin();
      } catch (Exception e) {
        adminFailed(e);
        // The rethrow also skips the finally block below, which would otherwise call close on a
        // null Admin.
        throw new RuntimeException(e);
      }

      try {
        this.snapshotOps = new SnapshotOperations(hbaseAdmin, remoteSnapshotUtils);

        runImpl();
      } finally {
        try {
          this.hbaseAdmin.close();
        } catch (IOException e) {
            LOG.error("Error closing 'Admin' instance.", e);
        }
      }
    }

    protected abstract void runImpl();

    /** Called when the task gets no Admin, so runImpl does not run. */
    protected void adminFailed(Exception e) {}
  }

  /**
   * Passes a null RemoteSnapshotUtils because creation only touches the local cluster. Every path
   * adds exactly one CreateSnapshotResult to the queue, and the workflow loops count on that.
   */
  private static class CreateSnapshotTask extends SnapshotTaskBase {
    private final String tableName;
    private final String snapshotName;
    private final LinkedBlockingQueue<CreateSnapshotResult>  resultQueue;

    public CreateSnapshotTask(
        Connection connection, String tableName, String snapshotName,
        LinkedBlockingQueue<CreateSnapshotResult> resultQueue) {
      super(connection, null);

      this.tableName = tableName;
      this.snapshotName = snapshotName;
      this.resultQueue = resultQueue;
    }

    @Override
    protected void runImpl() {
      try {
        getSnapshotOps().createSnapshot(tableName, snapshotName);
        resultQueue.add(new CreateSnapshotResult(tableName, snapshotName, null));
      } catch (Exception e) {
        resultQueue.add(new CreateSnapshotResult(tableName, snapshotName, e));
      }
    }

    @Override
    protected void adminFailed(Exception e) {
      // Reports the Admin failure as a creation error, so the waiting loop still receives this
      // table's single result.
      resultQueue.add(new CreateSnapshotResult(tableName, snapshotName, e));
    }
  }

  private static abstract class DeleteTaskBase extends SnapshotTaskBase {
    protected final HBaseSnapshotSetMgmtSummary summary;
    protected final String tableName;
    protected final Collection<HBaseSnapshotDescription> existingSnapshots;
    protected final ImmutableMap<String, Long> setNameToNumToRetain;
    protected final SnapshotSetUtil snapshotSetUtil;

    public DeleteTaskBase(
        Connection connection,
        RemoteSnapshotUtils remoteSnapshotUtils,
        SnapshotSetUtil snapshotSetUtil,
        HBaseSnapshotSetMgmtSummary summary,
        String tableName,
        Collection<HBaseSnapshotDescription> existingSnapshots,
        ImmutableMap<String, Long> setNameToNumToRetain) {

      super(connection, remoteSnapshotUtils);

      this.snapshotSetUtil = snapshotSetUtil;
      this.summary = summary;
      this.tableName = tableName;
      this.existingSnapshots = existingSnapshots;
      this.setNameToNumToRetain = setNameToNumToRetain;
    }

    /**
     * determineSnapshotsToDelete decides from the set retention counts which names to drop. Each
     * deletion runs on its own: a failure is recorded in the summary and the loop moves on. A
     * non-null remoteSnapshotDir selects remote deletion and REMOTE_S3 as the recorded storage,
     * and null selects LOCAL.
     */
    protected void deleteExcessSnapshots(
        Collection<HBaseSnapshotDescription> snapshots,
        String remoteSnapshotDir) {

      List<String> snapshotsToDelete =
          snapshotSetUtil.determineSnapshotsToDelete(
              snapshots, setNameToNumToRetain, HBaseSnapshotSetMgr.snapshotInfoProvider);

      for (String snapshotToDelete : snapshotsToDelete) {
        try {
          getSnapshotOps().deleteSnapshot(tableName, snapshotToDelete, remoteSnapshotDir);
          summary.addDeletedSnapshot(tableName, snapshotToDelete, (remoteSnapshotDir != null)
              ? ApiHBaseSnapshot.Storage.REMOTE_S3
              : ApiHBaseSnapshot.Storage.LOCAL);
        } catch (Exception e) {
          summary.addSnapshotDeletionError(tableName, snapshotToDelete,
              (remoteSnapshotDir != null)
                  ? ApiHBaseSnapshot.Storage.REMOTE_S3
                  : ApiHBaseSnapshot.Storage.LOCAL, e);
        }
      }
    }
  }

  /**
   * Task to delete old snapshots based on settings for local snapshots.
   */
  private static class LocalDeleteAndFinalizeTask extends DeleteTaskBase {

    public LocalDeleteAndFinalizeTask(
        Connection connection,
        SnapshotSetUtil snapshotSetUtil,
        HBaseSnapshotSetMgmtSummary summary,
        String tableName,
        Collection<HBaseSnapshotDescription> existingSnapshots,
        ImmutableMap<String, Long> setNameToNumToRetain) {
      super(connection, /*remoteSnapshotUtils=*/ null,
          snapshotSetUtil, summary, tableName, existingSnapshots, setNameToNumToRetain);
    }

    @Override
    protected void runImpl() {
      // The table is marked processed whether or not its deletions succeeded.
      deleteExcessSnapshots(existingSnapshots, /*remoteSnapshotDir=*/ null);
      summary.addProcessedTable(tableName);
    }
  };

  /**
   * Task to copy a new snapshot to a remote location and delete old snapshots based on settings
   * for remote snapshots. The new snapshot is moved to the remote location before we attempt to
   * delete old remote snapshots.
   */
  private static class ExportDeleteAndFinalizeTask extends DeleteTaskBase {

    private final String snapshotName;
    private final String remoteSnapshotDir;

    public ExportDeleteAndFinalizeTask(
        Connection connection,
        RemoteSnapshotUtils remoteSnapshotUtils,
        SnapshotSetUtil snapshotSetUtil,
        HBaseSnapshotSetMgmtSummary summary,
        String tableName,
        Collection<HBaseSnapshotDescription> existingSnapshots,
        ImmutableMap<String, Long> setNameToNumToRetain,
        String snapshotName,
        String remoteSnapshotDir) {

      super(connection, remoteSnapshotUtils, snapshotSetUtil,
          summary, tableName, existingSnapshots, setNameToNumToRetain);

      this.snapshotName = snapshotName;
      this.remoteSnapshotDir = remoteSnapshotDir;
    }

    @Override
    protected void runImpl() {
      exportAndDeleteSnapshots();
      summary.addProcessedTable(tableName);
    }

    /**
     * If the export succeeds, the new snapshot is added with creation time Long.MAX_VALUE so
     * retention counts it among the remote snapshots. If the export fails, or there is no new
     * snapshot, only the existing remote snapshots are pruned.
     */
    private void exportAndDeleteSnapshots() {
      Collection<HBaseSnapshotDescription> tblSnapshots = this.existingSnapshots;

      if (snapshotName != null) {
        if (moveSnapshot()) {
          HBaseSnapshotDescription newSnapshot =
              new HBaseSnapshotDescription(snapshotName, tableName, Long.MAX_VALUE);

          ImmutableList.Builder<HBaseSnapshotDescription> builder = ImmutableList.builder();
          tblSnapshots = builder.addAll(tblSnapshots).add(newSnapshot).build();
        }
      }

      this.deleteExcessSnapshots(tblSnapshots, remoteSnapshotDir);
    }

    /**
     * The local copy is deleted only after a successful export. Outcomes: export and delete
     * succeed, so only a REMOTE_S3 creation is recorded; export succeeds but delete fails, so a
     * LOCAL deletion error and a LOCAL creation are added; export fails, so a REMOTE_S3 creation
     * error and a LOCAL creation are recorded. The return value is the export result only.
     */
    private boolean moveSnapshot() {
      boolean exported;

      try {
        getSnapshotOps().exportSnapshot(tableName, snapshotName, remoteSnapshotDir);
        summary.addCreatedSnapshot(tableName, snapshotName,  ApiHBaseSnapshot.Storage.REMOTE_S3);
        exported = true;
      } catch (Exception e) {
        exported = false;
        summary.addSnapshotCreationError(
            tableName, snapshotName, ApiHBaseSnapshot.Storage.REMOTE_S3, e);
      }

      boolean localSnapshotDeleted = false;
      if (exported) {
        try {
          getSnapshotOps().deleteSnapshot(tableName, snapshotName, null);
          localSnapshotDeleted = true;
        } catch (Exception e) {
          summary.addSnapshotDeletionError(tableName, snapshotName, ApiHBaseSnapshot.Storage.LOCAL, e);
        }
      }

      // When the local snapshot still exists, because the export or the local delete failed, it is
      // reported as a created LOCAL snapshot.
      if (!localSnapshotDeleted) {
        summary.addCreatedSnapshot(tableName, snapshotName, ApiHBaseSnapshot.Storage.LOCAL);
      }

      return exported;
    }
  };

  /**
   * Carries one creation outcome from a create task to the workflow thread, where a null error
   * means success.
   */
  private static class CreateSnapshotResult {
    public final String tableName;
    public final String snapshotName;
    public final Exception error;

    CreateSnapshotResult(String tableName, String snapshotName, Exception error) {
      this.tableName = tableName;
      this.snapshotName = snapshotName;
      this.error = error;
    }
  }
}
