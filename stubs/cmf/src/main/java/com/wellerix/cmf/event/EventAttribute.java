// Stands in for the management server's event library (com.wellerix.cmf.event), which cannot be had here.
package com.wellerix.cmf.event;

/** The names of the event attributes; an attribute is stored under {@link #name()}. */
public enum EventAttribute {
  ALERT,
  ALERT_SUMMARY,
  CATEGORY,
  SEVERITY,
  MONITOR_STARTUP,
  ROLE,
  ROLE_TYPE,
  CLUSTER,
  CLUSTER_DISPLAY_NAME,
  SERVICE,
  SERVICE_DISPLAY_NAME,
  SERVICE_TYPE,
  ACTIVITY_ID,
  ACTIVITY_NAME,
  USER,
  HOSTS,
  PATH,
  MESSAGE_CODES,
  COMMAND,
  COMMAND_ARGS,
  COMMAND_STATUS,
  COMMAND_RESULT,
  HEALTH_TEST_RESULTS,
  EVENTCODE,
  URL
}
