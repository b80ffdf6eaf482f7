/*
 * Fetches a database's Impala functions from the catalog client, serializes each to a Thrift
 * protocol and records the results in a job summary; it can also report whether a database has any
 * such functions.
 */
package com.wellerix.enterprise.chive.impala;

import com.wellerix.enterprise.chive.JobSummary;
import com.wellerix.enterprise.chive.ThriftUtils;
import com.wellerix.impala.thrift.TFunction;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class ImpalaExporter {

  public static void recordMetadataForDB(String dbName, CatalogServiceClient catSvc, JobSummary summary,
                                         TProtocol protocolSink) {
    List<TFunction> fns;
    try {
      fns = catSvc.getFunctionsForDb(dbName);
    } catch (Exception e) {
      summary.addError(dbName, null, e.getMessage(), JobSummary.ErrorType.IMPALA_ERROR);
      return;
    }

    for (TFunction fn : fns) {
      try {
        ThriftUtils.writeObject(fn, protocolSink);
      } catch (TException e) {
        summary.addFunctionError(dbName, fn.getSignature(), e.getMessage());
        continue;
      }

      summary.addImpalaFunctionBinary(fn.getHdfs_location());
      summary.addFunction(dbName, fn.getSignature());
      summary.currentCounter.get(JobSummary.HiveObjectType.Function).incrementAndGet();
    }
  }

  /**
   * Checks if any Impala artifacts are associated with the given Hive database.
   * Currently, this means there exists at least one function defn'ed in Impala.
   */
  public static boolean hasMetadataForDB(String dbName, CatalogServiceClient catSvc) throws TException {
    // A database unknown to the catalog yields an empty list from getFunctionsForDb and so false.
    return catSvc.getFunctionsForDb(dbName).size() > 0;
  }
}
