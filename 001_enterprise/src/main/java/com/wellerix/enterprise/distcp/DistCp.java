/*
 * Runs a distributed copy as a single Hadoop MapReduce job and turns its outcome into a process
 * exit code. run parses the arguments, then execute builds the job configuration, creates either a
 * full copy listing or one based on snapshot differences, submits the job and, for blocking runs,
 * polls it until it finishes. Back in run, the source and target snapshots are rotated or
 * discarded depending on the result. execute and cleanup synchronize on the instance so that the
 * meta folder is not deleted while it is being set up, and a shutdown hook reads submittedJob from
 * another thread to kill a running blocking job.
 */
package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.mapred.CopyMapper;
import com.wellerix.enterprise.distcp.mapred.CopyOutputFormat;
import com.wellerix.enterprise.distcp.mapred.StatusReducer;
import com.wellerix.enterprise.distcp.util.ClientConfig;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FsCache;
import com.wellerix.enterprise.distcp.util.SecurityUtils;
import com.wellerix.enterprise.distcp.util.VersionChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.ShutdownHookManager;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * The DistCp class is the primary API for clients.
 * For command-line use, DistCp::main() orchestrates the parsing of command-line
 * parameters and the launch of the DistCp job.
 */
public class DistCp extends Configured implements Tool {

  /**
   * Priority of DistCp shutdown hook.
   */
  public static final int SHUTDOWN_HOOK_PRIORITY = 30;

  /**
   * Public Constructor. Create a new DistCp.
   * @param configuration - The Hadoop configuration
   * @param inputOptions - The inputOptions
   * @throws Exception - Exception if any
   */
  public DistCp(Configuration configuration, DistCpOptions inputOptions)
      throws Exception {
    // The incoming configuration is copied before the default resource is added, so the caller's
    // Configuration object is left unchanged.
    Configuration config = new Configuration(configuration);
    config.addResource("enterprise-distcp-default.xml");
    setConf(config);
    this.inputOptions = inputOptions;
  }
  
  /**
   * Used only by main, which leaves inputOptions unset; run fills it from the parsed arguments and
   * ToolRunner supplies the configuration.
   */
  private DistCp() {
  }

  private static final Log LOG = LogFactory.getLog(DistCp.class);

  private static final String YARN_APP_TAG_STR = "mapreduce.job.tags";
  private static final String CRED_PROVIDER_PATH = "hadoop.security.credential.provider.path";

  /**
   * Holds the options as parsed or as given to the public constructor; the shutdown hook reads it
   * to decide whether to kill the job and delete the meta folder.
   */
  private DistCpOptions inputOptions;
  /**
   * Working options used from execute onward. This is either the same object as inputOptions or a
   * copy whose source paths come from a listing file, and execute can later replace it again;
   * run's snapshot handling reads this field, not inputOptions.
   */
  private DistCpOptions options;

  /**
   * Per-run folder that holds the default job log directory, the ownership test file and any
   * copied credential store; cleanup deletes it and sets it back to null.
   */
  private Path metaFolder;

  /**
   * Name prefix for the temporary work directory used when atomic commit is requested.
   */
  private static final String WIP_PREFIX = "._WIP_";
  /**
   * Shared generator behind the atomic work directory suffix and the random job staging directory
   * name.
   */
  public static final Random rand = new Random();

  /**
   * Ten seconds between progress polls of a blocking job.
   */
  private static final long POLL_INTERVAL = 10000L;

  /**
   * Volatile because the shutdown hook reads it from another thread to decide whether a running
   * job must be killed; it is set at submission and cleared when a blocking run completes.
   */
  private volatile Job submittedJob;
  /**
   * File system that holds metaFolder; cleanup deletes the folder through it.
   */
  private FileSystem jobFS;
  /**
   * Set only when a separate source configuration is given; cleanup closes it and sets it to null.
   */
  private ClientConfig sourceConf;
  /**
   * Created only when snapshots are requested; its presence is what enables source snapshot
   * handling at the end of run.
   */
  private SnapshotMgr srcSnapshotMgr;
  /**
   * Created only for diff-based runs, either in the copy-listing-on-source branch or in
   * generateCopyListing.
   */
  private SnapshotMgr tgtSnapshotMgr;
  /**
   * Exists only when both clusters are kerberized; run stops it once execute returns or fails.
   */
  private DelegationTokenRenewer renewerService;
  /**
   * True only when the copy list was built from snapshot differences rather than a full listing.
   */
  private boolean usedSnapshotDiff = false;

