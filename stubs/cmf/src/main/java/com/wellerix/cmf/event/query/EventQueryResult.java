// Stands in for the management server's event store client API (com.wellerix.cmf.event.query), which cannot be had here.
package com.wellerix.cmf.event.query;

import com.wellerix.cmf.event.Event;

import java.util.List;

public class EventQueryResult {

  private final List<Event> events;

  public EventQueryResult(List<Event> events) {
    this.events = events;
  }

  /** The matching events in the order they were stored. */
  public List<Event> getEvents() {
    return events;
  }
}
