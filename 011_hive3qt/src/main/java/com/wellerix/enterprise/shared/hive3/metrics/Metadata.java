package com.wellerix.enterprise.shared.hive3.metrics;

import java.util.LinkedHashMap;

/*
The metadata JSON of a sys.replication_metrics row (dbName, replicationType, stagingDir, lastReplId, ...),
kept whole: every field read is written back out.
 */
public class Metadata extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;
}
