/*
 * Builds a Camel route that takes each batch message from the shared alerts endpoint, sets a
 * subject from the prefix and maximum length, turns the body into JSON and sends it to the
 * configured mail URI.
 */
package com.wellerix.enterprise.alertpublisher.route;

import com.wellerix.enterprise.alertpublisher.processor.AlertJSONGenerator;
import com.wellerix.enterprise.alertpublisher.processor.EmailSubjectGenerator;

import org.apache.camel.builder.RouteBuilder;

/**
 * Routes alerts to emails in JSON format.
 */
public class AlertToJSONEmailRoute extends RouteBuilder {

  private final String mailURI;
  private final String emailSubjectPrefix;
  private final int emailSubjectMaxLength;

  public AlertToJSONEmailRoute(String mailURI, String emailSubjectPrefix, 
      int emailSubjectMaxLength) {
    this.mailURI = mailURI;
    this.emailSubjectPrefix = emailSubjectPrefix;
    this.emailSubjectMaxLength = emailSubjectMaxLength;
  }

  @Override
  public void configure() throws Exception {
    from(EventToAlertRoute.ALERTS_ENDPOINT)
      .setHeader(RouteConstants.CONTENT_TYPE, constant(RouteConstants.PLAIN_UTF8))
      .process(new EmailSubjectGenerator(
          emailSubjectPrefix, emailSubjectMaxLength))
      .process(new AlertJSONGenerator())
      .to(mailURI);
  }

}
