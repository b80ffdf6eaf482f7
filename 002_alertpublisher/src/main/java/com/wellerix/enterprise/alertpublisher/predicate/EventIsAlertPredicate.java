/*
 * Camel predicate that passes an exchange only when its in-message body converts to an Event that
 * EventUtil.isAlert accepts; a missing or unconvertible body yields false.
 */
package com.wellerix.enterprise.alertpublisher.predicate;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventUtil;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Predicate;

/**
 * Filter out only the events we want to forward
 */
public class EventIsAlertPredicate implements Predicate {

  @Override
  public boolean matches(Exchange exchange) {
    Message message = exchange.getIn();
    Event event = message.getBody(Event.class);
    if (event == null) {
      return false;
    }
    return EventUtil.isAlert(event);
  }
}
