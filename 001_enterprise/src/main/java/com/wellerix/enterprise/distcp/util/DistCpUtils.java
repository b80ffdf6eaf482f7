package com.wellerix.enterprise.distcp.util;

import com.wellerix.enterprise.distcp.CopyListing;
import com.wellerix.enterprise.distcp.DelegationTokenRenewer;
import com.wellerix.enterprise.distcp.DiffInfo;
import com.wellerix.enterprise.distcp.DistCpOptionSwitch;
import com.wellerix.enterprise.distcp.DistCpOptions;
import com.wellerix.enterprise.distcp.DistCpOptions.FileAttribute;
import com.wellerix.enterprise.distcp.FileStatusMeta;
import com.wellerix.enterprise.distcp.acllib.AclLibUtils;
import com.wellerix.enterprise.distcp.acllib.CopyListingFileStatus;
import com.wellerix.enterprise.distcp.acllib.DistCpFileStatus;
import com.wellerix.enterprise.distcp.mapred.lib.DynamicInputFormat;
import com.wellerix.enterprise.distcp.shaded.jackson.map.ObjectMapper;
import com.wellerix.enterprise.distcp.shaded.jackson.map.SerializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Static helpers shared by DistCp, the listings, the snapshot tools and the MapReduce tasks.
 */
public class DistCpUtils {
  private static final Log LOG = LogFactory.getLog(DistCpUtils.class);

  /** Exit codes given by handleException. */
  public static final int INVALID_INPUT = 2;
  public static final int DUPLICATE_INPUT = 4;
  public static final int UNKNOWN_ERROR = 5;
  public static final int SNAPSHOT_FAILURE = 6;
  public static final int ACLS_NOT_SUPPORTED = 8;
  public static final int XATTRS_NOT_SUPPORTED = 9;
  public static final int APPEND_NOT_SUPPORTED = 10;

  public static final String DEFAULT_RESOURCE = "enterprise-distcp-default.xml";
  public static final String CLOUD_META_SUFFIX = ".cdh_status_meta";
  private static final String PRESERVE_RAW_XATTRS = "distcp.preserve.rawxattrs";
  private static final int SAMPLE_CHANGES = 10;

  private static final Random rand = new Random();

  /**
   * Thrown when a snapshot or snapshot-diff step failed and such failures are to be raised.
   */
  public static class SnapshotDiffFailureException extends RuntimeException {
    public SnapshotDiffFailureException(String message) {
      super(message);
    }
  }

  // ---- configuration and setup ----

  public static Configuration getDefaultConf() {
    Configuration config = new Configuration();
    config.addResource(DEFAULT_RESOURCE);
    return config;
  }

