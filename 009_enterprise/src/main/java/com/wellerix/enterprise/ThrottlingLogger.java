/*
 * Wraps an SLF4J logger so that each overridden call writes a message at most once per period. The
 * format string or message is the key in a Guava cache that forgets each key a period after it is
 * written. The debug call, two warn overloads with one or two arguments, the plain warn and error
 * with a throwable are throttled; calls not overridden here pass straight through.
 */
package com.wellerix.enterprise;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.ext.LoggerWrapper;

/**
 * A logger that writes a given message (its format string) at most once per period;
 * repeats within the period are dropped.
 */
public class ThrottlingLogger extends LoggerWrapper {

  /**
   * A key is present while its message is still muted.
   */
  private final Cache<String, Boolean> recentMessages;

  public ThrottlingLogger(Logger logger, Duration period) {
    super(logger, ThrottlingLogger.class.getName());
    recentMessages = CacheBuilder.newBuilder()
        .expireAfterWrite(period.getMillis(), TimeUnit.MILLISECONDS)
        .build();
  }

  private boolean firstInPeriod(String msg) {
    // String.valueOf turns a null message into "null", since the cache takes no null keys.
    // putIfAbsent returns null only for the first caller, so of two threads logging at once just
    // one writes.
    return recentMessages.asMap().putIfAbsent(String.valueOf(msg), Boolean.TRUE) == null;
  }

  @Override
  public void debug(String msg) {
    if (firstInPeriod(msg)) {
      super.debug(msg);
    }
  }

  @Override
  public void warn(String msg) {
    if (firstInPeriod(msg)) {
      super.warn(msg);
    }
  }

  @Override
  public void warn(String format, Object arg) {
    // Keyed on the format alone, so the same format with other arguments is also dropped.
    if (firstInPeriod(format)) {
      super.warn(format, arg);
    }
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
    if (firstInPeriod(format)) {
      super.warn(format, arg1, arg2);
    }
  }

  @Override
  public void error(String msg, Throwable t) {
    if (firstInPeriod(msg)) {
      super.error(msg, t);
    }
  }
}
