package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.alertpublisher.route.BatchedAlerts;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.jamon.Renderer;
import org.joda.time.Duration;
import org.slf4j.LoggerFactory;

/**
 * Turns {@link BatchedAlerts} in the body of an exchange into a valid e-mail body message
 * that can be sent via SMTP, based on the {@link AlertTextEmail} JAMON-generated template.
 */
public class AlertTextEmailGenerator implements Processor {
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(
      LoggerFactory.getLogger(AlertTextEmailGenerator.class), Duration.standardMinutes(15));

  private final String emailHeader;
  private final String emailFooter;
  
  /**
   * Creates a new Processor to process batched CMF alerts into e-mail body text.
   *
   * @param emailHeader header text for the email
   * @param emailFooter footer text for the email
   */
  public AlertTextEmailGenerator(String emailHeader, String emailFooter) {
    this.emailHeader = emailHeader;
    this.emailFooter = emailFooter;
  }
  
  /**
   * Generates the e-mail body text by iterating over each alert in the batch, using
   * a JAMON template.
   */
  @Override
  public void process(Exchange exchange) throws Exception {
    Message in = exchange.getIn();
    BatchedAlerts batch = in.getBody(BatchedAlerts.class);
    if (null == batch) {
      THROTTLED_LOG.warn("Body is not a valid BatchedAlerts object, skipping e-mail generation");
      return;
    }
    AlertTextEmail template = new AlertTextEmail(); 
    Renderer r = template.makeRenderer(batch, emailHeader, emailFooter);
    String bodyString = r.asString();
    in.setBody(bodyString);
  }
}
