package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.util.ClientConfig;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FsCache;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HdfsCopyListing extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(HdfsCopyListing.class);
  private SnapshotMgr snapshotMgr;
  public static final String PART_R_LISTING_ERRORS = "part-r-listing-errors";
  private boolean usedSnapshotDiff = false;

  @Override
  public int run(String[] args) throws Exception {
    printJvmConfigs();
    final DistCpOptions inputOptions;

    int returnValue = 0;
    try {
      inputOptions = OptionsParser.parse(args);
      OptionsParser.updateTargetPath(inputOptions);
      LOG.info("Input Options: " + inputOptions);
    } catch (Throwable e) {
      LOG.error("Invalid arguments: ", e);
      System.err.println("Invalid arguments: " + e.getMessage());
      OptionsParser.usage();
      return 1;
    }
    try {
      if (StringUtils.isNotEmpty(inputOptions.getProxyUser())) {
        UserGroupInformation proxy =
            UserGroupInformation.createProxyUser(inputOptions.getProxyUser(),
                UserGroupInformation.getCurrentUser());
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
      returnValue = DistCpUtils.handleException(e);
    }
    return returnValue;
  }

  private void execute(DistCpOptions inputOptions) throws Exception {

    long startTime = System.currentTimeMillis();
    final DistCpOptions options = DistCpOptions.extractSourceFileListing(inputOptions);

    ClientConfig clientConfig = null;
    try {
      // reinit the client config to reflect the newly built sourceFileListing
      clientConfig = new ClientConfig("hadoop-conf", "source", false, UserGroupInformation.getCurrentUser(),
          DistCpUtils.isKMSFixSupported(options));
      Configuration conf = clientConfig.getConfiguration();
      updatePaths(options);

      // should be called before generateFileListing is called
      // so that conf can take effect before copyListing is initiated
      options.appendToConf(conf);
      //we don't clear the acl Xattrs as we allow System related xattrs to traverse
      DistCpUtils.setAclXattrToConf(options, conf);
      // This will create the listing and metadata and copy them to output
      generateFileListing(conf, options);
      generateSummaryFile(conf, options);
      LOG.info("Done in: (seconds) " + (System.currentTimeMillis() - startTime) / 1000.0f);
    } finally {
      if (clientConfig != null) {
        clientConfig.close();
      }
    }
  }

  private void generateSummaryFile(Configuration conf, DistCpOptions options)
      throws IOException {
    CopyListingSummary summary = new CopyListingSummary(conf, options, usedSnapshotDiff);
    DistCpUtils.writeObjectToFile(summary, options.getSummaryFile());
  }

  private void printJvmConfigs() {
    Runtime r = Runtime.getRuntime();
    LOG.info(String
        .format(
            "JVM config: max memory = %s KB, total memory = %s KB, available processors = %s",
            r.maxMemory() / 1024, r.totalMemory() / 1024,
            r.availableProcessors()));
  }

  private void generateFileListing(Configuration conf, DistCpOptions options)
      throws Exception {
    snapshotMgr = null;
    if (options.getUseSnapshots()) {
      FileSystem fileSystem = FsCache.get(conf);
      snapshotMgr = new SnapshotMgr(fileSystem,
          !options.getIgnoreSnapshotFailures(), options.getSnapshotPrefix(), options.isDryRun());
    }
    usedSnapshotDiff = false; // may get updated later.
    // config for accessing source (or local in copy listing generation)
    Configuration srcConf = conf;
    try {
      //generate the diffs if required
      SnapshotDiffGenerator diffGenerator = generateDiffs(options, snapshotMgr, srcConf);

      // create the diff file(s) if required
      if (diffGenerator != null && generateRenameDeleteFile(options, srcConf, diffGenerator)) {
        // create the input standard file listing
        createInputFileListing(options, srcConf, srcConf, snapshotMgr, diffGenerator);
        usedSnapshotDiff = true;
      }
    } catch (Exception e) {
      LOG.info("Failed to use snapshot diff - ", e);
      usedSnapshotDiff = false;
    }

    if (!usedSnapshotDiff) {
      runCompleteCopyListing(options, snapshotMgr, srcConf, srcConf);
    }
  }

  /**
   * Update the sequence file paths and diffRenameDeletePath with correct username.
   *
   * @param options
   * @throws java.io.IOException
   */
  private void updatePaths(DistCpOptions options) throws IOException {
    // file listing path is needs to have the correct username
    options.setSequenceFilePath(new Path(
        options.getSequenceFilePath().toString().replace("PROXY_USER_PLACEHOLDER",
            UserGroupInformation.getCurrentUser().getShortUserName())));

    options.setDiffRenameDeletePath(new Path(
        options.getDiffRenameDeletePath().toString().replace("PROXY_USER_PLACEHOLDER",
            UserGroupInformation.getCurrentUser().getShortUserName())));
  }

  /**
   * Main entry point for the class.
   *
   * @param args arguments
   */
  public static void main(String[] args) {
    try {
      HdfsCopyListing copyListing = new HdfsCopyListing();
      System.exit(ToolRunner.run(DistCpUtils.getDefaultConf(), copyListing, args));
    } catch (Exception e) {
      LOG.error("Couldn't complete HdfsCopyListing operation: ", e);
      System.exit(127);
    }
  }

  public static SnapshotDiffGenerator generateDiffs(final DistCpOptions options,
      final SnapshotMgr snapshotMgr, Configuration srcConf)
      throws IOException, InterruptedException {
    boolean failedToUseDiff = false;
    if (snapshotMgr == null) {
      LOG.info("cannot use snapshot on source file system.");
      failedToUseDiff = true;
    }

    // check if we could try to use snapshot diff on source of distcp
    boolean useSnapshotRootBasedDiff = DistCpUtils.shouldUseSnapshotRootBasedDiff(options);

    if (options.getUseSnapshots() &&
        options.getUseDiff() &&
        !failedToUseDiff &&
        !options.getIgnoreDiff()) {
      LOG.info("Diff is enabled, will try to use snapshot diff to create copy listing");

      List<String> snapshottableDirs = snapshotMgr.getSnapshottableDirs();
      LOG.info("Snapshottable dirs on the source file system: " +
          snapshotMgr.getSnapshottableDirs());

      DistCpOptions optionsSimplePaths = DistCpUtils.convertSrcPathsToSimplePaths(srcConf, options);

      // trying to fix the options to reflect no of slashes
      options.setSourcePaths(optionsSimplePaths.getSourcePaths());
      List<Path> sourcePaths = options.getSourcePaths();
      SequenceFile.Writer errorFileWriter = null;
      Path listingErrorsPath;

      if (options.getRebase()) {
        if (options.getCopyListingOnSource()) {
          listingErrorsPath =
              new Path(options.getDiffRenameDeletePath().getParent(), PART_R_LISTING_ERRORS);
        } else {
          listingErrorsPath =
              new Path(options.getLogPath(), PART_R_LISTING_ERRORS);
        }
        errorFileWriter = getWriterForErrors(listingErrorsPath, srcConf);
      }

      failedToUseDiff = createNewSnapshots(snapshotMgr, snapshottableDirs,
          sourcePaths, errorFileWriter);
      if (failedToUseDiff || options.getIgnoreDiff()) {
        // as incremental copy is not possible
        return null;
      }

      SnapshotDiffGenerator diffGenerator = new SnapshotDiffGenerator(options, snapshotMgr);
      if (diffGenerator.generateDiffs(srcConf, useSnapshotRootBasedDiff)) {
        return diffGenerator;
      }
    }
    return null;
  }

  public static boolean createNewSnapshots(SnapshotMgr snapshotMgr,
      List<String> snapshottableDirs, List<Path> sourcePaths,
      SequenceFile.Writer errorFileWriter) throws IOException {
    boolean failedToUseDiff = false;
    try {
      for (Path sourcePath : sourcePaths) {
        // ancestors should be snapshotable dirs. If not bail out!
        Path snapshotRootPath =
            DistCpUtils.findSnapshottablePath(sourcePath, snapshottableDirs);
        if (snapshotRootPath == null) {
          LOG.warn(sourcePath + " is not under any snapshottable directories");
          failedToUseDiff = true;
          break;
        }
        LOG.info("Found a snapshottable ancestor (or self): " +
            snapshotRootPath);

        try {
          if (snapshotMgr.getSnapshot(sourcePath) == null) {
            if (errorFileWriter != null) {
              errorFileWriter
                  .append(new Text(sourcePath.toUri().getPath()), new Text("Unable to find the path."));
            } else {
              LOG.info("Failed to create snapshot for " + sourcePath);
              failedToUseDiff = true;
              break;
            }
          }
        } catch (RuntimeException e) {
          LOG.info("Failed to create snapshot for " + sourcePath, e);
          failedToUseDiff = true;
          break;
        }
      }
    } finally {
      IOUtils.closeStream(errorFileWriter);
    }
    return failedToUseDiff;
  }

  public static SequenceFile.Writer getWriterForErrors(final Path pathToErrorListing, final
  Configuration conf) throws IOException {
    FileSystem fs = FsCache.get(pathToErrorListing, conf);
    if (fs.exists(pathToErrorListing)) {
      fs.delete(pathToErrorListing, false);
    }
    return SequenceFile
        .createWriter(conf, SequenceFile.Writer.file(pathToErrorListing),
            SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(Text.class),
            SequenceFile.Writer
                .compression(SequenceFile.CompressionType.NONE));
  }

  public static void runCompleteCopyListing(DistCpOptions options,
      SnapshotMgr snapshotMgr, Configuration srcConf, Configuration jobConf)
      throws IOException, InterruptedException {
    // if diff is enabled but couldnt' generated list using diff then bail out!
    if (!options.getUseDiff()) {
      LOG.info("Diff is not enabled, using regular distcp instead");
    } else if (options.getIgnoreDiff()) {
      // if target listing wasn't created or there was a failure then get the diff on target HDFS.
      // if schedule is edited before this run then work on new sourcePaths.
      LOG.info("Ignoring Diff since there are changes on target or there was a failure to get " +
          "diff report on target or the schedule was edited before this run or " +
          "immutable snapshot is not enabled on source HDFS.");
    } else {
      // if none of the above, check if there were certain failures that disable this feature
      // rather than silently switching to the old way of using distcp without diff.
      DistCpUtils.handleSnapshotDiffFailure(options, "Failed to use diff, ");
    }

    createInputFileListing(options, jobConf, srcConf, snapshotMgr);
  }

  private static boolean generateRenameDeleteFile(final DistCpOptions options,
      Configuration srcConf,
      SnapshotDiffGenerator diffGenerator) throws IOException, InterruptedException {
    // diff file contains renames and deletes
    OutputStream fsOut = null;
    try {
      FileSystem fs = FsCache.get(srcConf);
      fsOut = fs.create(options.getDiffRenameDeletePath());
      SnapshotDiffGenerator.writeDiffToFile(fsOut, diffGenerator.getPathToRenameDeleteDiff());
    } catch (Exception e) {
      LOG.error("Unable to write diff file to Hdfs", e);
      return false;
    } finally {
      if (fsOut != null) {
        IOUtils.closeStream(fsOut);
      }
    }
    return true;
  }

  public static void createInputFileListing(DistCpOptions options,
      Configuration jobConf, Configuration srcConf,
      SnapshotMgr snapshotMgr, SnapshotDiffGenerator diffGenerator)
      throws IOException, InterruptedException {
    Path fileListingPath = DistCpUtils.getFileListingPath(options, jobConf);
    String attributesToPreserve = jobConf.get("distcp.preserve.status");

    boolean preserveRawXattrs =
        jobConf.getBoolean("distcp.preserve.rawxattrs", false);

    boolean skipMetaStatusRestore = false;
    // skip the status restoration process if it is not explicitly demanded.
    if (!preserveRawXattrs &&
        (attributesToPreserve == null ||
            attributesToPreserve.isEmpty())) {
      skipMetaStatusRestore = true;
    }

    CopyListing copyListing = new GlobbedCopyListing(jobConf, srcConf,
        snapshotMgr, diffGenerator, DistCpUtils.isCloudSource(jobConf),
        skipMetaStatusRestore);
    copyListing.buildListing(fileListingPath, options);
    LOG.info("Listing complete: output at: " + fileListingPath.toUri().getPath());
  }

  // this is run when the snapshot diff is not used.
  private static void createInputFileListing(DistCpOptions options,
      Configuration jobConf, Configuration srcConf,
      SnapshotMgr snapshotMgr) throws IOException, InterruptedException {
    createInputFileListing(options, jobConf, srcConf, snapshotMgr, null);
  }
}
