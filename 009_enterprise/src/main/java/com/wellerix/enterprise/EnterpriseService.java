package com.wellerix.enterprise;

import java.io.PrintWriter;

/**
 * Base of a named service with a start/stop lifecycle. Subclasses do their work in
 * {@link #startService()} and {@link #stopService()}.
 */
public abstract class EnterpriseService {

  private final String name;

  protected EnterpriseService(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Starts the service. */
  public void start() throws EnterpriseServiceException {
    startService();
  }

  /** Stops the service. */
  public void stop() throws EnterpriseServiceException {
    stopService();
  }

  /** Writes a short description of the service's state. */
  public abstract void reportState(PrintWriter out);

  public abstract void startService() throws EnterpriseServiceException;

  public abstract void stopService() throws EnterpriseServiceException;
}
