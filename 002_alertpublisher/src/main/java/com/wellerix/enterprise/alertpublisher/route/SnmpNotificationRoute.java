package com.wellerix.enterprise.alertpublisher.route;

import com.wellerix.cmf.event.Event;
import com.wellerix.enterprise.alertpublisher.AlertPublisherConfig;
import com.wellerix.enterprise.alertpublisher.predicate.EventIsAlertPredicate;
import com.wellerix.enterprise.alertpublisher.processor.EventIDProcessor;
import com.wellerix.enterprise.alertpublisher.processor.SnmpNotificationGenerator;
import com.wellerix.enterprise.alertpublisher.processor.SnmpNotificationGeneratorFactory;
import com.google.common.annotations.VisibleForTesting;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.MemoryIdempotentRepository;
import org.apache.camel.spi.IdempotentRepository;

/**
 * Routes alerts to SNMP endpoints.
 *
 * Will filter non-alert events.
 */
public class SnmpNotificationRoute extends RouteBuilder {
  public static final String SNMP_ENDPOINT = "seda:snmp";

  private final SnmpNotificationGenerator snmpProcessor;
  private final IdempotentRepository<String> repository;

  /**
   * Construct instance.
   *
   * @param config Configuration to use
   * @throws Exception If creating the SNMP processor fails
   */
  public SnmpNotificationRoute(AlertPublisherConfig config) throws Exception {
    this.snmpProcessor = SnmpNotificationGeneratorFactory.create(config);
    this.repository = MemoryIdempotentRepository.memoryIdempotentRepository();
  }

  /** Constructor made for testing.
   * Accepts SnmpNotificationGenerator directly instead of it being created by
   * SnmpNotificationGeneratorFactory.
   *
   * @param snmpProcessor SNMP processor to use
   */
  @VisibleForTesting
  public SnmpNotificationRoute(SnmpNotificationGenerator snmpProcessor) {
    this.snmpProcessor = snmpProcessor;
    this.repository = MemoryIdempotentRepository.memoryIdempotentRepository();
  }

  @Override
  public void configure() throws Exception {
    from(SNMP_ENDPOINT)
      // If not an event, filter
      .filter(body().isInstanceOf(Event.class))
      // Filter non-alerts
      .filter(new EventIsAlertPredicate())
      // Retrieve the event ID from the body
      .process(new EventIDProcessor())
      // Only allow non-null event IDs
      .filter(header(RouteConstants.EVENT_ID).isNotNull())
      // Check idempotentConsumer and abort if we have seen this event before
      .idempotentConsumer(header(RouteConstants.EVENT_ID), repository)
      // Convert event to SNMP trap and send via SNMP
      .process(snmpProcessor);
  }
}
