/*
 * Replays a Thrift export file into a Hive metastore: it reads one object at a time and hands each
 * to the Import* handler for its type. The stream depends on order. A Database becomes the current
 * database, the Tables after it attach to that database, and Partitions and Indexes attach to the
 * current table. Any object whose parent was rejected or is absent is skipped. While a table is
 * current, the values of its partitions and the names of its indices are collected. When the next
 * database, the next table or the end of file arrives, partitions and indices in the metastore
 * that were not in the export are dropped. A checked failure on one object is recorded in the
 * JobSummary and the loop goes on, while IO and runtime exceptions stop the import.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.impala.CatalogServiceClient;
import com.wellerix.enterprise.chive.impala.ImpalaImporter;
import com.wellerix.enterprise.chive.shaded.commons.lang.StringUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

public class Importer extends ChiveTask {
  /**
   * Result of each per-object handler; only SUCCESS makes a database or table current, and ERROR
   * on a table also raises the table error counter.
   */
  public enum Status {
    SUCCESS,
    ERROR,
    IGNORED,
  }

  @VisibleForTesting
  static String STATS_GENERATED_VIA_STATS_TASK = "STATS_GENERATED_VIA_STATS_TASK";

  /**
   * Null in a CDH7 context, which is why each use below is wrapped in the same version check.
   */
  private ImporterStats importerStats;

  Importer(ChiveOptions options, JobSummary summary)
      throws MetaException {
    super(options, summary);
  }

  @VisibleForTesting
  public Importer(ChiveOptions options, JobSummary summary,
                  IMetaStoreClient client, CatalogServiceClient impalaCatSvc)
      throws IOException, MetaException {
    super(options, summary, client, impalaCatSvc);
  }

  /**
   * Imports objects until the stream runs out; the finally block closes the export stream and the
   * perf log however the loop ends.
   */
  @Override
  public void execute() throws IOException {

    TProtocol protocol = null;
    try {
      protocol = ThriftUtils.openExportFile(options.getFileSystem(),
          options.getExportFile());
      // The perf log goes in the export file's directory; for example, an export file
      // /exports/run1/hive.dat gives /exports/run1/perfLogHiveImport.log.
      if(!VersionChecker.isContextCdh7()) {
        Path exportFile = new Path(options.getExportFile());
        importerStats = new ImporterStats(exportFile.getParent().toString(),
            options.getFileSystem(), options.isDryRun());
        importerStats.startPerfMeasure();
      }
      else {
        importerStats = null;
      }
      boolean done = false;
      // Loop state carried from object to object: the parent database and table in effect, and the
      // partition value lists and index names seen for the current table, which drive cleanup when
      // that table ends.
      Database currentDb = null;
      Table currentTable = null;
      Set<List<String>> tableParts = null;
      Set<String> tableIndices = null;
      ImpalaImporter impalaImporter = null;
      boolean ignoredImpalaMetadata = false;

      while (!done) {
        // Reset for each object so that an error is recorded against the object that raised it, or
        // against null names if it failed before they were read.
        String dbName = null;
        String tableName = null;
        boolean forceWrite = false;
        // Returns null at the end of the stream; a TException thrown here is outside the
        // per-object try and becomes an IOException in the outer catch.
        TBase<?, ?> next = MTImporter.readNextSupportedObject(protocol);
        // Inside this try, IOException and RuntimeException end the import, while any other
        // checked exception is added to the summary under dbName and tableName and the next object
        // is read.
        try {
          if (next == null) {
            done = true;
            // The end of file closes the last table, so its leftover partitions and indices are
            // cleaned before the final forced perf row.
            cleanupPartitions(currentTable, tableParts);
            if(!VersionChecker.isContextCdh7()) {
              cleanupIndices(currentTable, tableIndices);
              forceWrite = true;
              importerStats.writePerfLog(forceWrite);
            }
            break;
          } else if (next instanceof Database) {
            // A new database also ends the previous table, so cleanup must run before currentTable
            // is cleared, or that table's stale partitions would never be dropped.
            cleanupPartitions(currentTable, tableParts);
            if(!VersionChecker.isContextCdh7())
              cleanupIndices(currentTable, tableIndices);
            currentDb = null;
            currentTable = null;
            if(!VersionChecker.isContextCdh7())
              importerStats.incrementCounter(ImporterStats.StatType.DbCount);
            summary.currentCounter.get(JobSummary.HiveObjectType.Database).incrementAndGet();

            Database db = (Database) next;
            dbName = db.getName();
            // When the database fails or is ignored, currentDb stays null and every table,
            // statistic, function and Impala object up to the next database is skipped.
            if (ImportDatabase.handleDatabase(metastore, db, options, summary) ==
                Status.SUCCESS) {
              currentDb = db;
            }
            else {
              if(!VersionChecker.isContextCdh7())
                importerStats.incrementCounter(ImporterStats.StatType.DbErrorCount);
            }
          } else if (next instanceof Table) {
            // The previous table is cleaned before its collectors are reset, so each set only ever
            // holds entries of one table.
            cleanupPartitions(currentTable, tableParts);
            if(!VersionChecker.isContextCdh7())
              cleanupIndices(currentTable, tableIndices);
            currentTable = null;
            tableParts = null;
            tableIndices = null;
            if(!VersionChecker.isContextCdh7())
              importerStats.incrementCounter(ImporterStats.StatType.TableCount);
            summary.currentCounter.get(JobSummary.HiveObjectType.Table).incrementAndGet();

            Table table = (Table) next;
            dbName = table.getDbName();
            tableName = table.getTableName();
            // This continue, like the later ones, also skips the periodic perf write at the bottom
            // of the loop for this object.
            if (currentDb == null) {
              // Just ignore table if dbname is missing
              continue;
            }
            checkNotNull(currentDb, "No database for table " + tableName);
            Status htResult = ImportTable.handleTable(metastore, table,
                options, summary);
            if (htResult == Status.SUCCESS) {
              summary.addTable(dbName, tableName);
              currentTable = table;
              // The sets stay null unless the table imported successfully with the matching update
              // option on; a null set turns cleanup into a no-op for that table.
              if (options.getUpdatePartitions()) {
                tableParts = new HashSet<List<String>>();
              }
              if (!VersionChecker.isContextCdh7() && options.getUpdateIndices()) {
                tableIndices = new HashSet<String>();
              }
            }
            else if (htResult == Status.ERROR) {
              if(!VersionChecker.isContextCdh7())
                importerStats.incrementCounter(ImporterStats.StatType.TableErrorCount);
            }
          } else if (next instanceof Partition) {
            Partition part = (Partition) next;
            dbName = part.getDbName();
            tableName = part.getTableName();
            if (currentTable == null) {
              // Just ignore partition if table name is missing
              continue;
            }
            checkNotNull(currentDb,
              "No database for partition in table " + tableName);
            if (options.getUpdatePartitions()) {
              if(!VersionChecker.isContextCdh7())
                importerStats.incrementCounter(ImporterStats.StatType.PartitionCount);
              summary.currentCounter.get(JobSummary.HiveObjectType.Partition).incrementAndGet();
              ImportPartition.handlePartition(metastore, part, options, summary);
              // The value list is recorded whatever handlePartition did, so cleanup keeps every
              // partition that appears in the export.
              tableParts.add(part.getValues());
            }
          } else if (next instanceof ColumnStatistics) {
            // Column statistics need only a current database, not a current table.
            if (currentDb == null) {
              // Just ignore column statistics if database name is missing
              continue;
            }
            if (!options.getSkipColumnStats()) {
              summary.currentCounter.get(JobSummary.HiveObjectType.Statistics).incrementAndGet();
              ColumnStatistics colStats = (ColumnStatistics) next;
              // Statistics are counted whenever they are not skipped, but are written only when
              // parameters are updated.
              if (options.getUpdateParameters()) {
                ImportColumnStats.handleColumnStatistics(metastore, colStats,
                    options, summary);
              }
            }
          } else if (!VersionChecker.isContextCdh7() && next instanceof Index) {
            Index idx = (Index) next;
            // The index's table follows it in the stream and is read before the parent checks, so
            // the stream stays aligned even when the index is then skipped.
            TBase<?, ?> rawTable = ThriftUtils.readObject(protocol);
            if (!(rawTable instanceof Table)) {
              throw new IllegalStateException(
                  "Missing table for index in export file.");
            }
            Table idxTable = (Table) rawTable;
            dbName = idx.getDbName();
            tableName = idx.getOrigTableName();
            if (currentTable == null) {
              // Just ignore index if table name is missing
              continue;
            }
            checkNotNull(currentDb, "No database for index " + idx.getIndexName());
            if (!VersionChecker.isContextCdh7() && options.getUpdateIndices()) {
              importerStats.incrementCounter(ImporterStats.StatType.IndexCount);
              summary.currentCounter.get(JobSummary.HiveObjectType.Index).incrementAndGet();
              ImportIndex.handleIndex(
                  metastore, idx, idxTable, options, summary);
              tableIndices.add(idx.getIndexName());
            }
          } else if (next instanceof DropInfo) {
            // Drop records are applied without needing a current database or table.
            DropInfo dropInfo = (DropInfo) next;
            ImportDropInfo.handleDropInfo(metastore, dropInfo, options, summary);
          } else if (ThriftUtils.isHiveFunction(next)) {
            if (currentDb == null) {
              // Just ignore function definition if database is missing.
              continue;
            }
            if (!options.getSkipHiveFunction()) {
              if(!VersionChecker.isContextCdh7())
                importerStats.incrementCounter(ImporterStats.StatType.HiveFunctionCount);
              summary.currentCounter.get(JobSummary.HiveObjectType.Function).incrementAndGet();
              Cdh53Utils.HiveFunction hiveFunction = cdh53Utils.getAsHiveFunction(next);
              ImportFunction.handleFunction(metastore, next, hiveFunction, cdh53Utils, options, summary);
            }
          } else if (ThriftUtils.isImpalaObj(next)) {
            if (currentDb == null) {
              // Just ignore Impala metadata if database is missing.
              continue;
            }
            // With cloud usage set and no catalog server address, Impala objects are skipped and
            // one notice is printed after the loop.
            if (!StringUtils.isEmpty(options.getCloudUsage())
                && options.getImpalaCatSvrAddr() == null // Impala has been removed from target cluster
                ) {
              ignoredImpalaMetadata = true;
              continue;
            }
            // Created on the first Impala object and reused for the rest of the file.
            if (impalaImporter == null) {
              Preconditions.checkNotNull(options.getImpalaCatSvrAddr(),
                  "export file has impalametadata but Impala catalog server address missing.");
              impalaImporter = createImpalaImporter();
            }
            if(!VersionChecker.isContextCdh7())
              importerStats.incrementCounter(ImporterStats.StatType.ImpalaObjCount);
            summary.currentCounter.get(JobSummary.HiveObjectType.Function).incrementAndGet();
            impalaImporter.handleMetadata(currentDb, next);
          } else {
            // Any other type ends the whole import, since runtime exceptions are rethrown.
            throw new IllegalArgumentException("Unhandled object type: " + next.getClass().getName());
          }
        } catch (IOException ioe) {
          // Rethrow IO exceptions.
          throw ioe;
        } catch (RuntimeException re) {
          // Rethrow runtime exception
          throw re;
        } catch (Exception e) {
          // pass the error along to later reporting
          summary.addError(dbName, tableName, e.getMessage(),
              JobSummary.ErrorType.OTHER_ERROR);
          // print out the exception as well
          e.printStackTrace();
        }
        // Not forced; ImporterStats only writes if the sample interval has passed.
        if (!VersionChecker.isContextCdh7()) {
          forceWrite = false;
          importerStats.writePerfLog(forceWrite);
        }
      }
      // Printed once after the loop rather than once per skipped object.
      if (ignoredImpalaMetadata) {
        System.err.println("Ignoring Impala metadata as either Impala is not"
            + " present at target or replicateImpalaMetadata is false");
      }
    } catch (TException te) {
      throw new IOException(te);
    } finally {
      if (protocol != null) {
        protocol.getTransport().close();
      }
      if(importerStats != null) {
        importerStats.closePerfLogFile();
      }
    }
  }

  /**
   * Throws a RuntimeException when no catalog service client is available, which ends the import.
   */
  private ImpalaImporter createImpalaImporter() {
    CatalogServiceClient catSvc = getCatalogService();
    if (catSvc == null) {
      throw new RuntimeException("Impala catalog service not found.");
    }
    return new ImpalaImporter(getCatalogService(), options, summary);
  }

  /**
   * Drops partitions of an existing table that were absent from the export, in batches of
   * maxListSize names; for example, 2500 names with a size of 1000 give the batches [0,1000),
   * [1000,2000) and [2000,2500).
   */
  private void cleanupPartitions(Table table, Set<List<String>> allowed)
      throws Exception {
    if (table == null || allowed == null) {
      // No point in getting partition list for a new table
      // also nothing to do if we are not cleaning up the partitions
      return;
    }
    // Incremental runs never drop partitions.
    if (options.isIncremental()) {
      return;
    }
    // A dry run drops nothing, and a table that does not exist has nothing to list.
    if (options.isDryRun() ||
        !ChiveUtils.isExistingTable(table.getDbName(), table.getTableName(), metastore)) {
      // If this was a dry run or a new table, there's nothing to remove.
      return;
    }

    // A max of -1 asks the metastore for all partition names with no limit.
    List<String> partitionNames = metastore.listPartitionNames(
      table.getDbName(), table.getTableName(), (short) -1);
    int maxListSize = options.getMaxPartitionListSize();
    for (int start = 0; start < partitionNames.size(); start += maxListSize) {
      int end = Math.min(start + maxListSize, partitionNames.size());
      // The set of value lists seen in the export is passed with each batch, so DropPartition can
      // compare the batch against it.
      DropPartition.dropPartitions(metastore, table.getDbName(),
        table.getTableName(), partitionNames.subList(start, end), allowed);
    }
  }

  /**
   * Hands the index names seen in the export to DropIndex for an existing table, under the same
   * guards as partition cleanup.
   */
  private void cleanupIndices(Table table, Set<String> allowed)
      throws Exception {
    if (table == null || allowed == null) {
      // No point in getting indices for new tables
      // also nothing to do if we are not cleaning up the indices
      return;
    }
    // Same rules as partition cleanup: incremental runs, dry runs and new tables are left
    // untouched.
    if (options.isIncremental()) {
      return;
    }
    if (options.isDryRun() ||
        !ChiveUtils.isExistingTable(table.getDbName(), table.getTableName(), metastore)) {
      // If this was a dry run or a new table, there's nothing to remove.
      return;
    }

    if(!VersionChecker.isContextCdh7())
      DropIndex.dropIndex(metastore, table.getDbName(), table.getTableName(),
          allowed);
  }

  /**
   * Throws IllegalStateException, which is a runtime exception, so it aborts the whole import
   * rather than being recorded as a per-object error.
   */
  private void checkNotNull(Object o, String message) {
    if (o == null) {
      throw new IllegalStateException(message);
    }
  }
}
