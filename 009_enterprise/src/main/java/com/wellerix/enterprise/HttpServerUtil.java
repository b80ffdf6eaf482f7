package com.wellerix.enterprise;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Helpers for the Jetty servers of the services.
 */
public class HttpServerUtil {

  private HttpServerUtil() {
  }

  /**
   * Forbids every HTTP method but POST on the whole context: GET, TRACE and the others are
   * answered with 403.
   */
  public static void constrainHttpMethods(ServletContextHandler context) {
    // Authentication required with no role allowed: every request it covers is forbidden.
    Constraint forbidden = new Constraint();
    forbidden.setAuthenticate(true);

    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setPathSpec("/*");
    mapping.setConstraint(forbidden);
    mapping.setMethodOmissions(new String[] { "POST" });

    ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
    securityHandler.addConstraintMapping(mapping);
    context.setSecurityHandler(securityHandler);
  }
}
