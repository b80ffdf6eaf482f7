/*
 * Builds a Camel route that reads each batch message from the shared alerts endpoint, marks it as
 * HTML in UTF-8, and runs the subject generator and then the HTML body generator on the same
 * exchange before sending it to the configured mail URI. The constructor only stores settings;
 * both processors are created when configure runs.
 */
package com.wellerix.enterprise.alertpublisher.route;

import com.wellerix.enterprise.alertpublisher.processor.AlertHTMLEmailGenerator;
import com.wellerix.enterprise.alertpublisher.processor.EmailSubjectGenerator;

import org.apache.camel.builder.RouteBuilder;

/**
 * Routes alerts to emails in HTML format.
 */
public class AlertToHTMLEmailRoute extends RouteBuilder {

  /**
   * Camel endpoint URI the finished message is sent to; its scheme and options come from the
   * caller.
   */
  private final String mailURI;
  private final String emailSubjectPrefix;
  private final int emailSubjectMaxLength;
  private final String scmHostName;
  private final String emailHeader;
  private final String emailFooter;

  public AlertToHTMLEmailRoute(String mailURI,
      String emailSubjectPrefix,
      int emailSubjectMaxLength,
      String scmHostName,
      String emailHeader,
      String emailFooter) {
    this.mailURI = mailURI;
    this.emailSubjectPrefix = emailSubjectPrefix;
    this.emailSubjectMaxLength = emailSubjectMaxLength;
    this.scmHostName = scmHostName;
    this.emailHeader = emailHeader;
    this.emailFooter = emailFooter;
  }

  @Override
  public void configure() throws Exception {
    // The alerts endpoint allows multiple consumers, so this route receives every batch, as does
    // each other route reading from it.
    from(EventToAlertRoute.ALERTS_ENDPOINT)
      .setHeader(RouteConstants.CONTENT_TYPE, constant(RouteConstants.HTML_UTF8))
      .process(new EmailSubjectGenerator(
            emailSubjectPrefix, emailSubjectMaxLength))
      .process(new AlertHTMLEmailGenerator(scmHostName, emailHeader, 
            emailFooter))
      .to(mailURI);
  }

}
