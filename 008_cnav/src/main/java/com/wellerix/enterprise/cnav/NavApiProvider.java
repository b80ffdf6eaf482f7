/*
 * Contract for a client that returns catalog metadata as JSON strings, prepares and runs
 * extraction work through process, streams entities and relations, and resets with clear.
 */
package com.wellerix.enterprise.cnav;

import java.io.IOException;
import java.io.OutputStream;

public interface NavApiProvider {
  String getNamespaceAndProperties();

  String getMappings();

  String getSources();

  String getCluster();

  void writeEntities(OutputStream outputStream) throws IOException;

  void writeEntities(OutputStream outputStream, String query) throws IOException;

  void writeRelations(OutputStream outputStream) throws IOException;

  void writeRelations(OutputStream outputStream, String query) throws IOException;

  void process();

  void clear();
}
