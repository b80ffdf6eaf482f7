package com.wellerix.enterprise;

/**
 * Thrown when an {@link EnterpriseService} fails to start or stop.
 */
public class EnterpriseServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public EnterpriseServiceException(Throwable cause) {
    super(cause);
  }
}
