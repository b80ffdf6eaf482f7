/*
 * Drives the subject, text, HTML and JSON alert formatters the way a Camel route would. Each
 * helper puts a batch of alerts into a fresh exchange, runs the processor, and reads back either
 * the Subject header or the body as a string. The subject test expects three things: a single
 * alert is named by its summary attribute or by its cut-down content, a batch is counted, and
 * non-ASCII text comes back MIME-encoded. The body tests check layout, escaping, shortened host
 * lists, and which health-test results are shown.
 */
package com.wellerix.enterprise.alertpublisher.processor;

import static com.wellerix.enterprise.alertpublisher.AlertPublisherTest.alert;
import static com.wellerix.enterprise.alertpublisher.AlertPublisherTest.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.alertpublisher.route.BatchedAlerts;

import java.util.ArrayList;
import java.util.Date;

import javax.mail.internet.MimeUtility;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/** The subject and the text, HTML and JSON bodies made from a batch of alerts. */
public class AlertFormatsTest {

  /**
   * Health-test results are stored as JSON strings inside attribute values. The tests expect this
   * critical result to be shown with its code and severity humanized: EV_BAD becomes "Ev bad" and
   * CRITICAL becomes "Critical".
   */
  private static final String CRITICAL_TEST = "{\"testName\":\"FREE_SPACE\",\"eventCode\":"
      + "\"EV_BAD\",\"severity\":\"CRITICAL\",\"content\":\"Space low\"}";
  /**
   * An informational result that the text body must leave out, so its test name GC_PAUSES must not
   * appear anywhere in the output.
   */
  private static final String GOOD_TEST = "{\"testName\":\"GC_PAUSES\",\"eventCode\":"
      + "\"EV_GOOD\",\"severity\":\"INFORMATIONAL\",\"content\":\"Fine\"}";

  @Test
  public void subjectNamesTheAlertOrCountsTheBatch() throws Exception {
    // The 30-character limit covers the whole subject, prefix included. "[P] " takes 4 characters,
    // 23 characters of content follow, then 3 dots, so the expected subject is exactly 30
    // characters long.
    EmailSubjectGenerator subjects = new EmailSubjectGenerator("[P]", 30);
    // An ALERT_SUMMARY attribute, when present, is used for the subject in place of the content.
    assertEquals("[P] Disk full", subject(subjects, alert("Long text", "ALERT_SUMMARY", "Disk full")));
    // Whitespace runs, including the newline, are expected to collapse to a single space.
    assertEquals("[P] No summary", subject(subjects, alert("No  \n summary")));
    assertEquals("[P] A much longer content t...",
        subject(subjects, alert("A much longer content than thirty characters")));

    // The expected batch subject counts both alerts and names this event's timestamp, formatted by
    // MgmtHumanize. The limit is raised to 100 so that text is not cut.
    Event older = new SimpleEvent("a", new Date(1000000), attrs());
    BatchedAlerts batch = batch(alert("b"), older);
    assertEquals("[P] 2 alerts since " + MgmtHumanize.humanizeTimeMedium(new Date(1000000)),
        subject(new EmailSubjectGenerator("[P]", 100), batch));

    // Non-ASCII content must come back as a UTF-8 Base64 encoded word, which MimeUtility decodes
    // back to the plain subject.
    String encoded = subject(subjects, alert("Knoten ausgefallen: Größe"));
    assertTrue(encoded, encoded.startsWith("=?UTF-8?B?"));
    assertEquals("[P] Knoten ausgefallen: Größe", MimeUtility.decodeText(encoded));
  }

  @Test
  public void textBodyListsAttributesAndCriticalHealthTests() throws Exception {
    // Carries five HOSTS values and two health results, one critical and one informational, under
    // the HEALTH_CHECK category.
    Event first = alert("Role down", "HOSTS", "h1", "HOSTS", "h2", "HOSTS", "h3", "HOSTS", "h4",
        "HOSTS", "h5", "CATEGORY", "HEALTH_CHECK", "HEALTH_TEST_RESULTS", CRITICAL_TEST,
        "HEALTH_TEST_RESULTS", GOOD_TEST);
    // The display-name attribute without a value falls back to the unknown name.
    first.getAttributes().put("SERVICE_DISPLAY_NAME", new ArrayList<String>());
    // The header and footer strings bracket the sections of a two-alert batch.
    String body = body(new AlertTextEmailGenerator("HEAD", "FOOT"), batch(first, alert("Other")));

    assertTrue(body, body.startsWith("HEAD\n-----"));
    assertTrue(body, body.contains("Role down\nTime: "));
    assertTrue(body, body.contains("Service display name\n        - Unknown\n"));
    // Only the first three hosts are listed; the remaining two are summed up as "... and 2 more".
    assertTrue(body, body.contains("Hosts\n        - h1\n        - h2\n        - h3\n"
        + "        ... and 2 more\n"));
    assertTrue(body, body.contains("- Health test: FREE_SPACE\n                - Content: Space low"
        + "\n                - Event code: Ev bad\n                - Severity: Critical\n"));
    assertFalse(body, body.contains("GC_PAUSES"));
    // Each alert section ends in a dashed rule and a blank line. The second alert's content
    // follows the first section, and the footer follows the last.
    assertTrue(body, body.contains("-\n\nOther\n"));
    assertTrue(body, body.endsWith("-\n\nFOOT\n\n"));
  }

