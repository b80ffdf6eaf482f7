/*
 * Imports one exported Hive function, held as a Thrift object whose fields are read and written
 * through the Cdh53Utils accessors. handleFunction skips filtered-out databases, and in a dry run
 * it only records the function and its resource paths in the summary. Otherwise it maps each
 * resource URI, qualifying it with the destination database's scheme and authority when neither is
 * a cloud path, and then looks up the existing function. An absent function is created, and one
 * that differs under compareFunctions is dropped and recreated. Failures inside handleFunction are
 * recorded in the summary and returned as ERROR rather than thrown.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.Importer.Status;
import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.thrift.TBase;

/**
 * Represents a Function import.
 */
public class ImportFunction extends ImportTask {

  private TBase<?,?> func;

  public ImportFunction(TBase<?,?> func) {
    this.func = func;
  }

  @Override
  public MTImporter.ImportStatus call() throws Exception {
    // This conversion runs outside the try, so a failure here propagates from call instead of
    // becoming an ERROR status.
    Cdh53Utils.HiveFunction hiveFunction = cdh53Utils.getAsHiveFunction(func);
    String dbName = hiveFunction.getDbName();
    ChiveUtils.HiveObjectInfo hiveInfo = new ChiveUtils.HiveObjectInfo(dbName, null);

    Status status = null;
    try {
      status = handleFunction(getMetastore(), func, hiveFunction, cdh53Utils, options, summary);
    } catch (Exception e) {
      e.printStackTrace();
      status = Status.ERROR;
      summary.addError(hiveInfo,e);
    }
    return new MTImporter.ImportStatus(hiveInfo, this.getClass().getSimpleName(), status);
  }

  /**
   * Compares two functions to look for differences.
   *
   * @param exportedFunc function exported from source metastore.
   * @param currentFunc function present in metastore
   * @return true if two functions are equal, otherwise false
   */
  @VisibleForTesting
  static boolean compareFunctions(TBase<?, ?> exportedFunc, TBase<?, ?> currentFunc,
                                  Cdh53Utils cdh53Utils) {

    Cdh53Utils.HiveFunction exportedFuncFull = cdh53Utils.getAsHiveFunction(exportedFunc);
    Cdh53Utils.HiveFunction currentFuncFull = cdh53Utils.getAsHiveFunction(currentFunc);

    // If either raw object is null the result is false, which handleFunction treats as a
    // difference and answers by dropping and recreating the function.
    if (exportedFunc != null && currentFunc != null) {
      return exportedFuncFull.equals(currentFuncFull);
    } else {
      return false;
    }
  }

