// Stands in for the management server's event library (com.wellerix.cmf.event), which cannot be had here.
package com.wellerix.cmf.event;

public enum EventCategory {
  HEALTH_CHECK,
  LOG_MESSAGE,
  AUDIT_EVENT,
  ACTIVITY_EVENT,
  HBASE,
  SYSTEM
}
