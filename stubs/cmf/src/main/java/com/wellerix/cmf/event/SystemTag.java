// Stands in for the management server's event library (com.wellerix.cmf.event), which cannot be had here.
package com.wellerix.cmf.event;

/** Attributes the event store itself sets when it stores an event. */
public enum SystemTag {
  /** The event's id. */
  UUID("_uuid"),
  /** When the store persisted the event, in decimal milliseconds since the epoch. */
  PERSIST_TIMESTAMP("_persist_timestamp");

  private final String tagName;

  SystemTag(String tagName) {
    this.tagName = tagName;
  }

  public String getTagName() {
    return tagName;
  }
}
