/*
 * Creates a JCEKS credential store once with Hadoop's CredentialShell, then runs
 * JceksPasswordExtractor in child JVMs against it. run controls whether the child sees
 * HADOOP_CREDSTORE_PASSWORD, which is how the tests switch between an opened store and a missing
 * password. The tests check exit codes, stdout and stderr.
 */
package com.wellerix.enterprise.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.alias.CredentialShell;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JceksPasswordExtractorTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static File store;

  @BeforeClass
  public static void createStore() throws Exception {
    // The store lives in a class-level temporary folder, so all tests share it.
    store = new File(tmp.getRoot(), "creds.jceks");
    // With no HADOOP_CREDSTORE_PASSWORD in this JVM, Hadoop protects the store with "none".
    int rc = ToolRunner.run(new Configuration(), new CredentialShell(), new String[] {
        "create", "db.password", "-value", "s3cret", "-provider", "jceks://file" + store});
    assertEquals(0, rc);
  }

  /**
   * Builds java -cp <test classpath> <extractor class> followed by the given arguments.
   */
  private static Process run(boolean withPassword, String... args) throws Exception {
    String java = System.getProperty("java.home") + "/bin/java";
    String[] cmd = new String[args.length + 4];
    cmd[0] = java;
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = JceksPasswordExtractor.class.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    ProcessBuilder pb = new ProcessBuilder(cmd);
    // The variable is removed first, so the child sees it only when withPassword asks for it, and
    // not through the test JVM's own environment.
    pb.environment().remove("HADOOP_CREDSTORE_PASSWORD");
    if (withPassword) {
      pb.environment().put("HADOOP_CREDSTORE_PASSWORD", "none");
    }
    Process p = pb.start();
    // Waits with no timeout; the output is read only after exit.
    p.waitFor();
    return p;
  }

  private static String out(Process p) throws Exception {
    return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void printsTheSecretStoredUnderTheAlias() throws Exception {
    Process p = run(true, store.getPath(), "db.password");
    assertEquals(0, p.exitValue());
    // Stdout must be exactly the stored value, with no trailing newline.
    assertEquals("s3cret", out(p));
  }

  @Test
  public void failsWithExitOneOnUsageMissingPasswordAndUnknownAlias() throws Exception {
    // Only the store path and no alias is a usage error.
    Process usage = run(true, store.getPath());
    assertEquals(1, usage.exitValue());
    Process noPassword = run(false, store.getPath(), "db.password");
    assertEquals(1, noPassword.exitValue());
    Process unknown = run(true, store.getPath(), "other");
    assertEquals(1, unknown.exitValue());
    // An unknown alias is reported on stderr and nothing is printed on stdout.
    assertTrue(new String(unknown.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)
        .contains("Alias other not found"));
    assertEquals("", out(unknown));
  }
}
