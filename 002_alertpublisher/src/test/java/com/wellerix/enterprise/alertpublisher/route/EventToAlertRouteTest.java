/*
 * Starts a Camel context holding the event-to-alert route, backed by an in-memory idempotent
 * repository, and forwards its alerts endpoint to a mock that records each batch. Events are sent
 * in through a producer template on the events endpoint. One test checks which events are filtered
 * out or dropped as duplicates; the other checks that a batch closes either at its size or at its
 * interval. Each test must call start with its own settings, and tearDown stops the context
 * afterwards.
 */
package com.wellerix.enterprise.alertpublisher.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.SimpleEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.mock.MockEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.processor.idempotent.MemoryIdempotentRepository;
import org.joda.time.Duration;
import org.junit.After;
import org.junit.Test;

/** Which events become alerts, and how alerts are batched. */
public class EventToAlertRouteTest {

  private CamelContext context;
  private MockEndpoint batches;
  private ProducerTemplate events;

  /**
   * Must run before any event is sent. A new context and repository per test means no ids seen by
   * an earlier test are remembered. JMX is switched off so nothing is registered with the platform
   * MBean server.
   */
  private void start(Duration interval, int size) throws Exception {
    context = new DefaultCamelContext();
    context.disableJMX();
    context.addRoutes(new EventToAlertRoute(
        MemoryIdempotentRepository.memoryIdempotentRepository(), interval, size));
    context.addRoutes(new RouteBuilder() {
      @Override
      public void configure() {
        // Routes every batch that leaves the route under test to the mock, which keeps the
        // exchanges for inspection.
        from(EventToAlertRoute.ALERTS_ENDPOINT).to("mock:batches");
      }
    });
    context.start();
    batches = context.getEndpoint("mock:batches", MockEndpoint.class);
    events = context.createProducerTemplate();
  }

  @After
  public void tearDown() throws Exception {
    context.stop();
  }

  @Test
  public void onlyNewAlertsWithAnIdAreBatched() throws Exception {
    start(Duration.standardSeconds(1), 100);
    batches.expectedMessageCount(1);
    // Four events must be filtered out: the non-Event body, the event with ALERT false, the one
    // with no _uuid, and the repeat of u1. That leaves only "first" and "second" in the batch.
    events.sendBody(EventToAlertRoute.EVENTS_ENDPOINT, "not an event");
    events.sendBody(EventToAlertRoute.EVENTS_ENDPOINT, event("no alert", "false", "u0"));
    events.sendBody(EventToAlertRoute.EVENTS_ENDPOINT, event("no id", "true", null));
    events.sendBody(EventToAlertRoute.EVENTS_ENDPOINT, event("first", "true", "u1"));
    events.sendBody(EventToAlertRoute.EVENTS_ENDPOINT, event("first again", "true", "u1"));
    events.sendBody(EventToAlertRoute.EVENTS_ENDPOINT, event("second", "true", "u2"));
    // The first check waits for the one-second interval to close the batch. The sleep then gives
    // any second batch time to arrive, and the second check fails if one did, because the mock
    // expects exactly one message.
    batches.assertIsSatisfied(5000);
    Thread.sleep(1500);
    batches.assertIsSatisfied();

    BatchedAlerts batch = batches.getExchanges().get(0).getIn().getBody(BatchedAlerts.class);
    assertEquals(2, batch.getNumAlerts());
    assertEquals("first", batch.getAlerts().get(0).getContent());
    assertEquals("second", batch.getAlerts().get(1).getContent());
    // The route is expected to stamp each alert it passes with an iso8601timestamp attribute.
    assertNotNull(batch.getAlerts().get(0).getAttributes().get("iso8601timestamp"));
  }

  @Test
  public void aBatchEndsAtItsSizeOrAtTheInterval() throws Exception {
    // Uses a three-second interval and a size of 2, with three distinct alerts sent.
    start(Duration.standardSeconds(3), 2);
    batches.expectedMessageCount(1);
    for (int i = 1; i <= 3; i++) {
      events.sendBody(EventToAlertRoute.EVENTS_ENDPOINT, event("alert " + i, "true", "u" + i));
    }
    // The first two complete the batch by size at once; the third waits for the interval.
    batches.assertIsSatisfied(2500);
    // The 2.5 s wait is shorter than the 3 s interval, so only a batch closed by size can have
    // arrived by then.
    assertEquals(2, batches.getExchanges().get(0).getIn().getBody(BatchedAlerts.class)
        .getNumAlerts());
    // reset clears both the received exchanges and the expectations, so the next check sees only
    // the batch the interval closes, holding alert 3.
    batches.reset();
    batches.expectedMessageCount(1);
    batches.assertIsSatisfied(5000);
    assertEquals("alert 3", batches.getExchanges().get(0).getIn().getBody(BatchedAlerts.class)
        .getAlerts().get(0).getContent());
  }

  /**
   * ALERT is the string "true" or "false" as given. A null uuid leaves the _uuid attribute out
   * entirely.
   */
  static Event event(String content, String alert, String uuid) {
    Map<String, List<String>> attrs = new HashMap<String, List<String>>();
    attrs.put("ALERT", Arrays.asList(alert));
    if (uuid != null) {
      attrs.put("_uuid", new ArrayList<String>(Arrays.asList(uuid)));
    }
    return new SimpleEvent(content, new Date(), attrs);
  }
}
