/*
 * Lists kinds of input path, with a matching Avro enum schema parsed once at class load.
 */
package com.wellerix.enterprise.distcp.avro;

import com.wellerix.enterprise.distcp.shaded.avro.Schema;

@SuppressWarnings("all")
public enum PathType {
  /**
   * Avro writes enums by position (FILE 0, DIRECTORY 1, SYMLINK 2), so keep this order matching
   * the schema.
   */
  FILE, DIRECTORY, SYMLINK  ;
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"enum\",\"name\":\"PathType\",\"namespace\":\"com.cloudera.enterprise.distcp.avro\",\"symbols\":[\"FILE\",\"DIRECTORY\",\"SYMLINK\"]}");
}
