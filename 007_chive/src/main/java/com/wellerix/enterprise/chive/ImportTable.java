package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.shaded.commons.lang.StringUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Task responsible for checking and then importing a table definition into Metastore
 */
public class ImportTable extends ImportTask {
  /**
   * Table parameter key and value written when a table is turned into an external table.
   */
  private static String EXT_TABLE_PARAM = "EXTERNAL";
  private static String TRUE_VALUE = "TRUE";

  private Table table;

  public ImportTable(Table table) {
    this.table = table;
  }

  @Override
  public MTImporter.ImportStatus call() throws Exception {
    ChiveUtils.HiveObjectInfo hiveInfo = new ChiveUtils.HiveObjectInfo(table.getDbName(), table.getTableName());
    Importer.Status status = null;
    try {
      // Same error handling as ImportPartition: any exception is recorded against this table and
      // turned into ERROR.
      status = handleTable(getMetastore(), table, options, summary);
    } catch (Exception e) {
      e.printStackTrace();
      status = Importer.Status.ERROR;
      summary.addError(hiveInfo, e);
    }
    return new MTImporter.ImportStatus(hiveInfo, this.getClass().getSimpleName(), status);
  }

  /**
   * Function to compare table objects. returns a message on mismatch. null on
   * match
   */
  @VisibleForTesting
  static String compareTables(Table exported, Table current,
      ChiveOptions options) {
    // Checks run in a fixed order and only the first mismatch is reported. Privileges and
    // parameters are skipped when the matching update switch is on, because handleTable compares
    // them later.
    if (!equals(exported.getOwner(), current.getOwner())) {
      return String.format(ERROR_MSG_FORMAT, "Table", "owner",
          current.getOwner(), exported.getOwner());
    }
    if (!equals(exported.getPartitionKeys(), current.getPartitionKeys())) {
      return String.format(ERROR_MSG_FORMAT, "Table", "partition keys",
          current.getPartitionKeys(), exported.getPartitionKeys());
    }
    if (!equals(exported.getTableType(), current.getTableType())) {
      return String.format(ERROR_MSG_FORMAT, "Table", "type",
          current.getTableType(), exported.getTableType());
    }
    if (!equals(exported.getViewOriginalText(), current.getViewOriginalText())) {
      return String.format(ERROR_MSG_FORMAT, "Table", "view original text",
          current.getViewOriginalText(), exported.getViewOriginalText());
    }
    if (!equals(exported.getViewExpandedText(), current.getViewExpandedText())) {
      return String.format(ERROR_MSG_FORMAT, "Table", "view expanded text",
          current.getViewExpandedText(), exported.getViewExpandedText());
    }
    if (!options.getUpdatePrivileges()
        && !equals(exported.getPrivileges(), current.getPrivileges())) {
      return String.format(ERROR_MSG_FORMAT, "Table", "privileges",
          current.getPrivileges(), exported.getPrivileges());
    }
    if (options.getReplicateParameters() && !options.getUpdateParameters()
        && !equals(exported.getParameters(), current.getParameters())) {
      return String.format(ERROR_MSG_FORMAT, "Table", "parameters",
          current.getParameters(), exported.getParameters());
    }
    return null;
  }

