// Stands in for the management server's event library (com.wellerix.cmf.event), which cannot be had here.
package com.wellerix.cmf.event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/** Reads the health test results an event carries as JSON. */
public class HealthEventSerializer {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private HealthEventSerializer() {
  }

  /**
   * Each value of the HEALTH_TEST_RESULTS attribute is one result as a JSON object
   * ({@code {"testName":…,"eventCode":…,"severity":…,"content":…}}). Values that are not such
   * JSON are skipped; never returns null.
   */
  public static List<HealthEvent.HealthEventTestResult> extractHealthEventTestResults(Event event) {
    List<HealthEvent.HealthEventTestResult> results =
        new ArrayList<HealthEvent.HealthEventTestResult>();
    List<String> values = event.getAttributes().get(EventAttribute.HEALTH_TEST_RESULTS.name());
    if (values == null) {
      return results;
    }
    for (String value : values) {
      try {
        results.add(MAPPER.readValue(value, HealthEvent.HealthEventTestResult.class));
      } catch (IOException e) {
        // not a test result
      }
    }
    return results;
  }
}
