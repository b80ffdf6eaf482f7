/*
 * Import task for one Impala function that returns a status keyed by the function's database and
 * name. Databases the options don't select give IGNORED. Dry runs record the jar path and the
 * function in the summary without contacting the metastore. Real runs fetch the database from the
 * metastore and pass it to ImpalaImporter.handleFunction.
 */
package com.wellerix.enterprise.chive.impala;

import com.wellerix.enterprise.chive.ChiveUtils;
import com.wellerix.enterprise.chive.ImportTask;
import com.wellerix.enterprise.chive.Importer;
import com.wellerix.enterprise.chive.MTImporter;
import com.wellerix.impala.thrift.TFunction;

import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.thrift.TException;

public class ImportImpalaMetaData extends ImportTask {
  private final CatalogServiceClient catSvc;
  private final TFunction impalaFunction;

  public ImportImpalaMetaData(TFunction function, CatalogServiceClient catSvc) {
    this.catSvc = catSvc;
    this.impalaFunction = function;
  }

  @Override
  public MTImporter.ImportStatus call () throws Exception {
    Importer.Status status = handleMetadata();
    return new MTImporter.ImportStatus(
        new ChiveUtils.HiveObjectInfo(impalaFunction.getName().getDb_name(), impalaFunction.getName().getFunction_name()),
            this.getClass().getSimpleName(), status);
  }

  public Importer.Status handleMetadata()
      throws NoSuchObjectException, MetaException, TException {

    String dbName = impalaFunction.getName().getDb_name();
    if (!options.shouldProcessDb(dbName)) {
      return Importer.Status.IGNORED;
    }

    // The dry-run branch records the unmapped path and the signature directly, so it needs neither
    // the metastore lookup nor the path rewrite.
    if (options.isDryRun()) {
      // Record the path where this fn's jar lives
      summary.addDataPath(ChiveUtils.getPath(dbName, impalaFunction.getHdfs_location()));
      summary.addFunction(impalaFunction.getName().getDb_name(), impalaFunction.getSignature());
    } else {
      // Fetch the full db definition from the metastore
      Database db = getMetastore().getDatabase(dbName);
      // handleFunction records its own DDL errors in the summary, so SUCCESS is returned even when
      // the drop or create failed, while a failed metastore lookup above propagates out of this
      // method.
      ImpalaImporter.handleFunction(db, impalaFunction, catSvc, options, summary);
    }

    return Importer.Status.SUCCESS;
  }
}