  /**
   * Implementation of Tool::run(). Orchestrates the copy of source file(s)
   * to target location, by:
   *  1. Creating a list of files to be copied to target.
   *  2. Launching a MapReduce job to copy the files. (Delegates to execute().)
   * @param argv List of arguments passed to DistCp, from the ToolRunner.
   * @return On success, it returns 0. Else, a non-zero error code.
   */
  public int run(String[] argv) {
    printJvmConfigs();
    int returnValue = 0;
    // Set only when the job itself succeeded but the summary counted failed files. The snapshot
    // steps below treat that case differently from a failed job.
    boolean jobSucceededFilesFailed = false;
    
    try {
      // Any problem while parsing, including a non-Exception Throwable, returns 1 before anything
      // is created or submitted, so the snapshot handling below never runs.
      inputOptions = OptionsParser.parse(argv);
      OptionsParser.updateTargetPath(inputOptions);
      LOG.info("Input Options: " + inputOptions);
    } catch (Throwable e) {
      LOG.error("Invalid arguments: ", e);
      System.err.println("Invalid arguments: " + e.getMessage());
      OptionsParser.usage();
      return 1;
    }

    try {
      Job job;
      // With a proxy user, all of execute, including file system access and job submission, runs
      // under that user's identity instead of the login user.
      if (inputOptions.getProxyUser() != null) {
        UserGroupInformation proxy = UserGroupInformation.createProxyUser(
                inputOptions.getProxyUser(),
                UserGroupInformation.getCurrentUser());
        job = proxy.doAs(new PrivilegedExceptionAction<Job>() {
          @Override
          public Job run() throws Exception {
            return execute();
          }
        });
      } else {
        job = execute();
      }
      // No snapshotted directory list is passed here, because the summary is only used to count
      // failed files.
      JobSummary summary = new JobSummary(job, null);
      // Exit code 3 covers both a failed job and a job that finished with per-file failures. A
      // non-blocking run whose job is still running was only submitted, which is not a failure.
      if ((inputOptions.shouldBlock() || job.isComplete())
          && (!job.isSuccessful() || !summary.isSuccess())) {
        if (job.isSuccessful()) {
          LOG.error("Job failed to copy " + summary.fail + " files/dirs." +
              " Please check Copy Status.csv file or Error Status.csv file" +
              " for error messages");
          jobSucceededFilesFailed = true;
        }
        returnValue = 3;
      }

    } catch (Exception e) {
      // The exception is turned into an exit code and processing continues, so the renewer is
      // still stopped and the snapshot steps below still run with a non-zero code.
      returnValue = DistCpUtils.handleException(e);
    }

    // Stop renewer service.
    if(renewerService != null) {
      // Stopped whether or not execute succeeded.
      renewerService.stop();
    }

    boolean snapshotOperationSuccess = true;
    if(srcSnapshotMgr != null) {
      LOG.info("Used diff: " + usedSnapshotDiff);
      // Snapshots are rotated only on full success. If the job succeeded but some files failed,
      // both snapshots are left in place. Otherwise the else branch deletes them all. For example,
      // a failed job gives returnValue 3 with jobSucceededFilesFailed false, so it reaches
      // deleteAllSnapshots.
      if(options.getUseDiff()
          && (returnValue == 0
              || jobSucceededFilesFailed)) {
        if(returnValue == 0) {
          LOG.info("Deleting old snapshot and renaming new to old on Source");
          // If distcp succeeded then delete the old one and rename new to old.
          snapshotOperationSuccess = srcSnapshotMgr.deleteOldRenameNew();
        } else {
          LOG.info("Distcp failed to copy some files/dirs, skipping delete " +
          "and rename snapshot operations on Source");
        }
      } else {
        // The result of deleting snapshots affects the outcome only for diff runs; without diff a
        // failed delete is ignored.
        boolean success = srcSnapshotMgr.deleteAllSnapshots(options.getUseDiff());
        if (options.getUseDiff()) {
          snapshotOperationSuccess = success;
        }
      }
    }
    // Target snapshot checks run under the same condition as source rotation: diff mode with full
    // success, or a successful job that had per-file failures.
    if (tgtSnapshotMgr != null && options.getUseDiff()
        && (returnValue == 0
        || jobSucceededFilesFailed)) {
      // Every source path maps to its own target path. A missing snapshot under any of them marks
      // the snapshot step as failed, but the loop still checks the rest.
      List<Path> sourcePaths = options.getSourcePaths();
      Path rootTargetPath = options.getTargetPath();
      for (Path sourcePath : sourcePaths) {
        Path targetPath = DistCpUtils.getTargetPath(inputOptions,
                rootTargetPath, sourcePath);
        if (tgtSnapshotMgr.getSnapshot(targetPath) == null) {
          snapshotOperationSuccess = false;
        }
      }
      // The non-short-circuit & makes sure deleteOldRenameNew still runs even after a missing
      // snapshot was found; the two results are then combined.
      if(returnValue == 0) {
        LOG.info("Deleting old snapshot and renaming new to old on Target");
        // If distcp succeeded then delete the old one and rename new to old.
        snapshotOperationSuccess =
                snapshotOperationSuccess & tgtSnapshotMgr.deleteOldRenameNew();
      } else {
        LOG.info("Distcp failed to copy some files/dirs, skipping delete " +
                "and rename snapshot operations on Target");
      }
    }
    // Exit code 6 replaces any earlier code, including 0, but only in diff mode with
    // raiseSnapshotDiffFailures set. For example, a clean copy whose target rename fails ends with
    // 6. options is still null if execute failed before assigning it.
    if (options != null && options.getUseDiff() && !snapshotOperationSuccess
            && options.getRaiseSnapshotDiffFailures()) {
      returnValue = 6;
      LOG.error("Failing replication because snapshot operation(s) " +
              "failed. Please see previous logs for details.");
    }
    return returnValue;
  }

