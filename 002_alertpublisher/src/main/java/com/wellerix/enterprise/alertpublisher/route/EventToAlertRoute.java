/*
 * Defines the main route: events arriving on the events endpoint are kept only if they are Event
 * objects judged alerts, given an event.id header, and dropped if that ID was already seen.
 * Surviving alerts are grouped into one batch until either the size limit or the interval is
 * reached, converted by BatchedAlertsGenerator and published to the alerts endpoint.
 */
package com.wellerix.enterprise.alertpublisher.route;

import com.wellerix.cmf.event.Event;
import com.wellerix.enterprise.alertpublisher.predicate.EventIsAlertPredicate;
import com.wellerix.enterprise.alertpublisher.processor.BatchedAlertsGenerator;
import com.wellerix.enterprise.alertpublisher.processor.EventDateProcessor;
import com.wellerix.enterprise.alertpublisher.processor.EventIDProcessor;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.MemoryIdempotentRepository;
import org.apache.camel.spi.IdempotentRepository;
import org.joda.time.Duration;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Routes events to alerts if the event was deemed an alert.
 */
@ManagedResource(description = "Cloudera - Main Event->Alert route")
public class EventToAlertRoute extends RouteBuilder{

  public static final String EVENTS_ENDPOINT = "seda:events";
  /**
   * multipleConsumers=true makes this SEDA queue publish to every consuming route rather than
   * share messages between them.
   */
  public static final String ALERTS_ENDPOINT = "seda:alerts?multipleConsumers=true";

  private final int aggregateSize;
  private final Duration aggregateInterval;
  private final IdempotentRepository<String> repository;

  /**
   * Package-private so a caller in this package can supply its own repository; the public
   * constructor uses an in-memory one.
   */
  EventToAlertRoute(final IdempotentRepository<String> repository,
      final Duration aggregateInterval, final int aggregateSize) {
    this.repository = repository;
    this.aggregateInterval = aggregateInterval;
    this.aggregateSize = aggregateSize;
  }

  public EventToAlertRoute(final Duration aggregateInterval,
      final int maxAggregateSize) {
    this(MemoryIdempotentRepository.memoryIdempotentRepository(),
        aggregateInterval, maxAggregateSize);
  }

  @Override
  public void configure()  {
    from(EVENTS_ENDPOINT)
      .filter(body().isInstanceOf(Event.class))
        .filter(new EventIsAlertPredicate())
        .process(new EventIDProcessor())
        .filter(header(RouteConstants.EVENT_ID).isNotNull())
        .idempotentConsumer(header(RouteConstants.EVENT_ID), repository)
        .process(new EventDateProcessor())
        .log("Collected new alert: ${body}")
        .aggregate().constant(true)
          .completionInterval(aggregateInterval.getMillis())
          .completionSize(aggregateSize)
            .groupExchanges()
        .log("Passing batch of alerts to alert endpoint")
        .process(new BatchedAlertsGenerator())
      .to(ALERTS_ENDPOINT);
  }
}
