/*
 * Turns each alert event into an SNMP trap and sends it to one configured receiver. The
 * constructor resolves the receiver host, asks the subclass for a Target (community based for v2c,
 * user based for v3) and then sets retries, timeout and address on it; the Snmp session and that
 * Target are reused for every message. process asks the subclass for a PDU, adds the uptime, the
 * trap OID and the event's fields under fixed OIDs, leaves out optional fields that are absent,
 * and sends the PDU.
 */
package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.enterprise.alertpublisher.AlertPublisherConfig;
import com.wellerix.enterprise.alertpublisher.Constants;
import com.wellerix.enterprise.alertpublisher.snmp.SnmpEventCategory;
import com.wellerix.enterprise.alertpublisher.snmp.SnmpEventSeverity;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.agent.mo.snmp.DateAndTime;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Builds and emits SNMP notification messages.
 */
public abstract class SnmpNotificationGenerator implements Processor {

  /**
   * Each OID extends the one before it with a dotted suffix: base.1, then base.1.1 as the prefix,
   * base.1.1.1.1 for the alert trap and base.1.1.2 for the objects. For example, CM_EVENT_CODE_OID
   * works out to base.1.1.2.10.
   */
  public static final String CLOUDERA_OID = ".1.3.6.1.4.1.38374";
  public static final String CM_OID = CLOUDERA_OID + ".1";
  public static final String CM_NOTIFICATION_PREFIX = CM_OID + ".1";
  public static final String CM_NOTIFICATIONS_OID = CM_NOTIFICATION_PREFIX +
      ".1";
  public static final String CM_ALERT_OID = CM_NOTIFICATIONS_OID + ".1";
  public static final String CM_NOTIFICATION_OBJECTS = CM_NOTIFICATION_PREFIX +
      ".2";
  public static final String CM_EVENT_ID_OID = CM_NOTIFICATION_OBJECTS + ".1";
  public static final String CM_EVENT_OCCUR_TIME_OID =
      CM_NOTIFICATION_OBJECTS + ".2";
  public static final String CM_EVENT_CONTENT_OID = CM_NOTIFICATION_OBJECTS +
      ".3";
  public static final String CM_EVENT_CATEGORY_OID = CM_NOTIFICATION_OBJECTS +
      ".4";
  public static final String CM_EVENT_SEVERITY_OID = CM_NOTIFICATION_OBJECTS +
      ".5";
  public static final String CM_EVENT_URL_OID = CM_NOTIFICATION_OBJECTS + ".6";
  public static final String CM_EVENT_HOST_OID = CM_NOTIFICATION_OBJECTS +
      ".7";
  public static final String CM_EVENT_SERVICE_OID = CM_NOTIFICATION_OBJECTS +
      ".8";
  public static final String CM_EVENT_ROLE_OID = CM_NOTIFICATION_OBJECTS + ".9";
  public static final String CM_EVENT_CODE_OID = CM_NOTIFICATION_OBJECTS +
      ".10";

  /**
   * Largest JVM uptime, in milliseconds, that is reported as TimeTicks:
   * 0xFFFFFFFF hundredths of a second.
   */
  public static final long TIME_TICKS_MAX_VALUE = 42949672950L;

  private static final Logger VERBOSE_LOG =
      LoggerFactory.getLogger(SnmpNotificationGenerator.class.getName() +
          ".verbose");

  private final Snmp snmp;
  private final Target target;

  SnmpNotificationGenerator(AlertPublisherConfig config, Snmp snmp)
      throws IOException {
    String snmpServerHost = config.getSnmpServerHost();
    // The host must be non-null; getByName resolves it during construction, so an unknown host
    // fails here with an UnknownHostException, which is an IOException.
    Preconditions.checkNotNull(snmpServerHost);

    // snmp must be assigned before createTarget runs, because the v3 subclass calls getSnmp()
    // inside createTarget to register its user and local engine.
    this.snmp = snmp;
    InetAddress ipAddress = InetAddress.getByName(snmpServerHost);
    UdpAddress snmpServerAddress = new UdpAddress(ipAddress,
        config.getSnmpServerPort());
    this.target = createTarget(config);
    // These settings are applied after createTarget so that they hold for whichever Target
    // subclass it returned.
    target.setRetries(config.getSnmpRetries());
    target.setTimeout(config.getSnmpTimeout());
    target.setAddress(snmpServerAddress);
  }

