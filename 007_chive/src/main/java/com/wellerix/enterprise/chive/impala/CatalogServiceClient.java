/*
 * Wraps a Thrift connection to the Impala catalog server so that user functions can be listed,
 * created and dropped. The constructor opens the transport with retries. It adds SSL when enabled
 * and a Kerberos SASL layer when Hadoop security is on, while the test constructor injects a
 * client with no transport. Creating a function first issues an idempotent create-database DDL,
 * remembered per client in a name set. Every DDL goes through one status check that turns a non-OK
 * result into a runtime exception.
 */
package com.wellerix.enterprise.chive.impala;

import com.wellerix.enterprise.chive.ChiveOptions;
import com.wellerix.impala.thrift.CatalogService;
import com.wellerix.impala.thrift.TCatalogObject;
import com.wellerix.impala.thrift.TCatalogObjectType;
import com.wellerix.impala.thrift.TCreateDbParams;
import com.wellerix.impala.thrift.TCreateFunctionParams;
import com.wellerix.impala.thrift.TDatabase;
import com.wellerix.impala.thrift.TDdlExecRequest;
import com.wellerix.impala.thrift.TDdlType;
import com.wellerix.impala.thrift.TDropFunctionParams;
import com.wellerix.impala.thrift.TFunction;
import com.wellerix.impala.thrift.TGetCatalogObjectRequest;
import com.wellerix.impala.thrift.TGetCatalogObjectResponse;
import com.wellerix.impala.thrift.TGetFunctionsRequest;
import com.wellerix.impala.thrift.TGetFunctionsResponse;
import com.wellerix.impala.thrift.TStatus;
import com.wellerix.impala.thrift.TStatusCode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.io.Closeable;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.sasl.SaslException;

