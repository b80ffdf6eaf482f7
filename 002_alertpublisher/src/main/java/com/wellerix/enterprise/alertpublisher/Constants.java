package com.wellerix.enterprise.alertpublisher;

/**
 * Values of the alert publisher's settings.
 */
public class Constants {

  private Constants() {
  }

  /** SNMPv2 (community) or the SNMPv3 security level. */
  public enum SnmpSecurityLevel {
    SNMPv2,
    noAuthNoPriv,
    authNoPriv,
    authPriv
  }

  public enum SnmpAuthProtocol {
    MD5,
    SHA
  }

  public enum SnmpPrivProtocol {
    DES,
    THREE_DES,
    AES128,
    AES192,
    AES256
  }
}