  /**
   * Values are logged in KB; for example, a 4 GiB maximum heap is logged as 4194304.
   */
  private void printJvmConfigs() {
    Runtime r = Runtime.getRuntime();
    LOG.info(String.format(
      "JVM config: max memory = %s KB, total memory = %s KB, available processors = %s",
        r.maxMemory() / 1024, r.totalMemory() / 1024, r.availableProcessors()));
  }

  /**
   * Execute DistCp and returns the resulting Job handle. Unless blocking is
   * requested, the job has been launched asynchronously when this call
   * returns, which allows access to the Job handle itself.
   * @return Job handle
   * @throws Exception - Exception if any
   */
  public Job execute() throws Exception {
    // These asserts are checked only when the JVM runs with assertions enabled.
    assert inputOptions != null;
    assert getConf() != null;

    Job job = null;
    try {
      DistCpUtils.disableHdfsFsCaching(getConf());
      DistCpUtils.disableViewFsCaching(getConf());
      // Labels this configuration as the target side; the source ClientConfig below is built with
      // the label "source".
      getConf().set("distcp.fs.unique.identifier", "target");
      UserGroupInformation sourceUser = null;

      // Without Hadoop security, sourceUser stays null and every later step that takes it receives
      // null.
      if (UserGroupInformation.isSecurityEnabled()) {

        sourceUser = DelegationTokenRenewer.getSourceUser(inputOptions.getSourceTicketCache(),
                inputOptions.getSourcePrincipal(), inputOptions.getProxyUser(),
                inputOptions.getUseWebHdfsForSource());
      }

      // The source user is handed to the source configuration only when the source is read over
      // WebHDFS; otherwise it gets null.
      if (inputOptions.getSourceConf() != null) {
        UserGroupInformation fsUser =
                inputOptions.getUseWebHdfsForSource() ? sourceUser : null;
        sourceConf = new ClientConfig(inputOptions.getSourceConf(),
                "source",
                inputOptions.getUseWebHdfsForSource(),
                fsUser, DistCpUtils.isKMSFixSupported(inputOptions)
        );
      }
      // Reads from the separate source configuration when one was given, otherwise from this
      // tool's own configuration.
      FileSystem srcFs = FsCache.get(sourceConf != null ? sourceConf.getConfiguration() : getConf());

      // Must run before createJob, because configureOutputFormat reads the log path and
      // appendToConf copies the options into the job.
      updateDirectoryPaths(inputOptions);

      // cleanup is also synchronized, so a shutdown hook cannot delete the meta folder halfway
      // through setup. metaFolder must be set before createJob, because configureOutputFormat
      // places the default log directory inside it and sourceConf.addToJobConf receives it.
      synchronized (this) {
        // Don't cleanup while we are setting up.
        metaFolder = DistCpUtils.createMetaFolderPath(inputOptions, getConf());
        jobFS = FsCache.get(metaFolder, getConf());
        job = createJob();
      }

      // With a listing file, options becomes a copy, so inputOptions keeps the original paths.
      // Without one, both fields share a single object, and later setters such as setAppend and
      // setIgnoreDiff change both.
      if (inputOptions.getSourceFileListing() != null) {
        options = new DistCpOptions(inputOptions);
        options.setSourcePaths(
                CopyListing.fetchFileList(options.getSourceFileListing()));
      } else {
        options = inputOptions;
      }

      // The renewer and delegation tokens are added to the job before submission so that tasks can
      // reach both clusters.
      if(DistCpUtils.isSourceAndTargetKerberized(options)) {
        // Only if security is enabled and source and target cluster are kerberized
        // renewer service should be created.
        renewerService = new DelegationTokenRenewer();
        DistCpUtils.createDelegationTokens(sourceConf, getConf(), sourceUser,
                options.getProxyUser(), options, renewerService, job);
      }

      // Take care of staging directory path.
      if (options.getStagingDirPath() != null) {
        // An explicit staging directory takes precedence. Otherwise, with skip-default set, a
        // random directory is chosen under the target user's home, of the form
        // <home>/.cm/distcp-job-staging/<number>.
        String stagingDirPath = options.getStagingDirPath().toUri().toString();
        job.getConfiguration().set("yarn.app.mapreduce.am.staging-dir",
            stagingDirPath);
        LOG.info("Setting staging directory to " + stagingDirPath);
      } else if (options.getSkipDefaultJobStagingDir()) {
        FileSystem fs = FsCache.get(getConf());
        String stagingDirPath = String.format("%s/.cm/distcp-job-staging/%d",
                fs.getHomeDirectory(), Math.abs(DistCp.rand.nextLong()));
        job.getConfiguration().set("yarn.app.mapreduce.am.staging-dir",
                stagingDirPath);
        LOG.info("Setting staging directory to " + stagingDirPath);
      }

      // Computed after the staging override above, from the job's own configuration.
      job.getConfiguration().set("distcp.mr.staging.folder",
          new Cluster(job.getConfiguration()).getStagingAreaDir().toString());

      // Tag the job with the replication schedule id.
      if (options.getScheduleId() != null) {
        // The tag is written into the job configuration under the job-tags key with the schedule
        // id as text, for example "Replication Schedule ID: 42".
        job.getConfiguration().set(YARN_APP_TAG_STR, "Replication Schedule ID: "
            + Long.toString(options.getScheduleId()));
        LOG.info("Replication Schedule ID: "
            + Long.toString(options.getScheduleId()));
      }
      // Set if the File Status is need to use in distcp (true/false) during retry.
      if (options.getUseDistCpFileStatus()) {
        // The key is set only when the option is true; when it is absent, readers fall back to
        // their own default.
        job.getConfiguration().setBoolean(DistCpOptionSwitch.USE_DISTCP_FILESTATUS.getConfigLabel(),
                true);
        LOG.info("useDistCpFileStatus: " + Boolean.toString(options.getUseDistCpFileStatus()));
      }

      // ACL and xattr support is checked against the source configuration (or this one) and the
      // target configuration, and the result is written into the job configuration.
      DistCpUtils.checkAclXattrSupport(options,
            (sourceConf != null) ? sourceConf.getConfiguration() : getConf(),
            getConf(),
            job.getConfiguration());
      // May turn on append mode in options and in the job configuration; see
      // checkAppendCopySupport.
      checkAppendCopySupport(options, srcFs, job);

      // The snapshot manager fails on snapshot errors unless ignoreSnapshotFailures is set, and
      // behaves as a dry run when the options say so.
      if (options.getUseSnapshots()) {
        srcSnapshotMgr = new SnapshotMgr(srcFs,
                !options.getIgnoreSnapshotFailures(),
                options.getSnapshotPrefix(),
                options.isDryRun());
      }

      // Set when applying the rename and delete diffs to the target fails; a full copy listing is
      // then forced below.
      boolean distcpSyncFailed = false;

      // In this branch the listing was already produced on the source side. Only paths are
      // converted and recorded snapshots looked up. This branch calls srcSnapshotMgr directly, so
      // it requires snapshots to be enabled.
      if (options.getCopyListingOnSource()) {
        LOG.info("Skipping copy-listing as it was run on source");

        options = DistCpUtils.convertSrcPathsToSimplePaths(
                (sourceConf != null) ? sourceConf.getConfiguration() : job.getConfiguration(),
                options);
        DistCpUtils.ensureRawXattrSupport(options,
                (sourceConf != null) ? sourceConf.getConfiguration() : getConf(),
                job.getConfiguration());

        srcSnapshotMgr.findExistingSnapshots(options.getSourcePaths(), false, options);
        if (options.getUseDiff()) {
          FileSystem fs = FsCache.get(getConf());
          tgtSnapshotMgr = new SnapshotMgr(fs,
                  !options.getIgnoreSnapshotFailures(),
                  options.getSnapshotPrefix(),
                  options.isDryRun());

          Path diffPath = options.getDiffRenameDeletePath();
          // Renames and deletes recorded in the diff file are applied to the target before
          // copying. A missing file, or ignoreDiff, skips this step and the copy uses the listing
          // as it is.
          if (!options.getIgnoreDiff() && diffPath != null &&
                  fs.exists(diffPath)) {
            InputStream is = fs.open(diffPath);
            HashMap<Path, List<DiffInfo>> pathToRenameDeleteDiff =
                    SnapshotDiffGenerator.readFromFile(is);
            if (pathToRenameDeleteDiff != null) {
              LOG.info("Syncing rename and delete diffs to target");
              if (!DistCpSync.sync(pathToRenameDeleteDiff, options, job.getConfiguration())) {
                DistCpUtils.handleSnapshotDiffFailure(options, "Failed to use diff, ");
                distcpSyncFailed = true;
              }
            }
          }
        }
        // Writes a parent directory listing only in rebase mode.
        generateParentListingFile(job.getConfiguration(), options);
        // For example, with diff enabled and not ignored but a failed sync, this is false, and the
        // full copy listing below runs and records its own value.
        usedSnapshotDiff = options.getUseDiff()
                && !options.getIgnoreDiff()
                && !distcpSyncFailed;
        DistCpOptions.addCopyListingSummaryToConf(job.getConfiguration(), options, usedSnapshotDiff);
      }

      // A failed sync in the source-listing branch falls back to a complete listing built here.
      if(!options.getCopyListingOnSource() || (distcpSyncFailed)) {
        // Only run copy-listing if copy listing on source isn't enabled.
        // Or if copy listing on source is enabled and distcp sync failed.
        LOG.info("Running copy-listing");
        generateCopyListing(job);
      }

      // The ownership check is made only when user or group must be preserved, because only then
      // does the job need to change owners.
      if (options.shouldPreserve(DistCpOptions.FileAttribute.USER)
              || options.shouldPreserve(DistCpOptions.FileAttribute.GROUP)) {
        checkChown(options);
      }

      // For cloud copies, the local credential store is uploaded into the meta folder and the
      // provider path is pointed at that copy, so tasks can open it. The store password, taken
      // from the environment, is added to the job credentials.
      if (inputOptions.getCloudUsage() != null) {
        assert inputOptions.getCloudUsage().equals("source")
                || inputOptions.getCloudUsage().equals("target");

        Map<String, String> env = System.getenv();
        String keystoreFile = job.getConfiguration()
                .get(CRED_PROVIDER_PATH);
        String jceksPassword = env.get(SecurityUtils.HADOOP_CREDSTORE_PASSWORD
                .toString());

        if (jceksPassword != null) {
          job.getCredentials().addSecretKey(
                  SecurityUtils.HADOOP_CREDSTORE_PASSWORD,
                  jceksPassword.getBytes());

          String scheme = keystoreFile
                  .startsWith("localbcfks") ? "bcfks" : "jceks";
          String localScheme = "local" + scheme + "://file";
          String credScheme = "cred." + scheme;
          keystoreFile = keystoreFile.replace(localScheme, "file://");
          Path hdfsFile = new Path(metaFolder, credScheme);
          jobFS.copyFromLocalFile(new Path(keystoreFile), hdfsFile);
          // Owner read/write only.
          jobFS.setPermission(hdfsFile, new FsPermission((short) 0600));
          // The URI uses the keystore type as its scheme and "hdfs" as its authority, keeping the
          // uploaded file's path.
          URI newConfig = new URI(scheme, "hdfs", hdfsFile.toUri().getPath(),
                  hdfsFile.toUri().getFragment());
          job.getConfiguration()
                  .set(CRED_PROVIDER_PATH,
                          newConfig.toString());
        } else {
          // Without a password, the provider path is left untouched and nothing is uploaded.
          LOG.warn("no credstore password found");
        }
      }

      /*
       * Submit the job to the cluster.
       */
      job.submit();
      // Set only after a successful submit, so the finally block below deletes the meta folder for
      // any failure up to this point.
      submittedJob = job;
    } catch (Exception e) {
      // A summary with the error is written to the counters file before the exception reaches run.
      JobSummary summary = new JobSummary(inputOptions, e);
      writeSummary(summary);
      throw e;
    } finally {
      // Anything created before a failed submission is removed here; once submitted, the meta
      // folder stays for the running job and is removed by its committer or, for a blocking run,
      // by the shutdown hook.
      if (submittedJob == null) {
        cleanup();
      }
    }

    String jobID = job.getJobID().toString();
    job.getConfiguration().set("distcp.job.id", jobID);
    LOG.info("DistCp job-id: " + jobID);
    // Returns at once for non-blocking runs; otherwise it waits until the job completes.
    checkProgress(job);

    return job;
  }

