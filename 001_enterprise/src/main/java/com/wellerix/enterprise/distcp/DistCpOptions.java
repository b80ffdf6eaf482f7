/*
 * Holds the settings of one copy run in mutable fields with defaults and moves them into a Hadoop
 * Configuration through appendToConf. That method writes flags only when true, except blocking and
 * the map count, writes strings, paths and the schedule id only when not null, and packs the
 * preserve set into a letter string. The inputs come either from a list of source paths or from a
 * source file listing; extractSourceFileListing turns the second into the first by reading the
 * listing into a copy. The copy constructor duplicates the path list and preserve set, so code
 * that rewrites the sources, as GlobbedCopyListing does, leaves the caller's options unchanged.
 * addCopyListingSummaryToConf instead fills in the listing counts from a JSON summary of a listing
 * built on the source.
 */
package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.shaded.jackson.map.DeserializationConfig;
import com.wellerix.enterprise.distcp.shaded.jackson.map.ObjectMapper;
import com.wellerix.enterprise.distcp.util.DistCpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * The options of a DistCp run, as parsed by OptionsParser. Also used by the listing, snapshot and
 * pre-check tools.
 */
public class DistCpOptions {

  /**
   * Default for maxMaps until setMaxMaps is called.
   */
  public static final int MAX_MAPS = 20;

  /**
   * File attributes that can be preserved, each with its letter for the -p switch.
   */
  public static enum FileAttribute {
    /**
     * getSymbol is the lowercase first letter of the name, giving r, b, u, g, p, c, a, x, t, and
     * these must stay distinct for getAttribute to map a letter back. EnumSet iterates in this
     * declaration order, so packAttributes emits letters in this order too.
     */
    REPLICATION, BLOCKSIZE, USER, GROUP, PERMISSION, CHECKSUMTYPE, ACL, XATTR, TIMES;

    public char getSymbol() {
      return Character.toLowerCase(name().charAt(0));
    }

    /**
     * The letter is compared in lower case, so 'U' and 'u' both give USER; a letter with no
     * attribute, such as 'z', throws IllegalArgumentException after a linear scan.
     */
    public static FileAttribute getAttribute(char symbol) {
      for (FileAttribute attribute : values()) {
        if (attribute.getSymbol() == Character.toLowerCase(symbol)) {
          return attribute;
        }
      }
      throw new IllegalArgumentException("No attribute for " + symbol);
    }
  }

  /**
   * Each constructor sets only one of sourcePaths and sourceFileListing; the other stays null
   * until setSourcePaths or extractSourceFileListing fills in the paths.
   */
  private List<Path> sourcePaths;
  private String sourceFileListing;
  private Path targetPath;

  /**
   * Starts empty, so no attribute is kept and appendToConf writes no PRESERVE_STATUS key unless
   * preserve is called; there is no setter, so the set is never null.
   */
  private EnumSet<FileAttribute> preserveStatus = EnumSet.noneOf(FileAttribute.class);
  private boolean deleteMissing = false;
  private int maxMaps = MAX_MAPS;
  private boolean blocking = true;
  private boolean atomicCommit = false;
  private Path atomicWorkPath;
  private Path logPath;
  private String sslConfigurationFile;
  private boolean append = false;
  private boolean dryRun = false;

  private boolean useSnapshots = false;
  private boolean useDiff = false;
  private boolean ignoreDiff = false;
  private String snapshotPrefix;
  private boolean copyListingOnSource = false;
  private Path sequenceFilePath;
  private Path diffRenameDeletePath;
  private String summaryFile;
  private boolean rebase = false;
  /**
   * A boxed Long, so null can mean unset and setIfNotNull skips it.
   */
  private Long scheduleId;
  private Path stagingDirPath;
  private boolean skipDefaultJobStagingDir = false;
  private boolean skipOwnershipCheck = false;
  private boolean useDistCpFileStatus = false;
  private String cloudUsage;
  private String cloudRootPath;
  private String filtersFile;
  private String sourceConf;
  private String sourcePrincipal;
  private String sourceTicketCache;
  private String proxyUser;
  private String sourceProxyUser;
  private boolean useWebHdfsForSource = false;
  private boolean quietIfFileNotExist = false;
  private boolean raiseSnapshotDiffFailures = false;
  private boolean ignoreSnapshotFailures = false;

