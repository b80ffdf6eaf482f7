package com.wellerix.enterprise.authentication;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to register username/password for URLs such that
 * the username/password can be passed in the authenticate header.
 *
 * Credentials are looked up by the requesting URL.
 */
public class HttpAuthenticator extends Authenticator {
  private static final Logger LOG = LoggerFactory.getLogger(HttpAuthenticator.class);
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final Cache<URL, UrlCredentialProvider> credentialProviderCache;

  public HttpAuthenticator(Duration expireAfterAccessDuration, long maxCacheSize) {
    Preconditions.checkNotNull(expireAfterAccessDuration);
    // Entries drop out after going unread for the given duration, or early once more than
    // maxCacheSize providers are held, so callers must re-register after a long idle period.
    credentialProviderCache = CacheBuilder.newBuilder()
      .expireAfterAccess(expireAfterAccessDuration.getMillis(), TimeUnit.MILLISECONDS)
      .maximumSize(maxCacheSize)
      .build();
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // The check skips building the formatted message when debug output is off.
    if (THROTTLING_LOGGER.isDebugEnabled()) {
      THROTTLING_LOGGER.debug(String.format("Got authentication request for URL: %s, host: %s, port %d," +
          " InetAddress %s, protocol: %s, scheme: %s",
        String.valueOf(this.getRequestingURL()),
        this.getRequestingHost(),
        this.getRequestingPort(),
        (this.getRequestingSite() != null ? this.getRequestingSite().toString() : "none"),
        this.getRequestingProtocol(),
        this.getRequestingScheme()
      ));
    }
    // Requests without a URL (e.g. proxy authentication) have no registered provider.
    URL requestingUrl = this.getRequestingURL();
    // Lookup is by URL equality, so a provider registered for one URL is never used for a request
    // whose URL differs in path, query or port.
    UrlCredentialProvider provider =
        requestingUrl != null ? credentialProviderCache.getIfPresent(requestingUrl) : null;
    if (null != provider) {
      return provider.getPasswordAuthentication();
    } else {
      // Returning null means no credentials are offered for this request.
      return null;
    }
  }

  public void registerUrlCredentialProvider(UrlCredentialProvider provider) {
    Preconditions.checkNotNull(provider);
    if (THROTTLING_LOGGER.isDebugEnabled()) {
      THROTTLING_LOGGER.debug("Registering provider for URL: " + provider.getAuthenticatedUrl().toString());
    }
    // A second registration for the same URL replaces the earlier provider.
    credentialProviderCache.put(provider.getAuthenticatedUrl(), provider);
  }

  public void unRegisterUrlCredentialProvider(URL url) {
    Preconditions.checkNotNull(url);
    if (THROTTLING_LOGGER.isDebugEnabled()) {
      THROTTLING_LOGGER.debug("Unregistering provider for URL:" + url.toString());
    }
    // Unregistering a URL with no provider has no effect.
    credentialProviderCache.invalidate(url);
  }

  /**
   * UrlCredentialProvider is an interface to be implemented to return
   * the username/password needed for the authenticate headers for
   * basic/digest/NTLM authentication.
   */
  public interface UrlCredentialProvider {
    /**
     * @return the URL the credentials apply to.
     */
    public URL getAuthenticatedUrl();

    /**
     * @return PasswordAuthentication to be used for the current URL.
     */
    public PasswordAuthentication getPasswordAuthentication();
  }

}
