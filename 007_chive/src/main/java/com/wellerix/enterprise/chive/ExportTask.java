/*
 * Shared base for export tasks that run as Callables and return an ExportStatus. initialize must
 * be called before any task runs, because it stores the options, summary, protocol and exporter in
 * static fields that every task reads. Each thread lazily gets its own metastore client from the
 * exporter and keeps it in a ThreadLocal. Subclasses pass failures to the handle methods, which
 * record them in the summary and turn them into ERROR or IGNORED statuses, and rethrow any failure
 * they cannot classify.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.shaded.commons.lang.exception.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.thrift.protocol.TProtocol;

public abstract class ExportTask implements Callable<MTExporter.ExportStatus> {

  protected static ChiveOptions options;
  protected static JobSummary summary;
  protected static Cdh53Utils cdh53Utils;
  protected static TProtocol protocol;
  protected static ChiveTask exporter;

  /**
   * Holds one client per thread: a thread's first getMetastore call creates its client, and other
   * threads never see it.
   */
  protected static ThreadLocal<IMetaStoreClient> metastoreLocal = new ThreadLocal<>();

  public static void initialize(ChiveOptions options, JobSummary summary, TProtocol protocol, ChiveTask exporter) {
    ExportTask.options = options;
    ExportTask.summary = summary;
    ExportTask.protocol = protocol;
    ExportTask.exporter = exporter;
    ExportTask.cdh53Utils = new Cdh53Utils();
  }

  @Override
  public MTExporter.ExportStatus call() throws Exception {
    throw new UnsupportedOperationException("ExportTask.call() is not implemented");
  }

  /**
   * Uses a double-checked lookup. The ThreadLocal already keeps threads apart, so the lock on the
   * shared metastoreLocal only serializes client creation through the exporter.
   */
  public IMetaStoreClient getMetastore() throws MetaException {
    IMetaStoreClient metaStoreClient = metastoreLocal.get();
    if (metaStoreClient == null) {
      synchronized (metastoreLocal) {
        metaStoreClient = metastoreLocal.get();
        if (metaStoreClient == null) {
          metaStoreClient = exporter.createMetaStoreClient();
          setMetastoreLocal(metaStoreClient);
        }
      }
    }
    return metaStoreClient;
  }

  public static void setMetastoreLocal(IMetaStoreClient metastore) {
    synchronized (metastoreLocal) {
      metastoreLocal.set(metastore);
    }
  }

  /**
   * Example: a NoSuchObjectException during an incremental export returns IGNORED and adds nothing
   * to the summary. In a full export it is recorded as TABLE_NOTFOUND_ERROR and returns ERROR. A
   * MetaException returns ERROR with TABLE_META_ERROR, and any other exception is recorded as
   * OTHER_ERROR and then rethrown.
   */
  protected MTExporter.ExportStatus handleHiveTableException(Exception e, String dbName, String tableName) throws Exception {
    JobSummary.ErrorType error = JobSummary.ErrorType.OTHER_ERROR;

    if (e instanceof MetaException) {
      error = JobSummary.ErrorType.TABLE_META_ERROR;
    }

    if (e instanceof NoSuchObjectException) {
      if (options.isIncremental()) {
        return ignoreExceptionInCaseOfIncrementalExport(e, dbName, tableName, error);
      }
      error = JobSummary.ErrorType.TABLE_NOTFOUND_ERROR;
    }
    summary.addError(dbName, tableName, e.getMessage(), error);
    return checkErrorType(e, dbName, tableName, error);
  }

  private MTExporter.ExportStatus ignoreExceptionInCaseOfIncrementalExport(Exception e, String dbName, String tableName, JobSummary.ErrorType error) {
    System.err.println("Not able to find table: " + dbName + "." + tableName + ", skipping...");

    return getExportStatus(Importer.Status.IGNORED, dbName, tableName, e.getMessage(), error);
  }

  /**
   * Only OTHER_ERROR propagates; every classified error becomes an ERROR status carrying the
   * exception message and its type.
   */
  private MTExporter.ExportStatus checkErrorType(Exception e, String dbName, String tableName, JobSummary.ErrorType error) throws Exception {
    if (error == JobSummary.ErrorType.OTHER_ERROR) {
      throw e;
    }

    return getExportStatus(Importer.Status.ERROR, dbName, tableName, e.getMessage(), error);
  }

  protected MTExporter.ExportStatus handleHiveFunctionException(Exception e, String dbName, String functionName) throws Exception {
    JobSummary.ErrorType error = JobSummary.ErrorType.OTHER_ERROR;

    // An InvocationTargetException is recorded once; with no NoSuchObjectException in its cause
    // chain it is then rethrown.
    if (e instanceof InvocationTargetException) {
      error = JobSummary.ErrorType.HIVE_FUNCTION_NOTFOUND_ERROR;

      summary.addHiveFunctionError(dbName, functionName, e.getMessage(), error);

      boolean isNotOrDoesNotHaveCauseOfNoSuchObjectException = ExceptionUtils.indexOfThrowable(e, NoSuchObjectException.class) == -1;

      if (isNotOrDoesNotHaveCauseOfNoSuchObjectException) {
        throw e;
      }
      return checkErrorType(e, dbName, functionName, error);
    }

    // Exceptions other than InvocationTargetException are recorded as OTHER_ERROR, so
    // checkErrorType rethrows them.
    summary.addHiveFunctionError(dbName, functionName, e.getMessage(), error);

    return checkErrorType(e, dbName, functionName, error);
  }

  protected MTExporter.ExportStatus getExportStatus(Importer.Status status, String dbName, String tableName) {
    return getExportStatus(status, dbName, tableName, null, null);
  }

  /**
   * The task type in the status is the runtime subclass name, for example ExportTable, and the
   * object info pairs the database with the table or function name.
   */
  protected MTExporter.ExportStatus getExportStatus(Importer.Status status, String dbName, String tableName, String message, JobSummary.ErrorType errorType) {
    return new MTExporter.ExportStatus(status, this.getClass().getSimpleName(),
        new ChiveUtils.HiveObjectInfo(dbName, tableName), message, errorType);
  }
}
