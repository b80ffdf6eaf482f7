/*
 * Passes each message body to one configured external script. The JSON text is written to a
 * temporary file, the script runs with that file's path as its only argument, the outcome is
 * logged, and the file is deleted afterwards unless a system property says to keep it. Processing
 * is synchronized, so the script runs for one message at a time. Script failures are only logged,
 * never thrown, so the exchange completes either way.
 */
package com.wellerix.enterprise.alertpublisher.processor;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.enterprise.alertpublisher.AlertPublisherConfig;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Ran once per message to invoke a provided script. We inherently serialize
 * message processing here because we currently just support a single script.
 */
@ManagedResource(description = "Cloudera - Script processor")
public class ScriptProcessor implements Processor {

  private static final Logger LOG =
      LoggerFactory.getLogger(ScriptProcessor.class.getName());
  /**
   * Boolean.getBoolean is true only when the system property is set to the text true, ignoring
   * case; it is read once when the class loads.
   */
  private static final boolean PRESERVE_TMP_FILES =
      Boolean.getBoolean("com.wellerix.enterprise." +
          "alertpublisher.processor.ScriptProcessor.PRESERVE_TMP_FILES");
  private String scriptPath;

  public ScriptProcessor(AlertPublisherConfig config) {
    scriptPath = config.getScriptPath();
    // A missing script path fails at construction, with a NullPointerException, rather than at the
    // first message.
    Preconditions.checkNotNull(scriptPath);
  }

  /**
   * Write out the serialized event to file and call the script on it.
   */
  @Override
  public synchronized void process(Exchange exchange) throws Exception {
    Message in = exchange.getIn();
    String json = in.getBody(String.class);
    // A body that is absent or can't be converted to a String is logged and dropped, not raised as
    // an error.
    if (json == null) {
      LOG.warn("Unexpectedly didn't receive a String as a message body. " +
          "Message body: " + in.getBody());
      return;
    }

    // Script needs the message as a file
    File tmp = File.createTempFile("cloudera_manager_alerts_", ".json");

    // The temp file is created before this try, so a creation failure leaves nothing to clean up;
    // once the file exists, the finally block runs even if writing it or running the script
    // throws.
    try {
      Files.write(json, tmp, Charsets.UTF_8);
      LOG.info("Calling custom alerting script " + scriptPath);
      CommandRunner.CommandResult result = CommandRunner.run(ImmutableList.of(scriptPath, tmp.getPath()));
      // Three outcomes are logged: the command could not run at all, it exited non-zero, or it
      // exited with 0.
      if (result.exception != null) {
        LOG.error("Custom alerting script " + scriptPath + " failed to execute.", result.exception);
      } else if (result.retcode != 0) {
        LOG.error("Custom alerting script {} returned {}.  Stdout: {}  Stderr: {}",
            new Object[] { scriptPath, Integer.toString(result.retcode), result.stdout, result.stderr });
      } else {
        LOG.info("Succesfully executed alerting script {}.  Stdout: {}  Stderr: {}",
            new Object[] { scriptPath, result.stdout, result.stderr });
      }
    } finally {
      if (!PRESERVE_TMP_FILES) {
        try {
          tmp.delete();
        } catch (Exception e) {
          LOG.error("Failed to delete: " + tmp.toString(), e);
        }
      } else {
        LOG.info("Preserving " + tmp.toString());
      }
    }
  }
}
