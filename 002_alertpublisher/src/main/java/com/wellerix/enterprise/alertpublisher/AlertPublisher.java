package com.wellerix.enterprise.alertpublisher;

import com.wellerix.enterprise.alertpublisher.component.EventStoreComponent;
import com.wellerix.enterprise.alertpublisher.component.EventStoreConsumer;
import com.wellerix.enterprise.alertpublisher.component.EventStoreEndpoint;
import com.wellerix.enterprise.alertpublisher.route.AlertToHTMLEmailRoute;
import com.wellerix.enterprise.alertpublisher.route.AlertToJSONEmailRoute;
import com.wellerix.enterprise.alertpublisher.route.AlertToTextEmailRoute;
import com.wellerix.enterprise.alertpublisher.route.EventToAlertRoute;
import com.wellerix.enterprise.alertpublisher.route.ScriptNotificationRoute;
import com.wellerix.enterprise.alertpublisher.route.SnmpNotificationRoute;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.management.ObjectName;

import org.apache.camel.CamelContext;
import org.apache.camel.DelegateProcessor;
import org.apache.camel.Endpoint;
import org.apache.camel.Processor;
import org.apache.camel.RoutesBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.spi.InterceptStrategy;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * The alert publisher service: polls the event store for alerts and sends them by e-mail, to a
 * script and as SNMP traps, as its properties file says, and serves the internal Avro API.
 *
 * <p>{@code java -cp ... com.wellerix.enterprise.alertpublisher.AlertPublisher
 * alertpublisher.properties}
 */
public class AlertPublisher {

  private static final Logger LOG = LoggerFactory.getLogger(AlertPublisher.class);

  /** The scheme the event-store component is registered under. */
  public static final String EVENT_STORE_SCHEME = "eventstore";
  /** The route that feeds the events polled from the event store to the other routes. */
  public static final String FEEDER_ROUTE_ID = "eventStoreFeeder";
  /** The JMX domain of the alert publisher's managed objects. */
  public static final String JMX_DOMAIN = "com.wellerix.enterprise.alertpublisher";

  private final AlertPublisherConfig config;
  private final CamelContext context = new DefaultCamelContext();
  private final AvroInternalAlertPublisherAPIServer apiServer;
  private final AnnotationMBeanExporter exporter = new AnnotationMBeanExporter();
  /** Objects carrying Spring's JMX annotations, collected while the routes are built. */
  private final List<Object> managed = new ArrayList<Object>();
  private final CountDownLatch stopped = new CountDownLatch(1);
  private boolean apiServerStarted;

  public AlertPublisher(AlertPublisherConfig config) {
    this.config = config;
    // The server checks its settings here, before anything starts.
    this.apiServer = new AvroInternalAlertPublisherAPIServer(config.getApiPort(),
        config.getApiMaxThreads(), config.getApiMaxIdleMillis(), this::sendTestAlert);
    context.addComponent(EVENT_STORE_SCHEME, new EventStoreComponent());
    exporter.setServer(ManagementFactory.getPlatformMBeanServer());
  }

  public CamelContext getContext() {
    return context;
  }

  /** The event-store endpoint URI the feeder route polls. */
  public String getEventStoreURI() {
    return EVENT_STORE_SCHEME + "://" + config.getEventStoreHost() + ":"
        + config.getEventStorePort() + "?embedded=" + config.getEventStoreEmbedded()
        + "&alertsOnly=" + config.getEventStoreAlertsOnly()
        + "&pollIntervalSecs=" + config.getEventStorePollIntervalSecs()
        + "&eventStoreHttpPort=" + config.getEventStoreHttpPort();
  }

