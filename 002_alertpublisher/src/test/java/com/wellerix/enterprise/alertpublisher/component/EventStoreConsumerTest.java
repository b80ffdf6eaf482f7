/*
 * Drives EventStoreConsumer through a mock store whose query function records each EventQuery and
 * returns a scripted answer. The test then checks the query window the consumer builds and the
 * exchanges it sends to a mock endpoint.
 */
package com.wellerix.enterprise.alertpublisher.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventQueryResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.mock.MockEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.Test;

/** The poller's query window: where it starts and how it moves. */
public class EventStoreConsumerTest {

  @Test
  public void windowStartsTenMinutesBackAndFollowsThePersistTimes() throws Exception {
    long now = System.currentTimeMillis();
    final AtomicInteger polls = new AtomicInteger();
    final BlockingQueue<EventQuery> queries = new LinkedBlockingQueue<EventQuery>();
    final List<List<Event>> answers = Arrays.asList(
        Arrays.asList(event("a", now - 60000), event("b", now - 120000)), null,
        Collections.<Event>emptyList());
    CamelContext context = new DefaultCamelContext();
    // Keeps this test context out of the platform MBean server.
    context.disableJMX();
    context.addComponent("store", new MockEventStoreComponent(query -> {
      queries.add(query);
      // The first poll gets events a and b, the second gets null, and every later poll gets the
      // empty list; Math.min holds the index at 2.
      return new EventQueryResult(answers.get(Math.min(polls.incrementAndGet(), 3) - 1));
    }, null));
    context.addRoutes(new RouteBuilder() {
      @Override
      public void configure() {
        from("store://h?alertsOnly=true&pollIntervalSecs=1").to("mock:out");
      }
    });
    MockEndpoint out = context.getEndpoint("mock:out", MockEndpoint.class);
    // Only the two events of the first answer should arrive.
    out.expectedMessageCount(2);
    context.start();
    try {
      EventQuery first = queries.poll(5, TimeUnit.SECONDS);
      // The first window starts ten minutes before now, allowing 5 s of clock drift, and spans a
      // little under twenty minutes or more.
      assertTrue(Math.abs(first.getPersistStart() - (now - 600000)) < 5000);
      assertTrue(first.getPersistEnd() - first.getPersistStart() > 1199000);
      assertTrue(first.getLuceneQuery(), first.getLuceneQuery().startsWith("+ALERT:true "));
      // The next start lies just past the largest persist time seen (the interval is inclusive),
      // also after an empty answer.
      assertEquals(now - 59999, queries.poll(5, TimeUnit.SECONDS).getPersistStart());
      // Worked example: the first answer's largest persist time is max(now − 60000, now − 120000)
      // = now − 60000, and adding 1 gives now − 59999. The second poll's null answer leaves that
      // value in place for the third poll.
      assertEquals(now - 59999, queries.poll(5, TimeUnit.SECONDS).getPersistStart());
      out.assertIsSatisfied();
      // Events go out in the order the store returned them, so b is second.
      assertEquals("b", out.getExchanges().get(1).getIn().getBody(Event.class).getContent());
      // Each exchange carries its source endpoint's URI in this header.
      assertEquals("store://h?alertsOnly=true&pollIntervalSecs=1",
          out.getExchanges().get(0).getIn().getHeader(EventStoreConsumer.EVENT_SOURCE_HEADER));
    } finally {
      context.stop();
    }
  }

  private static Event event(String content, long persisted) {
    return new SimpleEvent(content, new Date(), Collections.singletonMap("_persist_timestamp",
        Arrays.asList(Long.toString(persisted))));
  }
}
