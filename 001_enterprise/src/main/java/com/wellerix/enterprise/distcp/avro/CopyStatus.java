/*
 * Lists three copy outcomes, with a matching Avro enum schema parsed once at class load.
 */
package com.wellerix.enterprise.distcp.avro;

import com.wellerix.enterprise.distcp.shaded.avro.Schema;

@SuppressWarnings("all")
public enum CopyStatus {
  /**
   * Avro writes enums by position, so this order must match the schema symbols.
   */
  DELETED, ERROR, SKIPPED  ;
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"enum\",\"name\":\"CopyStatus\",\"namespace\":\"com.cloudera.enterprise.distcp.avro\",\"symbols\":[\"DELETED\",\"ERROR\",\"SKIPPED\"]}");
}
