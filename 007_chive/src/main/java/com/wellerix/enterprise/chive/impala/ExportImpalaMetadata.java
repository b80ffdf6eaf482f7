/*
 * Export task that sends one database's Impala functions to the task's protocol and summary
 * through ImpalaExporter, using one catalog client held in a static field that every instance
 * shares.
 */
package com.wellerix.enterprise.chive.impala;

import com.wellerix.enterprise.chive.ExportTask;
import com.wellerix.enterprise.chive.Importer;
import com.wellerix.enterprise.chive.MTExporter;

public class ExportImpalaMetadata extends ExportTask {
  private String dbName;
  private static CatalogServiceClient catSvc;

  public ExportImpalaMetadata(String dbName) {
    this.dbName = dbName;
  }

  /**
   * Must be called before any task's call runs.
   */
  public static void setCatalogServiceClient(CatalogServiceClient catSvc) {
    ExportImpalaMetadata.catSvc = catSvc;
  }

  @Override
  public MTExporter.ExportStatus call() throws Exception {

    // Fetch and write failures are recorded in the summary, so SUCCESS is returned for them.
    ImpalaExporter.recordMetadataForDB(dbName, catSvc, summary, protocol);
    return getExportStatus(Importer.Status.SUCCESS, dbName, null);
  }
}
