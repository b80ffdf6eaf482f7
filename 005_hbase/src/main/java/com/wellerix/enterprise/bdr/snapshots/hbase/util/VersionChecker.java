/*
 * Decides once, at class load, which major version the process runs against from the CDH_VERSION
 * environment variable and answers version questions from that stored number.
 */
package com.wellerix.enterprise.bdr.snapshots.hbase.util;

import com.google.common.annotations.VisibleForTesting;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


public class VersionChecker {

  private static final Log LOG = LogFactory.getLog(VersionChecker.class);
  @VisibleForTesting
  public static final long CDH5 = 5;
  @VisibleForTesting
  public static final long CDH6 = 6;
  @VisibleForTesting
  public static final long CDH7 = 7;
  /**
   * Public and writable so tests can set a version directly; later changes to the environment are
   * not seen.
   */
  @VisibleForTesting
  public static long cdhVersion;

  static {
    if (System.getenv().get("CDH_VERSION") != null) {
       if (System.getenv().get("CDH_VERSION").equals("5")) {
         cdhVersion = CDH5;
       } else if (System.getenv().get("CDH_VERSION").equals("6")) {
         cdhVersion = CDH6;
       } else if (System.getenv().get("CDH_VERSION").equals("7")) {
         cdhVersion = CDH7;
       } else {
         try {
           // Any other numeric text is kept as is, e.g. "8" gives 8, which counts as 6 or greater
           // but as neither 5 nor 6.
           cdhVersion = Long.parseLong(System.getenv().get("CDH_VERSION"));
         } catch (NumberFormatException nfe) {
           LOG.warn("CDH_VERSION set in Environment is not a number: " +
                   System.getenv().get("CDH_VERSION") + " so assuming cdh version as 5");
           cdhVersion = CDH5;
         }
       }
       LOG.info("Inferred CDH version from CDH_VERSION property set in env >= " + cdhVersion);
    } else {
      LOG.warn("CDH_VERSION not set, assuming cdh version as 5");
      cdhVersion = CDH5;
    }
  }

  public static boolean isContextCdh5() {
    return (cdhVersion == CDH5);
  }

  public static boolean isContextCdh6() {
    return (cdhVersion == CDH6);
  }

  /**
   * Compares numerically, so 7 and any higher parsed value return true.
   */
  public static boolean isCdh6OrGreater() {
    return (cdhVersion >= CDH6);
  }
}
