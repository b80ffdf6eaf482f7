// Stands in for the management server's event store client API (com.wellerix.cmf.event.query), which cannot be had here.
package com.wellerix.cmf.event.query;

/** Queries the event store. */
public interface EventStoreQueryAPI {

  EventQueryResult doQuery(EventQuery query);
}
