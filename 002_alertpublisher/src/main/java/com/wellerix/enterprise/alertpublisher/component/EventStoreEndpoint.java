package com.wellerix.enterprise.alertpublisher.component;

import com.wellerix.cmf.event.publish.AvroEventStorePublishProxy;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.query.AvroEventStoreQueryProxy;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.eventcatcher.server.EventCatcherService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelException;
import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.ScheduledPollEndpoint;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Represents a connection to an event store (eventcatcher).
 * Currently allows for polling to an eventcatcher. Note that polling does NOT
 * query a persistent cursor.
 */
@ManagedResource(description = "Cloudera - Event Store endpoint")
public class EventStoreEndpoint extends ScheduledPollEndpoint {

  /**
   * The default polling interval (in seconds).
   */
  public static final int DEFAULT_POLLING_INTERVAL_SECS = 10;

  /**
   * The default eventcatcher port, used when not specified by the user.
   */
  public static final int DEFAULT_EVENTSTORE_PORT = 7184;

  /**
   * The default eventcatcher HTTP port, used when not specified by the user.
   */
  public static final int DEFAULT_EVENTSTORE_HTTP_PORT = 7185;

  /**
   * The default timeout on event store queries, used when not specified by
   * the user.
   */
  public static final int DEFAULT_EVENTS_QUERY_TIMEOUT_MILLIS = 60000;

  /**
   * URI of the event store. Its host and port are not used when 'embedded'
   * is set to true.
   */
  private final URI uri;

  /**
   * When true, an embedded eventcatcher will be instantiated instead of using
   * the remote eventcatcher described in uri.
   */
  private boolean embedded = false;

  /**
   * When true, only alerts will be requested from the event store. Events will
   * be filtered out.
   */
  private boolean alertsOnly = false;

  /**
   * The length of time (millis) to wait for event queries to complete before
   * timing out.
   */
  private int eventsQueryTimeoutMillis = DEFAULT_EVENTS_QUERY_TIMEOUT_MILLIS;

  /**
   * The query polling interval (in seconds).
   */
  private int pollIntervalSecs = DEFAULT_POLLING_INTERVAL_SECS;

  /**
   * The HTTP port of the EventCatcher.
   */
  private int eventStoreHttpPort = DEFAULT_EVENTSTORE_HTTP_PORT;

  /**
   * These stay null until setupEventStore or setEventStoreAPIs runs. The consumer reads the query
   * API in its constructor, so one of them must run before createConsumer.
   */
  private EventStoreQueryAPI eventStoreQueryAPI;
  private EventStorePublishAPI eventStorePublishAPI;

  public EventStoreEndpoint(String uriString, EventStoreComponent component) throws CamelException {
    super(uriString, component);
    try {
      // A malformed URI is reported as a CamelException so the route fails to build.
      this.uri = new URI(uriString);
    } catch (URISyntaxException e) {
      throw new CamelException("URI Syntax error", e);
    }
  }

  /** The URI of the event store this endpoint is connected to. */
  @ManagedAttribute(description = "Event Store URI")
  public URI getURI() {
    return uri;
  }

  /** Set the Event Store APIs. */
  protected void setEventStoreAPIs(EventStoreQueryAPI queryAPI,
      EventStorePublishAPI publishAPI) {
    this.eventStoreQueryAPI = queryAPI;
    this.eventStorePublishAPI = publishAPI;
  }

