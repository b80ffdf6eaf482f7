package com.wellerix.enterprise.alertpublisher;

import com.wellerix.enterprise.alertpublisher.component.EventStoreEndpoint;
import com.google.common.base.Splitter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Properties;

/**
 * The alert publisher's settings, read from a properties file (see the sample
 * alertpublisher.properties). Unset optional keys take the defaults named below.
 */
public class AlertPublisherConfig {

  private final Properties props;

  public AlertPublisherConfig(Properties props) {
    this.props = props;
  }

  /** Reads a properties file in UTF-8. */
  public static AlertPublisherConfig load(String path) throws IOException {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(path);
         Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      props.load(reader);
    }
    return new AlertPublisherConfig(props);
  }

  // Event store

  public String getEventStoreHost() {
    return get("eventstore.host", "127.0.0.1");
  }

  public int getEventStorePort() {
    return getInt("eventstore.port", EventStoreEndpoint.DEFAULT_EVENTSTORE_PORT);
  }

  public int getEventStoreHttpPort() {
    return getInt("eventstore.http.port", EventStoreEndpoint.DEFAULT_EVENTSTORE_HTTP_PORT);
  }

  /** True runs an event store inside the alert publisher instead of polling a remote one. */
  public boolean getEventStoreEmbedded() {
    return Boolean.parseBoolean(get("eventstore.embedded", "false"));
  }

  public boolean getEventStoreAlertsOnly() {
    return Boolean.parseBoolean(get("eventstore.alerts.only", "true"));
  }

  public int getEventStorePollIntervalSecs() {
    return getInt("eventstore.poll.interval.secs",
        EventStoreEndpoint.DEFAULT_POLLING_INTERVAL_SECS);
  }

  // Batching

  public int getAggregateIntervalSecs() {
    return getInt("alert.aggregate.interval.secs", 60);
  }

  public int getAggregateMaxSize() {
    return getInt("alert.aggregate.max.size", 100);
  }

  // E-mail

  /** Any of text, html and json, comma-separated; none sends no e-mail. */
  public List<String> getEmailFormats() {
    return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(
        get("mail.formats", "").toLowerCase());
  }

  /** The Camel SMTP endpoint, e.g. {@code smtp://127.0.0.1:25?from=a@x&to=b@x,c@x}. */
  public String getMailURI() {
    return "smtp://" + get("mail.host", "127.0.0.1") + ":" + getInt("mail.port", 25)
        + "?from=" + required("mail.from") + "&to=" + required("mail.to");
  }

  public String getEmailSubjectPrefix() {
    return get("mail.subject.prefix", "[Alert]");
  }

  public int getEmailSubjectMaxLength() {
    return getInt("mail.subject.max.length", 150);
  }

  public String getEmailHeader() {
    return get("mail.header", "");
  }

  public String getEmailFooter() {
    return get("mail.footer", "");
  }

  /** The management server's host, shown in the HTML e-mail's link text; may be null. */
  public String getManagementHostName() {
    return get("mail.management.host", null);
  }

  // Script

  /** May be null: no script is run. */
  public String getScriptPath() {
    return get("script.path", null);
  }

  // SNMP

  /** May be null: no traps are sent. */
  public String getSnmpServerHost() {
    return get("snmp.host", null);
  }

  public int getSnmpServerPort() {
    return getInt("snmp.port", 162);
  }

  public Constants.SnmpSecurityLevel getSnmpSecurityLevel() {
    return Constants.SnmpSecurityLevel.valueOf(get("snmp.security.level", "SNMPv2"));
  }

  public int getSnmpRetries() {
    return getInt("snmp.retries", 0);
  }

  public long getSnmpTimeout() {
    return Long.parseLong(get("snmp.timeout.millis", "5000"));
  }

  public String getSnmpCommunity() {
    return get("snmp.community", "public");
  }

  public String getSnmpUsername() {
    return get("snmp.username", null);
  }

  /** The engine id as hex digits. */
  public String getSnmpEngineId() {
    return get("snmp.engine.id", null);
  }

  public Constants.SnmpAuthProtocol getSnmpAuthProtocol() {
    return Constants.SnmpAuthProtocol.valueOf(get("snmp.auth.protocol", "SHA"));
  }

  public String getSnmpAuthPassword() throws GeneralSecurityException {
    return get("snmp.auth.password", null);
  }

  public Constants.SnmpPrivProtocol getSnmpPrivProtocol() {
    return Constants.SnmpPrivProtocol.valueOf(get("snmp.priv.protocol", "AES128"));
  }

  public String getSnmpPrivPassword() {
    return get("snmp.priv.password", null);
  }

  // Internal Avro API

  public int getApiPort() {
    return getInt("api.port", 10101);
  }

  public int getApiMaxThreads() {
    return getInt("api.max.threads", 10);
  }

  public long getApiMaxIdleMillis() {
    return Long.parseLong(get("api.max.idle.millis", "30000"));
  }

  /** The trimmed value, or {@code dflt} when the key is unset or blank. */
  private String get(String key, String dflt) {
    String value = props.getProperty(key);
    return value == null || value.trim().isEmpty() ? dflt : value.trim();
  }

  private int getInt(String key, int dflt) {
    return Integer.parseInt(get(key, Integer.toString(dflt)));
  }

  private String required(String key) {
    String value = get(key, null);
    if (value == null) {
      throw new IllegalArgumentException("Missing setting " + key);
    }
    return value;
  }
}
