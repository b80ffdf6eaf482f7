package com.wellerix.enterprise.alertpublisher.component;

import com.google.common.base.MoreObjects;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

/**
 * The main component which contains references to underlying properties.
 */
public class EventStoreComponent extends DefaultComponent {

  /** {@inheritDoc} */
  @Override
  protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters)
      throws Exception {

    // Parameters must be injected before setupEventStore runs, because it reads the embedded flag,
    // HTTP port and query timeout from the endpoint.
    final EventStoreEndpoint endpoint = new EventStoreEndpoint(uri, this);
    // inject parameters into the endpoint
    setProperties(endpoint, parameters);

    endpoint.setupEventStore();

    return endpoint;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).toString();
  }
}
