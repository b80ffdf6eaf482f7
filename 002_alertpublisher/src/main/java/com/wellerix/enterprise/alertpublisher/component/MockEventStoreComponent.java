/*
 * Builds endpoints that receive the query and publish APIs given to the constructor instead of
 * creating an event store. Because setupEventStore is never called, the embedded flag and the URI
 * host and port have no effect on which store is used.
 */
package com.wellerix.enterprise.alertpublisher.component;

import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.google.common.base.MoreObjects;

import java.util.Map;

import org.apache.camel.Endpoint;

/**
 * An EventStoreComponent for testing that hands the given event store APIs
 * to its endpoints instead of setting up an event store.
 */
public class MockEventStoreComponent extends EventStoreComponent {
  private final EventStoreQueryAPI queryAPI;
  private final EventStorePublishAPI publishAPI;

  /**
   * The constructor is package-private, so only code in this package can create the component.
   */
  MockEventStoreComponent(EventStoreQueryAPI queryAPI,
                          EventStorePublishAPI publishAPI) {
    this.queryAPI = queryAPI;
    this.publishAPI = publishAPI;
  }

  @Override
  protected Endpoint createEndpoint(String uri, String remaining, Map<String,
        Object> parameters) throws Exception {
    final EventStoreEndpoint endpoint = new EventStoreEndpoint(uri, this);
    this.setProperties(endpoint, parameters);
    // These calls run after the URI parameters are applied, so the endpoint always ends up with
    // the supplied APIs.
    endpoint.setEventStoreAPIs(queryAPI, publishAPI);
    return endpoint;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).toString();
  }
}
