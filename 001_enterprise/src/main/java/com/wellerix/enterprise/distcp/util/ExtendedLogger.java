/*
 * Wraps a commons-logging Log made for the given class and adds printf-style messages at six
 * levels, trace through fatal. Each level has one overload taking a format and its arguments and
 * one that also takes a Throwable. Every method checks that its level is enabled before calling
 * String.format, so a disabled level costs no formatting.
 */
package com.wellerix.enterprise.distcp.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtendedLogger {
  private final Log log;

  public ExtendedLogger(Class<?> klass) {
    this.log = LogFactory.getLog(klass);
  }

  /**
   * Format errors, such as a specifier with no matching argument, throw IllegalFormatException
   * only when the level is enabled; with trace off the same call returns silently.
   */
  public void trace(String msgFormat, Object... msgArgs) {
    if (log.isTraceEnabled()) {
      log.trace(String.format(msgFormat, msgArgs));
    }
  }

  /**
   * The Throwable comes first because the varargs array must be last; placed after the format it
   * would only fill a format argument, while here it reaches Log as the cause.
   */
  public void trace(Throwable t, String msgFormat, Object... msgArgs) {
    if (log.isTraceEnabled()) {
      log.trace(String.format(msgFormat, msgArgs), t);
    }
  }

  public void debug(String msgFormat, Object... msgArgs) {
    if (log.isDebugEnabled()) {
      log.debug(String.format(msgFormat, msgArgs));
    }
  }

  public void debug(Throwable t, String msgFormat, Object... msgArgs) {
    if (log.isDebugEnabled()) {
      log.debug(String.format(msgFormat, msgArgs), t);
    }
  }

  public void info(String msgFormat, Object... msgArgs) {
    if (log.isInfoEnabled()) {
      log.info(String.format(msgFormat, msgArgs));
    }
  }

  public void info(Throwable t, String msgFormat, Object... msgArgs) {
    if (log.isInfoEnabled()) {
      log.info(String.format(msgFormat, msgArgs), t);
    }
  }

  public void warn(String msgFormat, Object... msgArgs) {
    if (log.isWarnEnabled()) {
      log.warn(String.format(msgFormat, msgArgs));
    }
  }

  public void warn(Throwable t, String msgFormat, Object... msgArgs) {
    if (log.isWarnEnabled()) {
      log.warn(String.format(msgFormat, msgArgs), t);
    }
  }

  public void error(String msgFormat, Object... msgArgs) {
    if (log.isErrorEnabled()) {
      log.error(String.format(msgFormat, msgArgs));
    }
  }

  public void error(Throwable t, String msgFormat, Object... msgArgs) {
    if (log.isErrorEnabled()) {
      log.error(String.format(msgFormat, msgArgs), t);
    }
  }

  public void fatal(String msgFormat, Object... msgArgs) {
    if (log.isFatalEnabled()) {
      log.fatal(String.format(msgFormat, msgArgs));
    }
  }

  public void fatal(Throwable t, String msgFormat, Object... msgArgs) {
    if (log.isFatalEnabled()) {
      log.fatal(String.format(msgFormat, msgArgs), t);
    }
  }
}
