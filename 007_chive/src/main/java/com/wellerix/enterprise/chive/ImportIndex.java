/*
 * Imports one exported index together with its backing index table, extending the table importer
 * to reuse its location mapping, serde restoration and table and storage comparisons. handleIndex
 * records and maps the data paths of both objects, then creates the index if the metastore has
 * none. Otherwise compareIndices and compareTables give a mismatch reason, and a mismatch without
 * overwrite is an error. Any remaining difference in storage descriptors, updatable parameters or
 * privileges leads either to altering both the index and its table or, when the index table name
 * changed, to dropping and recreating the index.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.Importer.Status;
import com.wellerix.enterprise.chive.shaded.commons.lang.StringUtils;
import com.google.common.annotations.VisibleForTesting;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Index;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Represents an index import.
 */
public class ImportIndex extends ImportTable {

  private Index idx;
  private Table idxTable;

  public ImportIndex(Index idx, Table idxTable) {
    super(idxTable);
    this.idx = idx;
    this.idxTable = idxTable;
  }

  @Override
  public MTImporter.ImportStatus call() throws Exception {
    // The status is reported under the base table the index is built on, not under the index
    // table.
    ChiveUtils.HiveObjectInfo hiveInfo = new ChiveUtils.HiveObjectInfo(idxTable.getDbName(), idx.getOrigTableName());
    Status status = null;
    try {
      status = handleIndex(getMetastore(), idx, idxTable, options, summary);
    } catch (Exception e) {
      e.printStackTrace();
      status = Status.ERROR;
      summary.addError(hiveInfo,e);
    }
    return new MTImporter.ImportStatus(hiveInfo, this.getClass().getSimpleName(), status);
  }

  /**
   * Compares two indices to look for differences.
   *
   * @param idx1 Original index
   * @param idx2 Index to compare against.
   * @return Null if no difference or a reason if not the same.
   */
  @VisibleForTesting
  static String compareIndices(Index idx1, Index idx2, ChiveOptions options) {
    String type = "Index";
    if (!equals(idx1.getIndexHandlerClass(), idx2.getIndexHandlerClass())) {
      return String.format(ERROR_MSG_FORMAT,
         type, "handler class",
         idx2.getIndexHandlerClass(),
         idx1.getIndexHandlerClass());
    } else if (!ChiveUtils.indexTableNamesEqual(idx1, idx2)) {
      // Compared through ChiveUtils.indexTableNamesEqual; the same test later chooses between
      // altering in place and dropping and recreating.
      return String.format(ERROR_MSG_FORMAT,
        type, "table name",
        idx2.getIndexTableName(),
        idx1.getIndexTableName());
    } else if (options.getReplicateParameters() && !options.getUpdateParameters() &&
               !equals(idx1.getParameters(), idx2.getParameters())) {
      return String.format(ERROR_MSG_FORMAT,
        type, "parameters",
        idx2.getParameters(),
        idx1.getParameters());
    }
    return null;
  }

  public static Status handleIndex(IMetaStoreClient metaStore,
      Index idx,
      Table idxTable,
      ChiveOptions options, JobSummary summary)
  throws Exception {
    // TODO: Make this configurable like tables?

    // Skip indexes whose table is filtered out
    if (!options.shouldProcessTable(idxTable.getDbName(), idx.getOrigTableName())) {
      // Filtering uses the base table name, so an index follows the include or exclude rule of its
      // table.
      return Status.IGNORED;
    }
    String dbName = idx.getDbName();

    // Run path mapping for the index and the underlying table
    String idxLocation = idx.getSd().getLocation();
    // Data paths are recorded before mapping, so the summary holds the source locations.
    summary.addDataPath(ChiveUtils.getPath(dbName, idxLocation));
    idx.getSd().setLocation(getMappedPath(dbName,idxLocation, options));
    String idxTblLocation = idxTable.getSd().getLocation();
    summary.addDataPath(ChiveUtils.getPath(dbName, idxTblLocation));
    idxTable.getSd().setLocation(getMappedPath(dbName, idxTblLocation, options));
    restoreSerdeProperties(dbName, idx.getSd(), options, summary);
    // Serde properties are restored on both storage descriptors, while restoreSerdePath is applied
    // only to the index table.
    restoreSerdeProperties(dbName, idxTable.getSd(), options, summary);
    restoreSerdePath(idxTable.getSd(), idxTable.getParameters(), summary);

    Index current = null;
    try {
      current = metaStore.getIndex(idx.getDbName(), idx.getOrigTableName(),
          idx.getIndexName());
    } catch (NoSuchObjectException e) {
      if(!options.isDryRun()) {
       metaStore.createIndex(idx, idxTable);
      }
      // A missing index reports SUCCESS even in a dry run, where nothing is created.
      return Status.SUCCESS;
    }

    Table currTable = ChiveUtils.getIndexTable(metaStore, current);

    String errMsg = compareIndices(idx, current, options);
    // The tables are compared only when the indexes match, so errMsg holds only the first
    // difference found.
    if (StringUtils.isEmpty(errMsg)) {
      errMsg = compareTables(idxTable, currTable, options);
    }

    boolean match = StringUtils.isEmpty(errMsg);
    if (!match && !options.getOverwrite()) {
      summary.addError(idx.getDbName(), idx.getOrigTableName(),
          "Index and/or table do not match version in datastore. " + errMsg,
          JobSummary.ErrorType.INDEX_MISMATCH_ERROR);
      return Status.ERROR;
    } else {
      if (match) {
        // Differences in storage descriptors, updatable parameters or privileges never make this
        // an error; they only force the update below.
        match = StringUtils.isEmpty(compareSds(idx.getSd(), current.getSd()));

        if (match) {
          match = StringUtils.isEmpty(compareSds(idxTable.getSd(), currTable.getSd()));
        }

        if (options.getReplicateParameters()) {
          if (options.getUpdateParameters()) {
            if (!equals(idx.getParameters(), current.getParameters())) {
              match = false;
            }
            if (options.getUpdateParameters()) {
              if (!equals(idxTable.getParameters(), currTable.getParameters())) {
                match = false;
              }
            }
          }
        }

        if (options.getUpdatePrivileges()) {
          if (!equals(idxTable.getPrivileges(), currTable.getPrivileges())) {
            match = false;
          }
        }
      }

      // Also reached with overwrite on and a mismatch from compareIndices or compareTables.
      if (!options.isDryRun() && !match) {
        if (ChiveUtils.indexTableNamesEqual(idx, current)) {  // Just update index and table props
          metaStore.alter_index(idx.getDbName(), idx.getOrigTableName(),
                  idx.getIndexName(), idx);

          metaStore.alter_table(idxTable.getDbName(), idxTable.getTableName(),
                  idxTable);

        } else { // Drop and recreate the index with new table name
          // deleteData is false, so only the index metadata is removed before the index is
          // recreated with the new table.
          metaStore.dropIndex(idx.getDbName(),
                  idx.getOrigTableName(),
                  idx.getIndexName(),
                  false);

          metaStore.createIndex(idx, idxTable);
        }
      }
    }
    return Status.SUCCESS;
  }
}