  final Snmp getSnmp() {
    return snmp;
  }

  /**
   * Create and configure an SNMP Target. A {@link Target} holds configuration
   * that describes how and where to send an SNMP message.
   */
  abstract Target createTarget(AlertPublisherConfig config) throws IOException;

  /**
   * Create a new PDU (Protocol Data Unit). A PDU holds the
   * information and variables which are to be passed to an agent and processed.
   */
  abstract PDU createPDU();

  @Override
  public void process(final Exchange exchange) throws Exception {
    final Message in = exchange.getIn();
    final Event event = in.getBody(Event.class);

    // Create SNMP notification.
    final PDU notif = createPDU();
    // In the SNMPv2 trap format, sysUpTime and snmpTrapOID must be the first two variable
    // bindings, so they are added before any event data.
    notif.setType(PDU.TRAP);
    notif.add(new VariableBinding(SnmpConstants.sysUpTime,
        getTimeTicks(ManagementFactory.getRuntimeMXBean().getUptime())));
    notif.add(new VariableBinding(SnmpConstants.snmpTrapOID,
        new OID(CM_ALERT_OID)));
    // Notification objects.
    String eventId = EventUtil.getId(event);
    // A null event ID still gets a binding, as an empty octet string. As a result the ID, time and
    // content bindings are always present, while the ones after them are optional.
    OctetString eventIdOctet = eventId == null ?
        new OctetString() : new OctetString(eventId);
    notif.add(new VariableBinding(new OID(CM_EVENT_ID_OID), eventIdOctet));

    final GregorianCalendar occurTime = new GregorianCalendar();
    // The timestamp becomes an SNMP DateAndTime through a calendar in the JVM's default time zone.
    occurTime.setTimeInMillis(event.getTimestamp().getTime());
    notif.add(new VariableBinding(new OID(CM_EVENT_OCCUR_TIME_OID),
        DateAndTime.makeDateAndTime(occurTime)));
    notif.add(new VariableBinding(new OID(CM_EVENT_CONTENT_OID),
        new OctetString(event.getContent())));

    // Category and severity are sent as integers taken from the SNMP enums' value fields; when
    // EventUtil returns null, the binding is left out.
    final EventCategory eventCategory = EventUtil.getCategory(event);
    if (null != eventCategory) {
      notif.add(new VariableBinding(new OID(CM_EVENT_CATEGORY_OID),
          new Integer32(SnmpEventCategory.from(eventCategory).value)));
    }

    final EventSeverity eventSeverity = EventUtil.getSeverity(event);
    if (null != eventSeverity) {
      notif.add(new VariableBinding(new OID(CM_EVENT_SEVERITY_OID),
          new Integer32(SnmpEventSeverity.from(eventSeverity).value)));
    }

    // Optional properties.
    String eventUrl = EventUtil.getURL(event);
    if (null != eventUrl) {
      notif.add(new VariableBinding(new OID(CM_EVENT_URL_OID),
          new OctetString(eventUrl)));
    }
    String host = EventUtil.getFirstHost(event);
    // Host is skipped when it is null or empty, whereas service and role below are skipped only
    // when null, so an empty service still adds an empty binding.
    if (StringUtils.isNotEmpty(host)) {
      notif.add(new VariableBinding(new OID(CM_EVENT_HOST_OID),
          new OctetString(host)));
    }
    String service = EventUtil.getService(event);
    if (null != service) {
      notif.add(new VariableBinding(new OID(CM_EVENT_SERVICE_OID),
          new OctetString(service)));
    }
    String role = EventUtil.getRole(event);
    if (null != role) {
      notif.add(new VariableBinding(new OID(CM_EVENT_ROLE_OID),
          new OctetString(role)));
    }
    // Event codes are joined into one string with commas, so [A, B] becomes "A,B"; a missing or
    // empty list adds nothing.
    List<String> eventCodes = event.getAttributes()
        .get(EventAttribute.EVENTCODE.name());
    if (null != eventCodes && !eventCodes.isEmpty()) {
      notif.add(new VariableBinding(new OID(CM_EVENT_CODE_OID),
          new OctetString(Joiner.on(",").join(eventCodes))));
    }

    VERBOSE_LOG.info("Sending out snmp {}", notif);
    snmp.send(notif, target);
  }

