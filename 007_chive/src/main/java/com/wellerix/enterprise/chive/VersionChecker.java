/*
 * Sets a process-wide cdhVersion once, at class initialization, and exposes equality checks
 * against the 5, 6 and 7 constants.
 */
package com.wellerix.enterprise.chive;

import com.google.common.annotations.VisibleForTesting;

// Infers the CDH version from the CDH_VERSION environment variable.
public class VersionChecker {

  @VisibleForTesting
  static final public long CDH5 = 5;

  @VisibleForTesting
  static final public long CDH6 = 6;

  @VisibleForTesting
  static final public long CDH7 = 7;

  /**
   * Stays at its default 0 when CDH_VERSION is unset or not 5, 6 or 7, so every isContextCdh check
   * then returns false; it is non-final, so it can be reassigned later.
   */
  @VisibleForTesting
  static public long cdhVersion;

  static {
    // Read the CDH_VERSION=[0-9] env var; an unexpected CDH_VERSION system
    // property fails fast.
    if (System.getenv().get("CDH_VERSION") != null && System.getenv().get("CDH_VERSION").equals("7")) {
      cdhVersion = CDH7;
    } else if (System.getenv().get("CDH_VERSION") != null && System.getenv().get("CDH_VERSION").equals("6")) {
      cdhVersion = CDH6;
    } else if (System.getenv().get("CDH_VERSION") != null && System.getenv().get("CDH_VERSION").equals("5")) {
      cdhVersion = CDH5;
    } else if (System.getProperty("CDH_VERSION") != null && !System.getProperty("CDH_VERSION").equals("6")) {
      // Thrown from the static initializer, so the first use of VersionChecker fails with
      // ExceptionInInitializerError.
      throw new RuntimeException("Unknown CDH version passed to chive.");
    }
    System.out.println("Inferred CDH version >= " + cdhVersion);
  }

  public static boolean isContextCdh5() {
    return cdhVersion == CDH5;
  }

  public static boolean isContextCdh6() {
    return cdhVersion == CDH6;
  }

  public static boolean isContextCdh7() {
    return cdhVersion == CDH7;
  }
}
