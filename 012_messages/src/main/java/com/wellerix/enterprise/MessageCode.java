package com.wellerix.enterprise;

/**
 * Codes of the audit, health and activity messages. The first dot-separated part of a key
 * names the resource bundle that holds its text.
 */
public enum MessageCode {
  AUDIT_SNAPSHOT_CREATED("audit.snapshotCreated"),
  AUDIT_SNAPSHOT_DELETED("audit.snapshotDeleted"),
  HEALTH_REPLICATION_FAILED("health.replicationFailed"),
  HEALTH_ALERT_PUBLISHER_DOWN("health.alertPublisherDown"),
  ACTIVITY_COPY_STARTED("activity.copyStarted"),
  ACTIVITY_COPY_FINISHED("activity.copyFinished");

  public final String key;

  MessageCode(String key) {
    this.key = key;
  }
}
