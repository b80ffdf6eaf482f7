/*
 * Checks ChiveOptions parsing. The --tables filter is case-insensitive: a bare name selects a
 * whole database, db.table selects one table, and repeated flags add up. --path-map rewrites a
 * location by its longest prefix that ends on a whole path component, regardless of scheme.
 * Exported locations under a database's directory are replaced by a placeholder that import
 * resolves through that database's mapped location.
 */
package com.wellerix.enterprise.chive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChiveOptionsTest {

  @Test
  public void tableFilterSelectsWholeDatabasesOrSingleTables() throws Exception {
    ChiveOptions options = new ChiveOptions(new String[] {"--export", "--file", "/tmp/x",
        "--tables", "Sales.Orders,hr", "--tables", "web.t1"});
    assertTrue(options.shouldProcessDb("sales"));
    assertTrue(options.shouldProcessTable("sales", "orders"));
    assertFalse(options.shouldProcessTable("sales", "orders_old"));
    assertTrue(options.shouldProcessTable("hr", "anything"));
    assertTrue(options.shouldProcessDb("web"));
    assertFalse(options.shouldProcessDb("sales2"));
    // "we" is not a prefix match of "web".
    assertFalse(options.shouldProcessDb("we"));

    ChiveOptions all = new ChiveOptions(new String[] {"--import", "--file", "/tmp/x"});
    assertTrue(all.getTables().isEmpty());
    assertTrue(all.shouldProcessTable("any", "table"));
  }

  @Test
  public void pathMappingUsesTheLongestWholeComponentPrefix() throws Exception {
    ChiveOptions options = new ChiveOptions(new String[] {"--import", "--file", "/tmp/x",
        "--path-map", "/data=/mnt/data", "--path-map", "hdfs://nn1:8020/data/hot/=/ssd/hot"});
    assertEquals("/ssd/hot/t1", options.getMappedPath("hdfs://nn1:8020/data/hot/t1"));
    assertEquals("/mnt/data/hotter", options.getMappedPath("/data/hotter"));
    // The scheme "file:" is dropped, and the path /data maps as a whole.
    assertEquals("/mnt/data", options.getMappedPath("file:/data"));
    // "/database" only starts with the text "/data", not its component, so it is left unchanged.
    assertEquals("/database/t", options.getMappedPath("/database/t"));
    assertEquals("s3a://b/data/t", options.getMappedPath("s3a://b/data/t"));

    // Locations under a database's export placeholder follow that database's mapped location.
    ChiveUtils.dbMappedPath.put("db9", "/mnt/data/db9.db");
    assertEquals("/mnt/data/db9.db/t/ds=1", ImportTask.getMappedPath("db9",
        Exporter.DB_LOCATION_PLACEHOLDER + "/t/ds=1", options));
    assertEquals("_#DB_LOCATION#_/t", Exporter.getExportLocation("hdfs://nn1/wh/db9.db/",
        "hdfs://nn1/wh/db9.db/t"));
    // A location outside the database directory keeps only its path, without scheme or authority.
    assertEquals("/wh/other/t", Exporter.getExportLocation("hdfs://nn1/wh/db9.db",
        "hdfs://nn1/wh/other/t"));
  }
}