  /**
   * Only blocking runs poll. Each pass writes a fresh counters summary and logs a report only when
   * the rounded percentages change. After the loop, a final summary is written and submittedJob is
   * cleared, so the shutdown hook will no longer try to kill the finished job.
   */
  private void checkProgress(Job job) throws IOException,
          InterruptedException,
          ClassNotFoundException {
    if (inputOptions.shouldBlock()) {
      String lastReport = null;
      List<String> snapshottedDirs = (srcSnapshotMgr != null) ?
                                      srcSnapshotMgr.getAllSnapshottedDirs() : null;
      while (!job.isComplete()) {
        // We want to produce our own copy of the Hadoop counters.
        JobSummary summary = new JobSummary(job, snapshottedDirs);
        writeSummary(summary);
        // Percentages are rounded to whole numbers, so small progress between polls produces no
        // new log line.
        String report = String.format("map %s reduce %s files %s bytes %s",
                StringUtils.formatPercent(job.mapProgress(), 0),
                StringUtils.formatPercent(job.reduceProgress(), 0),
                StringUtils.formatPercent(summary.getFileProgress() / 100.0F, 0),
                StringUtils.formatPercent(summary.getProgress() / 100.0F, 0));
        if (!report.equals(lastReport)) {
          // For example, a remaining time of 125000 ms is shown as "2 mins 5 secs"; a value of 0
          // or less omits the remaining-time text.
          String timeReport = summary.getRemainingTime() > 0
              ? String.format(" remaining time %d mins %d secs",
              summary.getRemainingTime() / 60000L,
              (summary.getRemainingTime() % 60000L)
                  / 1000L)
              : "";
          String throughputReport = null;
          // Throughput is read as KB/s. For example, 2048 is shown as "2.0 (MB/s)" and 3145728 as
          // "3.0 (GB/s)".
          if (summary.getThroughput() > 1048576) { // 1 << 20
            throughputReport = String
                .format(" throughput %.1f (GB/s)", 
                    summary.getThroughput() / 1048576); // 1 << 20
          } else if (summary.getThroughput() > 1024) { // 1 << 10
            throughputReport = String
                .format(" throughput %.1f (MB/s)", summary.getThroughput() / 1024);
          } else {
            throughputReport = String.format(" throughput %.1f (KB/s)", summary.getThroughput());
          }
          LOG.info(report + throughputReport + timeReport + String.format(" running mappers %d", summary.getRunningMappers()));
          lastReport = report;
        }
        try {
          Thread.sleep(POLL_INTERVAL);
        } catch (InterruptedException e) {
          // The interrupt flag is cleared and polling continues, so an interrupt does not end a
          // blocking wait.
          Thread.interrupted();
        }
      }
      writeSummary(new JobSummary(job, snapshottedDirs));
      // The job has already completed here; waitForCompletion(true) is called with verbose
      // reporting enabled.
      job.waitForCompletion(true);
      submittedJob = null;
    }
  }

