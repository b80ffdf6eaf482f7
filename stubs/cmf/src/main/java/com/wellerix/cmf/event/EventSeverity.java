// Stands in for the management server's event library (com.wellerix.cmf.event), which cannot be had here.
package com.wellerix.cmf.event;

public enum EventSeverity {
  INFORMATIONAL,
  IMPORTANT,
  CRITICAL
}