  /**
   * The list is stored as given, not copied, so later changes the caller makes to it show up here.
   */
  public DistCpOptions(List<Path> sourcePaths, Path targetPath) {
    this.sourcePaths = sourcePaths;
    this.targetPath = targetPath;
  }

  public DistCpOptions(String sourceFileListing, Path targetPath) {
    this.sourceFileListing = sourceFileListing;
    this.targetPath = targetPath;
  }

  /**
   * A full copy; the source path list is copied too, so the copy can change it alone.
   */
  public DistCpOptions(DistCpOptions that) {
    // Copies the list itself, not the paths in it, so setSourcePaths or list edits on either
    // object stay separate; a null list stays null.
    this.sourcePaths = that.sourcePaths == null ? null : new ArrayList<Path>(that.sourcePaths);
    this.sourceFileListing = that.sourceFileListing;
    this.targetPath = that.targetPath;
    // The argument is statically an EnumSet, so the EnumSet overload of copyOf runs, and it copies
    // an empty set without error.
    this.preserveStatus = EnumSet.copyOf(that.preserveStatus);
    this.deleteMissing = that.deleteMissing;
    this.maxMaps = that.maxMaps;
    this.blocking = that.blocking;
    this.atomicCommit = that.atomicCommit;
    this.atomicWorkPath = that.atomicWorkPath;
    this.logPath = that.logPath;
    this.sslConfigurationFile = that.sslConfigurationFile;
    this.append = that.append;
    this.dryRun = that.dryRun;
    this.useSnapshots = that.useSnapshots;
    this.useDiff = that.useDiff;
    this.ignoreDiff = that.ignoreDiff;
    this.snapshotPrefix = that.snapshotPrefix;
    this.copyListingOnSource = that.copyListingOnSource;
    this.sequenceFilePath = that.sequenceFilePath;
    this.diffRenameDeletePath = that.diffRenameDeletePath;
    this.summaryFile = that.summaryFile;
    this.rebase = that.rebase;
    this.scheduleId = that.scheduleId;
    this.stagingDirPath = that.stagingDirPath;
    this.skipDefaultJobStagingDir = that.skipDefaultJobStagingDir;
    this.skipOwnershipCheck = that.skipOwnershipCheck;
    this.useDistCpFileStatus = that.useDistCpFileStatus;
    this.cloudUsage = that.cloudUsage;
    this.cloudRootPath = that.cloudRootPath;
    this.filtersFile = that.filtersFile;
    this.sourceConf = that.sourceConf;
    this.sourcePrincipal = that.sourcePrincipal;
    this.sourceTicketCache = that.sourceTicketCache;
    this.proxyUser = that.proxyUser;
    this.sourceProxyUser = that.sourceProxyUser;
    this.useWebHdfsForSource = that.useWebHdfsForSource;
    this.quietIfFileNotExist = that.quietIfFileNotExist;
    this.raiseSnapshotDiffFailures = that.raiseSnapshotDiffFailures;
    this.ignoreSnapshotFailures = that.ignoreSnapshotFailures;
  }

  /**
   * With a source file listing, returns a copy whose source paths are the listed ones; otherwise
   * the options themselves.
   */
  public static DistCpOptions extractSourceFileListing(DistCpOptions options) throws IOException {
    // With no listing file the same object is returned, not a copy, so changes made to the result
    // also change the caller's options.
    if (options.getSourceFileListing() == null) {
      return options;
    }
    // Works on a copy so the caller's options keep their null source path list.
    DistCpOptions result = new DistCpOptions(options);
    // The listing name stays set in the copy, so appendToConf on the result still writes
    // SOURCE_FILE_LISTING alongside the fetched paths.
    result.setSourcePaths(CopyListing.fetchFileList(options.getSourceFileListing()));
    return result;
  }

