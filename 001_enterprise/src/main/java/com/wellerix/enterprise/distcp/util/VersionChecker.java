/*
 * Infers the CDH version of the Hadoop client on the classpath once, when the class loads, by
 * probing through ReflectionUtils for methods and types that mark each release. It stores the
 * result in cdhVersion. The static predicates compare that value against fixed thresholds, and
 * getCdhUtils chooses the helper implementation from it.
 */
package com.wellerix.enterprise.distcp.util;

import com.google.common.annotations.VisibleForTesting;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;

public class VersionChecker {
  private static final Log LOG = LogFactory.getLog(VersionChecker.class);

  private static final long CDH40 = 40;
  @VisibleForTesting
  public static final long CDH41 = 41;
  private static final long CDH42 = 42;
  @VisibleForTesting
  public static final long CDH50 = 50;
  @VisibleForTesting
  public static final long CDH52 = 52;
  @VisibleForTesting
  public static final long CDH60 = 60;

  /**
   * Not final, so tests can overwrite it; every predicate reads it at call time, so a changed
   * value takes effect on the next call.
   */
  @VisibleForTesting
  public static long cdhVersion;

  static {
    // Probes run from the newest marker down, so the first one found sets the highest version, and
    // a client with none of them falls back to 40.
    if (ReflectionUtils.getHaNnRpcAddresses(false) != null) {
      cdhVersion = CDH60;
    } else if (ReflectionUtils.getXAttrsMethod(false) != null) {
      cdhVersion = CDH52;
    } else if (ReflectionUtils.getCreateSnapshotMethod(false) != null) {
      cdhVersion = CDH50;
    } else if (ReflectionUtils.getType(ReflectionUtils.CHECKSUM_OPT_TYPE_NAME,
        false) != null) {
      cdhVersion = CDH42;
    } else if (ReflectionUtils.getGetUGIFromTicketCacheMethod(false) != null) {
      cdhVersion = CDH41;
    } else {
      cdhVersion = CDH40;
    }
    LOG.info("Inferred CDH version >= " + cdhVersion);
  }

  public static boolean isContextCdhPre52() {
    return cdhVersion < CDH52;
  }

  public static boolean isContextCdhPre50() {
    return cdhVersion < CDH50;
  }

  public static boolean isContextCdhPre60() {
    return cdhVersion < CDH60;
  }

  /**
   * Gives true only for a file system whose scheme is exactly hdfs; any other scheme gets false
   * whatever the inferred version.
   */
  public static boolean isClientCdhPre42(FileSystem fs) {
    return fs.getScheme().equals("hdfs") && isContextCdhPre42();
  }

  public static boolean isContextCdhPre42() {
    return cdhVersion < CDH42;
  }

  public static boolean isContextCdhPre41() {
    return cdhVersion < CDH41;
  }

  /**
   * Any version below 60, including 40 through 52, gets Cdh52Utils.
   */
  public static CdhUtils getCdhUtils() {
    if (isContextCdhPre60()) {
      return Cdh52Utils.getInstance();
    }
    return Cdh60Utils.getInstance();
  }
}
