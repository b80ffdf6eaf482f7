/*
 * Chooses the SNMP generator by the configured security level: SNMPv2 gets the community-based v2c
 * generator, and every other level gets the user-based v3 generator. The one-argument form
 * supplies a new Snmp session over a UDP transport, while the two-argument form takes a session
 * from the caller.
 */
package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.enterprise.alertpublisher.AlertPublisherConfig;
import com.wellerix.enterprise.alertpublisher.Constants;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpNotificationGeneratorFactory {

  public static SnmpNotificationGenerator create(AlertPublisherConfig config,
      Snmp snmp) throws IOException {
    if (config.getSnmpSecurityLevel() == Constants.SnmpSecurityLevel.SNMPv2) {
      return new SnmpNotificationGenerator.Snmpv2cNotificationGenerator(config, snmp);
    }
    return new SnmpNotificationGenerator.Snmpv3NotificationGenerator(config, snmp);
  }

  public static SnmpNotificationGenerator create(AlertPublisherConfig config)
      throws IOException {
    return create(config, new Snmp(new DefaultUdpTransportMapping()));
  }
}
