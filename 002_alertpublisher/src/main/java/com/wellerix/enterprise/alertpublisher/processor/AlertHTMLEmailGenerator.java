/*
 * Camel processor that replaces a BatchedAlerts body with HTML e-mail text rendered from the
 * AlertHTMLEmail template, using the SUBJECT header plus the host name, header and footer fixed at
 * construction.
 */
package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.alertpublisher.route.BatchedAlerts;
import com.wellerix.enterprise.alertpublisher.route.RouteConstants;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.joda.time.Duration;
import org.slf4j.LoggerFactory;

/**
 * For the given alerts, generates a message that contains all the new alerts.
 */
public class AlertHTMLEmailGenerator implements Processor {

  private final String scmHostName;
  private final String emailHeader;
  private final String emailFooter;

  public AlertHTMLEmailGenerator(String scmHostName, String emailHeader, String emailFooter) {
    this.emailHeader = emailHeader;
    this.emailFooter = emailFooter;
    this.scmHostName = scmHostName;
  }

  /**
   * Shared by all instances and built with a 15-minute duration for the skipped-body warning.
   */
  private static final ThrottlingLogger THROTTLED_LOG  = new ThrottlingLogger(LoggerFactory.getLogger(AlertHTMLEmailGenerator.class), Duration.standardMinutes(15));

  @Override
  public void process(Exchange exchange) throws Exception {
    Message in = exchange.getIn();
    BatchedAlerts batch = in.getBody(BatchedAlerts.class);
    // The body is left untouched when it cannot be converted, so the exchange continues with its
    // original content.
    if (batch == null) {
      THROTTLED_LOG.warn("Body is not a valid BatchedAlerts object, skipping e-mail generation");
      return;
    }

    String subject = in.getHeader(RouteConstants.SUBJECT, String.class); 

    // A fresh template per exchange keeps argument state separate between exchanges; a missing
    // SUBJECT header reaches the template as null.
    in.setBody(new AlertHTMLEmail().makeRenderer(subject, batch, scmHostName, emailHeader, emailFooter).asString());
  }
}
