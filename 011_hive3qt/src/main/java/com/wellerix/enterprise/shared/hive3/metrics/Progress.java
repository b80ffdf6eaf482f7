package com.wellerix.enterprise.shared.hive3.metrics;

import java.util.LinkedHashMap;

/*
The progress JSON of a sys.replication_metrics row (status and its stages with their metrics),
kept whole: every field read is written back out.
 */
public class Progress extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;
}
