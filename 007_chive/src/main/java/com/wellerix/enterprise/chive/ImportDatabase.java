/*
 * Imports one exported database into the destination metastore. handleDatabase records the source
 * and mapped locations in static maps on ChiveUtils. It then rewrites the database location,
 * moving it under the metastore warehouse directory on CDH7 when no cloud root is set, and creates
 * the database if it is absent. If the database exists, compareDatabases gives a mismatch reason;
 * a mismatch without overwrite is an error, and otherwise any differing field triggers
 * alterDatabase unless this is a dry run. call wraps this and records exceptions as ERROR entries
 * in the job summary.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.Importer.Status;
import com.wellerix.enterprise.chive.shaded.commons.lang.StringUtils;
import com.google.common.annotations.VisibleForTesting;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;

/**
 * Represents a Database import.
 */
public class ImportDatabase extends ImportTask {

  private Database db;
  /**
   * Config key and fallback value read from the destination metastore when a database is relocated
   * on CDH7.
   */
  private static final String HIVE3_METASTORE_WAREHOUSE_DIR = "hive.metastore.warehouse.dir";
  private static final String HIVE3_METASTORE_WAREHOUSE_DIR_DEFAULT = "/warehouse/tablespace/managed/hive";

  public ImportDatabase(Database db) {
    this.db = db;
  }

  @Override
  public MTImporter.ImportStatus call() throws Exception {
    ChiveUtils.HiveObjectInfo hiveInfo = new ChiveUtils.HiveObjectInfo(db.getName(), null);
    Status status = null;
    try {
      status = handleDatabase(getMetastore(), db, options, summary);
    } catch (Exception e) {
      e.printStackTrace();
      status = Status.ERROR;
      summary.addError(hiveInfo,e);
    }
    return new MTImporter.ImportStatus(hiveInfo, this.getClass().getSimpleName(), status);
  }

  /**
   * Compares two databases to look for differences.
   *
   * @param exported Database exported from source metastore.
   * @param current Current Database in destination metastore.
   * @return Null if no difference or a reason if not the same.
   */
  @VisibleForTesting
  static String compareDatabases(Database exported, Database current, ChiveOptions options) {
    String type = "Database";
    if (!equals(exported.getDescription(), current.getDescription())) {
      return String.format(ERROR_MSG_FORMAT,
        type, "description", current.getDescription(), exported.getDescription());
    } else if (!compareLocations(exported.getLocationUri(), current.getLocationUri())) {
      return String.format(ERROR_MSG_FORMAT,
        type, "URI", current.getLocationUri(), exported.getLocationUri());
    } else if (!options.getUpdatePrivileges() &&
        !equals(exported.getPrivileges(), current.getPrivileges())) {
      // Privileges count as a mismatch only when privilege updates are off; when updates are on,
      // handleDatabase checks them itself and alters instead of failing.
      return String.format(ERROR_MSG_FORMAT,
        type, "privileges", current.getPrivileges(), exported.getPrivileges());
    } else if (options.getReplicateParameters() && !options.getUpdateParameters() &&
        !equals(exported.getParameters(), current.getParameters())) {
      // Parameters count only when they are replicated and not set for updating, for the same
      // reason as privileges above.
      return String.format(ERROR_MSG_FORMAT,
        type, "parameters", current.getParameters(), exported.getParameters());
    }
    return null;
  }

  public static Status handleDatabase(IMetaStoreClient metaStore,
      Database db, ChiveOptions options, JobSummary summary)
  throws Exception {
    if (!options.shouldProcessDb(db.getName())) {
      return Status.IGNORED;
    }

    //Get database dir path
    String dbSrcLocation = ChiveUtils.getPath(null, db.getLocationUri());
    // Both static maps are filled before the existence check, so entries are added even for dry
    // runs and for databases that already exist.
    ChiveUtils.mapDbLocation.put(db.getName(), dbSrcLocation);

    //Get database mapped dir path
    String mappedPath = options.getMappedPath(db.getLocationUri());
    ChiveUtils.dbMappedPath.put(db.getName(), mappedPath);

    // On CDH7 without a cloud root path, place the database directory
    // (last component of the mapped path) under the metastore warehouse dir
    if (VersionChecker.isContextCdh7() && options.getCloudRootPath() == null) {
      String hiveMetastoreDirPath =
        metaStore.getConfigValue(HIVE3_METASTORE_WAREHOUSE_DIR, HIVE3_METASTORE_WAREHOUSE_DIR_DEFAULT);
      // Concatenate hive dir path to database dir name
      String dbName = mappedPath.substring(mappedPath.lastIndexOf('/'));
      // The substring keeps its leading slash. For example, mapped path /data/sales.db gives
      // /sales.db, so the location becomes the warehouse dir followed by /sales.db.
      mappedPath = hiveMetastoreDirPath + dbName;
    }

    // The exported object is modified in place, so createDatabase, compareDatabases and
    // alterDatabase all see the mapped location.
    db.setLocationUri(mappedPath);

    Database current = null;
    try {
      current = metaStore.getDatabase(db.getName());
    } catch (NoSuchObjectException e) {
      if(!options.isDryRun()) {
        metaStore.createDatabase(db);
      }
      // A missing database reports SUCCESS even in a dry run, where nothing is created.
      return Status.SUCCESS;
    }

    String errMsg = compareDatabases(db, current, options);
    boolean match = StringUtils.isEmpty(errMsg);
    // With overwrite on, a mismatch falls through to the alter below instead of failing.
    if (!options.getOverwrite() && !match) {
      summary.addError(db.getName(), null,
          "Database already exists and does not match exported database. " + errMsg,
        JobSummary.ErrorType.DATABASE_MISMATCH_ERROR);
      return Status.ERROR;
    } else {
      // compareDatabases skips parameters and privileges that are set for updating, so they are
      // checked here only to decide whether an alter is still needed.
      if (match) {
        if (options.getReplicateParameters() && options.getUpdateParameters()
            && !equals(db.getParameters(), current.getParameters())) {
          match = false;
        }
      }
      if (match && options.getUpdatePrivileges() &&
          !equals(db.getPrivileges(), current.getPrivileges())) {
        match = false;
      }
      if (!match && !options.isDryRun()) {
        metaStore.alterDatabase(db.getName(), db);
      }
    }
    return Status.SUCCESS;
  }
}
