/*
 * Runs an HTTP server that answers Avro RPCs for the internal alert publisher protocol, passing
 * each call to the given implementation. The constructor only stores settings; startService builds
 * the Jetty thread pool, connector and servlet and starts the server, and stopService stops it.
 * stopService relies on the server field that startService assigns, so it expects startService to
 * have run first.
 */
package com.wellerix.enterprise.alertpublisher;

import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.HttpServerUtil;
import com.wellerix.enterprise.SafeAvroResponderServlet;
import com.wellerix.enterprise.alertpublisher.avro.AvroInternalAlertPublisherAPI;
import com.google.common.base.Preconditions;

import java.io.PrintWriter;

import javax.servlet.Servlet;

import org.apache.avro.ipc.specific.SpecificResponder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Avro HTTP server to receive RPCs for the internal alert_publisher
 * Avro protocol.
 */
public class AvroInternalAlertPublisherAPIServer extends EnterpriseService {
  static Logger LOG = LoggerFactory.getLogger(AvroInternalAlertPublisherAPIServer.class);

  final int port;
  final int maxThreads;
  final long maxIdleTimeMs;
  final AvroInternalAlertPublisherAPI impl;
  private Server httpServer;

  public AvroInternalAlertPublisherAPIServer(int port, int maxThreads, long maxIdleTimeMs,
                                             AvroInternalAlertPublisherAPI impl) {
    super("AvroAlertPublisherServer");
    // Fewer than three threads are rejected here with IllegalArgumentException, when the object is
    // built rather than when the server starts.
    Preconditions.checkArgument(maxThreads >= 3);
    this.port = port;
    this.maxThreads = maxThreads;
    this.maxIdleTimeMs = maxIdleTimeMs;
    this.impl = impl;
  }

  @Override
  public void reportState(PrintWriter out) {
    // Nothing to report.
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    try {
      QueuedThreadPool qtp = new QueuedThreadPool();
      qtp.setName(getName());
      qtp.setDaemon(true);
      qtp.setMaxThreads(maxThreads);
      // Jetty 9.4 would keep threads of this pool in reserve; none are, so three threads start.
      qtp.setReservedThreads(0);
      // setIdleTimeout takes an int, so larger values are clamped rather than cast. For example,
      // Long.MAX_VALUE becomes 2147483647 ms instead of wrapping to a negative number.
      qtp.setIdleTimeout((int) Math.min(Integer.MAX_VALUE, maxIdleTimeMs));
      httpServer = new Server(qtp);

      ServerConnector connector =
          new ServerConnector(httpServer, 1 /* acceptors */, 1 /* selectors */);
      connector.setPort(port);

      SpecificResponder responder = new SpecificResponder(AvroInternalAlertPublisherAPI.class, impl);
      Servlet servlet = new SafeAvroResponderServlet(responder);
      ServletContextHandler context = new ServletContextHandler(httpServer, "/");
      context.addServlet(new ServletHolder(servlet), "/*");
      HttpServerUtil.constrainHttpMethods(context);
      httpServer.addConnector(connector);

      httpServer.start();
    } catch (Exception ex) {
      throw new EnterpriseServiceException(ex);
    }

    LOG.info("Running AvroAlertPublisherServer on port " + port);
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    try {
      // Stop failures are logged and not rethrown, so stopService still returns normally.
      httpServer.stop();
    } catch (Exception ex) {
      LOG.error("Unable to stop server on port " + port, ex);
    }
  }
}