  /**
   * Puts the counts of a listing built on the source (read from its summary file) into the job
   * configuration, as buildListing would have.
   */
  public static void addCopyListingSummaryToConf(Configuration conf, DistCpOptions options,
      boolean usedSnapshotDiff) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    // Unknown properties are ignored, so a summary JSON with more fields than CopyListingSummary
    // declares still reads.
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // The summary file and the sequence file path must both be set: new File(null) and toString on
    // a null path each throw NullPointerException.
    CopyListingSummary summary =
        mapper.readValue(new File(options.getSummaryFile()), CopyListingSummary.class);
    // These keys are literal strings, not switch labels, so they must match what the job reads
    // elsewhere.
    conf.setLong("mapred.number.of.files", summary.getTotalFiles());
    conf.setLong("mapred.number.of.records", summary.getTotalRecords());
    conf.setLong("mapred.total.bytes.expected", summary.getTotalBytes());
    conf.set("distcp.listing.file.path", options.getSequenceFilePath().toString());
    // Writes DIFF as either true or false, unlike appendToConf, which only ever sets it to true;
    // when called after appendToConf, this call decides the final value.
    conf.setBoolean(DistCpOptionSwitch.DIFF.getConfigLabel(), usedSnapshotDiff);
  }

  /**
   * Writes the options into the configuration, each under its switch's label.
   */
  public void appendToConf(Configuration conf) {
    // setIfTrue never writes false, so a key already true in the passed Configuration stays true
    // even if the option is off here.
    setIfTrue(conf, DistCpOptionSwitch.DELETE_MISSING, deleteMissing);
    setIfTrue(conf, DistCpOptionSwitch.ATOMIC_COMMIT, atomicCommit);
    setIfTrue(conf, DistCpOptionSwitch.APPEND, append);
    setIfTrue(conf, DistCpOptionSwitch.DRY_RUN, dryRun);
    setIfTrue(conf, DistCpOptionSwitch.USE_SNAPSHOTS, useSnapshots);
    setIfTrue(conf, DistCpOptionSwitch.DIFF, useDiff);
    setIfTrue(conf, DistCpOptionSwitch.IGNORE_DIFF, ignoreDiff);
    setIfTrue(conf, DistCpOptionSwitch.COPY_LISTING_ON_SOURCE, copyListingOnSource);
    setIfTrue(conf, DistCpOptionSwitch.REBASE, rebase);
    setIfTrue(conf, DistCpOptionSwitch.SKIP_DEFAULT_STAGING_DIR, skipDefaultJobStagingDir);
    setIfTrue(conf, DistCpOptionSwitch.SKIP_OWNERSHIP_CHECK, skipOwnershipCheck);
    setIfTrue(conf, DistCpOptionSwitch.USE_DISTCP_FILESTATUS, useDistCpFileStatus);
    setIfTrue(conf, DistCpOptionSwitch.USE_WEBHDFS_FOR_SOURCE, useWebHdfsForSource);
    setIfTrue(conf, DistCpOptionSwitch.QUIET_IF_FILE_NOT_EXIST, quietIfFileNotExist);
    setIfTrue(conf, DistCpOptionSwitch.RAISE_SNAPSHOT_DIFF_FAILURES, raiseSnapshotDiffFailures);
    setIfTrue(conf, DistCpOptionSwitch.IGNORE_SNAPSHOT_FAILURES, ignoreSnapshotFailures);
    // Blocking and the map count are written on every call, even at their defaults, so readers
    // always find them.
    conf.setBoolean(DistCpOptionSwitch.BLOCKING.getConfigLabel(), blocking);
    conf.setInt(DistCpOptionSwitch.MAX_MAPS.getConfigLabel(), maxMaps);
    // The raw xattrs flag has no switch: it follows from a /.reserved/raw target.
    if (shouldPreserveRawXattrs()) {
      conf.setBoolean("distcp.preserve.rawxattrs", true);
    }
    if (!preserveStatus.isEmpty()) {
      // Skipped when the set is empty, so readers see the key absent rather than an empty string.
      conf.set(DistCpOptionSwitch.PRESERVE_STATUS.getConfigLabel(), packAttributes());
    }
    if (filtersFile != null) {
      // The filters file is read here, while the configuration is built, and its patterns are
      // stored in place of the file name.
      conf.set(DistCpOptionSwitch.FILTERS.getConfigLabel(),
          DistCpUtils.getFilterPatterns(filtersFile));
    }
    setIfNotNull(conf, DistCpOptionSwitch.WORK_PATH, atomicWorkPath);
    setIfNotNull(conf, DistCpOptionSwitch.LOG_PATH, logPath);
    setIfNotNull(conf, DistCpOptionSwitch.SOURCE_FILE_LISTING, sourceFileListing);
    setIfNotNull(conf, DistCpOptionSwitch.SSL_CONF, sslConfigurationFile);
    setIfNotNull(conf, DistCpOptionSwitch.SNAPSHOT_PREFIX, snapshotPrefix);
    setIfNotNull(conf, DistCpOptionSwitch.SEQUENCE_FILE_PATH, sequenceFilePath);
    setIfNotNull(conf, DistCpOptionSwitch.DIFF_RENAME_DELETE_PATH, diffRenameDeletePath);
    setIfNotNull(conf, DistCpOptionSwitch.SUMMARY_FILE, summaryFile);
    // The schedule id is written as its decimal string, and paths as their string form, through
    // setIfNotNull.
    setIfNotNull(conf, DistCpOptionSwitch.SCHEDULE_ID, scheduleId);
    setIfNotNull(conf, DistCpOptionSwitch.STAGING_DIR, stagingDirPath);
    setIfNotNull(conf, DistCpOptionSwitch.CLOUD_USAGE, cloudUsage);
    setIfNotNull(conf, DistCpOptionSwitch.CLOUD_ROOT_PATH, cloudRootPath);
    setIfNotNull(conf, DistCpOptionSwitch.SOURCE_CONF, sourceConf);
    setIfNotNull(conf, DistCpOptionSwitch.SOURCE_PRINCIPAL, sourcePrincipal);
    setIfNotNull(conf, DistCpOptionSwitch.SOURCE_TICKET_CACHE, sourceTicketCache);
    setIfNotNull(conf, DistCpOptionSwitch.PROXY_USER, proxyUser);
    setIfNotNull(conf, DistCpOptionSwitch.SOURCE_PROXY_USER, sourceProxyUser);
  }

  private static void setIfTrue(Configuration conf, DistCpOptionSwitch option, boolean value) {
    if (value) {
      conf.setBoolean(option.getConfigLabel(), true);
    }
  }

  /**
   * Stores value.toString(), so any non-null object works, including a Path, a Long or a String.
   */
  private static void setIfNotNull(Configuration conf, DistCpOptionSwitch option, Object value) {
    if (value != null) {
      conf.set(option.getConfigLabel(), value.toString());
    }
  }

  /**
   * The letters of the attributes to preserve, e.g. "ugp"; DistCpUtils.unpackAttributes reverses
   * it.
   */
  public String packAttributes() {
    // Letters follow declaration order, not the order preserve was called in: preserve(GROUP) then
    // preserve(USER) packs to "ug".
    StringBuilder buffer = new StringBuilder();
    for (FileAttribute attribute : preserveStatus) {
      buffer.append(attribute.getSymbol());
    }
    return buffer.toString();
  }

  public boolean shouldPreserve(FileAttribute attribute) {
    return preserveStatus.contains(attribute);
  }

  public void preserve(FileAttribute attribute) {
    // Adding an attribute already present changes nothing, since the preserve set holds each
    // attribute at most once.
    preserveStatus.add(attribute);
  }

  /**
   * Raw xattrs are kept when the target lies under /.reserved/raw.
   */
  public boolean shouldPreserveRawXattrs() {
    // Only the path part of the URI is checked, so the scheme and authority don't matter; a null
    // target gives false.
    return targetPath != null && targetPath.toUri().getPath().startsWith("/.reserved/raw");
  }

  public List<Path> getSourcePaths() { return sourcePaths; }
  public void setSourcePaths(List<Path> sourcePaths) { this.sourcePaths = sourcePaths; }
  public String getSourceFileListing() { return sourceFileListing; }
  public Path getTargetPath() { return targetPath; }
  public void setTargetPath(Path targetPath) { this.targetPath = targetPath; }
  public void setDeleteMissing(boolean deleteMissing) { this.deleteMissing = deleteMissing; }
  public int getMaxMaps() { return maxMaps; }
  /**
   * Values below 1 are clamped: 0 and -5 both become 1, while 100 is kept, since there is no upper
   * bound here.
   */
  public void setMaxMaps(int maxMaps) { this.maxMaps = Math.max(maxMaps, 1); }
  public boolean shouldBlock() { return blocking; }
  public void setBlocking(boolean blocking) { this.blocking = blocking; }
  public boolean shouldAtomicCommit() { return atomicCommit; }
  public void setAtomicCommit(boolean atomicCommit) { this.atomicCommit = atomicCommit; }
  public Path getAtomicWorkPath() { return atomicWorkPath; }
  public void setAtomicWorkPath(Path atomicWorkPath) { this.atomicWorkPath = atomicWorkPath; }
  public Path getLogPath() { return logPath; }
  public void setLogPath(Path logPath) { this.logPath = logPath; }
  public String getSslConfigurationFile() { return sslConfigurationFile; }
  public void setSslConfigurationFile(String file) { this.sslConfigurationFile = file; }
  public boolean shouldAppend() { return append; }
  public void setAppend(boolean append) { this.append = append; }
  public boolean isDryRun() { return dryRun; }
  public void setDryRun(boolean dryRun) { this.dryRun = dryRun; }
  public boolean getUseSnapshots() { return useSnapshots; }
  public void setUseSnapshots(boolean useSnapshots) { this.useSnapshots = useSnapshots; }
  public boolean getUseDiff() { return useDiff; }
  public void setUseDiff(boolean useDiff) { this.useDiff = useDiff; }
  public boolean getIgnoreDiff() { return ignoreDiff; }
  public void setIgnoreDiff(boolean ignoreDiff) { this.ignoreDiff = ignoreDiff; }
  public String getSnapshotPrefix() { return snapshotPrefix; }
  public void setSnapshotPrefix(String snapshotPrefix) { this.snapshotPrefix = snapshotPrefix; }
  public boolean getCopyListingOnSource() { return copyListingOnSource; }
  public void setCopyListingOnSource(boolean value) { this.copyListingOnSource = value; }
  public Path getSequenceFilePath() { return sequenceFilePath; }
  public void setSequenceFilePath(Path sequenceFilePath) { this.sequenceFilePath = sequenceFilePath; }
  public Path getDiffRenameDeletePath() { return diffRenameDeletePath; }
  public void setDiffRenameDeletePath(Path path) { this.diffRenameDeletePath = path; }
  public String getSummaryFile() { return summaryFile; }
  public void setSummaryFile(String summaryFile) { this.summaryFile = summaryFile; }
  public boolean getRebase() { return rebase; }
  public void setRebase(boolean rebase) { this.rebase = rebase; }
  public Long getScheduleId() { return scheduleId; }
  public void setScheduleId(Long scheduleId) { this.scheduleId = scheduleId; }
  public Path getStagingDirPath() { return stagingDirPath; }
  public void setStagingDirPath(Path stagingDirPath) { this.stagingDirPath = stagingDirPath; }
  public boolean getSkipDefaultJobStagingDir() { return skipDefaultJobStagingDir; }
  public void setSkipDefaultJobStagingDir(boolean value) { this.skipDefaultJobStagingDir = value; }
  public boolean getSkipOwnershipCheck() { return skipOwnershipCheck; }
  public void setSkipOwnershipCheck(boolean value) { this.skipOwnershipCheck = value; }
  public boolean getUseDistCpFileStatus() { return useDistCpFileStatus; }
  public void setUseDistCpFileStatus(boolean value) { this.useDistCpFileStatus = value; }
  public String getCloudUsage() { return cloudUsage; }
  public void setCloudUsage(String cloudUsage) { this.cloudUsage = cloudUsage; }
  public String getCloudRootPath() { return cloudRootPath; }
  public void setCloudRootPath(String cloudRootPath) { this.cloudRootPath = cloudRootPath; }
  public String getFiltersFile() { return filtersFile; }
  public void setFiltersFile(String filtersFile) { this.filtersFile = filtersFile; }
  public String getSourceConf() { return sourceConf; }
  public void setSourceConf(String sourceConf) { this.sourceConf = sourceConf; }
  public String getSourcePrincipal() { return sourcePrincipal; }
  public void setSourcePrincipal(String sourcePrincipal) { this.sourcePrincipal = sourcePrincipal; }
  public String getSourceTicketCache() { return sourceTicketCache; }
  public void setSourceTicketCache(String ticketCache) { this.sourceTicketCache = ticketCache; }
  public String getProxyUser() { return proxyUser; }
  public void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }
  public String getSourceProxyUser() { return sourceProxyUser; }
  public void setSourceProxyUser(String sourceProxyUser) { this.sourceProxyUser = sourceProxyUser; }
  public boolean getUseWebHdfsForSource() { return useWebHdfsForSource; }
  public void setUseWebHdfsForSource(boolean value) { this.useWebHdfsForSource = value; }
  public boolean isQuietIfFileNotExist() { return quietIfFileNotExist; }
  public void setQuietIfFileNotExist(boolean value) { this.quietIfFileNotExist = value; }
  public boolean getRaiseSnapshotDiffFailures() { return raiseSnapshotDiffFailures; }
  public void setRaiseSnapshotDiffFailures(boolean value) { this.raiseSnapshotDiffFailures = value; }
  public boolean getIgnoreSnapshotFailures() { return ignoreSnapshotFailures; }
  public void setIgnoreSnapshotFailures(boolean value) { this.ignoreSnapshotFailures = value; }

  @Override
  public String toString() {
    // Quoted fields print as 'null' when unset, for example snapshotPrefix='null'; the path list
    // prints through the list's own toString.
    return "DistCpOptions{sourcePaths=" + sourcePaths
        + ", sourceFileListing='" + sourceFileListing + '\''
        + ", targetPath=" + targetPath
        + ", preserveStatus=" + preserveStatus
        + ", deleteMissing=" + deleteMissing
        + ", maxMaps=" + maxMaps
        + ", blocking=" + blocking
        + ", atomicCommit=" + atomicCommit
        + ", atomicWorkPath=" + atomicWorkPath
        + ", logPath=" + logPath
        + ", sslConfigurationFile='" + sslConfigurationFile + '\''
        + ", append=" + append
        + ", dryRun=" + dryRun
        + ", useSnapshots=" + useSnapshots
        + ", useDiff=" + useDiff
        + ", ignoreDiff=" + ignoreDiff
        + ", snapshotPrefix='" + snapshotPrefix + '\''
        + ", copyListingOnSource=" + copyListingOnSource
        + ", sequenceFilePath=" + sequenceFilePath
        + ", diffRenameDeletePath=" + diffRenameDeletePath
        + ", summaryFile='" + summaryFile + '\''
        + ", rebase=" + rebase
        + ", scheduleId=" + scheduleId
        + ", stagingDirPath=" + stagingDirPath
        + ", skipDefaultJobStagingDir=" + skipDefaultJobStagingDir
        + ", skipOwnershipCheck=" + skipOwnershipCheck
        + ", useDistCpFileStatus=" + useDistCpFileStatus
        + ", cloudUsage='" + cloudUsage + '\''
        + ", cloudRootPath='" + cloudRootPath + '\''
        + ", filtersFile='" + filtersFile + '\''
        + ", sourceConf='" + sourceConf + '\''
        + ", sourcePrincipal='" + sourcePrincipal + '\''
        + ", sourceTicketCache='" + sourceTicketCache + '\''
        + ", proxyUser='" + proxyUser + '\''
        + ", sourceProxyUser='" + sourceProxyUser + '\''
        + ", useWebHdfsForSource=" + useWebHdfsForSource
        + ", quietIfFileNotExist=" + quietIfFileNotExist
        + ", raiseSnapshotDiffFailures=" + raiseSnapshotDiffFailures
        + ", ignoreSnapshotFailures=" + ignoreSnapshotFailures
        + '}';
  }
}