  /**
   * Only rebase runs need the parent directory listing. Its path is derived from the sequence file
   * path and stored in the job configuration for the tasks.
   */
  private void generateParentListingFile(Configuration jobConf, DistCpOptions options)
          throws IOException {
    if (!options.getRebase())
      return;

    SimpleCopyListing copyListing = SimpleCopyListing.getSimpleCopyListing(
            jobConf,
            (sourceConf != null) ? sourceConf.getConfiguration() : null);
    copyListing.generateParentPathListing(options, options.getSequenceFilePath(), null);
    jobConf.set(
            "distcp.listing.parent.dir.listing.path",
            CopyListing.getParentDirListingFilePath(options.getSequenceFilePath().toString()));
  }

  /**
   * Builds the copy list in the sequence file. It first decides whether target changes rule out a
   * diff, then tries a diff-based listing, and falls back to a full listing. The final choice is
   * written to the job under the diff switch label.
   */
  private void generateCopyListing(Job job) throws IOException, InterruptedException {
    if(VersionChecker.isContextCdhPre52()) {
      // Diff-based copy is not used on pre-CDH 5.2 clusters.
      options.setUseDiff(false);
    }

    Configuration srcConf =
            (sourceConf != null) ? sourceConf.getConfiguration() : job.getConfiguration();
    // If the target changed since its snapshot, ignoreDiff is set, and generateDiffs is expected
    // to produce no diff in that case.
    if(options.getUseSnapshots() && options.getUseDiff() && !options.getIgnoreDiff()) {
      FileSystem tgtFs = FsCache.get(getConf());
      tgtSnapshotMgr = new SnapshotMgr(tgtFs,
              !options.getIgnoreSnapshotFailures(),
              options.getSnapshotPrefix(),
              options.isDryRun());
      SnapshotDiffGenerator diffGenerator = new SnapshotDiffGenerator(options, tgtSnapshotMgr);
      if(diffGenerator.changesOnTarget(srcConf, getConf())) {
        // If changes on target are detected set ignore diff to true.
        options.setIgnoreDiff(true);
      }
    }

    // initialising this to false because we are generating complete copy list here.
    usedSnapshotDiff = false;
    // Diffs are applied only when the sync of renames and deletes succeeds; a failed sync, a null
    // generator or any exception leaves usedSnapshotDiff false.
    try {
      SnapshotDiffGenerator diffGenerator =
              HdfsCopyListing.generateDiffs(options, srcSnapshotMgr, srcConf);
      // If diff is not null then execute distcp sync.
      if(diffGenerator != null) {
        if(DistCpSync.sync(diffGenerator.getPathToRenameDeleteDiff(), options, job.getConfiguration())) {
          HdfsCopyListing.createInputFileListing(options, job.getConfiguration(), srcConf, srcSnapshotMgr,
                  diffGenerator);
          usedSnapshotDiff = true;
        }
      }
    } catch (Exception e) {
      LOG.info("Failed to use snapshot diff - ", e);
      // If we fail to do incremental copy we should repopulate
      // the list with entire copy.
      usedSnapshotDiff = false;
    }
    // The complete listing replaces the diff listing whenever the diff path was not fully taken.
    if (!usedSnapshotDiff) {
      HdfsCopyListing.runCompleteCopyListing(options, srcSnapshotMgr, srcConf, job.getConfiguration());
    }
    job.getConfiguration().setBoolean(DistCpOptionSwitch.DIFF.getConfigLabel(), usedSnapshotDiff);
  }


