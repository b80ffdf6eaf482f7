// Stands in for the management server's event store client API (com.wellerix.cmf.event.publish), which cannot be had here.
package com.wellerix.cmf.event.publish;

import com.wellerix.cmf.event.Event;

/** Publishes events to the event store. */
public interface EventStorePublishAPI {

  /** Returns true once the store has taken the event. */
  boolean publishEvent(Event event);
}
