package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.util.ClientConfig;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FsCache;
import com.google.common.base.Throwables;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Copies one source path, file or directory, to the target path. It then checks the copy and
 * deletes the source once the check passes. Exit codes: 0 on success, 1 for bad arguments, 7 for
 * a missing source when quiet mode is on, and 127 when the copy or size check fails.
 */
public class CopyFile extends Configured implements Tool {
  private static final Log LOG = LogFactory.getLog(CopyFile.class);

  private DistCpOptions options;

  private DelegationTokenRenewer renewerService;

  private UserGroupInformation sourceUser;

  @Override
  public int run(String[] args) throws Exception {
    final DistCpOptions inputOptions;
    int returnValue = 0;
    try {
      inputOptions = OptionsParser.parse(args);
      LOG.info("Input Options: " + inputOptions);
    } catch (Throwable e) {
      LOG.error("Invalid arguments: ", e);
      System.err.println("Invalid arguments: " + e.getMessage());
      OptionsParser.usage();
      return 1;
    }
    try {
      boolean copiedFile = true;
      // With a proxy user set, the whole copy runs as that user, impersonated by the current login
      // user.
      if (StringUtils.isNotEmpty(inputOptions.getProxyUser())) {
        UserGroupInformation proxy = UserGroupInformation.createProxyUser(
                inputOptions.getProxyUser(), UserGroupInformation.getCurrentUser());
        copiedFile = proxy.doAs(new PrivilegedExceptionAction<Boolean>() {
          @Override
          public Boolean run() throws Exception {
            return execute(inputOptions);
          }
        });
      } else {
        copiedFile = execute(inputOptions);
      }
      if (!copiedFile) {
        // 127 means the copy reported false or the target failed the existence or size check.
        returnValue = 127;
      }
    } catch (Exception e) {
      // A missing source gives 7 only when the quiet option is set; every other failure is mapped
      // by handleException.
      if (e instanceof FileNotFoundException &&
          inputOptions.isQuietIfFileNotExist()) {
        returnValue = 7;
      } else {
        returnValue = DistCpUtils.handleException(e);
      }
    }
    return returnValue;
  }

  private boolean execute(final DistCpOptions inputOptions) throws Exception {
    // Done before any target FileSystem is fetched below.
    DistCpUtils.disableFsCaching(getConf(), "target");

    this.options = DistCpOptions.extractSourceFileListing(inputOptions);

    Configuration srcConf = getSourceConfiguration(options);
    // Only the first source path is copied.
    Path srcPath = options.getSourcePaths().get(0);

    FileSystem srcFs = FsCache.get(srcConf);
    final FileStatus srcFileStatus = srcFs.getFileStatus(srcPath);

    // Open the source for read; just opening, not reading.
    // We just do this to ensure that errors are logged on the source
    // straight away.
    openSourcePath(srcFs, srcFileStatus);

    FileSystem tgtFs = FsCache.get(getConf());
    // deleteSource is false and overwrite is true. The source is removed separately below so that
    // a failed delete does not fail the copy.
    boolean copiedFile = FileUtil.copy(srcFs, srcPath, tgtFs,
        options.getTargetPath(), false, true, getConf());
    if (!copiedFile) {
      LOG.error("HDFS copy() is NOT successful.");
      return copiedFile;
    }
    // The source is deleted only once the copy passed the size check. Deletion failure is only
    // logged; the result depends on the size check alone.
    boolean verified = verifyFileSize(srcFileStatus, tgtFs);
    try {
      if (verified) {
        srcFs.delete(srcPath, true);
      }
    } catch (Exception e) {
      LOG.warn("Temporary data at: " + srcPath.toString() + " was not deleted." +
               " Please delete it manually.", e);
    }
    return verified;
  }

  /**
   * Directories pass if the target exists; files must also match in length, checked on the file
   * inside the target when the target is a directory. A missing target always fails.
   */
  private boolean verifyFileSize(FileStatus srcFileStatus, FileSystem tgtFs)
      throws IOException{
    if (tgtFs.exists(options.getTargetPath())) {
      if(srcFileStatus.isFile()) {
        FileStatus tgtFileStatus = tgtFs.getFileStatus(options.getTargetPath());
        if (tgtFileStatus.isDirectory()) {
          // FileUtil.copy put the file inside the existing target directory.
          tgtFileStatus = tgtFs.getFileStatus(
              new Path(options.getTargetPath(), srcFileStatus.getPath().getName()));
        }
        boolean fileLenMatch = srcFileStatus.getLen() == tgtFileStatus.getLen();
        if(!fileLenMatch) {
          LOG.error("target file size is not the same as source file size after HDFS copy()");
        }
        return fileLenMatch;
      }
      else return true;
    } else {
      LOG.error("HDFS copy() is successful, but target file is not present at destination.");
    }
    return false;
  }

  /**
   * Walks directories recursively and opens each file once, closing it straight away. Files are
   * opened only when sourceUser is set. Failures are rethrown unchecked via Throwables.propagate.
   */
  private void openSourcePath(final FileSystem srcFs,
                              final FileStatus srcFileStatus)
      throws FileNotFoundException, IOException {
    if (!srcFileStatus.isDirectory()) {
      InputStream in = null;
      try {
        if (sourceUser != null) {
          in = sourceUser.doAs(new PrivilegedExceptionAction<InputStream>() {
            @Override
            public InputStream run() throws IOException {
              return srcFs.open(srcFileStatus.getPath());
            }
          });
        }
        LOG.info("Opened source file");
      } catch (Exception e) {
        LOG.error("Unable to open source file", e);
        Throwables.propagate(e);
      } finally {
        if (in != null) {
          IOUtils.closeStream(in);
        }
      }
    } else {
      FileStatus[] contents = srcFs.listStatus(srcFileStatus.getPath());
      // A null listing is treated as an empty directory.
      if (contents != null) {
        for (FileStatus fs : contents) {
          openSourcePath(srcFs, fs);
        }
      }
    }
  }

  /**
   * Sets sourceUser as a side effect, so it must run before openSourcePath. Falls back to the job
   * configuration when there is no source ClientConfig.
   */
  private Configuration getSourceConfiguration(DistCpOptions options)
      throws InterruptedException, Exception {
    sourceUser = DistCpUtils.getSourceUser(options,
        options.getSourceProxyUser());

    ClientConfig sourceConf = DistCpUtils.getSourceConf(sourceUser, options);
    Configuration srcConf = (sourceConf == null) ?
        getConf() : sourceConf.getConfiguration();

    // Delegation tokens and their renewer are created only when both source and target use
    // Kerberos.
    if (DistCpUtils.isSourceAndTargetKerberized(options)) {
      renewerService = new DelegationTokenRenewer();
      DistCpUtils.createDelegationTokens(sourceConf, getConf(), sourceUser,
          options.getSourceProxyUser(), options, renewerService, null);
    }
    return srcConf;
  }

  public static void main(String argv[]) {
    try {
      CopyFile copyFile = new CopyFile();
      System.exit(ToolRunner.run(DistCpUtils.getDefaultConf(), copyFile, argv));
    } catch (Exception e) {
      LOG.error("Couldn't complete CopyFile operation: ", e);
      // Failures outside run() also exit with 127.
      System.exit(127);
    }
  }

}
