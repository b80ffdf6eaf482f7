// Stands in for the management server's event library (com.wellerix.cmf.event), which cannot be had here.
package com.wellerix.cmf.event;

import java.util.List;

/** Reads the well-known attributes of an event; each getter returns the first value or null. */
public class EventUtil {

  /** Set by the alert publisher's date processor. */
  public static final String ISO8601_TIMESTAMP = "iso8601timestamp";

  private EventUtil() {
  }

  public static boolean isAlert(Event event) {
    return Boolean.toString(true).equals(first(event, EventAttribute.ALERT.name()));
  }

  public static boolean isHealthCheckEvent(Event event) {
    return getCategory(event) == EventCategory.HEALTH_CHECK;
  }

  public static String getId(Event event) {
    return first(event, SystemTag.UUID.getTagName());
  }

  public static String getURL(Event event) {
    return first(event, EventAttribute.URL.name());
  }

  /** Null when the attribute is missing or names no category. */
  public static EventCategory getCategory(Event event) {
    String value = first(event, EventAttribute.CATEGORY.name());
    try {
      return value == null ? null : EventCategory.valueOf(value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** Null when the attribute is missing or names no severity. */
  public static EventSeverity getSeverity(Event event) {
    String value = first(event, EventAttribute.SEVERITY.name());
    try {
      return value == null ? null : EventSeverity.valueOf(value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static String getFirstHost(Event event) {
    return first(event, EventAttribute.HOSTS.name());
  }

  public static String getService(Event event) {
    return first(event, EventAttribute.SERVICE.name());
  }

  public static String getRole(Event event) {
    return first(event, EventAttribute.ROLE.name());
  }

  public static String getRoleType(Event event) {
    return first(event, EventAttribute.ROLE_TYPE.name());
  }

  /** The service's display name, else its name, else {@code defaultName}. */
  public static String safeGetServiceDisplayName(Event event, String defaultName) {
    String name = first(event, EventAttribute.SERVICE_DISPLAY_NAME.name());
    if (name == null) {
      name = getService(event);
    }
    return name == null ? defaultName : name;
  }

  public static String getISO8601Timestamp(Event event) {
    return first(event, ISO8601_TIMESTAMP);
  }

  /** May be null. */
  public static String getAlertSummary(Event event) {
    return first(event, EventAttribute.ALERT_SUMMARY.name());
  }

  private static String first(Event event, String key) {
    List<String> values = event.getAttributes().get(key);
    return values == null || values.isEmpty() ? null : values.get(0);
  }
}