  /**
   * Append copy is enabled only when both the job configuration flag and the source file system
   * check pass; it then updates options and the job configuration together.
   */
  private void checkAppendCopySupport(DistCpOptions options, FileSystem srcFs, Job job) {
    if (job.getConfiguration().getBoolean("distcp.enable.append.copy", false)
            && DistCpUtils.checkSourceCdh52(srcFs)) {
      options.setAppend(true);
      job.getConfiguration().setBoolean("distcp.copy.append", true);
    }
    LOG.info("append copy is " + (options.shouldAppend() ? "enabled" : "disabled"));
  }

  /**
   * Checks that the current user can change file owners on the target. It creates a test file in
   * the meta folder and assigns it an owner and group that are not the user. For example, user
   * alice tries "notalice"; a failure means ownership cannot be preserved.
   */
  private void checkChown(DistCpOptions options) throws IOException, InterruptedException {
    if (options.getSkipOwnershipCheck()) {
      LOG.info("The target file system is not HDFS, skip file permission check.");
      return;
    }
    // A target file system that cannot be resolved is reported as invalid input.
    FileSystem targetFS = FsCache.get(options.getTargetPath(), getConf());
    if (targetFS == null) {
      throw new CopyListing.InvalidInputException("Unable to determine FileSystem of destination HDFS");
    }
    Path testFile = new Path(metaFolder, "testChown");

    String user = UserGroupInformation.getCurrentUser().getShortUserName();
    // createNewFile returns false if the file already exists, and that is reported as an error
    // too.
    if (targetFS.createNewFile(testFile)) {
      try {
        String targetUserGroup = "not" + user;
        targetFS.setOwner(testFile, targetUserGroup, targetUserGroup);
      } catch (IOException e) {
        throw new CopyListing.InvalidInputException("User performing the MapReduce job must be a superuser to preserve user and group permissions: " + user);
      } finally {
        // The test file is deleted whether or not the ownership change succeeded.
        targetFS.delete(testFile, false);
      }
    } else {
      // creation of test file failed
      throw new CopyListing.InvalidInputException("Unable to create file while " +
              "checking whether user and group permissions can be preserved: " + testFile);
    }
  }

