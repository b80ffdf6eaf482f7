/*
 * Imports Impala functions into the catalog server for databases the options select. Each
 * function's jar location is rewritten through the options' path mapping. Outside dry runs, the
 * function is then dropped and recreated. Outcomes go to the job summary instead of being thrown.
 */
package com.wellerix.enterprise.chive.impala;

import com.wellerix.enterprise.chive.ChiveOptions;
import com.wellerix.enterprise.chive.ChiveUtils;
import com.wellerix.enterprise.chive.JobSummary;
import com.wellerix.impala.thrift.TFunction;

import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.thrift.TBase;

public class ImpalaImporter {
  private final CatalogServiceClient catSvc;
  private final ChiveOptions options;
  private final JobSummary summary;

  public ImpalaImporter(CatalogServiceClient catSvc, ChiveOptions options, JobSummary summary) {
    this.catSvc = catSvc;
    this.options = options;
    this.summary = summary;
  }

  public void handleMetadata(Database db, TBase<?, ?> impalaMetadataObj) {
    if (!options.shouldProcessDb(db.getName())) {
      return;
    }

    // TFunction is the only type handled; any other object throws IllegalArgumentException.
    if (impalaMetadataObj instanceof TFunction) {
      handleFunction(db, (TFunction) impalaMetadataObj, catSvc, options, summary);
    } else {
      throw new IllegalArgumentException("Unhandled Impala object type: " + impalaMetadataObj.getClass().getName());
    }
  }

  public static void handleFunction(Database db, TFunction fn, CatalogServiceClient catSvc, ChiveOptions options,
                                    JobSummary summary) {
    String dbName = db.getName();
    if (!options.shouldProcessDb(dbName)) {
      return;
    }

    // Record the path where this fn's jar lives
    summary.addDataPath(ChiveUtils.getPath(dbName, fn.getHdfs_location()));

    // Map the function's hdfs location to its target location
    String pathStr = options.getMappedPath(fn.getHdfs_location());
    // Mutates the caller's TFunction, so the data path above uses the source location while the
    // drop, create and summary below see the mapped one.
    fn.setHdfs_location(pathStr);

    try {
      if (!options.isDryRun()) {
        // Replace any existing definition of the function
        catSvc.dropFunction(fn);
        catSvc.createFunction(db, fn);
      }

      // Also reached in dry runs, so the function is recorded as imported even though no DDL ran.
      summary.addFunction(fn.getName().getDb_name(), fn.getSignature());
    } catch (Exception e) {
      // Any exception from the drop or create is recorded here rather than rethrown, including a
      // create that fails after a successful drop.
      summary.addFunctionError(fn.getName().getDb_name(), fn.getSignature(), e.getMessage());
    }
  }
}