  @Test
  public void htmlBodyEscapesAndLinks() throws Exception {
    // The content holds markup, the URL holds an ampersand, and the host name holds dots; each of
    // these must be escaped or wrapped in the HTML.
    Event alert = alert("Disk <b>full</b>", "URL", "http://127.0.0.1:7180/e?a=1&b=2",
        "HOSTS", "h1.example.com", "CATEGORY", "HEALTH_CHECK", "HEALTH_TEST_RESULTS", CRITICAL_TEST);
    // "cm1" appears in the console link text; the other two constructor arguments are null in this
    // test.
    String body = body(new AlertHTMLEmailGenerator("cm1", null, null), batch(alert));

    assertTrue(body, body.contains("Disk &lt;b&gt;full&lt;/b&gt;"));
    assertTrue(body, body.contains("<a href=\"http://127.0.0.1:7180/e?a=1&amp;b=2\""));
    assertTrue(body, body.contains("View in the management console on cm1"));
    // Each dot in the host name is expected to be wrapped in its own span.
    assertTrue(body, body.contains("h1<span>.</span>example<span>.</span>com"));
    // In the HTML table the humanized code keeps its space as a non-breaking entity.
    assertTrue(body, body.contains("FREE_SPACE</td>") && body.contains("Ev&nbsp;bad</td>"));
  }

  @Test
  public void jsonBodyHoldsOneObjectPerAlert() throws Exception {
    // The three-argument SimpleEvent adds an iso8601timestamp value, which the JSON must report
    // under timestamp rather than under attributes. The URL likewise moves to source.
    Event alert = new SimpleEvent(alert("Role down", "URL", "http://127.0.0.1:7180/e",
        "HOSTS", "h1", "HEALTH_TEST_RESULTS", CRITICAL_TEST), "iso8601timestamp",
        "1970-01-01T00:00:00Z");
    // The body parses as a JSON array holding one element per alert.
    JsonNode json = new ObjectMapper().readTree(body(new AlertJSONGenerator(), batch(alert)));

    assertEquals(1, json.size());
    assertEquals(2, json.get(0).path("header").path("version").getIntValue());
    assertEquals("alert", json.get(0).path("header").path("type").getTextValue());
    JsonNode body = json.get(0).path("body").path("alert");
    assertEquals("http://127.0.0.1:7180/e", body.path("source").getTextValue());
    assertEquals("Role down", body.path("content").getTextValue());
    assertEquals("1970-01-01T00:00:00Z", body.path("timestamp").path("iso8601").getTextValue());
    // epochMs must match the event's own Date, separately from the iso8601 string.
    assertEquals(alert.getTimestamp().getTime(), body.path("timestamp").path("epochMs").getLongValue());
    JsonNode attributes = body.path("attributes");
    assertFalse(attributes.has("URL") || attributes.has("iso8601timestamp"));
    assertEquals("h1", attributes.path("HOSTS").get(0).getTextValue());
    // Health-test results must appear as parsed JSON objects, not as the raw strings stored in the
    // attribute.
    assertEquals("FREE_SPACE",
        attributes.path("HEALTH_TEST_RESULTS").get(0).path("testName").getTextValue());
  }

  /**
   * A single Event is wrapped in a one-alert batch for convenience. Anything else, such as a
   * BatchedAlerts, goes into the exchange unchanged.
   */
  private static String subject(EmailSubjectGenerator generator, Object body) throws Exception {
    Exchange exchange = exchange(body instanceof Event ? batch((Event) body) : body);
    generator.process(exchange);
    return exchange.getIn().getHeader("Subject", String.class);
  }

  /**
   * Works for any formatter that writes its output as the message body, here the text, HTML and
   * JSON generators.
   */
  private static String body(Processor generator, BatchedAlerts batch) throws Exception {
    Exchange exchange = exchange(batch);
    generator.process(exchange);
    return exchange.getIn().getBody(String.class);
  }

  /**
   * Each exchange gets a context of its own, which is never started in this file.
   */
  private static Exchange exchange(Object body) {
    Exchange exchange = new DefaultExchange(new DefaultCamelContext());
    exchange.getIn().setBody(body);
    return exchange;
  }

  /**
   * Alerts are added in the order given, and the tests later rely on that order when they index
   * them by position.
   */
  private static BatchedAlerts batch(Event... alerts) {
    BatchedAlerts batch = new BatchedAlerts();
    for (Event alert : alerts) {
      batch.addAlert(alert);
    }
    return batch;
  }
}
