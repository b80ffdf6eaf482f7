package com.wellerix.enterprise;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avro.ipc.Responder;
import org.apache.avro.ipc.ResponderServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Avro responder servlet that answers a request it cannot read with 400 (Bad Request)
 * instead of a 500, and that never allocates a frame longer than the request itself.
 */
public class SafeAvroResponderServlet extends ResponderServlet {

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(SafeAvroResponderServlet.class);

  /** Content type of Avro over HTTP. */
  private static final String CONTENT_TYPE = "avro/binary";

  /** Largest request read when the client sends no Content-Length. */
  private static final int MAX_REQUEST_BYTES = 64 << 20;

  private final Responder responder;

  public SafeAvroResponderServlet(Responder responder) throws IOException {
    super(responder);
    this.responder = responder;
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    List<ByteBuffer> responseBufs;
    try {
      int contentLength = request.getContentLength();
      List<ByteBuffer> requestBufs = readBuffers(new DataInputStream(request.getInputStream()),
          contentLength < 0 ? MAX_REQUEST_BYTES : contentLength);
      responseBufs = responder.respond(requestBufs);
    } catch (Exception e) {
      LOG.warn("Bad Avro request from " + request.getRemoteAddr() + ": " + e);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    int length = 4;
    for (ByteBuffer buf : responseBufs) {
      length += 4 + buf.remaining();
    }
    response.setContentType(CONTENT_TYPE);
    response.setContentLength(length);
    DataOutputStream out = new DataOutputStream(response.getOutputStream());
    for (ByteBuffer buf : responseBufs) {
      out.writeInt(buf.remaining());
      out.write(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
    }
    out.writeInt(0);
    out.flush();
  }

  /** Reads length-prefixed frames up to the zero-length one; a frame past the limit is an error. */
  private static List<ByteBuffer> readBuffers(DataInputStream in, long limit) throws IOException {
    List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
    long remaining = limit - 4;
    int length;
    while ((length = in.readInt()) != 0) {
      remaining -= 4 + (long) length;
      if (length < 0 || remaining < 0) {
        throw new IOException("Frame length " + length + " exceeds the request");
      }
      byte[] frame = new byte[length];
      in.readFully(frame);
      buffers.add(ByteBuffer.wrap(frame));
    }
    return buffers;
  }
}