  @VisibleForTesting
  TimeTicks getTimeTicks(final long jvmUpTime) {
    // Uptime is clamped before conversion, and fromMilliseconds stores hundredths of a second. For
    // example, 50,000,000,000 ms is clamped to 42,949,672,950 ms, which becomes 4,294,967,295
    // ticks, and a warning is logged.
    long mappedJvmUpTime = jvmUpTime;
    if (jvmUpTime > TIME_TICKS_MAX_VALUE) {
      mappedJvmUpTime = TIME_TICKS_MAX_VALUE;
      VERBOSE_LOG.warn("JVM uptime exceeds the range of Timeticks");
    }
    final TimeTicks ret = new TimeTicks();
    ret.fromMilliseconds(mappedJvmUpTime);
    return ret;
  }

  @ManagedResource(description = "Snmpv2cNotificationGenerator")
  static class Snmpv2cNotificationGenerator extends SnmpNotificationGenerator {

    Snmpv2cNotificationGenerator(AlertPublisherConfig config, Snmp snmp)
        throws IOException {
      super(config, snmp);
    }

    /**
     * A null or empty community fails here with IllegalArgumentException, which surfaces from the
     * constructor.
     */
    @Override
    Target createTarget(AlertPublisherConfig config) throws IOException {
      // In the Snmpv2cNotificationGenerator, we need to supply the community.
      Preconditions.checkArgument(StringUtils.isNotEmpty(config.getSnmpCommunity()));

      final CommunityTarget target = new CommunityTarget();
      target.setVersion(SnmpConstants.version2c);
      target.setCommunity(new OctetString(config.getSnmpCommunity()));
      return target;
    }

    @Override
    PDU createPDU() {
      return new PDU();
    }
  }

  @ManagedResource(description = "Snmpv3NotificationGenerator")
  static class Snmpv3NotificationGenerator extends SnmpNotificationGenerator {

    Snmpv3NotificationGenerator(AlertPublisherConfig config, Snmp snmp)
        throws IOException {
      super(config, snmp);
    }