  /**
   * The summary is written to counters.txt.new in the working directory and then renamed to
   * counters.txt, so readers of counters.txt see only complete writes. Failures are logged, never
   * thrown.
   */
  private void writeSummary(JobSummary summary) {
    File newer = new File("counters.txt.new");
    File older = new File("counters.txt");
    try {
      summary.write(newer);
      if (!newer.renameTo(older)) {
        LOG.error("Rename failed.");
      }
    } catch (IOException e) {
      LOG.error(e);
    }
  }

  /**
   * Builds the job: the input format is chosen by the copy strategy, CopyMapper copies, and a
   * single StatusReducer collects every map's Text status. For example, mapreduce.job.name
   * "nightly" gives the job name "HdfsReplication: nightly".
   */
  private Job createJob() throws IOException, InterruptedException {
    String jobName = "HdfsReplication";
    String userChosenName = getConf().get("mapreduce.job.name");
    if (userChosenName != null)
      jobName += ": " + userChosenName;
    Job job = new Job(getConf());
    job.setJobName(jobName);
    job.setInputFormatClass(DistCpUtils.getStrategy(getConf(), inputOptions));
    job.setJarByClass(CopyMapper.class);
    //InputFormatClass has been set already. Now configure the output format.
    configureOutputFormat(job);

    job.setMapperClass(CopyMapper.class);
    job.setReducerClass(StatusReducer.class);
    // Exactly one reducer, so all status records end up in one output.
    job.setNumReduceTasks(1);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setOutputFormatClass(CopyOutputFormat.class);
    // Speculative map attempts are turned off, so no two attempts copy the same file at the same
    // time.
    job.getConfiguration().set("mapreduce.map.speculative", "false");
    // The number of map tasks comes from the options.
    job.getConfiguration().set("mapreduce.job.maps",
                               String.valueOf(inputOptions.getMaxMaps()));
    if (inputOptions.getSslConfigurationFile() != null) {
      setupSSLConfig(job);
    }
    // Runs after configureOutputFormat, so the log path it rewrites into inputOptions is included
    // in what is copied into the job configuration.
    inputOptions.appendToConf(job.getConfiguration());
    if(sourceConf != null) {
      sourceConf.addToJobConf(job.getConfiguration(), metaFolder);
    }
    return job;
  }

  /**
   * The SSL file name is resolved through the configuration's resource lookup. The file and both
   * stores are shipped to tasks, and the keystore resource keys are set to the bare file name.
   */
  private void setupSSLConfig(Job job) throws IOException {
    Configuration configuration = job.getConfiguration();
    Path sslConfigPath = new Path(configuration.
        getResource(inputOptions.getSslConfigurationFile()).toString());

    addSSLFilesToDistCache(job, sslConfigPath);
    configuration.set("distcp.keystore.resource", sslConfigPath.getName());
    configuration.set("dfs.https.client.keystore.resource", sslConfigPath.getName());
  }

  private void addSSLFilesToDistCache(Job job,
                                      Path sslConfigPath) throws IOException {
    Configuration configuration = job.getConfiguration();
    FileSystem localFS = FileSystem.getLocal(configuration);

    Configuration sslConf = new Configuration(false);
    sslConf.addResource(sslConfigPath);

    Path localStorePath = getLocalStorePath(sslConf, "ssl.client.truststore.location");
    // Store paths are qualified against the local file system. Each cache file is then referenced
    // by its file name only, which is the name the tasks use to find it.
    job.addCacheFile(localStorePath.makeQualified(localFS.getUri(),
        localFS.getWorkingDirectory()).toUri());
    configuration.set("ssl.client.truststore.location", localStorePath.getName());

    localStorePath = getLocalStorePath(sslConf, "ssl.client.keystore.location");
    job.addCacheFile(localStorePath.makeQualified(localFS.getUri(),
        localFS.getWorkingDirectory()).toUri());
    configuration.set("ssl.client.keystore.location", localStorePath.getName());

    job.addCacheFile(sslConfigPath.makeQualified(localFS.getUri(),
        localFS.getWorkingDirectory()).toUri());
  }

  /**
   * Fails when the SSL file leaves a store location unset, naming the key and the SSL file.
   */
  private Path getLocalStorePath(Configuration sslConf, String storeKey) throws IOException {
    if (sslConf.get(storeKey) != null) {
      return new Path(sslConf.get(storeKey));
    } else {
      throw new IOException("Store for " + storeKey + " is not set in "
          + inputOptions.getSslConfigurationFile());
    }
  }

