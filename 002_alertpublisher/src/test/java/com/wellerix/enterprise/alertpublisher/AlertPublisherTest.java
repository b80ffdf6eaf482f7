/*
 * Runs the whole service against real local servers: a GreenMail SMTP server, an SNMP trap
 * listener, a separately started event catcher and a shell script. setUp writes the shared
 * settings into props, and each test adds its own keys before calling start, which builds an
 * AlertPublisher from those same props. Every key must therefore be set before start. Events enter
 * through publish, which sends them to the event-store endpoint inside the publisher's own Camel
 * context. The tests then wait on the mail server, the trap queue or a file, and tearDown stops
 * whatever the test started.
 */
package com.wellerix.enterprise.alertpublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.publish.AvroEventStorePublishProxy;
import com.wellerix.cmf.eventcatcher.server.EventCatcherService;
import com.wellerix.enterprise.alertpublisher.avro.AvroInternalAlertPublisherAPI;
import com.wellerix.enterprise.alertpublisher.processor.SnmpNotificationGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** The service's jobs, each from its start with a properties file, against real hosts. */
public class AlertPublisherTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private GreenMail mail;
  private AlertPublisher publisher;
  private Snmp listener;
  private EventCatcherService remoteStore;
  /**
   * AlertPublisherConfig keeps this very object and reads keys on each getter call, so setUp, the
   * tests and listen all write into it.
   */
  private final Properties props = new Properties();
  /**
   * Filled by the SNMP listener's responder thread; tests take from it with a timeout, so a
   * missing trap fails the assertion instead of hanging.
   */
  private final BlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();

  @Before
  public void setUp() throws Exception {
    // Each test gets its own SMTP port, and mail.port below points the publisher at it.
    mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
    mail.start();
    // An embedded store, a one-second poll and a two-second batch interval keep the waits short;
    // mail.from and mail.to are required by getMailURI.
    props.setProperty("eventstore.embedded", "true");
    props.setProperty("eventstore.poll.interval.secs", "1");
    props.setProperty("alert.aggregate.interval.secs", "2");
    props.setProperty("mail.port", Integer.toString(mail.getSmtp().getPort()));
    props.setProperty("mail.from", "alerts@localhost");
    props.setProperty("mail.to", "ops@localhost");
    // A fresh API port per test, since start binds the API server to it.
    props.setProperty("api.port", Integer.toString(freePort()));
  }

  @After
  public void tearDown() throws Exception {
    // Each field stays null when a test never started that piece, so every stop is guarded.
    if (publisher != null) {
      publisher.stop();
    }
    if (listener != null) {
      listener.close();
    }
    if (remoteStore != null) {
      remoteStore.stop();
    }
    mail.stop();
  }

  @Test
  public void embeddedStoreAlertsBatchIntoOneMailPerFormat() throws Exception {
    // All three formats are on, so the same batch should arrive as three mails.
    props.setProperty("mail.formats", "text, html, json");
    start();
    // This event is published twice with the same UUID attribute; the assertions expect it to
    // count once, giving two alerts per mail rather than three.
    Event first = alert("DataNode down", SystemTag.UUID.getTagName(), "id-1", "HOSTS", "h1.example.com");
    publish(first);
    publish(alert("Disk full", "SERVICE", "hdfs1"));
    // ALERT=false, so this event must appear in no mail.
    publish(new SimpleEvent("Just an event", new Date(), attrs("ALERT", "false")));
    publish(first);

    // Waits up to 15 s for three mails. The sleep is longer than the two-second batch interval, so
    // any further batch has time to arrive and break the count below.
    assertTrue(mail.waitForIncomingEmail(15000, 3));
    Thread.sleep(3500);
    MimeMessage[] messages = mail.getReceivedMessages();
    assertEquals(3, messages.length);
    for (MimeMessage message : messages) {
      assertTrue(message.getSubject(), message.getSubject().startsWith("[Alert] 2 alerts since "));
      // Mail bodies end lines with CRLF; normalizing them lets the text checks use plain newlines.
      String body = ((String) message.getContent()).replace("\r\n", "\n");
      assertTrue(body, body.contains("DataNode down") && body.contains("Disk full"));
      assertFalse(body, body.contains("Just an event"));
      String type = message.getContentType();
      if (type.startsWith("text/html")) {
        // The HTML mail wraps each dot of the host name in a span.
        assertTrue(body, body.contains("h1<span>.</span>example<span>.</span>com"));
      } else if (body.startsWith("[")) {
        JsonNode json = new ObjectMapper().readTree(body);
        assertEquals(2, json.size());
        assertEquals("h1.example.com",
            json.get(0).path("body").path("alert").path("attributes").path("HOSTS").get(0)
                .getTextValue());
      } else {
        // Otherwise this is the plain-text mail, which lists the hosts under an indented Hosts
        // heading.
        assertTrue(body, body.contains("Hosts\n        - h1.example.com"));
      }
    }
  }

  @Test(timeout = 60000)
  public void remoteStoreThroughTheStandInPorts() throws Exception {
    // Two fresh ports for the separately run event catcher, one for publishing events and one for
    // HTTP, handed to the publisher as eventstore.port and eventstore.http.port.
    int publishPort = freePort();
    int httpPort = freePort();
    remoteStore = new EventCatcherService();
    remoteStore.start();
    remoteStore.serve("127.0.0.1", publishPort, httpPort);
    props.setProperty("eventstore.embedded", "false");
    props.setProperty("eventstore.port", Integer.toString(publishPort));
    props.setProperty("eventstore.http.port", Integer.toString(httpPort));
    props.setProperty("mail.formats", "text");
    start();
    // Published straight to the catcher, not through the publisher's context, so the mail can only
    // come from the publisher polling it.
    AvroEventStorePublishProxy.newSynchronous("127.0.0.1", publishPort)
        .publishEvent(alert("Remote alert", "ALERT_SUMMARY", "NameNode unhealthy"));

    assertTrue(mail.waitForIncomingEmail(15000, 1));
    MimeMessage message = mail.getReceivedMessages()[0];
    // A single alert's subject is expected to carry its ALERT_SUMMARY value after the prefix, and
    // its body to begin with the content.
    assertEquals("[Alert] NameNode unhealthy", message.getSubject());
    assertTrue(((String) message.getContent()).startsWith("Remote alert\r\n"));
  }

  @Test
  public void snmpV2cTrapCarriesTheAlert() throws Exception {
    // listen binds the trap receiver and sets snmp.host, which makes start multicast the feeder
    // into the SNMP route.
    listen(new MPv2c());
    props.setProperty("snmp.community", "public");
    start();
    // EVENTCODE is given twice, so attrs builds a two-value list that the trap is expected to join
    // with a comma.
    publish(alert("Role down", "CATEGORY", "HEALTH_CHECK", "SEVERITY", "CRITICAL",
        "HOSTS", "h1", "SERVICE", "hdfs1", "ROLE", "dn1", "EVENTCODE", "EV_A", "EVENTCODE", "EV_B"));

    PDU trap = traps.poll(15, TimeUnit.SECONDS);
    assertNotNull(trap);
    assertEquals(PDU.TRAP, trap.getType());
    assertEquals(new OID(SnmpNotificationGenerator.CM_ALERT_OID),
        trap.getVariable(SnmpConstants.snmpTrapOID));
    assertEquals("Role down", value(trap, SnmpNotificationGenerator.CM_EVENT_CONTENT_OID));
    // The category and severity are expected as numbers: HEALTH_CHECK as 1 and CRITICAL as 3.
    assertEquals("1", value(trap, SnmpNotificationGenerator.CM_EVENT_CATEGORY_OID));
    assertEquals("3", value(trap, SnmpNotificationGenerator.CM_EVENT_SEVERITY_OID));
    assertEquals("h1", value(trap, SnmpNotificationGenerator.CM_EVENT_HOST_OID));
    assertEquals("hdfs1", value(trap, SnmpNotificationGenerator.CM_EVENT_SERVICE_OID));
    assertEquals("dn1", value(trap, SnmpNotificationGenerator.CM_EVENT_ROLE_OID));
    assertEquals("EV_A,EV_B", value(trap, SnmpNotificationGenerator.CM_EVENT_CODE_OID));
  }

  @Test
  public void snmpV3AuthPrivTrapIsDecrypted() throws Exception {
    // The receiver's USM must know the user under the same engine id (the same hex digits as
    // snmp.engine.id, with colons), protocols and passwords as the snmp settings below. Otherwise
    // it cannot decrypt the trap, and poll returns null.
    SecurityProtocols.getInstance().addDefaultProtocols();
    USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
    OctetString user = new OctetString("alerts");
    usm.addUser(user, OctetString.fromHexString("80:00:00:00:01:02:03:04"), new UsmUser(user, AuthSHA.ID,
        new OctetString("authpass123"), PrivAES128.ID, new OctetString("privpass123")));
    listen(new MPv3(usm));
    props.setProperty("snmp.security.level", "authPriv");
    props.setProperty("snmp.username", "alerts");
    props.setProperty("snmp.engine.id", "8000000001020304");
    props.setProperty("snmp.auth.protocol", "SHA");
    props.setProperty("snmp.auth.password", "authpass123");
    props.setProperty("snmp.priv.protocol", "AES128");
    props.setProperty("snmp.priv.password", "privpass123");
    start();
    publish(alert("Secret alert"));

    PDU trap = traps.poll(15, TimeUnit.SECONDS);
    assertNotNull(trap);
    assertEquals("Secret alert", value(trap, SnmpNotificationGenerator.CM_EVENT_CONTENT_OID));
  }

  @Test
  public void scriptGetsTheAlertsAsJson() throws Exception {
    File out = new File(tmp.getRoot(), "alerts.json");
    // The script copies the file named by its first argument to out, so out appears only after the
    // publisher has run it.
    File script = tmp.newFile("on-alerts.sh");
    try (FileWriter w = new FileWriter(script)) {
      w.write("#!/bin/sh\ncp \"$1\" " + out.getPath() + "\n");
    }
    script.setExecutable(true);
    props.setProperty("script.path", script.getPath());
    start();
    publish(alert("Run the script"));

    // Checks for out every 100 ms for up to about 15 s.
    waitFor(out::exists);
    // out can exist before cp has finished writing it, hence the short pause before reading.
    Thread.sleep(200);
    JsonNode json = new ObjectMapper().readTree(new String(Files.readAllBytes(out.toPath()),
        StandardCharsets.UTF_8));
    // The passed file is expected to hold a JSON array with the alert content at
    // body.alert.content of its first element.
    assertEquals("Run the script", json.get(0).path("body").path("alert").path("content")
        .getTextValue());
  }

  @Test
  public void testAlertOverAvroAndJmx() throws Exception {
    props.setProperty("mail.formats", "json");
    // the fewest threads the API server accepts: one acceptor, one selector, one to serve
    props.setProperty("api.max.threads", "3");
    start();
    String url = "http://127.0.0.1:" + props.getProperty("api.port") + "/";
    // The Avro client posts to the API port's root path and calls sendTestAlert, which the
    // publisher answers through the feeder consumer.
    assertTrue(SpecificRequestor.getClient(AvroInternalAlertPublisherAPI.class,
        new HttpTransceiver(new URL(url))).sendTestAlert());
    assertTrue(mail.waitForIncomingEmail(15000, 1));
    assertEquals("[Alert] Test Alert", mail.getReceivedMessages()[0].getSubject());

    MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
    // The pattern matches AlertPublisher's domain, context and type keys, with * standing for the
    // id, which depends on registration order.
    ObjectName consumer = jmx.queryNames(new ObjectName(AlertPublisher.JMX_DOMAIN + ":context="
        + publisher.getContext().getName() + ",type=EventStoreConsumer,*"), null).iterator().next();
    // Reading TestAlertSuccess sends a second test alert, hence the second mail and the two events
    // counted by EventIDProcessor.
    assertEquals(Boolean.TRUE, jmx.getAttribute(consumer, "TestAlertSuccess"));
    assertTrue(mail.waitForIncomingEmail(15000, 2));
    ObjectName ids = jmx.queryNames(new ObjectName(AlertPublisher.JMX_DOMAIN + ":context="
        + publisher.getContext().getName() + ",type=EventIDProcessor,*"), null).iterator().next();
    assertEquals(2L, jmx.getAttribute(ids, "EventsProcessed"));

    // Only POST reaches the Avro servlet, and a request it cannot read is a client error.
    assertEquals(403, status(url, "GET", null));
    assertEquals(400, status(url, "POST", new byte[] { 0x7f, 0, 0, 0, 1, 2, 3 }));
  }

  @Test
  public void tooFewApiThreadsStopTheStart() throws Exception {
    // Two threads is below the API server's minimum, so the constructor inside main throws before
    // any shutdown hook or start.
    props.setProperty("api.max.threads", "2");
    // The settings go through a file so that main's own loading path is used.
    File file = tmp.newFile("alertpublisher.properties");
    try (FileWriter w = new FileWriter(file)) {
      props.store(w, null);
    }
    try {
      AlertPublisher.main(new String[] { file.getPath() });
      // Reached only if main returns without throwing.
      fail();
    } catch (IllegalArgumentException expected) {
      // Preconditions.checkArgument(maxThreads >= 3) of the API server
    }
  }

  private void start() throws Exception {
    // Kept in the field so tearDown stops it even when an assertion fails.
    publisher = new AlertPublisher(new AlertPublisherConfig(props));
    publisher.start();
  }

  private void publish(Event event) {
    // Sending to the event-store URI uses that endpoint's producer inside the publisher's own
    // context.
    publisher.getContext().createProducerTemplate().sendBody(publisher.getEventStoreURI(), event);
  }

  private void listen(Object mp) throws IOException {
    MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
    dispatcher.addMessageProcessingModel((org.snmp4j.mp.MessageProcessingModel) mp);
    int port = freeUdpPort();
    listener = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port)));
    // Each received PDU is queued for the test to poll.
    listener.addCommandResponder(event -> traps.add(event.getPDU()));
    listener.listen();
    // These must be set before start, which adds the SNMP routes only when snmp.host is present.
    props.setProperty("snmp.host", "127.0.0.1");
    props.setProperty("snmp.port", Integer.toString(port));
  }

  public static Event alert(String content, String... keyValues) {
    Map<String, List<String>> attrs = attrs(keyValues);
    // Every event built here is an alert; this replaces any ALERT pair passed in.
    attrs.put("ALERT", Arrays.asList("true"));
    return new SimpleEvent(content, new Date(), attrs);
  }

  public static Map<String, List<String>> attrs(String... keyValues) {
    Map<String, List<String>> attrs = new HashMap<String, List<String>>();
    // Reads keyValues as key/value pairs, and a repeated key appends to its list: EVENTCODE, EV_A,
    // EVENTCODE, EV_B gives [EV_A, EV_B]. An odd count throws on the last key.
    for (int i = 0; i < keyValues.length; i += 2) {
      attrs.computeIfAbsent(keyValues[i], k -> new java.util.ArrayList<String>())
          .add(keyValues[i + 1]);
    }
    return attrs;
  }

  private static String value(PDU pdu, String oid) {
    return pdu.getVariable(new OID(oid)).toString();
  }

  private static int status(String url, String method, byte[] body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    if (body != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(body);
    }
    // Returns 4xx codes as numbers; getResponseCode does not throw for them.
    return c.getResponseCode();
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Up to 150 checks 100 ms apart, about 15 s, then one final assertion.
    for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  private static int freePort() throws IOException {
    // Port 0 lets the OS pick a free port, which is returned after the socket closes.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static int freeUdpPort() throws IOException {
    // The same for UDP, used for the SNMP listener.
    try (DatagramSocket s = new DatagramSocket(0)) {
      return s.getLocalPort();
    }
  }
}
