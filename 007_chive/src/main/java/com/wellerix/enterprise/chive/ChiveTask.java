package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.impala.CatalogServiceClient;
import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;

/**
 * Base for one export or import run. Owns the metastore client and the catalog service client, and
 * close() releases both.
 */
abstract class ChiveTask implements Closeable {

  protected final ChiveOptions options;
  protected final IMetaStoreClient metastore;
  protected final JobSummary summary;
  protected final Cdh53Utils cdh53Utils = Cdh53Utils.getInstance();

  /**
   * Worker threads of the multithreaded export and import.
   */
  private static final int THREAD_COUNT = 8;

  private CatalogServiceClient catSvc;

  ChiveTask(ChiveOptions options, JobSummary summary) throws MetaException {
    this(options, summary, null, null);
  }

  @VisibleForTesting
  ChiveTask(ChiveOptions options,
            JobSummary summary,
            IMetaStoreClient client,
            CatalogServiceClient catSvc) throws MetaException {
    this.options = options;
    this.summary = summary;
    if (client != null) {
      this.metastore = client;
    } else {
      // With no injected client, builds its own metastore connection from the Hive configuration
      // found on the classpath.
      HiveConf conf = new HiveConf(ChiveTask.class);
      this.metastore = new HiveMetaStoreClient(conf, null);
    }
    this.catSvc = catSvc;
  }

  /**
   * Returns a catalog service client handle. If no catalog server address is
   * configured, this method returns null. Will throw an exception if a handle
   * should exist but there was a problem creating it.
   */
  protected CatalogServiceClient getCatalogService() {
    // Created on first use only. Later calls return the same handle, and close() releases it if it
    // was ever created.
    if (catSvc == null && options.getImpalaCatSvrAddr() != null) {
      try {
        catSvc = new CatalogServiceClient(options);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return catSvc;
  }

  /**
   * A new client on the metastore that the Hive configuration on the classpath names; each worker
   * thread of the multithreaded tasks gets its own.
   */
  IMetaStoreClient createMetaStoreClient() throws MetaException {
    return new HiveMetaStoreClient(new HiveConf(ChiveTask.class), null);
  }

  /**
   * A fixed pool of daemon threads, which end when idle.
   */
  protected ThreadPoolExecutor createThreadPool() {
    ThreadPoolExecutor pool = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 60L,
        TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
          Thread t = new Thread(r, "chive-worker");
          t.setDaemon(true);
          return t;
        });
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  @Override
  public void close() throws IOException {
    metastore.close();
    if (catSvc != null) {
      catSvc.close();
    }
  }

  public abstract void execute() throws IOException;

}
