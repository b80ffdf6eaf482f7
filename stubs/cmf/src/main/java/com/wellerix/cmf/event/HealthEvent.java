// Stands in for the management server's event library (com.wellerix.cmf.event), which cannot be had here.
package com.wellerix.cmf.event;

/** Holds the result of one health test, as carried in the HEALTH_TEST_RESULTS attribute. */
public class HealthEvent {

  public static class HealthEventTestResult {
    private String testName;
    private String eventCode;
    private String severity;
    private String content;

    public String getTestName() {
      return testName;
    }

    public void setTestName(String testName) {
      this.testName = testName;
    }

    public String getEventCode() {
      return eventCode;
    }

    public void setEventCode(String eventCode) {
      this.eventCode = eventCode;
    }

    /** An {@link EventSeverity} name. */
    public String getSeverity() {
      return severity;
    }

    public void setSeverity(String severity) {
      this.severity = severity;
    }

    public String getContent() {
      return content;
    }

    public void setContent(String content) {
      this.content = content;
    }
  }
}
