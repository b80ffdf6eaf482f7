/*
 * Publishes the body of each incoming exchange, read as an Event, through the endpoint's publish
 * API. The API is fetched from the endpoint on every call, so the endpoint must already have its
 * APIs set, by setupEventStore or setEventStoreAPIs, before the first exchange arrives.
 */
package com.wellerix.enterprise.alertpublisher.component;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.impl.DefaultProducer;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Producer for the Event Store.
 */
@ManagedResource(description = "Cloudera - Event Store producer")
public class EventStoreProducer extends DefaultProducer {

  private final EventStoreEndpoint endpoint;

  public EventStoreProducer(EventStoreEndpoint endpoint) {
    super(endpoint);
    this.endpoint = endpoint;
  }

  @Override
  public void process(Exchange exchange) throws Exception {
    EventStorePublishAPI eventStore = endpoint.getEventStorePublishAPI();

    Message message = exchange.getIn();
    Event event = message.getBody(Event.class);
    eventStore.publishEvent(event);
  }
}
