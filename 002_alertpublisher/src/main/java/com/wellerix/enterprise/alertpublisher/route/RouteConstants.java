/*
 * Shared header names and MIME content-type values used by the routes; the email routes set these
 * UTF-8 types as Content-Type.
 */
package com.wellerix.enterprise.alertpublisher.route;

/**
 * Constants used by multiple routes.
 */
public class RouteConstants {

  public static final String SUBJECT = "Subject";

  public static final String EVENT_ID = "event.id";

  public static final String CONTENT_TYPE = "Content-Type";
  public static final String HTML_UTF8 = "text/html; charset=UTF-8";
  public static final String PLAIN_UTF8 = "text/plain; charset=UTF-8";
}
