/*
 * Captures what MessageCodeMessageEnumerator.main prints and checks that there is one "NAME ->
 * text" line per MessageCode, in declaration order.
 */
package com.wellerix.enterprise.messages;

import static org.junit.Assert.assertEquals;

import com.wellerix.enterprise.MessageCode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MessageCodeMessageEnumeratorTest {
  @Test
  public void printsEveryCodeWithTheTextOfItsBundle() throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // System.out is restored in finally, so a failing main does not leave it redirected for later
    // tests.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      MessageCodeMessageEnumerator.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Indices 0, 2 and 5 are the first, third and last codes.
    String[] lines = buf.toString(StandardCharsets.UTF_8.name()).split("\n");
    assertEquals(MessageCode.values().length, lines.length);
    assertEquals("AUDIT_SNAPSHOT_CREATED -> Snapshot created", lines[0]);
    assertEquals("HEALTH_REPLICATION_FAILED -> Replication failed", lines[2]);
    assertEquals("ACTIVITY_COPY_FINISHED -> Copy finished", lines[5]);
  }
}
