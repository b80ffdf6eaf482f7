package com.wellerix.enterprise.distcp.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Performs operations using APIs that are available only in the 4.1+ line. The
 * APIs are bound dynamically through reflection.
 */
public class Cdh41Utils {

  /**
   * Logs in from a Kerberos ticket cache; failures of the call come back as IOException.
   */
  public static UserGroupInformation getUGIFromTicketCache(String ticketCache, String principal)
      throws IOException {
    Method method = ReflectionUtils.getGetUGIFromTicketCacheMethod(true /* throwExceptionIfNotFound */);
    try {
      return (UserGroupInformation) method.invoke(null, ticketCache, principal);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
}
