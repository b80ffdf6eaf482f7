/*
 * Command-line tool that validates a copy before its file listing is built and records the results
 * in a summary file. run parses the arguments and calls execute, as a proxy user when one is
 * named. execute sets up the source user and configuration and, when both sides use Kerberos, a
 * token renewer. It then validates the target, checks for target changes through snapshot diff and
 * probes ACL and extended-attribute support. The three results are kept in fields that
 * generateSummaryFile reads, so the checks must run before the summary is written.
 */
package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.util.ClientConfig;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FsCache;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class PreCopyListingCheck extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(PreCopyListingCheck.class);
  /**
   * Check results; each stays false unless its check sets it, and all are read only when the
   * summary is written.
   */
  private boolean changesOnTarget = false;
  private boolean preserveAcls = false;
  private boolean preserveXattr = false;

  private SnapshotMgr snapshotMgr;
  private DistCpOptions options;
  private DelegationTokenRenewer renewerService;


  @Override
  public int run(String[] args) throws Exception {
    DistCpOptions inputOptions;
    int returnValue;

    // Any failure while parsing or resolving the target path returns exit code 1 after printing
    // usage.
    try {
      inputOptions = OptionsParser.parse(args);
      OptionsParser.updateTargetPath(inputOptions);
      LOG.info("Input Options: " + inputOptions);
      returnValue = 0;
    } catch (Throwable e) {
      LOG.error("Invalid arguments: ", e);
      System.err.println("Invalid arguments: " + e.getMessage());
      OptionsParser.usage();
      return 1;
    }

    try {
      // With a proxy user named, every check runs under that user's identity on top of the current
      // login.
      if (StringUtils.isNotEmpty(inputOptions.getProxyUser())) {
        UserGroupInformation proxy = UserGroupInformation.createProxyUser(
                inputOptions.getProxyUser(), UserGroupInformation.getCurrentUser());
        proxy.doAs(new PrivilegedExceptionAction<Void>() {
          @Override
          public Void run() throws Exception {
            execute(inputOptions);
            return null;
          }
        });

      } else {
        execute(inputOptions);
      }
    } catch (Exception e) {
      // Exceptions from the checks are turned into the return code by the shared handler, and no
      // summary is written in that case.
      returnValue = DistCpUtils.handleException(e);
    }

    return returnValue;

  }

  private void execute(DistCpOptions inputOptions) throws  Exception {
    long startTime = System.currentTimeMillis();

    // The checks use the options returned by extractSourceFileListing, stored in the field, rather
    // than the parsed input.
    options = DistCpOptions.extractSourceFileListing(inputOptions);
    UserGroupInformation sourceUser =
            DistCpUtils.getSourceUser(options, options.getProxyUser());
    ClientConfig sourceConf = DistCpUtils.getSourceConf(sourceUser, options);
    // Delegation tokens are set up only when both sides are Kerberized, and startRenewalService
    // also requires Hadoop security to be enabled.
    if (DistCpUtils.isSourceAndTargetKerberized(options)) {
      startRenewalService(options, sourceUser, sourceConf);
    }

    // The summary is written only after all three checks finish without throwing.
    doPreCopyListingCheck(options, getConf(), sourceConf);

    generateSummaryFile(options);
    LOG.info("Done in: (seconds) " +
            (System.currentTimeMillis() - startTime) / 1000.0F);
  }

  private void generateSummaryFile(DistCpOptions options) throws IOException {
    PreCopyListingCheckSummary summary = new PreCopyListingCheckSummary(
            changesOnTarget, preserveAcls, preserveXattr);
    DistCpUtils.writeObjectToFile(summary, options.getSummaryFile());
  }

  private void doPreCopyListingCheck(DistCpOptions options,
      Configuration conf, ClientConfig sourceConf)
    throws Exception {
    validatePaths(options, conf);
    checkForChangesOnTarget(options, sourceConf);
    checkForAclXattrSupport(options, conf, sourceConf);
  }

  private void checkForAclXattrSupport(DistCpOptions options,
                                      Configuration conf,
                                      ClientConfig sourceConf)
          throws IOException {
    // Without a separate source client configuration, the tool's own configuration stands in for
    // the source side of each support check.
    preserveAcls = DistCpUtils.checkAclSupport(options,
            sourceConf != null ? sourceConf.getConfiguration() : conf,
            conf);
    preserveXattr = DistCpUtils.checkXAttrSupport(options,
            sourceConf != null ? sourceConf.getConfiguration() : conf,
            conf);
  }

  private void validatePaths(DistCpOptions options, Configuration conf)
      throws IOException, CopyListing.InvalidInputException {
    Path targetPath = options.getTargetPath();
    FileSystem targetFS = FsCache.get(targetPath, conf);
    // Qualifying the path makes the checks and error messages below refer to the full path on the
    // target file system.
    targetPath = targetFS.makeQualified(targetPath);

    // A missing target is allowed; an existing one must be a directory.
    if (targetFS.exists(targetPath) && !targetFS.isDirectory(targetPath)) {
      throw new CopyListing.InvalidInputException("Target must be a directory: " +
              targetPath);
    }

    // Atomic commit needs a target that does not exist yet.
    if (options.shouldAtomicCommit() && targetFS.exists(targetPath)) {
      throw new CopyListing.InvalidInputException("Target path for atomic-commit already exists: " +
              targetPath + ". Cannot atomic-commit to pre-existing target-path.");
    }
  }

  private void checkForChangesOnTarget(DistCpOptions options,
      ClientConfig sourceClientConfig) throws Exception {
    // Diff checking runs only when snapshots and diff are both on and the diff is not ignored;
    // otherwise changesOnTarget keeps its default of false.
    if (options.getUseSnapshots() && options.getUseDiff() &&
        !options.getIgnoreDiff()) {
      LOG.info("Diff is enabled, checking for changes on target");
      Configuration tgtConf = getConf();
      FileSystem tgtFs = FsCache.get(tgtConf);
      // The second argument is true unless snapshot failures are to be ignored.
      snapshotMgr = new SnapshotMgr(tgtFs,
              !options.getIgnoreSnapshotFailures(),
              options.getSnapshotPrefix(),
              options.isDryRun());
      Configuration srcConf = sourceClientConfig != null ?
          sourceClientConfig.getConfiguration() : null;
      SnapshotDiffGenerator diffGenerator =
          new SnapshotDiffGenerator(options, snapshotMgr);
      changesOnTarget = diffGenerator.changesOnTarget(srcConf, tgtConf);
    } else if (options.getIgnoreDiff()) {
      LOG.info("Ignoring snapshot diff as the schedule was edited before this run");
    }
  }

  /*
   * Start the renewer service when both source and destination are kerberized
   */
  private void startRenewalService(DistCpOptions options,
      UserGroupInformation sourceUser, ClientConfig sourceConf)
    throws Exception {
    if (UserGroupInformation.isSecurityEnabled()) {
      renewerService = new DelegationTokenRenewer();
      DistCpUtils.createDelegationTokens(sourceConf, getConf(), sourceUser,
              options.getProxyUser(), options, renewerService, null);
    }
  }

  /**
   * Exits with ToolRunner's result, or with 127 if running the tool throws.
   */
  public static void main(String[] args) {
    try {
      PreCopyListingCheck pclc = new PreCopyListingCheck();
      System.exit(ToolRunner.run(DistCpUtils.getDefaultConf(), pclc, args));
    } catch (Exception e) {
      LOG.error("Couldn't complete PreCopyListingCheck operation: ", e);
      System.exit(127);
    }
  }
}
