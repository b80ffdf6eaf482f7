/*
 * Applies one recorded drop to the destination metastore. A partition is dropped when key values
 * are present, otherwise a table when a table name is present, otherwise the whole database. Dry
 * runs are ignored, and whether data files are deleted follows the delete-missing option. An
 * object that is already gone yields IGNORED; call records any other exception as an ERROR in the
 * job summary.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.Importer.Status;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

/**
 * Represents dropping an object
 */
public class ImportDropInfo extends ImportTask {

  private DropInfo dropInfo;

  public ImportDropInfo(DropInfo dropInfo) {
    this.dropInfo = dropInfo;
  }

  @Override
  public MTImporter.ImportStatus call() throws Exception {
    ChiveUtils.HiveObjectInfo hiveInfo = new ChiveUtils.HiveObjectInfo(dropInfo.getDbName(), dropInfo.getTblName());
    Status status = null;
    try {
      status = handleDropInfo(getMetastore(), dropInfo, options, summary);
    } catch (Exception e) {
      e.printStackTrace();
      status = Status.ERROR;
      summary.addError(hiveInfo, e);
    }
    return new MTImporter.ImportStatus(hiveInfo, this.getClass().getSimpleName(), status);
  }

  public static Status handleDropInfo(IMetaStoreClient metaStore,
      DropInfo dropInfo, ChiveOptions options, JobSummary summary) throws TException {
    if (options.isDryRun()) {
      return Status.IGNORED;
    }
    String dbName = dropInfo.getDbName();
    String tblName = dropInfo.getTblName();
    Map<String, String> partKeyValues = dropInfo.getPartKeyValues();

    boolean deleteData = options.getDeleteMissing();
    // Passed as ignoreUnknown to dropTable and dropDatabase only. A missing table in getTable, or
    // a missing partition, surfaces as NoSuchObjectException and is handled in the catch below.
    boolean ignoreUnknown = true;
    try {
      if (partKeyValues != null) {
        Table table = metaStore.getTable(dbName, tblName);
        // Turns the key/value map into a value list using the table's partition keys, which is why
        // the table must be fetched first.
        List<String> values =
          ChiveUtils.getPartitionValues(partKeyValues, table.getPartitionKeys());
        metaStore.dropPartition(dbName, tblName, values, deleteData);
      } else if (tblName != null) {
        metaStore.dropTable(dbName, tblName, deleteData, ignoreUnknown);
      } else {
        // Reached only when both the partition values and the table name are null; a null database
        // name throws here, and the catch rethrows it.
        Preconditions.checkNotNull(dbName);
        metaStore.dropDatabase(dbName, deleteData, ignoreUnknown);
      }
    } catch (Exception e) {
      // A missing object is reported as IGNORED after printing, not rethrown.
      if (e instanceof NoSuchObjectException) {
        System.err.println("Given object is not present - " + dropInfo);
        System.err.println("Ignoring error " + e);
        return Status.IGNORED;
      }
      // Any other failure is rethrown, so the caller records it instead of reporting SUCCESS.
      throw e;
    }
    return Status.SUCCESS;
  }

}