  /**
   * Set up either the embedded or "normal" event store.
   *
   * @throws CamelException if the embedded event store cannot be created or started
   */
  void setupEventStore() throws CamelException {
    // In embedded mode one in-process EventCatcherService serves both querying and publishing, and
    // the URI's host and port are ignored.
    if (this.embedded) {
      EventCatcherService eventCatcherService = null;
      try {
        eventCatcherService = new EventCatcherService();
      } catch (IOException e) {
        throw new CamelException("Unable to create embedded event store", e);
      }
      try {
        // Creation and start failures are wrapped separately so the message shows which step
        // failed.
        eventCatcherService.start();
      } catch (EnterpriseServiceException e) {
        throw new CamelException("Unable to start embedded event store", e);
      }
      setEventStoreAPIs(eventCatcherService, eventCatcherService);
    }
    else {
      // getPort returns -1 when the URI gives no port; 7184 is then used. That port applies only
      // to the publish proxy.
      int port = uri.getPort();
      if (port < 0) {
        port = DEFAULT_EVENTSTORE_PORT;
      }
      setEventStoreAPIs(
          new AvroEventStoreQueryProxy(uri.getHost(), eventStoreHttpPort, eventsQueryTimeoutMillis),
          AvroEventStorePublishProxy.newSynchronous(uri.getHost(), port));
    }
  }

  public EventStoreQueryAPI getEventStoreQueryAPI() {
    return eventStoreQueryAPI;
  }

  public EventStorePublishAPI getEventStorePublishAPI() {
    return eventStorePublishAPI;
  }

  @ManagedAttribute(description = "Embedded mode")
  public boolean getEmbedded() {
    return embedded;
  }

  public void setEmbedded(boolean embedded) {
    this.embedded = embedded;
  }

  /** Gets the polling interval (seconds). */
  @ManagedAttribute(description = "Get the polling interval (seconds)")
  public int getPollIntervalSecs() {
    return pollIntervalSecs;
  }

  /** Sets the polling interval. */
  @ManagedAttribute(description = "Set the polling interval (seconds)")
  public void setPollIntervalSecs(int pollIntervalSecs) {
    // The delay is copied into each consumer when it is created, so a change applies only to
    // consumers created afterwards.
    this.pollIntervalSecs = pollIntervalSecs;
  }

  /** Gets the event store HTTP port. */
  @ManagedAttribute(description = "Get the Event Store HTTP port")
  public int getEventStoreHttpPort() {
    return eventStoreHttpPort;
  }

  /** Sets the event store HTTP port. */
  @ManagedAttribute(description = "Set the Event Store HTTP Port")
  public void setEventStoreHttpPort(int eventStoreHttpPort) {
    this.eventStoreHttpPort = eventStoreHttpPort;
  }

  /** Whether only alerts will be requested. */
  @ManagedAttribute(description = "Only alerts are being requested")
  public boolean getAlertsOnly() {
    return alertsOnly;
  }

  /** Sets whether to only request alerts. */
  @ManagedAttribute(description = "Only request alerts from event store")
  public void setAlertsOnly(boolean alertsOnly) {
    this.alertsOnly = alertsOnly;
  }

  /** Sets the query timeout (millis). */
  @ManagedAttribute(description = "Event server query timeout (millis)")
  public void setEventsQueryTimeoutMillis(int eventsQueryTimeoutMillis) {
    this.eventsQueryTimeoutMillis = eventsQueryTimeoutMillis;
  }

  /** Gets the query timeout (millis). */
  @ManagedAttribute(description = "Event server query timeout (millis)")
  public int getEventsQueryTimeoutMillis() {
    return this.eventsQueryTimeoutMillis;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("URI", uri.toString())
        .add("embedded", embedded)
        .add("alertsOnly", alertsOnly)
        .add("pollIntervalSecs", pollIntervalSecs)
        .toString();
  }

  @Override
  public Producer createProducer() throws Exception {
    return new EventStoreProducer(this);
  }

  @Override
  public Consumer createConsumer(Processor processor) throws Exception {
    // create the consumer
    EventStoreConsumer consumer = new EventStoreConsumer(this, processor);
    // The first poll runs at once. The seconds are converted for the delay; for example, 10
    // seconds gives 10000 ms between polls.
    consumer.setInitialDelay(0);
    consumer.setDelay(TimeUnit.SECONDS.toMillis(pollIntervalSecs));
    return consumer;
  }

  @ManagedAttribute(description = "isSingleton?")
  public boolean isSingleton() {
    // Camel reuses one endpoint instance for this URI, so its consumers and producers share the
    // same event store APIs.
    return true;
  }

}
