package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.wellerix.enterprise.alertpublisher.route.BatchedAlerts;
import com.wellerix.enterprise.alertpublisher.route.RouteConstants;
import com.google.common.annotations.VisibleForTesting;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(description = "Cloudera - Email subject processor")
public class EmailSubjectGenerator implements Processor {
  @VisibleForTesting
  final String emailSubjectPrefix;
  @VisibleForTesting
  final int maxLength;

  private static final Logger LOG = LoggerFactory.getLogger(EmailSubjectGenerator.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
                                                                   Duration.standardMinutes(15));
  private static final Logger VERBOSE_LOG = LoggerFactory.getLogger(EmailSubjectGenerator.class.getName() + ".verbose");

  /**
   * Creates a new instance of the processor with the specified email subject prefix,
   * and the max length of the subject header.
   *
   * @param emailSubjectPrefix the prefix of the resulting subject
   * @param maxLength the max length, in characters, of the generated subject line
   */
  public EmailSubjectGenerator(String emailSubjectPrefix, int maxLength) {
    this.emailSubjectPrefix = emailSubjectPrefix;
    this.maxLength = maxLength;
  }

  /**
   * Sets the email subject header to something representative of the batch
   * or the single message.
   */
  @Override
  public void process(Exchange exchange) throws Exception {
    Message in = exchange.getIn();
    BatchedAlerts batch = in.getBody(BatchedAlerts.class);

    if (null == batch) {
      // Just set the subject to the prefix
      THROTTLED_LOG.warn("Batch is null, returning just the prefix");
      in.setHeader(RouteConstants.SUBJECT, processStringForEmailSubject(emailSubjectPrefix));
      return;
    }
    String subject = null;
    if (batch.getNumAlerts() == 1) {
      subject = generateSubjectHeaderFromSingleAlert(batch.getAlerts().get(0));
    } else {
      subject = generateSubjectHeaderFromBatch(batch);
    }

    in.setHeader(RouteConstants.SUBJECT, subject);
    VERBOSE_LOG.info("Generated subject {}.", subject);
  }

  private String generateSubjectHeaderFromBatch(BatchedAlerts batch) {
    StringBuilder subject = new StringBuilder(emailSubjectPrefix);
    subject.append(" ");
    String formattedTime = MgmtHumanize.humanizeTimeMedium(batch.getOldestTimestamp());
    subject.append(Translator.t("alert.email.subject",
           batch.getNumAlerts(), formattedTime));
    return processStringForEmailSubject(subject.toString());
  }

  private String generateSubjectHeaderFromSingleAlert(Event event) {
    StringBuilder subject = new StringBuilder(emailSubjectPrefix);
    if (event == null) {
      // Fallback -- just set the email subject to the prefix
      return processStringForEmailSubject(subject.toString());
    }

    subject.append(" ");
    String emailSubject = EventUtil.getAlertSummary(event);
    if (emailSubject != null) {
      subject.append(emailSubject);
      return processStringForEmailSubject(subject.toString());
    } else {
      // Fallback to autogenerating.  This should never happen, but if it does, we
      // log a warning.
      String content = event.getContent();
      THROTTLED_LOG.warn("Had to autogenerate subject for message: \"{}\"", content);
      subject.append(content);
      return processStringForEmailSubject(subject.toString());
    }
  }

  /**
   * Encodes the specified string to a valid MIME header, abbreviating it to a valid
   * length i.e. some arbitrary max length of an email subject.
   *
   * @return a MIME header value, encoded in UTF-8 and base64 where needed,
   *         i.e. '=?UTF-8?B?...base64?='
   */
  private String processStringForEmailSubject(String subject) {
    // Abbreviate the string so it's the right length
    String abbreviatedSubject = StringUtils.abbreviate(subject, maxLength);

    return sanitizeEmailSubjectCharacters(abbreviatedSubject);
  }

  /**
   * Turn the string into a valid MIME header using UTF-8 and base64, collapsing
   * any whitespace, \r and \n included, into single spaces.
   */
  private static String sanitizeEmailSubjectCharacters(String subject) {
    // Replace all multiple spaces, linefeeds, line return etc (any whitespace) with just
    // one space
    String cleanedWhitespaceSubject = StringUtils.join(StringUtils.split(subject), " ");

    // Encode it in UTF-8 with a valid header with base64
    String result = null;
    try {
      result = MimeUtility.encodeText(cleanedWhitespaceSubject, "UTF-8", "B");
    } catch (UnsupportedEncodingException e) {
      // should never happen
      THROTTLED_LOG.error("Could not encode subject using UTF-8 and base64", e);
      // so lets do something that should work always, just remove all non ascii characters
      StringBuilder resultBuilder = new StringBuilder();
      for (char c : cleanedWhitespaceSubject.toCharArray()) {
        if (StringUtils.isAsciiPrintable(Character.toString(c))) {
          resultBuilder.append(c);
        }
      }
      result = resultBuilder.toString();
      THROTTLED_LOG.warn("Stripped out non-ASCII characters from '{}' to get '{}'", cleanedWhitespaceSubject, result);
    }

    return result;
  }
}
