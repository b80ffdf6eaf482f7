package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.enterprise.alertpublisher.route.RouteConstants;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Processor that extracts the event ID from a CM event and sets it as a header
 * in the message.
 */
@ManagedResource(description = "Cloudera - Event UUID Processor")
public class EventIDProcessor implements Processor {

  private final AtomicLong eventsProcessed = new AtomicLong(0);
  private final AtomicLong missingUUIDs = new AtomicLong(0);

  @Override
  public void process(Exchange exchange) throws Exception {
    Message message = exchange.getIn();
    Event event = message.getBody(Event.class);


    // Cmf created the Event instance, so it should be
    // non-null. We'll add a check, just in case.
    if (event == null) {
      return;
    }

    eventsProcessed.addAndGet(1);
    // Set the event ID
    String uuid = null;
    Map<String, List<String>> attrs = event.getAttributes();
    if (attrs != null) {
      List<String> uuids = attrs.get(SystemTag.UUID.getTagName());
      if (uuids != null && uuids.size() > 0) {
        uuid = uuids.get(0);
      }
    }

    if (uuid != null) {
      message.setHeader(RouteConstants.EVENT_ID, uuid);
    } else {
      missingUUIDs.addAndGet(1);
    }
  }

  @ManagedAttribute(description = "Number of events processed")
  public long getEventsProcessed() {
    return eventsProcessed.get();
  }

  @ManagedAttribute(description = "Number of events with missing UUIDs")
  public long getMissingUUIDs() {
    return missingUUIDs.get();
  }

}
