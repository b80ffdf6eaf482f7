package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.SimpleEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Formats an event's timestamp into an ISO 8601 string and adds it
 * to the event's attributes with a key of "iso8601timestamp".
 */
@ManagedResource(description = "Cloudera - Event date processor")
public class EventDateProcessor implements Processor {
  /**
   * Formats a {@link Date} object into a GMT ISO-8601 {@link String} with
   * no milliseconds, the "yyyy-MM-dd'T'HH:mm:ss'Z'" format string.
   *
   * @return the GMT ISO-8601 formatted date
   */
  public static String dateToISO8601(Date date) {
    DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
    iso8601.setCalendar(cal);
    return iso8601.format(date);
  }

  @Override
  public void process(Exchange exchange) throws Exception {
    Message in = exchange.getIn();
    Event event = in.getBody(Event.class);
    if (null == event) {
      return;
    }

    String iso8601 = dateToISO8601(event.getTimestamp());
    Event modifiedEvent = new SimpleEvent(event, EventUtil.ISO8601_TIMESTAMP, iso8601);
    in.setBody(modifiedEvent);
  }
}
