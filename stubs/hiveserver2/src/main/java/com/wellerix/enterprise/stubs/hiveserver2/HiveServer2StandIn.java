// Stands in for HiveServer2 (Apache Hive 4): serves HiveServer2's Thrift protocol (TCLIService,
// binary, no SASL) on 127.0.0.1 over the in-memory scheduled query and replication metrics tables.
package com.wellerix.enterprise.stubs.hiveserver2;

import org.apache.hive.service.rpc.thrift.*;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start: {@code HiveServer2StandIn <port> [data.json]} (port 0 picks a free one; without a data file the
 * bundled hiveserver2-data.json is loaded). Clients connect with {@code jdbc:hive2://127.0.0.1:<port>/default;auth=noSasl}.
 */
public class HiveServer2StandIn implements TCLIService.Iface {

  /** An executed statement: its result set (null for DDL) and how far it has been fetched. */
  private static class Operation {
    final ReplicationTables.Result result;
    int fetched;

    Operation(ReplicationTables.Result result) {
      this.result = result;
    }
  }

  private final ReplicationTables tables;
  private final Map<ByteBuffer, String> sessions = new ConcurrentHashMap<>();
  private final Map<ByteBuffer, Operation> operations = new ConcurrentHashMap<>();
  private TServerSocket socket;
  private TServer server;

  public HiveServer2StandIn(ReplicationTables tables) {
    this.tables = tables;
  }

  public ReplicationTables tables() {
    return tables;
  }

  /** Starts serving on 127.0.0.1:port; returns the port bound. */
  public int start(int port) throws Exception {
    socket = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
    // At most 20 connections are served at once, because TThreadPoolServer ties a worker thread to
    // each open connection; HiveServer2's default allows 500 worker threads.
    server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
        .processor(new TCLIService.Processor<>(this))
        .protocolFactory(new TBinaryProtocol.Factory())
        .minWorkerThreads(2).maxWorkerThreads(20));
    Thread thread = new Thread(server::serve, "hiveserver2-stand-in");
    thread.setDaemon(true);
    thread.start();
    return socket.getServerSocket().getLocalPort();
  }

  public void stop() {
    server.stop();
    socket.close();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1 || args.length > 2) {
      System.err.println("Usage: HiveServer2StandIn <port> [data.json]");
      System.exit(1);
    }
    try (InputStream data = args.length > 1 ? new FileInputStream(args[1])
        : HiveServer2StandIn.class.getResourceAsStream("/hiveserver2-data.json")) {
      HiveServer2StandIn standIn = new HiveServer2StandIn(new ReplicationTables(data));
      int port = standIn.start(Integer.parseInt(args[0]));
      System.out.println("HiveServer2 stand-in listening on 127.0.0.1:" + port);
    }
    Thread.currentThread().join();
  }

  @Override
  public TOpenSessionResp OpenSession(TOpenSessionReq req) {
    THandleIdentifier id = newId();
    sessions.put(ByteBuffer.wrap(id.getGuid()), req.getUsername() == null ? "anonymous" : req.getUsername());
    // Echoes the client's protocol version and returns an empty configuration, ignoring the
    // requested one; HiveServer2 answers with the lower of its own and the client's versions and
    // applies the session configuration it is sent.
    TOpenSessionResp resp = new TOpenSessionResp(ok(), req.getClient_protocol());
    resp.setSessionHandle(new TSessionHandle(id));
    resp.setConfiguration(new HashMap<>());
    return resp;
  }

  @Override
  public TCloseSessionResp CloseSession(TCloseSessionReq req) {
    // Only the session is dropped, so its operations stay in operations until each is closed;
    // HiveServer2 also closes a session's operations when the session closes.
    sessions.remove(ByteBuffer.wrap(req.getSessionHandle().getSessionId().getGuid()));
    return new TCloseSessionResp(ok());
  }

  @Override
  public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) {
    String user = sessions.get(ByteBuffer.wrap(req.getSessionHandle().getSessionId().getGuid()));
    if (user == null) {
      return new TExecuteStatementResp(error("Invalid SessionHandle", "HY000"));
    }
    ReplicationTables.Result result;
    try {
      // Runs the statement at once on the calling thread and ignores runAsync and the conf
      // overlay, so GetOperationStatus always reports FINISHED; HiveServer2 may run it in the
      // background and report RUNNING first.
      result = tables.execute(req.getStatement());
    } catch (RuntimeException e) {
      return new TExecuteStatementResp(error("Error while compiling statement: FAILED: " + e.getMessage(), "42000"));
    }
    THandleIdentifier id = newId();
    operations.put(ByteBuffer.wrap(id.getGuid()), new Operation(result));
    TExecuteStatementResp resp = new TExecuteStatementResp(ok());
    resp.setOperationHandle(new TOperationHandle(id, TOperationType.EXECUTE_STATEMENT, result != null));
    return resp;
  }

  @Override
  public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) {
    Operation op = operation(req.getOperationHandle());
    if (op == null) {
      return new TGetOperationStatusResp(error("Invalid OperationHandle", "HY000"));
    }
    TGetOperationStatusResp resp = new TGetOperationStatusResp(ok());
    resp.setOperationState(TOperationState.FINISHED_STATE);
    resp.setHasResultSet(op.result != null);
    return resp;
  }

  @Override
  public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) {
    Operation op = operation(req.getOperationHandle());
    if (op == null || op.result == null) {
      return new TGetResultSetMetadataResp(error("No result set for this operation", "HY000"));
    }
    TTableSchema schema = new TTableSchema(new ArrayList<>());
    for (int i = 0; i < op.result.labels.size(); i++) {
      TTypeEntry type = TTypeEntry.primitiveEntry(new TPrimitiveTypeEntry(thriftType(op.result.types.get(i))));
      schema.addToColumns(new TColumnDesc(op.result.labels.get(i), new TTypeDesc(List.of(type)), i + 1));
    }
    TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(ok());
    resp.setSchema(schema);
    return resp;
  }

  @Override
  public TFetchResultsResp FetchResults(TFetchResultsReq req) {
    Operation op = operation(req.getOperationHandle());
    if (op == null || (op.result == null && req.getFetchType() == 0)) {
      return new TFetchResultsResp(error("No result set for this operation", "HY000"));
    }
    TRowSet rowSet = new TRowSet(op.fetched, new ArrayList<>());
    rowSet.setColumns(new ArrayList<>());
    // HiveServer2 returns the operation's log lines here when operation logging is on; this stub
    // always returns a single empty string column.
    if (req.getFetchType() != 0) {   // the operation log: none is kept
      rowSet.addToColumns(TColumn.stringVal(new TStringColumn(new ArrayList<>(), ByteBuffer.allocate(0))));
      return fetched(rowSet, false);
    }
    if (req.getOrientation() == TFetchOrientation.FETCH_FIRST) {
      op.fetched = 0;
      rowSet.setStartRowOffset(0);
    }
    List<Object[]> rows = op.result.rows;
    int end = (int) Math.min(rows.size(), op.fetched + Math.max(req.getMaxRows(), 1));
    List<Object[]> page = rows.subList(op.fetched, end);
    for (int c = 0; c < op.result.types.size(); c++) {
      rowSet.addToColumns(column(op.result.types.get(c), page, c));
    }
    op.fetched = end;
    return fetched(rowSet, end < rows.size());
  }

  @Override
  public TCloseOperationResp CloseOperation(TCloseOperationReq req) {
    operations.remove(ByteBuffer.wrap(req.getOperationHandle().getOperationId().getGuid()));
    return new TCloseOperationResp(ok());
  }

  private static TColumn column(ReplicationTables.Type type, List<Object[]> page, int c) {
    byte[] nulls = new byte[(page.size() + 7) / 8];
    List<Object> values = new ArrayList<>();
    for (int r = 0; r < page.size(); r++) {
      Object value = page.get(r)[c];
      if (value == null) {
        nulls[r / 8] |= (byte) (1 << (r % 8));
      }
      values.add(value);
    }
    ByteBuffer nullBits = ByteBuffer.wrap(nulls);
    switch (type) {
      case BIGINT: {
        List<Long> longs = new ArrayList<>();
        values.forEach(v -> longs.add(v == null ? 0L : ((Number) v).longValue()));
        return TColumn.i64Val(new TI64Column(longs, nullBits));
      }
      case INT: {
        List<Integer> ints = new ArrayList<>();
        values.forEach(v -> ints.add(v == null ? 0 : ((Number) v).intValue()));
        return TColumn.i32Val(new TI32Column(ints, nullBits));
      }
      case BOOLEAN: {
        List<Boolean> bools = new ArrayList<>();
        values.forEach(v -> bools.add(v != null && (Boolean) v));
        return TColumn.boolVal(new TBoolColumn(bools, nullBits));
      }
      default: {   // STRING, and TIMESTAMP which HiveServer2 sends as text
        List<String> strings = new ArrayList<>();
        values.forEach(v -> strings.add(v == null ? "" : v.toString()));
        return TColumn.stringVal(new TStringColumn(strings, nullBits));
      }
    }
  }

  private static TTypeId thriftType(ReplicationTables.Type type) {
    switch (type) {
      case BIGINT: return TTypeId.BIGINT_TYPE;
      case INT: return TTypeId.INT_TYPE;
      case BOOLEAN: return TTypeId.BOOLEAN_TYPE;
      case TIMESTAMP: return TTypeId.TIMESTAMP_TYPE;
      default: return TTypeId.STRING_TYPE;
    }
  }

  private static TFetchResultsResp fetched(TRowSet rowSet, boolean more) {
    TFetchResultsResp resp = new TFetchResultsResp(ok());
    resp.setResults(rowSet);
    resp.setHasMoreRows(more);
    return resp;
  }

  private Operation operation(TOperationHandle handle) {
    return operations.get(ByteBuffer.wrap(handle.getOperationId().getGuid()));
  }

  private static THandleIdentifier newId() {
    UUID uuid = UUID.randomUUID();
    ByteBuffer guid = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    ByteBuffer secret = ByteBuffer.allocate(16).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
    return new THandleIdentifier(guid.flip(), secret.flip());
  }

  private static TStatus ok() {
    return new TStatus(TStatusCode.SUCCESS_STATUS);
  }

  private static TStatus error(String message, String sqlState) {
    TStatus status = new TStatus(TStatusCode.ERROR_STATUS);
    status.setErrorMessage(message);
    status.setSqlState(sqlState);
    status.setErrorCode(40000);
    return status;
  }

  private static TException unsupported(String call) {
    return new TException(call + " is not served by the HiveServer2 stand-in");
  }

  /**
   * Every call from here on throws TException, whereas HiveServer2 serves each of them, so JDBC
   * metadata calls and Statement.cancel fail against this stub.
   */
  @Override public TGetInfoResp GetInfo(TGetInfoReq req) throws TException { throw unsupported("GetInfo"); }
  @Override public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) throws TException { throw unsupported("GetTypeInfo"); }
  @Override public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException { throw unsupported("GetCatalogs"); }
  @Override public TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException { throw unsupported("GetSchemas"); }
  @Override public TGetTablesResp GetTables(TGetTablesReq req) throws TException { throw unsupported("GetTables"); }
  @Override public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) throws TException { throw unsupported("GetTableTypes"); }
  @Override public TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException { throw unsupported("GetColumns"); }
  @Override public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException { throw unsupported("GetFunctions"); }
  @Override public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req) throws TException { throw unsupported("GetPrimaryKeys"); }
  @Override public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req) throws TException { throw unsupported("GetCrossReference"); }
  @Override public TCancelOperationResp CancelOperation(TCancelOperationReq req) throws TException { throw unsupported("CancelOperation"); }
  @Override public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) throws TException { throw unsupported("GetDelegationToken"); }
  @Override public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) throws TException { throw unsupported("CancelDelegationToken"); }
  @Override public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) throws TException { throw unsupported("RenewDelegationToken"); }
  @Override public TGetQueryIdResp GetQueryId(TGetQueryIdReq req) throws TException { throw unsupported("GetQueryId"); }
  @Override public TSetClientInfoResp SetClientInfo(TSetClientInfoReq req) throws TException { throw unsupported("SetClientInfo"); }
  @Override public TUploadDataResp UploadData(TUploadDataReq req) throws TException { throw unsupported("UploadData"); }
  @Override public TDownloadDataResp DownloadData(TDownloadDataReq req) throws TException { throw unsupported("DownloadData"); }
}
