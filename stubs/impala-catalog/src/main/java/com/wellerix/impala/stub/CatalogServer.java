// Stand-in for the Impala catalog server: answers GetFunctions, GetCatalogObject and ExecDdl
// (create database, create function, drop function) from an in-memory store, over plain Thrift
// binary protocol on 127.0.0.1, with no security.
package com.wellerix.impala.stub;

import com.wellerix.impala.thrift.CatalogService;
import com.wellerix.impala.thrift.TCatalogObject;
import com.wellerix.impala.thrift.TCatalogObjectType;
import com.wellerix.impala.thrift.TCatalogUpdateResult;
import com.wellerix.impala.thrift.TColumnType;
import com.wellerix.impala.thrift.TCreateDbParams;
import com.wellerix.impala.thrift.TCreateFunctionParams;
import com.wellerix.impala.thrift.TDatabase;
import com.wellerix.impala.thrift.TDdlExecRequest;
import com.wellerix.impala.thrift.TDdlExecResponse;
import com.wellerix.impala.thrift.TDdlType;
import com.wellerix.impala.thrift.TDropFunctionParams;
import com.wellerix.impala.thrift.TFunction;
import com.wellerix.impala.thrift.TFunctionName;
import com.wellerix.impala.thrift.TGetCatalogObjectRequest;
import com.wellerix.impala.thrift.TGetCatalogObjectResponse;
import com.wellerix.impala.thrift.TGetFunctionsRequest;
import com.wellerix.impala.thrift.TGetFunctionsResponse;
import com.wellerix.impala.thrift.TStatus;
import com.wellerix.impala.thrift.TStatusCode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class CatalogServer implements CatalogService.Iface {

  /** database name -> (function signature -> function) */
  private final Map<String, Map<String, TFunction>> dbs = new LinkedHashMap<>();
  private TServerSocket socket;
  private TServer server;

  /**
   * Usage: CatalogServer &lt;port&gt; [seed file]. Each seed line is
   * "db function hdfs_location [arg_type ...]"; lines starting with # are skipped.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 1 || args.length > 2) {
      System.err.println("Usage: CatalogServer <port> [seed file]");
      System.exit(64);
    }
    CatalogServer catalog = new CatalogServer();
    if (args.length == 2) {
      for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
        String[] f = line.trim().split("\\s+");
        if (line.trim().isEmpty() || line.trim().startsWith("#")) {
          continue;
        }
        if (f.length < 3) {
          throw new IOException("Bad seed line: " + line);
        }
        catalog.seed(f[0], f[1], f[2], Arrays.copyOfRange(f, 3, f.length));
      }
    }
    catalog.serve(Integer.parseInt(args[0]));
    System.out.println("Catalog stand-in listening on 127.0.0.1:" + catalog.getPort());
    Thread.currentThread().join();
  }

  /** Creates the database if needed and the function, through this server's own ExecDdl. */
  public void seed(String db, String name, String location, String... argTypes) {
    List<TColumnType> args = new ArrayList<>();
    for (String t : argTypes) {
      args.add(new TColumnType().setType_name(t));
    }
    TFunction fn = new TFunction(new TFunctionName(name).setDb_name(db), args, false)
        .setHdfs_location(location);
    fn.setSignature(name + "(" + String.join(",", argTypes) + ")");
    check(ExecDdl(new TDdlExecRequest().setDdl_type(TDdlType.CREATE_DATABASE)
        .setCreate_db_params(new TCreateDbParams(db).setIf_not_exists(true))));
    check(ExecDdl(new TDdlExecRequest().setDdl_type(TDdlType.CREATE_FUNCTION)
        .setCreate_fn_params(new TCreateFunctionParams(fn))));
  }

  private static void check(TDdlExecResponse res) {
    if (res.getResult().getStatus().getStatus_code() != TStatusCode.OK) {
      throw new IllegalStateException(String.valueOf(res.getResult().getStatus().getError_msgs()));
    }
  }

  /** Serves on 127.0.0.1:port (0 picks a free port) in a daemon thread. */
  public void serve(int port) throws TTransportException {
    socket = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
    server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
        .processor(new CatalogService.Processor<>(this)));
    Thread t = new Thread(server::serve, "catalog-stand-in");
    t.setDaemon(true);
    t.start();
  }

  public int getPort() {
    return socket.getServerSocket().getLocalPort();
  }

  public void stop() {
    server.stop();
  }

  /** Functions of a database, or a non-OK status when the database is unknown. */
  @Override
  public synchronized TGetFunctionsResponse GetFunctions(TGetFunctionsRequest req) {
    Map<String, TFunction> fns = dbs.get(req.getDb_name());
    if (fns == null) {
      return new TGetFunctionsResponse().setStatus(
          error("Database does not exist: " + req.getDb_name()));
    }
    return new TGetFunctionsResponse().setStatus(new TStatus().setStatus_code(TStatusCode.OK))
        .setFunctions(new ArrayList<>(fns.values()));
  }

  /** For a DATABASE object, echoes the database only when it exists. */
  @Override
  public synchronized TGetCatalogObjectResponse GetCatalogObject(TGetCatalogObjectRequest req) {
    TCatalogObject desc = req.getObject_desc();
    TCatalogObject found = new TCatalogObject().setType(desc.getType());
    if (desc.getType() == TCatalogObjectType.DATABASE && desc.getDb() != null
        && dbs.containsKey(desc.getDb().getDb_name())) {
      found.setDb(new TDatabase(desc.getDb().getDb_name()));
    }
    return new TGetCatalogObjectResponse().setCatalog_object(found);
  }

  @Override
  public synchronized TDdlExecResponse ExecDdl(TDdlExecRequest req) {
    TStatus status = new TStatus().setStatus_code(TStatusCode.OK);
    if (req.getDdl_type() == TDdlType.CREATE_DATABASE) {
      TCreateDbParams p = req.getCreate_db_params();
      if (!dbs.containsKey(p.getDb())) {
        dbs.put(p.getDb(), new LinkedHashMap<>());
      } else if (!p.isIf_not_exists()) {
        status = error("Database already exists: " + p.getDb());
      }
    } else if (req.getDdl_type() == TDdlType.CREATE_FUNCTION) {
      TFunction fn = req.getCreate_fn_params().getFn();
      Map<String, TFunction> fns = dbs.get(fn.getName().getDb_name());
      String sig = fn.getSignature();
      if (fns == null) {
        status = error("Database does not exist: " + fn.getName().getDb_name());
      } else if (fns.containsKey(sig)) {
        status = error("Function already exists: " + sig);
      } else {
        fns.put(sig, fn);
      }
    } else if (req.getDdl_type() == TDdlType.DROP_FUNCTION) {
      TDropFunctionParams p = req.getDrop_fn_params();
      Map<String, TFunction> fns = dbs.get(p.getFn_name().getDb_name());
      String sig = p.getSignature();
      if ((fns == null || fns.remove(sig) == null) && !p.isIf_exists()) {
        status = error("Function does not exist: " + sig);
      }
    } else {
      status = error("Unsupported DDL: " + req.getDdl_type());
    }
    return new TDdlExecResponse(new TCatalogUpdateResult(status));
  }

  private static TStatus error(String msg) {
    List<String> msgs = new ArrayList<>();
    msgs.add(msg);
    return new TStatus(TStatusCode.INTERNAL_ERROR, msgs);
  }
}
