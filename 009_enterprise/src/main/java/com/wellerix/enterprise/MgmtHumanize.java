package com.wellerix.enterprise;

import com.google.common.base.CaseFormat;

import java.text.DateFormat;
import java.util.Date;

/**
 * Turns event attribute names and values, codes, severities and dates into text for people.
 */
public class MgmtHumanize {

  private MgmtHumanize() {
  }

  /** The display name of an attribute: {@code SERVICE_DISPLAY_NAME} is looked up as
   * {@code common.event.attribute.serviceDisplayName}. */
  public static String humanizeEventAttributeName(String attributeName) {
    return Translator.t("common.event.attribute."
        + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, attributeName));
  }

  /** Attribute values (host names, paths, users, ...) are shown as they are. */
  public static String humanizeEventAttributeValue(String attributeName, String value) {
    return value;
  }

  /** {@code EV_HOST_HEALTH_CHECK} becomes {@code Ev host health check}. */
  public static String humanizeEventCode(String eventCode) {
    return sentenceCase(eventCode);
  }

  /** {@code CRITICAL} becomes {@code Critical}. */
  public static String humanizeEventSeverity(String severity) {
    return sentenceCase(severity);
  }

  public static String humanizeDateTimeMedium(Date date) {
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
  }

  public static String humanizeTimeMedium(Date date) {
    return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
  }

  /**
   * A role shown by its type and host, e.g. {@code Datanode (host1.example.com)}; without a type
   * the role name itself, and an empty string when nothing is known.
   */
  public static String safeHumanizeRoleName(String role, String roleType, String host) {
    if (roleType == null) {
      return role == null ? "" : role;
    }
    String name = sentenceCase(roleType);
    return host == null ? name : name + " (" + host + ")";
  }

  private static String sentenceCase(String value) {
    if (value == null || value.isEmpty()) {
      return "";
    }
    String words = value.replace('_', ' ').toLowerCase();
    return Character.toUpperCase(words.charAt(0)) + words.substring(1);
  }
}
