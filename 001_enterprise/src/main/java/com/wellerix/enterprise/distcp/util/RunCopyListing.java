/*
 * A command-line tool that builds a distcp copy listing of the source files and writes it to a
 * sequence file under a randomly numbered staging folder in the user's home directory. run parses
 * the options and adjusts the target path, then createInputFileListing gathers what the listing
 * needs: the source user (only when security is on), an optional source client config and an
 * optional snapshot manager. It then chooses the listing path and hands everything to
 * GlobbedCopyListing. Any failure prints usage and returns 1, and main exits with 127 if
 * ToolRunner itself throws.
 */
package com.wellerix.enterprise.distcp.util;

import com.wellerix.enterprise.distcp.CopyListing;
import com.wellerix.enterprise.distcp.DistCpOptions;
import com.wellerix.enterprise.distcp.GlobbedCopyListing;
import com.wellerix.enterprise.distcp.OptionsParser;
import com.wellerix.enterprise.distcp.SnapshotMgr;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RunCopyListing extends Configured implements Tool {
  private static final Log LOG = LogFactory.getLog(RunCopyListing.class);

  @Override
  public int run(String[] args) throws Exception {
    try {
      DistCpOptions inputOptions = OptionsParser.parse(args);
      // The target path is adjusted before the options are logged and used, so both the log line
      // and the listing see the adjusted value.
      OptionsParser.updateTargetPath(inputOptions);
      LOG.info("Input Options: " + inputOptions);
      // Only the listing build is timed, not option parsing; dividing by 1000.0f gives fractional
      // seconds, so 2500 ms logs as 2.5.
      long startTime = System.currentTimeMillis();
      Path listingFile = createInputFileListing(inputOptions);
      LOG.info("Done in: (seconds) " + (System.currentTimeMillis() - startTime) / 1000.0f);
      LOG.info("Listing complete: output at: " + listingFile.toUri().getPath());
      return 0;
    } catch (Throwable e) {
      LOG.error("Error running copy listing: ", e);
      System.err.println("Invalid arguments: " + e.getMessage());
      OptionsParser.usage();
      return 1;
    }
  }

  /**
   * Create a listing of input files which will be paralleled copied.
   */
  private Path createInputFileListing(DistCpOptions options) throws IOException, InterruptedException {
    // Resolve the source user's UserGroupInformation before building the listing.
    UserGroupInformation sourceUser = UserGroupInformation.isSecurityEnabled() ? getSourceUser(options) : null;

    // sourceConf stays null when no source conf is given; the snapshot file system then falls back
    // to the tool's own configuration, and GlobbedCopyListing receives null.
    ClientConfig sourceConf = null;
    if (options.getSourceConf() != null){
      // Re-create the source client config if one was specified. The source
      // user is only handed to it when webHdfs is used for the source.
      UserGroupInformation fsUser =
          options.getUseWebHdfsForSource() ? sourceUser : null;
      sourceConf = new ClientConfig(options.getSourceConf(),
          "source",
          options.getUseWebHdfsForSource(),
          fsUser,
          DistCpUtils.isKMSFixSupported(options));
    }

    SnapshotMgr snapshotMgr = null;
    if (options.getUseSnapshots()) {
      FileSystem srcFs  = FsCache.get(
          sourceConf != null ? sourceConf.getConfiguration() : getConf()
      );

      // The second argument is the negation of the ignore-snapshot-failures option, and the
      // dry-run flag is passed through unchanged.
      snapshotMgr = new SnapshotMgr(srcFs, !options.getIgnoreSnapshotFailures(), null, options.isDryRun());
    }

    // The listing path is chosen before the listing object is built because choosing it stores
    // distcp.meta.folder in getConf(), and that same configuration is then passed to
    // GlobbedCopyListing.
    Path fileListingPath = getFileListingPath();
    CopyListing copyListing = new GlobbedCopyListing(
            getConf(),
            sourceConf != null ? sourceConf.getConfiguration() : null,
            snapshotMgr
    );

    copyListing.buildListing(fileListingPath, options);
    return fileListingPath;
  }

  private UserGroupInformation getSourceUser(DistCpOptions options)
      throws IOException {
    // useRealUser is true only when webHdfs is used for the source and isContextCdhPre50 holds; it
    // decides both the proxy wrapping and the real-user swap below.
    boolean useRealUser = options.getUseWebHdfsForSource() &&
        VersionChecker.isContextCdhPre50();
    UserGroupInformation ugi;
    // With a ticket cache, the UGI comes from that cache and the source principal, and it is
    // wrapped as the proxy user unless useRealUser is set.
    if (options.getSourceTicketCache() != null) {
      ugi = Cdh41Utils.getUGIFromTicketCache(options.getSourceTicketCache(), options.getSourcePrincipal());

      if (!useRealUser && options.getProxyUser() != null) {
        ugi = UserGroupInformation.createProxyUser(options.getProxyUser(), ugi);
      }
    } else {
      //use the current's ugi. There should already be credentials in it.
      ugi = UserGroupInformation.getCurrentUser();
      // Without a ticket cache, the current user is kept, or it is replaced by its real user when
      // useRealUser is set and one exists.
      if (useRealUser && ugi.getRealUser() != null) {
        ugi = ugi.getRealUser();
      }
    }
    return ugi;
  }

  private Path getFileListingPath() throws IOException {
    Random rand = new Random();
    FileSystem fs = FsCache.get(getConf());
    // For example, a home directory H and a random value of 42 give H/.cm/distcp-staging/42, and
    // the listing then goes in H/.cm/distcp-staging/42/fileList.seq.
    String metaPath = String.format("%s/.cm/distcp-staging/%d",fs.getHomeDirectory(), Math.abs(rand.nextLong()));
    LOG.info("Meta folder location: "+metaPath);
    // Records the meta folder in the shared configuration so that later code holding the same
    // Configuration can find the staging folder.
    getConf().set("distcp.meta.folder",metaPath);
    Path metaFolder = new Path(metaPath);
    String fileListPathStr = metaFolder+"/fileList.seq";
    Path path = new Path(fileListPathStr);
    // Round-tripping through a URI and normalize() removes "." and ".." segments from the joined
    // path string.
    return new Path(path.toUri().normalize().toString());
  }

  public static void main(String[] args) {
    try {
      RunCopyListing rcl = new RunCopyListing();
      // The process exit code is whatever run returns through ToolRunner: 0 on success, 1 on a
      // handled failure.
      System.exit(ToolRunner.run(DistCpUtils.getDefaultConf(), rcl, args));
    } catch (Exception e) {
      LOG.error("Couldn't complete RunCopyListing operation: ", e);
      System.exit(127);
    }
  }
}