  /**
   * Logs the exception and maps it, or the first known exception among its causes, to an exit
   * code.
   */
  public static int handleException(Exception e) {
    LOG.error("Exception encountered ", e);
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof CopyListing.InvalidInputException) {
        return INVALID_INPUT;
      } else if (t instanceof CopyListing.DuplicateFileException) {
        return DUPLICATE_INPUT;
      } else if (t instanceof CopyListing.AclsNotSupportedException) {
        return ACLS_NOT_SUPPORTED;
      } else if (t instanceof CopyListing.XAttrsNotSupportedException) {
        return XATTRS_NOT_SUPPORTED;
      } else if (t instanceof CopyListing.AppendCopyNotSupportedException) {
        return APPEND_NOT_SUPPORTED;
      } else if (t instanceof SnapshotDiffFailureException) {
        return SNAPSHOT_FAILURE;
      }
    }
    return UNKNOWN_ERROR;
  }

  /**
   * A new meta folder, $HOME/.cm/distcp-staging/&lt;random&gt; on the default file system, also
   * stored under distcp.meta.folder.
   */
  public static Path createMetaFolderPath(DistCpOptions options, Configuration conf)
      throws IOException {
    FileSystem fs = FsCache.get(conf);
    String metaPath = String.format("%s/.cm/distcp-staging/%d", fs.getHomeDirectory(),
        Math.abs(rand.nextLong()));
    Path metaFolder = new Path(new Path(metaPath).toUri().normalize().toString());
    fs.mkdirs(metaFolder);
    LOG.info("Meta folder location: " + metaFolder);
    conf.set("distcp.meta.folder", metaFolder.toString());
    return metaFolder;
  }

  public static Path getFileListingPath(DistCpOptions options, Configuration conf) {
    if (options.getSequenceFilePath() != null) {
      return options.getSequenceFilePath();
    }
    return new Path(conf.get("distcp.meta.folder"), "fileList.seq");
  }

  public static void disableHdfsFsCaching(Configuration conf) {
    conf.setBoolean("fs.hdfs.impl.disable.cache", true);
  }

  public static void disableViewFsCaching(Configuration conf) {
    conf.setBoolean("fs.viewfs.impl.disable.cache", true);
  }

  /**
   * Disables the Hadoop file system caches and marks the configuration with an FsCache identity;
   * a null configuration is left alone.
   */
  public static void disableFsCaching(Configuration conf, String fsUniqueId) {
    if (conf == null) {
      return;
    }
    disableHdfsFsCaching(conf);
    disableViewFsCaching(conf);
    conf.set(FsCache.FS_UNIQUE_IDENTIFIER, fsUniqueId);
  }

  @SuppressWarnings("rawtypes")
  public static Class<? extends InputFormat> getStrategy(Configuration conf,
      DistCpOptions options) {
    return DynamicInputFormat.class;
  }

  public static boolean compareFs(FileSystem srcFs, FileSystem destFs) {
    return FileUtil.compareFs(srcFs, destFs);
  }

  /**
   * Writes the object as indented JSON to a local file, with the relocated Jackson 1 mapper whose
   * annotations the summary classes carry.
   */
  public static void writeObjectToFile(Object object, String file) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    mapper.writeValue(new File(file), object);
  }

  /**
   * The lines of a local filters file joined with "\n", as RegexCopyFilter reads them.
   */
  public static String getFilterPatterns(String filtersFile) {
    try {
      List<String> lines = Files.readAllLines(new File(filtersFile).toPath(),
          StandardCharsets.UTF_8);
      return StringUtils.join(lines, "\n");
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to read filters file " + filtersFile, e);
    }
  }

  // ---- users, security and source config ----

  public static UserGroupInformation getSourceUser(DistCpOptions options, String proxyUser)
      throws IOException {
    if (!UserGroupInformation.isSecurityEnabled()) {
      return null;
    }
    return DelegationTokenRenewer.getSourceUser(options.getSourceTicketCache(),
        options.getSourcePrincipal(), proxyUser, options.getUseWebHdfsForSource());
  }

  public static ClientConfig getSourceConf(UserGroupInformation sourceUser,
      DistCpOptions options) throws IOException {
    if (options.getSourceConf() == null) {
      return null;
    }
    boolean webHdfs = options.getUseWebHdfsForSource();
    return new ClientConfig(options.getSourceConf(), "source", webHdfs,
        webHdfs ? sourceUser : null, isKMSFixSupported(options));
  }

  public static UserGroupInformation getUgiForUser(String user) throws IOException {
    UserGroupInformation current = UserGroupInformation.getCurrentUser();
    if (current.getShortUserName().equals(user)) {
      return current;
    }
    return UserGroupInformation.isSecurityEnabled()
        ? UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser())
        : UserGroupInformation.createRemoteUser(user);
  }

  /**
   * True for the source file system of a secure run when the source itself uses simple
   * authentication.
   */
  public static boolean isSourceUnsecure(String securityAuth, String fsIdentifier) {
    return "source".equals(fsIdentifier)
        && (securityAuth == null || "simple".equalsIgnoreCase(securityAuth))
        && UserGroupInformation.isSecurityEnabled();
  }

  public static boolean isSourceAndTargetKerberized(DistCpOptions options) throws IOException {
    if (!UserGroupInformation.isSecurityEnabled()) {
      return false;
    }
    if (options.getSourceConf() == null) {
      return true;
    }
    ClientConfig sourceConf = new ClientConfig(options.getSourceConf(), "source", false, null,
        false);
    try {
      return "kerberos".equalsIgnoreCase(
          sourceConf.getConfiguration().get(FsCache.SECURITY_AUTH));
    } finally {
      sourceConf.close();
    }
  }

  /**
   * Obtains delegation tokens for the target and the source paths and has them renewed. The
   * source tokens go into the job as remote-cluster tokens when there is a job and a separate
   * source config, else to the current user.
   */
  public static void createDelegationTokens(ClientConfig sourceConf, Configuration targetConf,
      UserGroupInformation sourceUser, String proxyUser, DistCpOptions options,
      DelegationTokenRenewer renewer, Job job) throws IOException, InterruptedException {
    UserGroupInformation current = UserGroupInformation.getCurrentUser();

    Credentials targetCreds = job != null ? job.getCredentials() : new Credentials();
    renewer.createDelegationTokens(targetConf, current,
        Collections.singletonList(options.getTargetPath()), targetCreds,
        null, null, proxyUser, false);
    if (job == null) {
      current.addCredentials(targetCreds);
    }

    Configuration srcConf = sourceConf != null ? sourceConf.getConfiguration() : targetConf;
    Credentials sourceCreds = new Credentials();
    renewer.createDelegationTokens(srcConf, sourceUser != null ? sourceUser : current,
        options.getSourcePaths(), sourceCreds, options.getSourceTicketCache(),
        options.getSourcePrincipal(), proxyUser, options.getUseWebHdfsForSource());
    if (job != null && sourceConf != null) {
      SecurityUtils.storeRemoteClusterCredsInJob(job.getCredentials(), sourceCreds);
    } else if (job != null) {
      job.getCredentials().addAll(sourceCreds);
    } else {
      current.addCredentials(sourceCreds);
    }
  }

  /**
   * Whether the source nameservice of a client config is renamed to its alias (see
   * ClientConfig.updateConfig): from version 6.0 on.
   */
  public static boolean isKMSFixSupported(DistCpOptions options) {
    return !VersionChecker.isContextCdhPre60();
  }

  public static boolean isKMSFixSupported(Configuration conf) {
    return !VersionChecker.isContextCdhPre60();
  }

  // ---- paths ----

  /**
   * A copy of the options whose source paths are plain absolute paths without scheme and
   * authority.
   */
  public static DistCpOptions convertSrcPathsToSimplePaths(Configuration conf,
      DistCpOptions options) throws IOException {
    DistCpOptions result = new DistCpOptions(options);
    if (options.getSourcePaths() == null) {
      return result;
    }
    List<Path> simplePaths = new ArrayList<Path>();
    for (Path sourcePath : options.getSourcePaths()) {
      FileSystem fs = FsCache.get(sourcePath, conf);
      simplePaths.add(new Path(fs.makeQualified(sourcePath).toUri().getPath()));
    }
    result.setSourcePaths(simplePaths);
    return result;
  }

  /**
   * The snapshottable directory that is the path or one of its ancestors, or null.
   */
  public static Path findSnapshottablePath(Path path, List<String> snapshottableDirs) {
    if (snapshottableDirs == null) {
      return null;
    }
    String pathStr = path.toUri().getPath();
    String found = null;
    for (String dir : snapshottableDirs) {
      String dirStr = new Path(dir).toUri().getPath();
      if (isPathEqualOrChild(pathStr, dirStr)
          && (found == null || dirStr.length() > found.length())) {
        found = dirStr;
      }
    }
    return found == null ? null : new Path(found);
  }

  /**
   * The child path relative to the root, with a leading "/" ("" when they are equal); for root
   * "/" the child path itself.
   */
  public static String getRelativePath(String root, String child) {
    return "/".equals(root) ? child : child.substring(root.length());
  }

  public static String getRelativePath(Path root, Path child) {
    return getRelativePath(root.toUri().getPath(), child.toUri().getPath());
  }

  /**
   * The child path relative to the root without a leading "/", and "." when both are equal.
   */
  public static String getRelativePathWithoutLeadingSlash(Path root, Path child) {
    String relative = getRelativePath(root, child);
    if (relative.startsWith("/")) {
      relative = relative.substring(1);
    }
    return relative.isEmpty() ? "." : relative;
  }

  public static boolean isRoot(Path root, Path path) {
    return path == null || root.toUri().getPath().equals(path.toUri().getPath());
  }

  /**
   * Where a source lands under the target root: root + source name, or with rebase root + full
   * source path (with a cloud root, the path below that root).
   */
  public static Path getTargetPath(DistCpOptions options, Path rootTargetPath, Path sourcePath) {
    if (options.getCloudRootPath() != null) {
      return new Path(rootTargetPath, getRelativePathWithoutLeadingSlash(
          new Path(options.getCloudRootPath()), sourcePath));
    }
    if (options.getRebase()) {
      String path = sourcePath.toUri().getPath();
      return "/".equals(path) ? rootTargetPath : new Path(rootTargetPath, path.substring(1));
    }
    return new Path(rootTargetPath, sourcePath.getName());
  }

  public static Path getTargetPath(FileSystem sourceFs, DistCpOptions options,
      Path rootTargetPath, Path sourcePath) {
    return getTargetPath(options, rootTargetPath,
        new Path(sourceFs.makeQualified(sourcePath).toUri().getPath()));
  }

  public static boolean isPathEqualOrChild(String path, String parent) {
    String parentStr = parent.endsWith("/") ? parent : parent + "/";
    return path.equals(parent) || (path + "/").equals(parentStr) || path.startsWith(parentStr);
  }

  /**
   * Whether a path component sequence equal to the folder appears in the path or ends it, e.g.
   * ".Trash" in "/data/.Trash/x".
   */
  public static boolean isPathContainsOrEndsWith(String path, String folder) {
    String f = folder.startsWith("/") ? folder : "/" + folder;
    if (f.length() > 1 && f.endsWith("/")) {
      f = f.substring(0, f.length() - 1);
    }
    return path.contains(f + "/") || path.endsWith(f);
  }

  public static Path getResultNonePath(Path targetPath) {
    return new Path(targetPath.toUri().getScheme(), targetPath.toUri().getAuthority(), "/NONE");
  }

  // ---- snapshots, diff and cloud ----

  /**
   * With several sources one diff of the snapshot root serves them all (the reports are cached
   * per root); a single source is diffed from its parent first.
   */
  public static boolean shouldUseSnapshotRootBasedDiff(DistCpOptions options) {
    return options.getSourcePaths() != null && options.getSourcePaths().size() > 1;
  }

  public static void handleSnapshotDiffFailure(DistCpOptions options, String msg) {
    if (options.getRaiseSnapshotDiffFailures()) {
      LOG.error(msg + "failing as snapshot diff failures are raised");
      throw new SnapshotDiffFailureException(msg + "snapshot diff could not be used");
    }
    LOG.warn(msg + "going on with a full copy listing");
  }

  /**
   * Logs a few of the changes and, when a path is given, writes all of them there, one a line.
   */
  public static void writeChangesOnTargetToFile(EnumMap<DiffInfo.DiffType, List<DiffInfo>> diffMap,
      Path path, FileSystem fs) throws IOException {
    for (Map.Entry<DiffInfo.DiffType, List<DiffInfo>> entry : diffMap.entrySet()) {
      List<DiffInfo> diffs = entry.getValue();
      for (int i = 0; i < diffs.size() && i < SAMPLE_CHANGES; i++) {
        LOG.warn("Change on target: " + diffs.get(i));
      }
    }
    if (path == null) {
      return;
    }
    Writer writer = new OutputStreamWriter(fs.create(path, true), StandardCharsets.UTF_8);
    try {
      for (List<DiffInfo> diffs : diffMap.values()) {
        for (DiffInfo diff : diffs) {
          writer.write(diff + "\n");
        }
      }
    } finally {
      IOUtils.closeStream(writer);
    }
  }

  public static boolean isCloudSource(Configuration conf) {
    return "source".equals(conf.get(DistCpOptionSwitch.CLOUD_USAGE.getConfigLabel()));
  }

  public static boolean isCloudTarget(Configuration conf) {
    return "target".equals(conf.get(DistCpOptionSwitch.CLOUD_USAGE.getConfigLabel()));
  }

  /**
   * Rebuilds the status of a file on a cloud store from its &lt;file&gt;.cdh_status_meta side
   * file (the attributes the file had on HDFS). Without a side file the status stays as listed.
   * The result is of the listing's value type.
   */
  public static FileStatus loadFileStatusFromCloudMetaFile(FileSystem fs, FileStatus status,
      com.fasterxml.jackson.databind.ObjectMapper objMapper, Configuration conf)
      throws IOException {
    boolean copyListing = getFileStatusType(conf) == CopyListingFileStatus.class;
    Path metaPath = new Path(status.getPath().toString() + CLOUD_META_SUFFIX);
    if (!fs.exists(metaPath)) {
      return copyListing ? new CopyListingFileStatus(status, status.getPermission()) : status;
    }
    // The side file may carry fields this version does not know.
    objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    FileStatusMeta meta;
    InputStream in = fs.open(metaPath);
    try {
      meta = objMapper.readValue(in, FileStatusMeta.class);
    } finally {
      IOUtils.closeStream(in);
    }
    FsPermission permission = new FsPermission(meta.getPermission());
    FileStatus restored = new FileStatus(meta.getLength(), meta.getIsDir(),
        meta.getBlockReplication(), meta.getBlockSize(), meta.getModificationTime(),
        status.getAccessTime(), permission, meta.getOwner(), meta.getGroup(), status.getPath());
    if (!copyListing) {
      return restored;
    }
    CopyListingFileStatus result = new CopyListingFileStatus(restored, permission);
    if (meta.getVersion() == FileStatusMeta.COPYLISTINGFILESTATUS) {
      AclLibUtils.setAclsXAttrs(result, meta.getAcls(), meta.getXattrs());
    }
    return result;
  }

  // ---- listing, attributes and deletion ----

  private static EnumSet<FileAttribute> getPreservedAttributes(Configuration conf) {
    return unpackAttributes(conf.get(DistCpOptionSwitch.PRESERVE_STATUS.getConfigLabel()));
  }

  /**
   * The listing value for a file: a CopyListingFileStatus with its ACLs and xattrs when those are
   * preserved, else the status itself.
   */
  public static FileStatus getFileStatus(Configuration conf, FileSystem fs, FileStatus status,
      FsPermission permission) throws IOException {
    if (getFileStatusType(conf) != CopyListingFileStatus.class) {
      return status;
    }
    EnumSet<FileAttribute> attributes = getPreservedAttributes(conf);
    return AclLibUtils.toCopyListingFileStatus(fs, status, permission,
        attributes.contains(FileAttribute.ACL), false,
        attributes.contains(FileAttribute.XATTR), conf.getBoolean(PRESERVE_RAW_XATTRS, false));
  }

  public static Class<? extends FileStatus> getFileStatusType(Configuration conf) {
    EnumSet<FileAttribute> attributes = getPreservedAttributes(conf);
    if (attributes.contains(FileAttribute.ACL) || attributes.contains(FileAttribute.XATTR)
        || conf.getBoolean(PRESERVE_RAW_XATTRS, false)) {
      return CopyListingFileStatus.class;
    }
    return FileStatus.class;
  }

  public static FileStatus newFileStatus(Configuration conf) {
    if (conf.getBoolean(DistCpOptionSwitch.USE_DISTCP_FILESTATUS.getConfigLabel(), false)) {
      return new DistCpFileStatus();
    }
    return org.apache.hadoop.util.ReflectionUtils.newInstance(getFileStatusType(conf), null);
  }

  /**
   * Reads the next record into the given status, or into a new one when the file holds another
   * value class; null at the end.
   */
  public static FileStatus getNextFileStatusObject(FileStatus status, SequenceFile.Reader reader,
      Text key) throws IOException {
    if (status == null || status.getClass() != reader.getValueClass()) {
      status = (FileStatus) org.apache.hadoop.util.ReflectionUtils.newInstance(
          reader.getValueClass(), null);
    }
    return reader.next(key, status) ? status : null;
  }

  /**
   * Sorts a listing by key into &lt;listing&gt;_sorted, keeping the file's value class.
   */
  public static Path sortListing(FileSystem fs, Configuration conf, Path sourceListing,
      boolean isCloud, boolean useDistCpFileStatus) throws IOException {
    Class<?> valueClass;
    SequenceFile.Reader reader =
        new SequenceFile.Reader(conf, SequenceFile.Reader.file(sourceListing));
    try {
      valueClass = reader.getValueClass();
    } finally {
      IOUtils.closeStream(reader);
    }
    LOG.info("Sorting " + sourceListing + " of " + valueClass.getSimpleName()
        + " (cloud=" + isCloud + ", useDistCpFileStatus=" + useDistCpFileStatus + ")");
    SequenceFile.Sorter sorter = new SequenceFile.Sorter(fs, Text.class,
        valueClass.asSubclass(org.apache.hadoop.io.Writable.class), conf);
    Path output = new Path(sourceListing.toString() + "_sorted");
    if (fs.exists(output)) {
      fs.delete(output, false);
    }
    sorter.sort(sourceListing, output);
    return output;
  }

  public static EnumSet<FileAttribute> unpackAttributes(String attributes) {
    EnumSet<FileAttribute> result = EnumSet.noneOf(FileAttribute.class);
    if (attributes != null) {
      for (char symbol : attributes.toCharArray()) {
        result.add(FileAttribute.getAttribute(symbol));
      }
    }
    return result;
  }

  /**
   * Gives the target path the source's attributes that are in the set. Block size and checksum
   * type are fixed when a file is written, so they are not touched here.
   */
  public static void preserve(FileSystem targetFS, Path path, FileStatus srcFileStatus,
      EnumSet<FileAttribute> attributes) throws IOException {
    FileStatus targetFileStatus = targetFS.getFileStatus(path);

    if (attributes.contains(FileAttribute.PERMISSION)
        && !srcFileStatus.getPermission().equals(targetFileStatus.getPermission())) {
      targetFS.setPermission(path, srcFileStatus.getPermission());
    }
    if (srcFileStatus instanceof CopyListingFileStatus) {
      if (attributes.contains(FileAttribute.ACL)) {
        AclLibUtils.preserveAcls(srcFileStatus, targetFS, path, targetFileStatus, false);
      }
      // Raw xattrs are in the listing even when XATTR is not preserved.
      if (((CopyListingFileStatus) srcFileStatus).getXAttrs() != null) {
        AclLibUtils.preserveXAttrs(srcFileStatus, targetFS, path, targetFileStatus,
            attributes.contains(FileAttribute.XATTR));
      }
    }
    if (attributes.contains(FileAttribute.REPLICATION) && !targetFileStatus.isDirectory()
        && srcFileStatus.getReplication() != targetFileStatus.getReplication()) {
      targetFS.setReplication(path, srcFileStatus.getReplication());
    }

    String user = null;
    String group = null;
    if (attributes.contains(FileAttribute.USER)
        && !srcFileStatus.getOwner().equals(targetFileStatus.getOwner())) {
      user = srcFileStatus.getOwner();
    }
    if (attributes.contains(FileAttribute.GROUP)
        && !srcFileStatus.getGroup().equals(targetFileStatus.getGroup())) {
      group = srcFileStatus.getGroup();
    }
    if (user != null || group != null) {
      targetFS.setOwner(path, user, group);
    }

    if (attributes.contains(FileAttribute.TIMES)) {
      targetFS.setTimes(path, srcFileStatus.getModificationTime(),
          srcFileStatus.getAccessTime());
    }
  }

  /**
   * With a /.reserved/raw target every source must be under /.reserved/raw too, and both file
   * systems must support xattrs.
   */
  public static void ensureRawXattrSupport(DistCpOptions options, Configuration srcConf,
      Configuration tgtConf) throws IOException {
    if (!options.shouldPreserveRawXattrs() || options.getSourcePaths() == null) {
      return;
    }
    for (Path sourcePath : options.getSourcePaths()) {
      if (!sourcePath.toUri().getPath().startsWith("/.reserved/raw")) {
        throw new CopyListing.InvalidInputException("The source path " + sourcePath
            + " must be in /.reserved/raw when the target path is");
      }
    }
    Path sourcePath = options.getSourcePaths().get(0);
    CdhAclXAttrsUtils.getXAttrs(FsCache.get(sourcePath, srcConf), sourcePath);
    Path targetPath = options.getTargetPath();
    CdhAclXAttrsUtils.getXAttrs(FsCache.get(targetPath, tgtConf), new Path("/"));
  }

  /**
   * Checks that source and target support the ACLs and xattrs that the job preserves; throws
   * AclsNotSupportedException or XAttrsNotSupportedException otherwise.
   */
  public static void checkAclXattrSupport(DistCpOptions options, Configuration srcConf,
      Configuration tgtConf, Configuration jobConf) throws IOException {
    EnumSet<FileAttribute> attributes = getPreservedAttributes(jobConf);
    if (attributes.contains(FileAttribute.ACL)) {
      for (FileSystem fs : getSourceAndTargetFs(options, srcConf, tgtConf)) {
        CdhAclXAttrsUtils.getAclStatus(fs, new Path("/"));
      }
    }
    if (attributes.contains(FileAttribute.XATTR)) {
      for (FileSystem fs : getSourceAndTargetFs(options, srcConf, tgtConf)) {
        CdhAclXAttrsUtils.getXAttrs(fs, new Path("/"));
      }
    }
  }

  private static List<FileSystem> getSourceAndTargetFs(DistCpOptions options,
      Configuration srcConf, Configuration tgtConf) throws IOException {
    List<FileSystem> result = new ArrayList<FileSystem>();
    if (options.getSourcePaths() != null && !options.getSourcePaths().isEmpty()) {
      result.add(FsCache.get(options.getSourcePaths().get(0), srcConf));
    } else {
      result.add(FsCache.get(srcConf));
    }
    result.add(FsCache.get(options.getTargetPath(), tgtConf));
    return result;
  }

  /**
   * Whether ACLs are to be preserved and both sides support them.
   */
  public static boolean checkAclSupport(DistCpOptions options, Configuration srcConf,
      Configuration tgtConf) throws IOException {
    if (!options.shouldPreserve(FileAttribute.ACL)) {
      return false;
    }
    try {
      for (FileSystem fs : getSourceAndTargetFs(options, srcConf, tgtConf)) {
        CdhAclXAttrsUtils.getAclStatus(fs, new Path("/"));
      }
      return true;
    } catch (CopyListing.AclsNotSupportedException e) {
      LOG.warn("ACLs are not supported: " + e.getMessage());
      return false;
    }
  }

  /**
   * Whether xattrs are to be preserved and both sides support them.
   */
  public static boolean checkXAttrSupport(DistCpOptions options, Configuration srcConf,
      Configuration tgtConf) throws IOException {
    if (!options.shouldPreserve(FileAttribute.XATTR)) {
      return false;
    }
    try {
      for (FileSystem fs : getSourceAndTargetFs(options, srcConf, tgtConf)) {
        CdhAclXAttrsUtils.getXAttrs(fs, new Path("/"));
      }
      return true;
    } catch (CopyListing.XAttrsNotSupportedException e) {
      LOG.warn("XAttrs are not supported: " + e.getMessage());
      return false;
    }
  }

  /**
   * For a listing built on the source: drops ACLs from the preserved attributes in the
   * configuration when the source file system does not support them. Xattrs stay, so that system
   * xattrs still travel.
   */
  public static void setAclXattrToConf(DistCpOptions options, Configuration conf)
      throws IOException {
    if (!options.shouldPreserve(FileAttribute.ACL)) {
      return;
    }
    try {
      CdhAclXAttrsUtils.getAclStatus(FsCache.get(conf), new Path("/"));
    } catch (CopyListing.AclsNotSupportedException e) {
      LOG.warn("ACLs are not supported on the source, they are not preserved");
      String label = DistCpOptionSwitch.PRESERVE_STATUS.getConfigLabel();
      conf.set(label, conf.get(label).replace(String.valueOf(FileAttribute.ACL.getSymbol()), ""));
    }
  }

  /**
   * Whether the source supports the append copy (checksums of a file prefix, from 5.2).
   */
  public static boolean checkSourceCdh52(FileSystem srcFs) {
    return !VersionChecker.isContextCdhPre52() && srcFs.getScheme().endsWith("hdfs");
  }

  /**
   * Deletes a target path recursively (on a cloud target also its side file) and reports it as
   * DELETED to the reducer output.
   */
  public static boolean deleteTargetFile(FileSystem fs, Path path, Configuration conf,
      boolean isCloud, TaskInputOutputContext<?, ?, Text, Text> context)
      throws IOException, InterruptedException {
    boolean deleted = fs.delete(path, true);
    if (isCloud) {
      Path metaPath = new Path(path.toString() + CLOUD_META_SUFFIX);
      if (fs.exists(metaPath)) {
        fs.delete(metaPath, false);
      }
    }
    if (deleted) {
      LOG.info("Deleted from target: " + path);
      if (context != null) {
        context.write(new Text(path.toString()), new Text("DELETED:"));
      }
    } else {
      LOG.warn("Unable to delete from target: " + path);
    }
    return deleted;
  }
}
