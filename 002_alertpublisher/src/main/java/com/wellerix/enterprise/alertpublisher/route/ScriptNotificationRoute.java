/*
 * Sends each batch message from the alerts endpoint through the JSON generator and then hands it
 * to a script processor built from the configuration.
 */
package com.wellerix.enterprise.alertpublisher.route;

import com.wellerix.enterprise.alertpublisher.AlertPublisherConfig;
import com.wellerix.enterprise.alertpublisher.processor.AlertJSONGenerator;
import com.wellerix.enterprise.alertpublisher.processor.ScriptProcessor;

import org.apache.camel.builder.RouteBuilder;

/**
 * Routes alerts to a user supplied script.
 */
public class ScriptNotificationRoute extends RouteBuilder {

  private final ScriptProcessor scriptProcessor;

  public ScriptNotificationRoute(AlertPublisherConfig config) throws Exception {
    // Built once here, so any exception from setting up the script processor occurs when the route
    // is constructed.
    scriptProcessor = new ScriptProcessor(config);
  }

  @Override
  public void configure() throws Exception {
    from(EventToAlertRoute.ALERTS_ENDPOINT)
      .process(new AlertJSONGenerator())
      .process(scriptProcessor);
  }
}
