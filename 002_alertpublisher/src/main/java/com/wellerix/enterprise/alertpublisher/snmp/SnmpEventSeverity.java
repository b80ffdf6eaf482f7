/*
 * Numeric SNMP severities and a mapping from event severities onto them.
 */
package com.wellerix.enterprise.alertpublisher.snmp;

import com.wellerix.cmf.event.EventSeverity;

public enum SnmpEventSeverity {
  UNKNOWN(0),
  INFORMATIONAL(1),
  IMPORTANT(2),
  CRITICAL(3);

  public final int value;

  SnmpEventSeverity(int value) {
    this.value = value;
  }

  public static SnmpEventSeverity from(EventSeverity eventSeverity) {
    switch (eventSeverity) {
      case INFORMATIONAL:
        return INFORMATIONAL;
      case IMPORTANT:
        return IMPORTANT;
      case CRITICAL:
        return CRITICAL;
      // Any severity not listed maps to UNKNOWN (0); a null argument throws NullPointerException.
      default:
        return UNKNOWN;
    }
  }
}
