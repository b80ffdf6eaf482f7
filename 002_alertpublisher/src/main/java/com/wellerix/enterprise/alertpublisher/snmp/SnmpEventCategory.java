/*
 * Numeric SNMP categories, each with a fixed int value, and a mapping from the event model's
 * categories onto them.
 */
package com.wellerix.enterprise.alertpublisher.snmp;

import com.wellerix.cmf.event.EventCategory;

public enum SnmpEventCategory {
  UNKNOWN(0),
  HEALTH_EVENT(1),
  LOG_EVENT(2),
  AUDIT_EVENT(3),
  ACTIVITY_EVENT(4),
  HBASE(5),
  SYSTEM(6);

  public final int value;
  SnmpEventCategory(int value) {
    this.value = value;
  }

  /**
   * A category with no case here maps to UNKNOWN (0); a null argument makes the switch throw
   * NullPointerException.
   */
  public static SnmpEventCategory from(EventCategory eventCategory) {
    switch (eventCategory) {
      case HEALTH_CHECK:
        return HEALTH_EVENT;
      case LOG_MESSAGE:
        return LOG_EVENT;
      case AUDIT_EVENT:
        return AUDIT_EVENT;
      case ACTIVITY_EVENT:
        return ACTIVITY_EVENT;
      case HBASE:
        return HBASE;
      case SYSTEM:
        return SYSTEM;
      default:
        return UNKNOWN;
    }
  }
}
