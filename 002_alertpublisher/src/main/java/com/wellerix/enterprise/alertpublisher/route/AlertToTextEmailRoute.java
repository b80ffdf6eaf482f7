/*
 * Builds a Camel route that takes each batch message from the shared alerts endpoint, labels it
 * text/plain in UTF-8, and runs the subject generator and then the text body generator, which is
 * given the header and footer, before sending the message to the configured mail URI.
 */
package com.wellerix.enterprise.alertpublisher.route;

import com.wellerix.enterprise.alertpublisher.processor.AlertTextEmailGenerator;
import com.wellerix.enterprise.alertpublisher.processor.EmailSubjectGenerator;

import org.apache.camel.builder.RouteBuilder;

/**
 * Routes alerts to emails in plain text format.
 */
public class AlertToTextEmailRoute extends RouteBuilder {

  private final String mailURI;
  private final String emailSubjectPrefix;
  private final int emailSubjectMaxLength;
  /**
   * Header and footer go only to the body generator; unlike the HTML route, no SCM host name is
   * passed.
   */
  private final String emailHeader;
  private final String emailFooter;

  public AlertToTextEmailRoute(String mailURI, String emailSubjectPrefix,
      int emailSubjectMaxLength, 
      String emailHeader,
      String emailFooter) {
    this.mailURI = mailURI;
    this.emailSubjectPrefix = emailSubjectPrefix;
    this.emailSubjectMaxLength = emailSubjectMaxLength;
    this.emailHeader = emailHeader;
    this.emailFooter = emailFooter;
  }

  @Override
  public void configure() throws Exception {
    from(EventToAlertRoute.ALERTS_ENDPOINT)
      .setHeader(RouteConstants.CONTENT_TYPE, constant(RouteConstants.PLAIN_UTF8))
      .process(new EmailSubjectGenerator(
          emailSubjectPrefix, emailSubjectMaxLength))
      .process(new AlertTextEmailGenerator(emailHeader, emailFooter))
      .to(mailURI);
  }

}
