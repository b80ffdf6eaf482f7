/*
 * Checks HttpAuthenticator against a JDK HTTP server that requires Basic credentials on /api. Each
 * test gets a new server on a free loopback port and sets the JVM-wide default Authenticator,
 * which stopServer clears again. A request through HttpURLConnection succeeds only when the
 * authenticator supplies the expected user and password for that URL.
 */
package com.wellerix.enterprise.authentication;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpAuthenticatorTest {
  private HttpServer server;
  private URL url;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system choose a free port, read back into url.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    HttpContext context = server.createContext("/api", exchange -> {
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    // Accepts only the one user and password pair.
    context.setAuthenticator(new BasicAuthenticator("test") {
      @Override
      public boolean checkCredentials(String user, String password) {
        return "admin".equals(user) && "secret".equals(password);
      }
    });
    server.start();
    url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
  }

  @After
  public void stopServer() {
    server.stop(0);
    // The default Authenticator is global to the JVM, so it is reset to keep it from reaching
    // other tests.
    Authenticator.setDefault(null);
  }

  private int get() throws Exception {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    try {
      // Only the status code is needed; disconnect runs even when reading it fails.
      return conn.getResponseCode();
    } finally {
      conn.disconnect();
    }
  }

  @Test
  public void answersBasicChallengeOnlyForRegisteredUrl() throws Exception {
    HttpAuthenticator authenticator = new HttpAuthenticator(Duration.standardMinutes(5), 10);
    Authenticator.setDefault(authenticator);
    // With no provider registered, the challenge goes unanswered and the 401 comes back.
    assertEquals(401, get());

    authenticator.registerUrlCredentialProvider(new HttpAuthenticator.UrlCredentialProvider() {
      @Override
      public URL getAuthenticatedUrl() {
        return url;
      }

      @Override
      public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication("admin", "secret".toCharArray());
      }
    });
    // Once a provider covers this URL, the retried request carries its credentials and gets 200.
    assertEquals(200, get());
  }
}
