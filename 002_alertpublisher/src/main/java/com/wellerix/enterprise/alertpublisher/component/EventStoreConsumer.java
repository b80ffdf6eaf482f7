package com.wellerix.enterprise.alertpublisher.component;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.event.query.QueryBuilder;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.impl.ScheduledPollConsumer;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * A consumer of events from the event store.
 */
@ManagedResource(description = "Cloudera - Event Store Consumer")
public class EventStoreConsumer extends ScheduledPollConsumer {

  private static final Logger LOG = LoggerFactory
      .getLogger(EventStoreConsumer.class);

  /**
   * EventStoreQueryAPI that's currently set up with the endpoint.
   */
  private final EventStoreQueryAPI eventStore;

  /**
   * Header with the URI of the event store.
   */
  public static final String EVENT_SOURCE_HEADER = "event.source";

  /** Tracks the time by which to run the query. */
  private long rangeStartTimestamp;

  /**
   * The query builder that constructs queries to run.
   */
  private final QueryBuilder queryBuilder;

  /**
   * The endpoint that created the consumer.
   */
  private final EventStoreEndpoint endpoint;

  /** Metrics */
  private final AtomicLong eventsCollected = new AtomicLong();
  private final AtomicLong alertsCollected = new AtomicLong();
  private final AtomicLong eventExceptions = new AtomicLong();

  /**
   * windowing problem: events may have a date that is earlier than our range
   * start (by seconds) because their ingest time is delayed/has been spent
   * waiting in a queue for a long time. In order to still handle these events
   * we move the initial range start back, and the range end forward, by this
   * number of minutes.
   */
  public static final long JITTER_MINUTES = 10;

  public EventStoreConsumer(EventStoreEndpoint endpoint, Processor processor) {
    super(endpoint, processor);

    eventStore = endpoint.getEventStoreQueryAPI();
    // The first query starts ten minutes before construction, so events persisted shortly before
    // startup are still delivered.
    rangeStartTimestamp = Instant.now().minus(Duration.standardMinutes(JITTER_MINUTES)).getMillis();

    queryBuilder = new QueryBuilder();
    // The alert filter is fixed when the consumer is built; changing alertsOnly later has no
    // effect on this consumer.
    if (endpoint.getAlertsOnly()) {
      queryBuilder.addTermClause(EventAttribute.ALERT, Boolean.toString(true),
          QueryBuilder.Operator.AND);
    }
    this.endpoint = endpoint;
  }

  /**
   * Test events carry a random UUID and no persist timestamp.
   */
  private Event createTestEvent(boolean isAlert) {
    Map<String, List<String>> attrs = Maps.newHashMap();
    attrs.put(SystemTag.UUID.getTagName(),
        Arrays.asList(UUID.randomUUID().toString()));

    // Test Alert
    attrs.put(EventAttribute.ALERT.toString(),
        Arrays.asList(Boolean.toString(isAlert)));
    // Test single attribute
    attrs.put("testSingleAttr", Arrays.asList("Single Attribute"));
    // Test attribute with multiple values
    attrs.put("testMultiAttrs", Arrays.asList("Attribute 1", "Attribute 2"));

    String eventAlert = isAlert ? "Alert" : "Event";
    return new SimpleEvent("Test " + eventAlert, new Date(), attrs);
  }

  /** Send a test Event. */
  @ManagedAttribute(description = "Send a test event")
  public boolean getTestEventSuccess() {
    // Each read of this JMX attribute pushes a new event through the route.
    return sendEvent(createTestEvent(false));
  }

  /** Send a test Alert. */
  @ManagedAttribute(description = "Send a test alert")
  public boolean getTestAlertSuccess() {
    return sendEvent(createTestEvent(true));
  }

  /**
   * The counters are bumped before processing, so eventsCollected also counts events whose
   * processing failed. Returns false when the processor throws.
   */
  private boolean sendEvent(Event event) {
    Exchange exchange = getEndpoint().createExchange();
    // Populate message, events go into message body
    Message message = exchange.getIn();
    message.setHeader(EVENT_SOURCE_HEADER, endpoint.getURI().toString());
    message.setBody(event);
    eventsCollected.addAndGet(1);
    if (EventUtil.isAlert(event)) {
      alertsCollected.addAndGet(1);
    }

    // Send message to the next in the route
    try {
      this.getProcessor().process(exchange);
    } catch (Exception e) {
      getExceptionHandler().handleException(e);
      eventExceptions.addAndGet(1);
      return false;
    }
    return true;
  }

  @ManagedAttribute(description = "Events consumed from Event Store")
  public long getEventsCollected() {
    return eventsCollected.get();
  }

  @ManagedAttribute(description = "Alerts consumed from Event Store")
  public long getAlertsCollected() {
    return alertsCollected.get();
  }

  @ManagedAttribute(description = "Number of exceptions forwarding events")
  public long getEventExceptions() {
    return eventExceptions.get();
  }

  @ManagedAttribute(description = "Current start timestamp for range query")
  public Date getPersistTimestamp() {
    return new Date(rangeStartTimestamp);
  }

  /**
   * Returns 0 for a null event, a missing timestamp or one with several values. 0 lies below
   * the range start, so such events leave the window where it is. A non-numeric value throws
   * NumberFormatException out of poll.
   */
  static long extractPersistTimestampMillis(Event event) {
    if (event != null) {
      Map<String, List<String>> attributes = event.getAttributes();
      List<String> attribute = attributes.get(SystemTag.PERSIST_TIMESTAMP
          .getTagName());
      if (attribute != null && attribute.size() == 1) {
        return Long.parseLong(attribute.get(0));
      }
    }
    return 0;
  }

  /**
   * Performs a query using the event store API, and sends the events to the
   * receiver down stream.
   */
  @Override
  protected int poll() throws Exception {
    // The end lies ten minutes ahead of now; a poll at 12:00 asks for persist times from the range
    // start up to 12:10.
    long rangeEndTimestamp =
        Instant.now().plus(Duration.standardMinutes(JITTER_MINUTES)).getMillis();
    queryBuilder.setPersistInterval(rangeStartTimestamp, rangeEndTimestamp);
    LOG.debug("QueryBuilder's internal lucene query: " +
        queryBuilder.build().getLuceneQuery().toString());
    LOG.debug("QueryBuilder's persist interval: " +
        rangeStartTimestamp + " to " + rangeEndTimestamp);

    List<Event> events = eventStore.doQuery(queryBuilder.build()).getEvents();
    // No result
    if (events == null) {
      // With no result the range start stays unchanged and the next poll repeats the same lower
      // bound.
      return 0;
    }

    for (Event event : events) {
      long persistTimestamp = extractPersistTimestampMillis(event);
      // The range start only moves forward, to just past the largest persist timestamp seen so
      // far: the persist interval is inclusive, so the newest event is not queried again.
      if (persistTimestamp >= rangeStartTimestamp) {
        rangeStartTimestamp = persistTimestamp + 1;
      }

      // The range has already moved past this event, so a failure here is counted and handled but
      // the event is not queried again.
      sendEvent(event);
    }

    return events.size();
  }
}
