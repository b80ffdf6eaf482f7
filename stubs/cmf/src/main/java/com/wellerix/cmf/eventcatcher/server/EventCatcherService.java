// Stands in for the management server's event store (eventcatcher), which cannot be had here.
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.avro.AvroEvent;
import com.wellerix.cmf.event.avro.AvroEventConverter;
import com.wellerix.cmf.event.avro.AvroEventQuery;
import com.wellerix.cmf.event.avro.AvroEventStoreAPI;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventQueryResult;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.SafeAvroResponderServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.avro.ipc.NettyServer;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory event store. Publishing stamps the event with a UUID (unless it has one) and its
 * persist time; queries return the stored events that hold every term and were persisted in the
 * asked interval. {@link #serve(String, int, int)} and {@link #main(String[])} also serve the store
 * over Avro: binary (Netty) on the publish port, HTTP on the query port.
 */
public class EventCatcherService extends EnterpriseService
    implements EventStoreQueryAPI, EventStorePublishAPI {

  private static final Logger LOG = LoggerFactory.getLogger(EventCatcherService.class);

  private final List<Event> events = new ArrayList<Event>();
  private long lastPersistTimestamp;
  private NettyServer publishServer;
  private Server queryServer;

  public EventCatcherService() throws IOException {
    super("EventCatcherService");
  }

  @Override
  public synchronized void reportState(PrintWriter out) {
    out.println(getName() + ": " + events.size() + " events");
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    LOG.info("Event store started");
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    try {
      if (publishServer != null) {
        publishServer.close();
      }
      if (queryServer != null) {
        queryServer.stop();
      }
    } catch (Exception e) {
      throw new EnterpriseServiceException(e);
    }
  }

  @Override
  public synchronized boolean publishEvent(Event event) {
    // Persist times are unique and increasing, so a poller's high-water mark never skips one.
    long persistTimestamp = Math.max(System.currentTimeMillis(), lastPersistTimestamp + 1);
    lastPersistTimestamp = persistTimestamp;
    SimpleEvent stored = new SimpleEvent(event, SystemTag.PERSIST_TIMESTAMP.getTagName(),
        Long.toString(persistTimestamp));
    if (!stored.getAttributes().containsKey(SystemTag.UUID.getTagName())) {
      stored = new SimpleEvent(stored, SystemTag.UUID.getTagName(), UUID.randomUUID().toString());
    }
    events.add(stored);
    return true;
  }

  @Override
  public synchronized EventQueryResult doQuery(EventQuery query) {
    List<Event> found = new ArrayList<Event>();
    for (Event event : events) {
      long persisted = Long.parseLong(
          event.getAttributes().get(SystemTag.PERSIST_TIMESTAMP.getTagName()).get(0));
      if (persisted >= query.getPersistStart() && persisted <= query.getPersistEnd()
          && holdsAll(event, query.getTerms())) {
        found.add(event);
      }
    }
    return new EventQueryResult(found);
  }

  private static boolean holdsAll(Event event, List<Map.Entry<String, String>> terms) {
    for (Map.Entry<String, String> term : terms) {
      List<String> values = event.getAttributes().get(term.getKey());
      if (values == null || !values.contains(term.getValue())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Serves this store over Avro: publishing (and querying) over the binary transport on
   * {@code publishPort}, querying (and publishing) over HTTP on {@code httpPort}.
   */
  public void serve(String host, int publishPort, int httpPort) throws Exception {
    AvroEventStoreAPI impl = new AvroEventStoreAPI() {
      @Override
      public boolean publishEvent(AvroEvent event) {
        return EventCatcherService.this.publishEvent(AvroEventConverter.fromAvro(event));
      }

      @Override
      public List<AvroEvent> queryEvents(AvroEventQuery query) {
        List<AvroEvent> found = new ArrayList<AvroEvent>();
        for (Event event : doQuery(AvroEventConverter.fromAvro(query)).getEvents()) {
          found.add(AvroEventConverter.toAvro(event));
        }
        return found;
      }
    };
    SpecificResponder responder = new SpecificResponder(AvroEventStoreAPI.class, impl);
    publishServer = new NettyServer(responder, new InetSocketAddress(host, publishPort));
    queryServer = new Server(new InetSocketAddress(host, httpPort));
    ServletContextHandler context = new ServletContextHandler(queryServer, "/");
    context.addServlet(new ServletHolder(new SafeAvroResponderServlet(responder)), "/*");
    queryServer.start();
    LOG.info("Event store serving Avro on " + host + ":" + publishPort + " (binary) and "
        + host + ":" + httpPort + " (HTTP)");
  }

  /** {@code EventCatcherService [publishPort [httpPort]]}: serves a new store on 127.0.0.1. */
  public static void main(String[] args) throws Exception {
    int publishPort = args.length > 0 ? Integer.parseInt(args[0]) : 7184;
    int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 7185;
    final EventCatcherService service = new EventCatcherService();
    service.start();
    service.serve("127.0.0.1", publishPort, httpPort);
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        try {
          service.stop();
        } catch (EnterpriseServiceException e) {
          LOG.warn("Stopping the event store failed", e);
        }
      }
    });
    // Jetty's threads keep the JVM running.
    service.queryServer.join();
  }
}
