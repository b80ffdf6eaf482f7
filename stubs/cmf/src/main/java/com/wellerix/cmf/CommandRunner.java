// Stands in for the management server's command runner (com.wellerix.cmf.CommandRunner), which cannot be had here.
package com.wellerix.cmf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Runs a command and collects its exit code and output. */
public class CommandRunner {

  private CommandRunner() {
  }

  public static class CommandResult {
    /** Set when the command could not be run or waited for; the other fields are then unset. */
    public Throwable exception;
    public int retcode;
    public String stdout;
    public String stderr;
  }

  /** Runs {@code argv} (program first) and waits for it to end. */
  public static CommandResult run(List<String> argv) {
    CommandResult result = new CommandResult();
    try {
      Process process = new ProcessBuilder(argv).start();
      process.getOutputStream().close();
      final InputStream err = process.getErrorStream();
      final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
      Thread errReader = new Thread("CommandRunner stderr") {
        @Override
        public void run() {
          try {
            copy(err, errBytes);
          } catch (IOException e) {
            // the process is gone; keep what was read
          }
        }
      };
      errReader.start();
      ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
      copy(process.getInputStream(), outBytes);
      result.retcode = process.waitFor();
      errReader.join();
      result.stdout = new String(outBytes.toByteArray(), StandardCharsets.UTF_8);
      result.stderr = new String(errBytes.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException | InterruptedException e) {
      result.exception = e;
    }
    return result;
  }

  private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
  }
}