  /** Builds and starts the routes, exposes the managed objects over JMX, starts the API server. */
  public void start() throws Exception {
    context.addInterceptStrategy(new InterceptStrategy() {
      @Override
      public Processor wrapProcessorInInterceptors(CamelContext camelContext,
          ProcessorDefinition<?> definition, Processor target, Processor nextTarget) {
        // .process(...) hands its processor over wrapped in a DelegateSyncProcessor.
        addIfManaged(target instanceof DelegateProcessor
            ? ((DelegateProcessor) target).getProcessor() : target);
        return target;
      }
    });
    final boolean snmp = config.getSnmpServerHost() != null;
    addRoutes(new RouteBuilder() {
      @Override
      public void configure() {
        if (snmp) {
          from(getEventStoreURI()).routeId(FEEDER_ROUTE_ID)
              .multicast()
              .to(EventToAlertRoute.EVENTS_ENDPOINT, SnmpNotificationRoute.SNMP_ENDPOINT);
        } else {
          from(getEventStoreURI()).routeId(FEEDER_ROUTE_ID).to(EventToAlertRoute.EVENTS_ENDPOINT);
        }
      }
    });
    addRoutes(new EventToAlertRoute(Duration.standardSeconds(config.getAggregateIntervalSecs()),
        config.getAggregateMaxSize()));
    for (String format : config.getEmailFormats()) {
      if (format.equals("text")) {
        addRoutes(new AlertToTextEmailRoute(config.getMailURI(), config.getEmailSubjectPrefix(),
            config.getEmailSubjectMaxLength(), config.getEmailHeader(), config.getEmailFooter()));
      } else if (format.equals("html")) {
        addRoutes(new AlertToHTMLEmailRoute(config.getMailURI(), config.getEmailSubjectPrefix(),
            config.getEmailSubjectMaxLength(), config.getManagementHostName(),
            config.getEmailHeader(), config.getEmailFooter()));
      } else if (format.equals("json")) {
        addRoutes(new AlertToJSONEmailRoute(config.getMailURI(), config.getEmailSubjectPrefix(),
            config.getEmailSubjectMaxLength()));
      } else {
        throw new IllegalArgumentException("Unknown e-mail format " + format
            + " (text, html or json)");
      }
    }
    if (config.getScriptPath() != null) {
      addRoutes(new ScriptNotificationRoute(config));
    }
    if (snmp) {
      addRoutes(new SnmpNotificationRoute(config));
    }
    context.start();

    EventStoreConsumer consumer = getFeederConsumer();
    addIfManaged(consumer);
    for (Endpoint endpoint : context.getEndpoints()) {
      if (endpoint instanceof EventStoreEndpoint) {
        addIfManaged(endpoint);
      }
    }
    for (int i = 0; i < managed.size(); i++) {
      Object bean = managed.get(i);
      exporter.registerManagedResource(bean, new ObjectName(JMX_DOMAIN + ":context="
          + context.getName() + ",type=" + bean.getClass().getSimpleName() + ",id=" + i));
    }

    apiServer.start();
    apiServerStarted = true;
    LOG.info("Alert publisher started: polling " + getEventStoreURI() + ", e-mail formats "
        + config.getEmailFormats() + ", script " + config.getScriptPath() + ", SNMP host "
        + config.getSnmpServerHost() + ", internal API on port " + config.getApiPort());
  }

  /** Stops the API server, the JMX exports and the routes. */
  public synchronized void stop() {
    if (apiServerStarted) {
      try {
        apiServer.stop();
      } catch (Exception e) {
        LOG.warn("Stopping the internal API server failed", e);
      }
      apiServerStarted = false;
    }
    exporter.destroy();
    try {
      context.stop();
    } catch (Exception e) {
      LOG.warn("Stopping the routes failed", e);
    }
    stopped.countDown();
  }

  /** Returns once {@link #stop()} has run. */
  public void awaitStop() throws InterruptedException {
    stopped.await();
  }

  /** Sends a test alert through the routes, as the consumer's TestAlertSuccess attribute does. */
  boolean sendTestAlert() {
    return getFeederConsumer().getTestAlertSuccess();
  }

  private EventStoreConsumer getFeederConsumer() {
    return (EventStoreConsumer) context.getRoute(FEEDER_ROUTE_ID).getConsumer();
  }

  private void addRoutes(RoutesBuilder builder) throws Exception {
    addIfManaged(builder);
    context.addRoutes(builder);
  }

  private void addIfManaged(Object bean) {
    // Spring exports public classes only (the SNMP generators are not, and have no attributes).
    if (AnnotationUtils.findAnnotation(bean.getClass(), ManagedResource.class) != null
        && Modifier.isPublic(bean.getClass().getModifiers()) && !managed.contains(bean)) {
      managed.add(bean);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: AlertPublisher <alertpublisher.properties>");
      System.exit(1);
    }
    final AlertPublisher publisher = new AlertPublisher(AlertPublisherConfig.load(args[0]));
    Runtime.getRuntime().addShutdownHook(new Thread(publisher::stop, "AlertPublisher stop"));
    publisher.start();
    publisher.awaitStop();
  }
}