  /**
   * Function to check if table already exists. If it doesn't exist, import
   * table. If table exists and is identical, do nothing. If table exists and is
   * different: If partitions aren't changed, update table. If partitions have
   * changed, drop table & re-import table with partitions. If Overwrite mode is
   * not used and table definition is different, return ERROR
   */
  public static Importer.Status handleTable(IMetaStoreClient metaStore, Table table,
      ChiveOptions options, JobSummary summary) throws Exception {
    // Check if we are supposed to process the table, if not, return IGNORED.
    String dbName = table.getDbName();
    if (!options.shouldProcessTable(dbName, table.getTableName())) {
      return Importer.Status.IGNORED;
    }

    // we do not attempt to import kudu tables
    if (table.isSetParameters() && table.getParameters()
        .containsKey(Exporter.TBLPROPERTY_KUDU_MASTER)) {
      // Tables that carry a Kudu master address are skipped, and nothing is recorded for them.
      return Importer.Status.IGNORED;
    }

    // restore data paths
    String tblLocation = table.getSd().getLocation();
    // getSd() is assumed to be non-null here, unlike in ImportPartition. The unmapped location is
    // recorded before it is rewritten.
    String updatePath = ChiveUtils.getPath(dbName, tblLocation);
    summary.addDataPath(updatePath);
    String mappedPath = getMappedPath(dbName, tblLocation, options);
    table.getSd().setLocation(mappedPath);

    restoreSerdeProperties(dbName, table.getSd(), options, summary);
    restoreAvroSchemaUrl(dbName, table.getParameters(), options, summary);
    // Serde paths are moved after location mapping, so they pick up the scheme and authority of
    // the mapped location.
    restoreSerdePath(table.getSd(), table.getParameters(), summary);

    // Check whether this is CDH 7 or a cloud root path is set
    if ((VersionChecker.isContextCdh7() || options.getCloudRootPath() != null)
        && !TableType.VIRTUAL_VIEW.name().equals(table.getTableType())) {
      // Some tables may be specified as MANAGED, make them external
      if (table.getTableType().equals(TableType.MANAGED_TABLE.toString())) {
        // Purge the table data when the table is dropped
        table.getParameters().put("external.table.purge", "true");
      }

      // Set EXTERNAL=TRUE
      table.setTableType(TableType.EXTERNAL_TABLE.toString());
      // The table type and table parameters change before the lookup, so the converted type is
      // what gets compared against the current definition. getParameters() must not be null on
      // this path.
      table.getParameters().put(EXT_TABLE_PARAM, TRUE_VALUE);
    }

    // check the current state on metastore
    Table current = null;
    try {
      // NoSuchObjectException is the only sign that the table does not exist yet.
      current = metaStore.getTable(table.getDbName(),
          table.getTableName());
    } catch (NoSuchObjectException e) {
      // no current table, lets add table and return
      if (!options.isDryRun()) {
        metaStore.createTable(table);
      }
      return Importer.Status.SUCCESS;
    }
    // we now have a current definition. check whether they are equal.
    // if they aren't, and overwrite isn't set, error.
    String errMsg = compareTables(table, current, options);
    boolean match = StringUtils.isEmpty(errMsg);
    // Any mismatch without overwrite is an error, even one that would only mean a drop and
    // re-create.
    if (!match && !options.getOverwrite()) {
      summary.addError(table.getDbName(), table.getTableName(),
          "Table does not match version in getMetastore(). " + errMsg,
          JobSummary.ErrorType.TABLE_MISMATCH_ERROR);
      return Importer.Status.ERROR;
    }

    // if the tables aren't equal and their partition keys differ,
    // we drop the table and re-create it.
    if (!match && !options.isDryRun()
        && !equals(table.getPartitionKeys(), current.getPartitionKeys())) {

      // now drop and re-create the table.
      metaStore.dropTable(dbName, current.getTableName(), false, false);
      // A change to the partition keys cannot be applied with alter_table, so the table is dropped
      // (both false flags keep the data) and created again. Its existing partitions are not
      // re-added here.
      metaStore.createTable(table);
      return Importer.Status.SUCCESS;
    }

    // the definitions match so far, compare the details.
    if (match) {
      // holy guacamole, we need to dig deeper
      match = StringUtils
          .isEmpty(compareSds(table.getSd(), current.getSd()));
      // With parameter updating on, any parameter difference forces alter_table even when
      // everything else matches.
      if (options.getReplicateParameters() && options.getUpdateParameters()) {
        if (!equals(table.getParameters(), current.getParameters())) {
          match = false;
        }
      }
      if (options.getUpdatePrivileges() && !equals(table.getPrivileges(),
          current.getPrivileges())) {
        match = false;
      }
    }

    // replace in place.
    if (!match && !options.isDryRun()) {

      if (current.getSd().getLocation() != null && table.getSd().getLocation() != null) {
        String newTblLoc = table.getSd().getLocation();
        if (!ChiveUtils.isCloudPath(newTblLoc) && !ChiveUtils.isCloudPath(current.getSd().getLocation())) {
          URI currentUri = new Path(current.getSd().getLocation()).toUri();
          table.getSd()
              .setLocation(new Path(currentUri.getScheme(), currentUri.getAuthority(), newTblLoc).toString());
        }
      }
      // Serde properties and paths are restored again after the location change, so the serde path
      // follows the final scheme and authority.
      restoreSerdeProperties(dbName, table.getSd(), options, summary);
      restoreSerdePath(table.getSd(), table.getParameters(), summary);

      // mark the stats as generated via the stats task
      setStatsGeneratedViaStatsTask(table);
      // With alter_table the table is changed in place, so its existing partitions are kept.
      metaStore.alter_table(table.getDbName(), table.getTableName(),
          table);
    }

    // all done, report success.
    return Importer.Status.SUCCESS;
  }

  /**
   * Helper method to add stats_generated_via_stats_task = true to the table
   * parameters, creating the parameter map if needed.
   */
  private static void setStatsGeneratedViaStatsTask(Table table) {
    Map<String, String> tblParams = table.getParameters();
    // A table with no parameter map is given an empty one, so the put that follows does not fail
    // on null.
    if (tblParams == null) {
      table.setParameters(Maps.<String, String> newHashMap());
    }

    table.getParameters().put(Importer.STATS_GENERATED_VIA_STATS_TASK, "true");
  }

}
