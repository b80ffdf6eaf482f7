package com.wellerix.enterprise.cnav;

import com.wellerix.enterprise.cnav.models.CNavOptions;
import com.wellerix.enterprise.cnav.utils.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Summary of the Job which can be shown to the users. Including but not limiting to : item
 * processed, and any errors etc
 */
public class JobSummary {

  private final String PROPERTY_KEY_SUPPORTED_SOURCE_TYPES =
      "cnav.supported.source.types";

  @JsonProperty private CNavOptions options;
  /**
   * Each operation keeps only its latest state: Start, Done or Error.
   */
  @JsonProperty private final Map<String, String> operations;
  @JsonProperty private final Map<String, Object> errors;
  @JsonProperty private final Map<String, Long> metrics;

  private Properties properties;

  /** Constructor: Create empty collections */
  public JobSummary(CNavOptions options) {
    this.options = options;
    this.operations = new HashMap<>();
    this.errors = new HashMap<>();
    this.metrics = new HashMap<>();
  }

  /** Add an important operation on start */
  public void startOperation(String message) {
    this.operations.put(message, "Start");
  }

  /** Add an important operation on end */
  public void endOperation(String message) {
    this.operations.put(message, "Done");
  }

  /**
   * Serialises the current state on each call, so later calls can return different text.
   */
  public String writeSummary() {
    return JsonUtils.to(this);
  }

  /** Display a set of errors if any on the console */
  public void writeErrorsToStdErr() {
    if (errors.size() == 0) {
      return;
    }
    System.err.println(errors);
  }

  /** Returns true if there are fatal errors; currently no error is treated as fatal. */
  public boolean hasFatalErrors() {
    return false;
  }

  /** Adds an exception for the given operation; it is returned as part of the Json summary */
  public void addError(String operation, Exception e) {
    // A later error for the same operation replaces the earlier one.
    errors.put(operation, e);
  }

  public String writeMetrics() {
    return JsonUtils.to(this.metrics);
  }

  /** Increment count for key in metrics map */
  public void increment(String key) {
    addMetric(key, 1);
  }

  /** Add a new 'count' to 'key' in metrics map */
  public void addMetric(String key, long count) {
    // Null or empty keys are ignored. Counts add up: addMetric("x", 2) then increment("x") leaves
    // 3.
    if (StringUtils.isEmpty(key)) {
      return;
    }
    long existingCount = 0;
    if (metrics.containsKey(key)) {
      existingCount = metrics.get(key).longValue();
    }
    metrics.put(key, existingCount + count);
  }

  /** Mark an operation as failed */
  public void errorOperation(String operation) {
    this.operations.put(operation, "Error");
  }

  /** Keep the entire properties read from cnav.properties */
  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  /** A way to get property by key. */
  public String getProperty(String key) {
    // Throws NullPointerException if setProperties was never called; getSupportedSourceTypes
    // checks for that first.
    return properties.getProperty(key);
  }

  /** Get the comma separated supported source types from cnav.properties. */
  public String getSupportedSourceTypes() {
    if (properties == null) {
      return null;
    }
    return getProperty(PROPERTY_KEY_SUPPORTED_SOURCE_TYPES);
  }
}