    @Override
    Target createTarget(AlertPublisherConfig config) throws IOException {
      // The level is mapped first because its numeric value decides below whether auth and privacy
      // settings are built.
      final int securityLevel =
          getSnmpSecurityLevel(config.getSnmpSecurityLevel());
      final OctetString securityName = new OctetString(config.getSnmpUsername());
      final UserTarget target = new UserTarget();
      target.setVersion(SnmpConstants.version3);
      target.setSecurityLevel(securityLevel);
      target.setSecurityName(securityName);

      // The same engine ID bytes serve as the target's authoritative engine ID, the USM engine ID
      // and the session's local engine ID. For a trap the sender is the authoritative engine, so
      // these values must agree.
      final byte[] snmpEngineId = getEngineIdAsBytes(config.getSnmpEngineId());
      final OctetString secEngineId = new OctetString(snmpEngineId);
      // Reset the authoritative engine ID.
      target.setAuthoritativeEngineID(secEngineId.getValue());

      // The auth OID and auth passphrase are only used if the security
      // level is authNoPriv or authPriv.
      OID authOID = null;
      OctetString authPassphrase = null;
      // Any level above noAuthNoPriv needs an auth protocol: MD5 when it is configured, and SHA
      // for every other value.
      if (securityLevel != SecurityLevel.NOAUTH_NOPRIV) {
        final Constants.SnmpAuthProtocol authProtocol = config.getSnmpAuthProtocol();
        authOID = (authProtocol == Constants.SnmpAuthProtocol.MD5) ?
            AuthMD5.ID : AuthSHA.ID;
        try {
          // A GeneralSecurityException from reading the password is rewrapped as IOException, the
          // only checked exception the constructor declares.
          authPassphrase = new OctetString(config.getSnmpAuthPassword());
        } catch (GeneralSecurityException gse) {
          throw new IOException("Problem decrypting SNMP auth password", gse);
        }
      }

      // The priv OID and priv passphrase are only used if the security
      // level is authPriv.
      OID privOID = null;
      OctetString privPassphrase = null;
      if (securityLevel == SecurityLevel.AUTH_PRIV) {
        final Constants.SnmpPrivProtocol privProtocol = config.getSnmpPrivProtocol();
        privOID = getPrivProtocolOID(privProtocol);
        privPassphrase = new OctetString(config.getSnmpPrivPassword());
      }

      // Create the USM used for authentication, privacy and key management.
      final USM usm = new USM(SecurityProtocols.getInstance(), secEngineId, 0);
      SecurityModels.getInstance().addSecurityModel(usm);
      final UsmUser user = new UsmUser(securityName, authOID, authPassphrase,
          privOID, privPassphrase);
      getSnmp().getUSM().addUser(securityName, user);
      getSnmp().setLocalEngine(secEngineId.getValue(), 0, 0);

      return target;
    }

    private int getSnmpSecurityLevel(Constants.SnmpSecurityLevel level) {
      // A null level throws NullPointerException from the switch. SNMPv2, or any other value,
      // reaches the default and throws, but the factory sends SNMPv2 to the v2c generator, so it
      // doesn't get here from there.
      switch (level) {
        case noAuthNoPriv:
          return SecurityLevel.NOAUTH_NOPRIV;
        case authNoPriv:
          return SecurityLevel.AUTH_NOPRIV;
        case authPriv:
          return SecurityLevel.AUTH_PRIV;
        default:
          throw new IllegalArgumentException("Invalid security level value: " +
              level);
      }
    }

    /**
     * Reads the string as hex, two characters per byte. For example, "0a1" splits into "0a" and
     * "1", giving 0x0A and 0x10, because a lone final digit fills only the high nibble. An empty
     * string gives an empty array.
     */
    private byte[] getEngineIdAsBytes(String engineId) {
      // Take each 2 characters and turn them into a byte
      final List<Character> charList = Lists.charactersOf(engineId);
      final List<List<Character>> charPairs = Lists.partition(charList, 2);
      final byte[] engineIdAsBytes = new byte[charPairs.size()];
      int idx = 0;
      for (List<Character> charPair: charPairs) {
        byte charPairAsByte =
            (byte) (Character.digit(charPair.get(0), 16) << 4);
        if (charPair.size() > 1) {
          charPairAsByte |= (byte) (Character.digit(charPair.get(1), 16));
        }
        engineIdAsBytes[idx++] = charPairAsByte;
      }
      return engineIdAsBytes;
    }

    private OID getPrivProtocolOID(Constants.SnmpPrivProtocol privProtocol) {
      switch(privProtocol) {
        case DES:
          return PrivDES.ID;
        case THREE_DES:
          return Priv3DES.ID;
        case AES128:
          return PrivAES128.ID;
        case AES192:
          return PrivAES192.ID;
        case AES256:
          return PrivAES256.ID;
        default:
          throw new IllegalArgumentException("Invalid privacy protocol value: " +
              privProtocol);
      }
    }

    @Override
    PDU createPDU() {
      // v3 messages need a ScopedPDU, which carries the context engine ID and context name that a
      // plain PDU lacks.
      return new ScopedPDU();
    }
  }
}
