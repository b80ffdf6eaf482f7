/*
 * Replays a metastore export file onto the target by reading it one object at a time and handing
 * each object to an import task on a thread pool. The work runs in phases: databases, then tables,
 * then indexes (outside CDH7 contexts), then partitions and functions, then column statistics or
 * drop records, and finally cleanup drops. After each phase the caller blocks in
 * waitForTaskCompletion until the completed count catches up with submittedTasks. That wait also
 * collects failed databases and tables, so later objects that depend on them are skipped. The
 * partition values and index names gathered per table become the keep-sets passed to the cleanup
 * drop tasks.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.impala.CatalogServiceClient;
import com.wellerix.enterprise.chive.impala.ImportImpalaMetaData;
import com.wellerix.enterprise.chive.shaded.commons.lang.StringUtils;
import com.wellerix.impala.thrift.TFunction;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.ColumnStatistics;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.Index;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class MTImporter extends ChiveTask {

    /**
     * Created at the start of execute; every handler dereferences it, so the handlers can only run
     * inside execute.
     */
    private ImporterStats importerStats;
    /**
     * Counts every task handed to the completion service through submitTask; waitForTaskCompletion
     * waits until its own completed counter reaches this value. Reset to zero on each execute.
     */
    private AtomicLong submittedTasks;

    /**
     * Result each task returns through the completion service; waitForTaskCompletion compares type
     * with the simple class names ImportDatabase and ImportTable to decide which failures to
     * record.
     */
    public static class ImportStatus {
        private ChiveUtils.HiveObjectInfo hiveInfo;
        private String type;
        private Importer.Status status;

        public ImportStatus(ChiveUtils.HiveObjectInfo hiveInfo, String type,
                            Importer.Status status) {
            this.hiveInfo = hiveInfo;
            this.type = type;
            this.status = status;
        }

        public ChiveUtils.HiveObjectInfo getHiveInfo() {
            return hiveInfo;
        }

        public String getType() {
            return type;
        }

        public Importer.Status getStatus() {
            return status;
        }
    }

    MTImporter(ChiveOptions options, JobSummary summary) throws MetaException {
        super(options, summary);
    }

    @VisibleForTesting
    public MTImporter(ChiveOptions options, JobSummary summary,
                      IMetaStoreClient metaStore, CatalogServiceClient impalaCatSvc)
            throws IOException, MetaException {
        super(options, summary, metaStore, impalaCatSvc);
    }

    /**
     * Loops until ThriftUtils.readObject returns without an unsupported-type exception, so the
     * caller only ever sees supported objects; execute treats a null result as the end of the
     * stream. An unsupported function is simply skipped. An unsupported index is always followed
     * by its table in the stream, so that table is read and discarded here to keep the reader
     * aligned; anything other than a Table at that point is an ordering error.
     */
    static TBase<?, ?> readNextSupportedObject(TProtocol protocol) throws TException {
        TBase<?, ?> next = null;
        boolean supported = false;
        while(!supported) {
            try {
                next = ThriftUtils.readObject(protocol);
                supported = true;
            } catch (ThriftUtils.HmsApiIndexNotSupportedException newHmsIndexExc) {
                System.err.println("In " + MTImporter.class.getSimpleName()
                        + ", hive.metastore.api.Index object is not supported");
                //Read one more object (Table) to get in sync.
                try {
                    TBase<?, ?> rawTable = ThriftUtils.readObject(protocol);
                    if (! (rawTable instanceof Table)) {
                        throw new IllegalStateException("Missing table for index in export file, found: "
                                + rawTable.getClass().getSimpleName());
                    }
                } catch (ThriftUtils.HmsApiIndexNotSupportedException hmsApiIndexEx) {
                    // An index must be followed by its table, never by another index.
                    throw new IllegalStateException("Missing table for index in export file, got index. ");
                } catch (ThriftUtils.HiveFunctionNotSupportedException hiveFuncExc) {
                    throw new IllegalStateException("Missing table for index in export file, got function. ");
                }
            } catch (ThriftUtils.HiveFunctionNotSupportedException hiveFunctionNotSupported) {
                //Read the next object
                System.err.println("In " + MTImporter.class.getSimpleName()
                        + ", Hive Function object is not supported");
            }
        }
        return next;
    }

    @Override
    public void execute() throws IOException {
        TProtocol protocol = null;
        try {
            // The protocol is closed in the finally block whether or not the import succeeds.
            protocol = ThriftUtils.openExportFile(options.getFileSystem(), options.getExportFile());
            Path exportFile = new Path(options.getExportFile());

            // The performance log is kept next to the export file, in its parent directory.
            importerStats = new ImporterStats(exportFile.getParent().toString(),
                    options.getFileSystem(), options.isDryRun());
            importerStats.startPerfMeasure();

            boolean ignoredImpalaMetadata = false;
            // Keyed by each imported table; holds the partition value lists seen in the file,
            // which cleanupPartitions uses as the set of partitions to keep.
            Map<ChiveUtils.HiveObjectInfo, Set<List<String>>> tableParts = Maps.newHashMap();
            // Index names seen per table, used the same way by cleanupIndices.
            Map<ChiveUtils.HiveObjectInfo, Set<String>> tableIndices = Maps.newHashMap();
            // Filled by waitForTaskCompletion with names of databases and tables whose import
            // failed, so dependent objects are skipped. Tables are keyed by "db.table".
            Set<String> failedOrIgnoredDbs = Sets.newHashSet();
            Set<String> failedOrIgnoredTables = Sets.newHashSet();

            ThreadPoolExecutor exe = createThreadPool();
            ExecutorCompletionService<ImportStatus> ecs =
                    new ExecutorCompletionService<>(exe);

            // Static task setup must happen before the first task is submitted, because the tasks
            // run on pool threads and share this configuration.
            ImportTask.initialize(options, summary, this);
            ImportTask.setMetastoreLocal(metastore);
            AtomicLong completedTasks = new AtomicLong(0L);
            // A fresh counter for this run; submitTask and waitForTaskCompletion both run on this
            // thread, so reading it between phases gives a consistent total.
            submittedTasks = new AtomicLong(0L);
            try {
                // Each phase loop stops at the first object of another type and leaves it in next,
                // so the following phase starts from that object without re-reading it.
                TBase<?, ?> next = readNextSupportedObject(protocol);

                while (next != null) {
                    if (next instanceof Database) {
                        handleDatabase(next, ecs);
                    } else {
                        break;
                    }
                    next = readNextSupportedObject(protocol);
                }
                // All databases must exist before any table is created; failed database names land
                // in failedOrIgnoredDbs and make handleTable skip their tables.
                waitForTaskCompletion(exe, ecs, completedTasks, failedOrIgnoredDbs);

                // next should be Table here
                while (next != null) {
                    if (next instanceof Table) {
                        handleTable(next, tableParts, tableIndices,
                                failedOrIgnoredDbs, failedOrIgnoredTables, ecs);
                    } else {
                        break;
                    }
                    next = readNextSupportedObject(protocol);
                }
                // Wait here so that all tables are imported before moving on to index and partitions
                waitForTaskCompletion(exe, ecs, completedTasks, failedOrIgnoredTables);

                // Indexes are only processed outside a CDH7 context; there, the partition loop
                // below starts straight after the tables.
                if(!VersionChecker.isContextCdh7()) {
                    // next should be Index here
                    while (next != null) {
                        if (next instanceof Index) {
                            handleIndex(protocol, next, tableIndices, failedOrIgnoredTables, ecs);
                        } else {
                            break;
                        }
                        next = readNextSupportedObject(protocol);
                    }

                    // Wait for all indexes to complete before moving on to partitions
                    // This is needed only for CDH < 7.x
                    waitForTaskCompletion(exe, ecs, completedTasks, null);
                }

                // next should be Partition, other objects, Column Stats, DropInfo or EOF here
                while (next != null &&
                        !(next instanceof ColumnStatistics) &&
                        !(next instanceof DropInfo)) {
                    if (next instanceof Partition) {
                        handlePartition(next, tableParts, failedOrIgnoredTables, ecs);
                    } else if (ThriftUtils.isHiveFunction(next)) {
                        handleFunction(next, failedOrIgnoredDbs, ecs);
                    } else if (ThriftUtils.isImpalaObj(next)) {
                        // The Impala object is handled on this thread. The flag is overwritten on
                        // each call, but every call returns the same value because the condition
                        // depends only on the options.
                        ignoredImpalaMetadata = handleImpalaFunction(next, failedOrIgnoredDbs, ecs);
                    } else {
                        // A database or table this late means the file breaks the required order,
                        // which is reported separately from an unknown type.
                        if (next instanceof Database || next instanceof Table) {
                            throw new IllegalStateException("Found: " + next.getClass().getSimpleName()
                                    + " The export file does not contain all databases before tables "
                                    + "and all tables before everything else");
                        }
                        throw new IllegalArgumentException("Unhandled object type: " + next.getClass().getName());
                    }
                    next = readNextSupportedObject(protocol);
                }

                // Wait for all Partitions to complete before moving on the column stats
                // Do ignore the others, so no collection to wait on is passed in
                waitForTaskCompletion(exe, ecs, completedTasks, null);

                // There may be a list of ColStats or a list of DropObjects, or nothing if end of file is reached
                while (next != null) {
                    if (next instanceof ColumnStatistics) {
                        handleColumnStats(next, failedOrIgnoredDbs, ecs);
                    } else if (next instanceof DropInfo) {
                        DropInfo dropInfo = (DropInfo) next;
                        submitTask(ecs, new ImportDropInfo(dropInfo));
                    } else {
                        throw new IllegalStateException("Found: " + next.getClass().getSimpleName()
                                + " The export file does not contain objects in correct order "
                                + "for multi-threaded replication");
                    }
                    next = readNextSupportedObject(protocol);
                }

                // Wait for all column statistics and drop info tasks to complete before cleanup
                waitForTaskCompletion(exe, ecs, completedTasks, null);

                // Cleanup runs only after every import has finished, so the keep-sets are complete
                // and the drop tasks do not race with partition or index creation.
                cleanupPartitions(ecs, tableParts, failedOrIgnoredDbs, failedOrIgnoredTables);
                if(!VersionChecker.isContextCdh7()) {
                    cleanupIndices(ecs, tableIndices);
                }

                // Final wait to ensure all cleanup tasks have finished
                waitForTaskCompletion(exe, ecs, completedTasks, null);

                if (ignoredImpalaMetadata) {
                    System.err.println("Ignored Impala metadata as either Impala is not present at target or " +
                            "replicateImpalaMetadata is false");
                }

                importerStats.writePerfLog(true);

            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IOException(ex);
            }
        }
        finally {
            if (protocol != null) {
                protocol.getTransport().close();
            }
            if (importerStats != null) {
                importerStats.closePerfLogFile();
            }
        }
    }

    /**
     * Counts the database and submits its import; the outcome is checked only in the next
     * waitForTaskCompletion.
     */
    private void handleDatabase(TBase<?, ?> next, ExecutorCompletionService<ImportStatus> ecs) {
        importerStats.incrementCounter(ImporterStats.StatType.DbCount);
        summary.currentCounter.get(JobSummary.HiveObjectType.Database).incrementAndGet();
        Database db = (Database) next;
        submitTask(ecs, new ImportDatabase(db));
    }

    private void handleTable(TBase<?, ?> next,
                             Map<ChiveUtils.HiveObjectInfo, Set<List<String>>> tableParts,
                             Map<ChiveUtils.HiveObjectInfo, Set<String>> tableIndices,
                             Set<String> failedOrIgnoredDbs,
                             Set<String> failedOrIgnoredTables,
                             ExecutorCompletionService<ImportStatus> ecs) {
        // The table is counted even when it is skipped below.
        importerStats.incrementCounter(ImporterStats.StatType.TableCount);
        summary.currentCounter.get(JobSummary.HiveObjectType.Table).incrementAndGet();
        Table table = (Table) next;
        // A table in a failed database is marked as failed itself, so its partitions and indexes
        // are skipped and it gets no cleanup entry.
        if (failedOrIgnoredDbs.contains(table.getDbName())) {
            System.err.println("Skipping table: " + table.getTableName() +
                    " as failed to import DB: " + table.getDbName());
            failedOrIgnoredTables.add(table.getDbName() + "." + table.getTableName());
        } else {
            submitTask(ecs, new ImportTable(table));

            ChiveUtils.HiveObjectInfo hInfo = new ChiveUtils.HiveObjectInfo(table.getDbName(), table.getTableName());
            // An empty set is registered even when the file holds no partitions for the table, so
            // cleanupPartitions still visits the table and passes that empty set to DropPartition
            // as its keep-set.
            if (options.getUpdatePartitions()) {
                tableParts.put(hInfo, new HashSet<>());
            }

            if ((!VersionChecker.isContextCdh7()) && options.getUpdateIndices()) {
                tableIndices.put(hInfo, new HashSet<>());
            }
        }
    }

    private boolean handleImpalaFunction(TBase<?, ?> next,
                                         Set<String> failedOrIgnoredDbs,
                                         ExecutorCompletionService<ImportStatus> ecs) {
        boolean ignoredImpalaMetadata = false;
        // Impala objects are applied only when no cloud usage is set or a catalog server address
        // is given; otherwise the method returns true and execute prints a notice at the end.
        if (StringUtils.isEmpty(options.getCloudUsage()) ||
                options.getImpalaCatSvrAddr() != null) {
            try {
                CatalogServiceClient catSvc = getCatalogService();
                if (catSvc == null) {
                    throw new RuntimeException("Impala catalog service not found.");
                }
                // The counter is raised before the type check, so an unexpected type is still
                // counted.
                importerStats.incrementCounter(ImporterStats.StatType.ImpalaObjCount);
                summary.currentCounter.get(JobSummary.HiveObjectType.Function).incrementAndGet();

                if (!(next instanceof TFunction)) {
                    throw new IllegalArgumentException("Unhandled Impala object type: " + next.getClass().getName());
                }

                TFunction impalaFunction = (TFunction) next;
                String dbName = impalaFunction.getName().getDb_name();
                // The object is applied straight away, unless its database failed.
                if (!failedOrIgnoredDbs.contains(dbName)) {
                    new ImportImpalaMetaData(impalaFunction, catSvc).handleMetadata();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                summary.addError(ex);
            }
        } else {
            ignoredImpalaMetadata = true;
        }
        return ignoredImpalaMetadata;
    }

    private void handleFunction(TBase<?, ?> next,
                                Set<String> failedOrIgnoredDbs,
                                ExecutorCompletionService<ImportStatus> ecs) {

        // With skipHiveFunction set, functions are neither counted nor imported.
        if (!options.getSkipHiveFunction()) {
            importerStats.incrementCounter(ImporterStats.StatType.HiveFunctionCount);
            summary.currentCounter.get(JobSummary.HiveObjectType.Function).incrementAndGet();

            Cdh53Utils.HiveFunction hiveFunction =
                    cdh53Utils.getAsHiveFunction(next);

            // The database name is read through the Cdh53Utils view of the object; functions in a
            // failed database are not submitted.
            if (!failedOrIgnoredDbs.contains(hiveFunction.getDbName())) {
                submitTask(ecs, new ImportFunction(next));
            }
        }
    }

    private void handleIndex(TProtocol protocol,
                             TBase<?, ?> next,
                             Map<ChiveUtils.HiveObjectInfo, Set<String>> tableIndices,
                             Set<String> failedOrIgnoredTables,
                             ExecutorCompletionService<ImportStatus> ecs)
            throws TException {
        Index idx = (Index) next;
        // The table that always follows an index is read here in every case, even when indexes are
        // not updated, so the stream stays aligned for the caller's next read.
        TBase<?, ?> rawTable = readNextSupportedObject(protocol);
        if (!(rawTable instanceof Table)) {
            throw new IllegalStateException("Missing table for index in export file, found: "
                    + rawTable.getClass().getSimpleName());
        } else {
            Table idxTable = (Table) rawTable;

            if ((!VersionChecker.isContextCdh7()) && options.getUpdateIndices()) {
                importerStats.incrementCounter(ImporterStats.StatType.IndexCount);
                summary.currentCounter.get(JobSummary.HiveObjectType.Index).incrementAndGet();
                // Failed tables are keyed as db + "." + origTableName, matching the keys built in
                // handleTable and waitForTaskCompletion.
                if (!failedOrIgnoredTables.contains(idx.getDbName() + "." + idx.getOrigTableName())) {
                    submitTask(ecs, new ImportIndex(idx, idxTable));

                    ChiveUtils.HiveObjectInfo hInfo = new ChiveUtils.HiveObjectInfo(idx.getDbName(), idx.getOrigTableName());
                    // Creates the entry when handleTable did not register the table, so
                    // cleanupIndices also covers it.
                    if (!tableIndices.containsKey(hInfo)) {
                        tableIndices.put(hInfo, new HashSet<String>());
                    }
                    tableIndices.get(hInfo).add(idx.getIndexName());
                }
            }
        }
    }

    private void handleColumnStats(TBase<?, ?> next,
                                   Set<String> failedOrIgnoredDbs,
                                   ExecutorCompletionService<ImportStatus> ecs) {

        // Statistics are submitted only when skipColumnStats is false and updateParameters is
        // true; only the database, not the table, is checked for failure.
        if (!options.getSkipColumnStats()) {
            ColumnStatistics colStats = (ColumnStatistics) next;
            if(options.getUpdateParameters()) {
                summary.currentCounter.get(JobSummary.HiveObjectType.Statistics).incrementAndGet();
                if (!failedOrIgnoredDbs.contains(colStats.getStatsDesc().getDbName())) {
                    submitTask(ecs, new ImportColumnStats(colStats));
                }
            }
        }
    }

    private void handlePartition(TBase<?, ?> next,
                                 Map<ChiveUtils.HiveObjectInfo, Set<List<String>>> tableParts,
                                 Set<String> failedOrIgnoredTables,
                                 ExecutorCompletionService<ImportStatus> ecs) {
        Partition part = (Partition) next;
        if (options.getUpdatePartitions()) {
            // Counted whenever partitions are updated, even if the task is skipped because its
            // table failed.
            importerStats.incrementCounter(ImporterStats.StatType.PartitionCount);
            summary.currentCounter.get(JobSummary.HiveObjectType.Partition).incrementAndGet();
            if (!failedOrIgnoredTables.contains(part.getDbName() + "." + part.getTableName())) {
                submitTask(ecs, new ImportPartition(part));

                ChiveUtils.HiveObjectInfo hInfo = new ChiveUtils.HiveObjectInfo(part.getDbName(), part.getTableName());
                // Creates the entry when handleTable did not register this table, so its
                // partitions are still tracked for cleanup.
                if (!tableParts.containsKey(hInfo)) {
                    tableParts.put(hInfo, new HashSet<List<String>>());
                }
                // The partition's value list is recorded as one to keep during cleanupPartitions.
                tableParts.get(hInfo).add(part.getValues());
            }
        }
    }

    private void waitForTaskCompletion(ThreadPoolExecutor exe,
                                       ExecutorCompletionService<ImportStatus> ecs,
                                       AtomicLong completedTasks,
                                       Set<String> failedSet) {
        System.err.println("Submitted tasks: " + submittedTasks.get()
                + " Completed Tasks: " + completedTasks.get());
        // Counts consecutive one-minute polls that returned nothing; it resets whenever a task
        // completes.
        int timeCounter = 0;
        while (completedTasks.get() < submittedTasks.get()) {
            // wait for current batch of objects to complete.
            timeCounter++;
            try {
                // Each poll waits up to one minute; null means no task finished in that window.
                Future<ImportStatus> future = ecs.poll(1, TimeUnit.MINUTES);
                if (null != future) {
                    timeCounter = 0;
                    // A task counts as completed even if future.get throws below, so the loop
                    // cannot wait forever on a task that ended in an exception.
                    completedTasks.incrementAndGet();
                    try {
                        ImportStatus importStatus = future.get();
                        if (null != importStatus) {
                            // Only failed database and table results are recorded in failedSet;
                            // failures of other task types only reach the counters or the summary
                            // through the tasks themselves.
                            if (!Importer.Status.SUCCESS.equals(importStatus.getStatus())) {
                                if (ImportDatabase.class.getSimpleName().equals(importStatus.getType())) {
                                    importerStats.incrementCounter(ImporterStats.StatType.DbErrorCount);
                                    failedSet.add(importStatus.getHiveInfo().getDbName());
                                } else if (ImportTable.class.getSimpleName().equals(importStatus.getType())) {
                                    importerStats.incrementCounter(ImporterStats.StatType.TableErrorCount);
                                    failedSet.add(importStatus.getHiveInfo().getDbName() + "."
                                            + importStatus.getHiveInfo().getTableName());
                                }
                            } else if (ImportTable.class.getSimpleName().equals(importStatus.getType())) {
                                // Successful table imports are listed in the job summary.
                                summary.addTable(importStatus.getHiveInfo().getDbName(),
                                        importStatus.getHiveInfo().getTableName());
                            }
                        }
                    } catch (ExecutionException ee) {
                        // A task that threw is recorded as an error, but its object is not added
                        // to failedSet, so later dependent objects are still attempted.
                        ee.printStackTrace();
                        summary.addError(ee);
                    }
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before aborting the phase.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Import interrupted", ie);
            }
            // Example: 31 polls in a row with no completion take timeCounter to 31, which is above
            // 30, so the phase is treated as stuck after about 31 minutes without progress.
            if (timeCounter > 30) {
                throw new IllegalStateException("Import phase is stuck, "
                        + "Submitted tasks: " + submittedTasks.get()
                        + " Completed Tasks: " + completedTasks.get());
            }
        }
    }

    private void cleanupPartitions(ExecutorCompletionService<ImportStatus> ecs,
                                   Map<ChiveUtils.HiveObjectInfo, Set<List<String>>> allowedMap,
                                   Set<String> failedOrIgnoredDbs, Set<String> failedOrIgnoredTables)
            throws Exception {
        for (Map.Entry<ChiveUtils.HiveObjectInfo, Set<List<String>>> allowedEntry : allowedMap.entrySet()) {

            ChiveUtils.HiveObjectInfo hiveInfo = allowedEntry.getKey();
            Set<List<String>> allowed = allowedEntry.getValue();
            // Returning here, and on the incremental check below, ends the whole loop, so no
            // remaining table is cleaned either.
            if (allowed == null) {
                // import did not happen, allowed not updated.
                return;
            }

            // This condition does not depend on the entry, so an incremental job never drops
            // partitions.
            if (options.isIncremental()) {
                // We support delete partition functionality here only
                // for full export import jobs, not for incremental.
                return;
            }

            if (options.isDryRun() ||
                    !ChiveUtils.isExistingTable(hiveInfo.getDbName(), hiveInfo.getTableName(), metastore)) {
                // In dry import mode, or if the table does not exist, do not try to drop its partitions.
                continue;
            }

            if (!failedOrIgnoredDbs.contains(hiveInfo.getDbName()) &&
                    !failedOrIgnoredTables.contains(hiveInfo.getDbName() + "." + hiveInfo.getTableName())) {
                // The -1 limit asks the metastore for every partition name of the table.
                List<String> partitionNames = metastore.listPartitionNames(hiveInfo.getDbName(), hiveInfo.getTableName(), (short) -1);
                int maxListSize = options.getMaxPartitionListSize();
                // Splits the names into batches of maxListSize; for example, 2500 names with a
                // limit of 1000 give sublists [0,1000), [1000,2000) and [2000,2500), each sent
                // with the same keep-set in its own DropPartition task.
                for (int start = 0; start < partitionNames.size(); start += maxListSize) {
                    int end = Math.min(start + maxListSize, partitionNames.size());
                    submitTask(ecs, new DropPartition(hiveInfo.getDbName(),
                            hiveInfo.getTableName(),
                            partitionNames.subList(start, end),
                            allowed));
                }
            }
        }
    }

    private void cleanupIndices(ExecutorCompletionService<ImportStatus> ecs,
                                Map<ChiveUtils.HiveObjectInfo, Set<String>> allowedMap)
            throws Exception {
        for (Map.Entry<ChiveUtils.HiveObjectInfo, Set<String>> allowedEntry : allowedMap.entrySet()) {
            ChiveUtils.HiveObjectInfo hiveInfo = allowedEntry.getKey();
            Set<String> allowed = allowedEntry.getValue();
            // Same rules as cleanupPartitions: a null set or an incremental job stops the whole
            // loop, while dry runs and missing tables only skip the current entry.
            if (allowed == null) {
                // import did not happen, allowed not updated.
                return;
            }

            if (options.isIncremental()) {
                // We support delete index functionality here only
                // for full export import jobs, not for incremental.
                return;
            }

            if (options.isDryRun() ||
                    !ChiveUtils.isExistingTable(hiveInfo.getDbName(), hiveInfo.getTableName(), metastore)) {
                // In dry import mode, or if the table does not exist, do not try to drop its indices.
                continue;
            }

            if (!VersionChecker.isContextCdh7()) {
                // One DropIndex task per table, given the index names seen in the file as its
                // keep-set.
                submitTask(ecs, new DropIndex(hiveInfo.getDbName(),
                        hiveInfo.getTableName(), allowed));
            }
        }
    }

    /**
     * Every submission must go through here, or waitForTaskCompletion would return before that
     * task finished.
     */
    private void submitTask(ExecutorCompletionService<ImportStatus> ecs, ImportTask task) {
        ecs.submit(task);
        submittedTasks.incrementAndGet();
    }
}