  public static Status handleFunction(IMetaStoreClient metaStore,
                                      TBase<?,?> func,
                                      Cdh53Utils.HiveFunction hiveFunction,
                                      Cdh53Utils cdh53Utils,
                                      ChiveOptions options, JobSummary summary) {
    String dbName = hiveFunction.getDbName();
    if (!options.shouldProcessDb(dbName)) {
      return Status.IGNORED;
    }

    String funcName = cdh53Utils.getFunctionName(func);

    if (options.isDryRun()) {
      summary.addHiveFunction(dbName, funcName);
      // record resource uris during dry-run
      List<Object> funcUris;
      funcUris = cdh53Utils.getHiveFunctionResourceUris(func);
      if (funcUris != null) {
        for (Object ru : funcUris) {
          String resourceUriString = cdh53Utils.getResourceUriString(ru);
          // Dry-run data paths come from the unmapped source URIs, unlike the real run below.
          summary.addDataPath(ChiveUtils.getPath(dbName, resourceUriString));
        }
      }
      return Status.SUCCESS;
    }

    // Handle resource Uris
    List<Object> funcUris = cdh53Utils.getHiveFunctionResourceUris(func);
    URI dbUri;
    if (funcUris != null) {
      try {
        Database currDb;
        try {
          // The database must already exist in the destination, because its location supplies the
          // scheme and authority for resource paths; if it is missing, a DATABASE_NOTFOUND_ERROR
          // is recorded.
          currDb = metaStore.getDatabase(dbName);
        } catch (NoSuchObjectException e) {
          summary.addHiveFunctionError(dbName, funcName, e.getMessage(),
              JobSummary.ErrorType.DATABASE_NOTFOUND_ERROR);
          return Status.ERROR;
        }
        dbUri = new Path(currDb.getLocationUri()).toUri();
        for (Object ru : funcUris) {
          String pathStr = options.getMappedPath(cdh53Utils.getResourceUriString(ru));

          // Default full path as provided by the mapped path
          String defaultFullPath = pathStr;
          // When neither path is a cloud path, qualify with the database's scheme and authority
          if (!ChiveUtils.isCloudPath(pathStr) && !ChiveUtils.isCloudPath(dbUri.toString())) {
            Path path = new Path(dbUri.getScheme(), dbUri.getAuthority(), defaultFullPath);
            defaultFullPath = path.toString();
          }

          // The URI is rewritten in place on func, so both the later comparison and createFunction
          // use the mapped path.
          cdh53Utils.setResourceUriString(ru, defaultFullPath);
        }
      } catch (Exception e) {
        summary.addHiveFunctionError(dbName, funcName, e.getMessage(),
            JobSummary.ErrorType.HIVE_FUNCTION_IMPORT_ERROR
        );
        return Status.ERROR;
      }
    }

    try {
      TBase<?, ?> currFunc;
      try {
        // The lookup reports metastore failures wrapped in InvocationTargetException, and the
        // wrapped cause decides between creating the function and reporting an error.
        currFunc = (TBase<?, ?>) cdh53Utils.getHiveFunction(metaStore, dbName, funcName);
      } catch (InvocationTargetException ite) {
        // A missing function can arrive either as a NoSuchObjectException or as a MetaException
        // whose message contains that name; both lead to creation.
        if ((ite.getCause() instanceof MetaException && ite.getCause().getMessage().indexOf("NoSuchObjectException") != -1) ||
                (ite.getCause() instanceof NoSuchObjectException)) {
          // No function, just create one
          cdh53Utils.createFunction(metaStore, func);
          summary.addHiveFunction(dbName, funcName);
          return Status.SUCCESS;
        } else {
          System.err.println("Error checking if a function exists: ");
          ite.printStackTrace();
          summary.addHiveFunctionError(dbName, funcName, ite.getMessage(),
                  JobSummary.ErrorType.HIVE_FUNCTION_IMPORT_ERROR);
          return Status.ERROR;
        }
      } catch (Exception e) {
        System.err.println("Error checking if a function exists: ");
        e.printStackTrace();
        summary.addHiveFunctionError(dbName, funcName, e.getMessage(),
                JobSummary.ErrorType.HIVE_FUNCTION_IMPORT_ERROR);
        return Status.ERROR;
      }
      // An identical function is left untouched and still reports SUCCESS, but it is not added to
      // the summary.
      boolean match = compareFunctions(func, currFunc, cdh53Utils);

      // The drop runs before the create, so if createFunction then fails no function remains, and
      // the failure is reported through the outer catch.
      if (!match) {
        // Drop the existing function since it differs
        cdh53Utils.dropFunction(metaStore, dbName, funcName);
        // Create New Function
        cdh53Utils.createFunction(metaStore, func);
        summary.addHiveFunction(dbName, funcName);
      }
    } catch (Exception e) {
      System.err.println("Error importing function: " + funcName + " for database: " + dbName);
      e.printStackTrace();
      summary.addHiveFunctionError(dbName, funcName, e.getMessage(),
          JobSummary.ErrorType.HIVE_FUNCTION_IMPORT_ERROR);
      return Status.ERROR;
    }

    return Status.SUCCESS;
  }
}
