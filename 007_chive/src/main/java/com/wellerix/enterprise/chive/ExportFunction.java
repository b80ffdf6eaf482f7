/*
 * Export task for one function whose status takes one of three outcomes from
 * Exporter.recordFunction.
 */
package com.wellerix.enterprise.chive;

/**
 * Exports one Hive function; its status carries the function name as the table name.
 */
public class ExportFunction extends ExportTask {
  private String dbName;
  private String functionName;

  public ExportFunction(String dbName, String functionName) {
    this.dbName = dbName;
    this.functionName = functionName;
  }

  @Override
  public MTExporter.ExportStatus call() throws Exception {
    try {
      // A false result means the function was skipped without an error, reported as IGNORED rather
      // than ERROR.
      if (!Exporter.recordFunction(getMetastore(), summary, dbName, functionName, protocol)) {
        return getExportStatus(Importer.Status.IGNORED, dbName, functionName);
      }
    } catch (Exception e) {
      // Failures become a returned status instead of propagating.
      return handleHiveFunctionException(e, dbName, functionName);
    }
    return getExportStatus(Importer.Status.SUCCESS, dbName, functionName);
  }
}