import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class CatalogServiceClient implements Closeable {

  private static final int RETRIES = 3;  //# of times to attempt to connect
  private static final int RETRY_DELAY_MS = 30000; //ms to wait btwn connection attempts
  private static final int TSOCKET_TIMEOUT_MS = 5000; //ms before tsocket timeout during reads

  private final TTransport transport;
  private final CatalogService.Iface client;
  /**
   * Names of databases whose create-database DDL already succeeded through this client; a name is
   * added only after execDdl returns, so a failed create is tried again for the next function, and
   * the set is never cleared.
   */
  private final Set<String> loadedDbs = new HashSet<>();

  /**
   * A transport, SASL or open failure is printed and the loop moves to the next attempt; only a
   * fully opened transport leaves the loop early, so a constructed instance holds an opened
   * transport, and after the last failed attempt a RuntimeException is thrown.
   */
  public CatalogServiceClient(ChiveOptions options) throws InterruptedException, IOException {
    TTransport tempTransport = null;
    CatalogService.Iface tempClient = null;
    // The sleep runs only before attempts 1 and 2, so three failures cost two 30000 ms waits, 60
    // seconds in all, before the final exception.
    for (int i = 0; i < RETRIES; i++) {
      if (i > 0) {
        System.err.println( "Waiting " + RETRY_DELAY_MS + " milliseconds before next connection attempt.");
        Thread.sleep(RETRY_DELAY_MS);
      }
      String hostName = options.getImpalaCatSvrAddr().getHostName();
      int port = options.getImpalaCatSvrAddr().getPort();
      String catSvrUser = options.getImpalaCatSvrUser();
      boolean sslEnabled = options.isImpalaSslEnabled();

      // Create a Transport for Thrift communication with the Catalog Server
      // If SSL is enabled, create an SSL client socket, else a plain TSocket
      TTransport serverTransport = null;
      if (!sslEnabled) {
        TSocket rawSocket = new TSocket(hostName, port);
        rawSocket.setTimeout(TSOCKET_TIMEOUT_MS);
        serverTransport = rawSocket;
      } else {
        TSSLTransportFactory.TSSLTransportParameters sslParams =
            new TSSLTransportFactory.TSSLTransportParameters();
        sslParams.setTrustStore(options.getTruststoreLocation(), options.getTruststorePassword());
        try {
          // The factory returns an already connected SSL socket, which is why the non-secure open
          // step below checks isOpen before opening.
          serverTransport = TSSLTransportFactory.getClientSocket(hostName, port, TSOCKET_TIMEOUT_MS, sslParams);
        } catch (TTransportException e) {
          System.err.println(String.format("Could not instantiate SSL transport: %s", e.getMessage()));
          e.printStackTrace();
          continue;  //Attempt to connect again
        }
      }

      // Create SASL transport if required
      if (UserGroupInformation.isSecurityEnabled()) {
        try {
          // This RuntimeException is not caught by the SaslException handler, so a missing user
          // ends the constructor at once with no further attempts.
          if (catSvrUser == null) {
            throw new RuntimeException("Impala catalog server user not specified.");
          }
          // Uses GSSAPI with catSvrUser as the service name and hostName as the server name,
          // wrapping the plain or SSL socket built above.
          serverTransport = new TSaslClientTransport("GSSAPI", null, catSvrUser, hostName, null, null,
            serverTransport);
        } catch (SaslException se) {
          System.err.println("Could not instantiate SASL transport");
          se.printStackTrace();
          continue;  //Attempt to connect again
        }
      }

      try {
        // Opening the SASL transport performs the Kerberos handshake, so it runs inside doAs to
        // use the current Hadoop login user's credentials.
        if (UserGroupInformation.isSecurityEnabled()) {
          final TTransport openTransport = serverTransport;
          UserGroupInformation.getCurrentUser().doAs(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws TTransportException {
              openTransport.open();
              return null;
            }
          });
        } else {
          if (!serverTransport.isOpen()) {
            serverTransport.open();
          }
        }
      } catch (Exception e) {
        System.err.println("Failed to connect to the impala catalog server...");
        e.printStackTrace();
        continue;  //Attempt to connect again
      }


      TProtocol protocol = new TBinaryProtocol(serverTransport);
      //if we reach here, it effectively means that a connection was established successfully
      tempTransport = serverTransport;
      tempClient = new CatalogService.Client(protocol);
      break;
    }
    // tempClient and tempTransport are set together only on a successful attempt, so a null client
    // means every attempt failed.
    if (tempClient != null) {
      client = tempClient;
      transport = tempTransport;
    } else { //notify that we were unable to connect to impala server
      throw new RuntimeException("Could not connect to the impala catalog server.");
    }
  }

  @VisibleForTesting
  CatalogServiceClient(CatalogService.Iface client) {
    this.client = client;
    transport = null;
  }

  @Override
  public void close() {
    if (transport != null && transport.isOpen()) {
      transport.close();
    }
  }

  /**
   * Returns the response's functions when the status is OK. Otherwise a second call checks whether
   * the database exists. If it doesn't, an empty list is returned, so callers treat a missing
   * database as having no functions. If it does, the failure is thrown with the server's error
   * messages.
   */
  public List<TFunction> getFunctionsForDb(String dbName) throws TException {
    TGetFunctionsRequest req = new TGetFunctionsRequest().setDb_name(dbName);
    TGetFunctionsResponse res = client.GetFunctions(req);
    if (res.getStatus().getStatus_code() == TStatusCode.OK) {
      return res.getFunctions();
    } else if (!isDbPresent(dbName)) {
      // The db is unknown to the impala catalog server, so there are no functions to report
      System.err.println("Database not found in impala catalog server: " + dbName);
      return new ArrayList<>();
    } else {
      throw new RuntimeException(String.format("Impala GetFunctions operation failed:\n%s",
          res.getStatus().getError_msgs()));
    }
  }

  public void createFunction(Database db, TFunction fn) throws TException {
    // Make sure the db exists in Impala before creating the function
    ensureDbLoaded(db);

    TDdlExecRequest req = new TDdlExecRequest();
    req.setDdl_type(TDdlType.CREATE_FUNCTION);
    req.setCreate_fn_params(new TCreateFunctionParams(fn));
    execDdl(req);
  }

  /**
   * Any non-OK result is thrown by execDdl, so in a drop-then-create sequence a failing drop stops
   * the sequence before the create.
   */
  public void dropFunction(TFunction fn) throws TException {
    TDdlExecRequest req = new TDdlExecRequest();
    req.setDdl_type(TDdlType.DROP_FUNCTION);
    TDropFunctionParams params = new TDropFunctionParams(fn.getName(), fn.getArg_types(), true);
    // Use the function's own signature if set, else build one from its name and arg types
    if (fn.isSetSignature()) {
      params.setSignature(fn.getSignature());
    } else {
      params.setSignature(getSignature(fn));
    }
    req.setDrop_fn_params(params);
    execDdl(req);
  }

  @VisibleForTesting
  public static String getSignature(TFunction fn) {
    StringBuilder sb = new StringBuilder();
    sb.append(fn.getName().getFunction_name());
    sb.append("(");
    sb.append(Joiner.on(",").join(fn.getArg_types()));
    if (fn.isHas_var_args()) sb.append("...");
    sb.append(")");
    return sb.toString();
  }

  /**
   * Only the status inside the ExecDdl result is read; a non-OK code throws with the DDL type and
   * the server's error messages.
   */
  private void execDdl(TDdlExecRequest req) throws TException {
    TStatus status = client.ExecDdl(req).getResult().getStatus();
    if (status.getStatus_code() != TStatusCode.OK) {
      throw new RuntimeException(String.format("Impala Ddl operation '%s' failed:\n%s",
          req.getDdl_type(), status.getError_msgs()));
    }
  }

  // Queries impala to check whether the db is defn'ed in its catalog
  private boolean isDbPresent(String dbName) throws TException {
    TCatalogObject dbDesc =
        new TCatalogObject().setDb(new TDatabase(dbName)).setType(TCatalogObjectType.DATABASE);
    TGetCatalogObjectResponse res =
        client.GetCatalogObject(
            new TGetCatalogObjectRequest().setObject_desc(dbDesc));

    // The database counts as present only when the response carries a catalog object that has a
    // database part.
    return res.getCatalog_object() != null && res.getCatalog_object().getDb() != null;
  }

  /**
   * if_not_exists lets the create succeed when Impala already has the database; the location and
   * comment come from the metastore Database.
   */
  private void ensureDbLoaded(Database db) throws TException {
    if (!loadedDbs.contains(db.getName())) {
      TDdlExecRequest req =
          new TDdlExecRequest()
              .setDdl_type(TDdlType.CREATE_DATABASE)
              .setCreate_db_params(
                  new TCreateDbParams(db.getName())
                      .setLocation(db.getLocationUri())
                      .setComment(db.getDescription())
                      .setIf_not_exists(true));

      execDdl(req);
      loadedDbs.add(db.getName());
    }
  }
}