  /**
   * Sets up where the output goes. With atomic commit, the job writes into a work directory and
   * commits into the target; otherwise it writes straight into the target. The log path is then
   * set and written back into inputOptions.
   */
  private void configureOutputFormat(Job job) throws IOException {
    final Configuration configuration = job.getConfiguration();
    Path targetPath = inputOptions.getTargetPath();
    FileSystem targetFS = FsCache.get(targetPath, configuration);
    targetPath = targetPath.makeQualified(targetFS.getUri(),
        targetFS.getWorkingDirectory());

    if (inputOptions.shouldAtomicCommit()) {
      Path workDir = inputOptions.getAtomicWorkPath();
      if (workDir == null) {
        workDir = targetPath.getParent();
      }
      // For example, target /data/out with work dir /data and a random int of 42 gives
      // /data/._WIP_out42; the work directory must be on the same file system as the target.
      workDir = new Path(workDir, WIP_PREFIX + targetPath.getName()
      + rand.nextInt());
      FileSystem workFS = FsCache.get(workDir, configuration);
      if (!DistCpUtils.compareFs(targetFS, workFS)) {
        throw new IllegalArgumentException("Work path " + workDir +
            " and target path " + targetPath + " are in different file system");
      }
      CopyOutputFormat.setWorkingDirectory(job, workDir);
    } else {
      CopyOutputFormat.setWorkingDirectory(job, targetPath);
    }
    CopyOutputFormat.setCommitDirectory(job, targetPath);

    Path logPath = inputOptions.getLogPath();
    if (logPath == null) {
      // By default, job logs go under the meta folder, so they are removed along with it.
      logPath = new Path(metaFolder, "_logs");
    }
    CopyOutputFormat.setOutputPath(job, logPath);
    // The path is read back from the job and stored in inputOptions with only its path part,
    // without scheme or authority.
    logPath = CopyOutputFormat.getOutputPath(job);
    inputOptions.setLogPath(new Path(logPath.toUri().getPath()));
    LOG.info("DistCp job log path: " + logPath);
  }

  /**
   * Inserts the current user's short name into the log and staging paths; under a proxy run, that
   * user is the proxy. For example, /user/PROXY_USER_PLACEHOLDER/logs for bob becomes
   * /user/bob/logs.
   */
  private void updateDirectoryPaths(DistCpOptions inputOptions) throws IOException {
    if(inputOptions.getLogPath() != null) {
      inputOptions.setLogPath(new Path(inputOptions.getLogPath().toString().replace("PROXY_USER_PLACEHOLDER",
              UserGroupInformation.getCurrentUser().getShortUserName())));
    }

    if(inputOptions.getStagingDirPath() != null) {
      inputOptions.setStagingDirPath(new Path(inputOptions.getStagingDirPath().toString()
              .replace("PROXY_USER_PLACEHOLDER",
                      UserGroupInformation.getCurrentUser().getShortUserName())));
    }
  }

  /**
   * Main function of the DistCp program. Parses the input arguments (via OptionsParser),
   * and invokes the DistCp::run() method, via the ToolRunner.
   * @param argv Command-line arguments sent to DistCp.
   */
  public static void main(String argv[]) {
    try {
      DistCp distCp = new DistCp();
      Cleanup cleanup = new Cleanup(distCp);
      // The hook kills a still-running blocking job and deletes the meta folder when the JVM
      // exits, including on Ctrl-C; a submitted non-blocking job keeps its meta folder.
      ShutdownHookManager.get().addShutdownHook(cleanup,
        SHUTDOWN_HOOK_PRIORITY);
      // The exit code returned by run becomes the process status.
      System.exit(ToolRunner.run(DistCpUtils.getDefaultConf(), distCp, argv));
    }
    catch (Exception e) {
      LOG.error("Couldn't complete DistCp operation: ", e);
      // 127 is used for exceptions that escape ToolRunner.run itself.
      System.exit(127);
    }
  }

  /**
   * Closes the source configuration and deletes the meta folder recursively. Clearing both fields
   * makes later calls do nothing, so the finally block in execute and the shutdown hook can both
   * call it. Deletion errors are logged and not thrown.
   */
  private synchronized void cleanup() {
    try {
      if(sourceConf != null) {
        sourceConf.close();
        sourceConf = null;
      }
      if (metaFolder == null) return;
      jobFS.delete(metaFolder, true);
      metaFolder = null;
    } catch (IOException e) {
      LOG.error("Unable to cleanup meta folder: " + metaFolder, e);
    }
  }

  /**
   * Shutdown hook body registered by main; it holds the DistCp instance so it can read
   * submittedJob at exit.
   */
  private static class Cleanup implements Runnable {
    private final DistCp distCp;

    public Cleanup(DistCp distCp) {
      this.distCp = distCp;
    }

    @Override
    public void run() {
      // Only a blocking run whose job is still tracked gets killed; submittedJob is cleared once a
      // blocking wait ends.
      if (distCp.inputOptions != null && distCp.inputOptions.shouldBlock()
          && distCp.submittedJob != null) {
        LOG.warn("Killing submitted job " + distCp.submittedJob.getJobID());
        try {
          distCp.submittedJob.killJob();
        } catch (Exception e) {
          // ignore exceptions as JVM is about to be terminated
          LOG.warn("Failed to kill job.", e);
        }
      }
      // A submitted non-blocking job still runs on its meta folder; its committer removes it.
      if (distCp.inputOptions == null || distCp.inputOptions.shouldBlock()
          || distCp.submittedJob == null) {
        // Runs when the options were never parsed, when the run was blocking, or when nothing was
        // submitted.
        distCp.cleanup();
      }
    }
  }
}
