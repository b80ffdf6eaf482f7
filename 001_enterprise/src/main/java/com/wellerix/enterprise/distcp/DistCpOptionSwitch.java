/*
 * Pairs each command-line switch of the copy tools with the configuration key its value is stored
 * under. Every constant holds an Apache Commons CLI Option, made of a short name, a flag for
 * whether the switch takes an argument, and help text, plus the key that
 * DistCpOptions.appendToConf uses when it writes the parsed value into a Hadoop Configuration.
 * getOption hands the Option to whatever builds the command line, and getSwitch gives its name for
 * looking values up. getConfigLabel gives the key that job code reads the value back from, so a
 * switch and its key are defined together in one place.
 */
package com.wellerix.enterprise.distcp;

import org.apache.commons.cli.Option;

/**
 * The command-line switches of DistCp and its companion tools. Each switch carries the
 * configuration key under which DistCpOptions.appendToConf writes its value for the job.
 */
public enum DistCpOptionSwitch {

  /**
   * Takes an argument made of attribute letters; DistCpOptions writes the chosen attributes under
   * this key as the string from packAttributes, for example "ugp" for user, group and permission.
   */
  PRESERVE_STATUS("distcp.preserve.status",
      new Option("p", true, "preserve status (rbugpcaxt) (replication, block size, user, group, "
          + "permission, checksum type, ACL, xattr, times); -p alone keeps rbugpct")),
  /**
   * The second Option argument says whether the switch expects a value: false, as here, makes a
   * bare flag, while true, as for -m below, makes the parser require an argument after the switch.
   */
  DELETE_MISSING("distcp.delete.missing.source",
      new Option("delete", false, "delete from the target files missing in the source")),
  /**
   * DistCpOptions.setMaxMaps raises any value below 1 to 1, and appendToConf writes this key on
   * every call, falling back to DistCpOptions.MAX_MAPS (20) when the switch was not given.
   */
  MAX_MAPS("distcp.max.maps",
      new Option("m", true, "max number of simultaneous maps")),
  /**
   * The switch is named async, but the key stores the blocking flag, which has the opposite sense;
   * appendToConf always writes it, and its default in DistCpOptions is true.
   */
  BLOCKING("distcp.blocking",
      new Option("async", false, "submit the job and return without waiting for it")),
  ATOMIC_COMMIT("distcp.atomic.copy",
      new Option("atomic", false, "commit all changes or none")),
  WORK_PATH("distcp.work.path",
      new Option("tmp", true, "intermediate work path for atomic commit")),
  LOG_PATH("distcp.log.path",
      new Option("log", true, "folder on the DFS where the job logs and results are written")),
  SOURCE_FILE_LISTING("distcp.source.listing",
      new Option("f", true, "local file with the list of source paths, one a line")),
  SSL_CONF("distcp.mapred.ssl.conf",
      new Option("mapredSslConf", true, "classpath resource with the SSL client configuration")),
  APPEND("distcp.copy.append",
      new Option("append", false, "append to target files that are a prefix of the source")),
  DRY_RUN("distcp.dry_run",
      new Option("dryrun", false, "classify the files only, copy nothing")),
  USE_SNAPSHOTS("distcp.use.snapshots",
      new Option("snapshots", false, "copy from snapshots of the sources")),
  DIFF("distcp.use.diff",
      new Option("diff", false, "copy only what changed since the last snapshot")),
  IGNORE_DIFF("distcp.ignore.diff",
      new Option("ignoreDiff", false, "keep the snapshots but build a full listing")),
  SNAPSHOT_PREFIX("distcp.snapshot.prefix",
      new Option("snapshotPrefix", true, "name prefix of the <prefix>-new/<prefix>-old snapshots")),
  COPY_LISTING_ON_SOURCE("distcp.copy.listing.on.source",
      new Option("copyListingOnSource", false, "the listing was built on the source")),
  SEQUENCE_FILE_PATH("distcp.sequence.file.path",
      new Option("sequenceFilePath", true, "path of the listing sequence file")),
  DIFF_RENAME_DELETE_PATH("distcp.diff.rename.delete.path",
      new Option("diffRenameDeletePath", true, "path of the rename/delete diff file")),
  SUMMARY_FILE("distcp.summary.file",
      new Option("summaryFile", true, "local file for the JSON summary")),
  REBASE("distcp.re_root_sources",
      new Option("rebase", false, "keep the full source paths under the target")),
  SCHEDULE_ID("distcp.schedule.id",
      new Option("scheduleId", true, "replication schedule id, used as job tag")),
  STAGING_DIR("distcp.staging.dir",
      new Option("stagingDir", true, "MapReduce staging directory of the job")),
  SKIP_DEFAULT_STAGING_DIR("distcp.skip.default.staging.dir",
      new Option("skipDefaultStagingDir", false, "use a staging directory under the home dir")),
  SKIP_OWNERSHIP_CHECK("distcp.skip.ownership.check",
      new Option("skipOwnershipCheck", false, "skip the superuser check for -pug")),
  USE_DISTCP_FILESTATUS("distcp.use.distcp.filestatus",
      new Option("useDistCpFileStatus", false, "write DistCpFileStatus values in the listing")),
  CLOUD_USAGE("distcp.cloud.usage",
      new Option("cloudUsage", true, "which side is the cloud store: source or target")),
  CLOUD_ROOT_PATH("distcp.cloud.root.path",
      new Option("cloudRoot", true, "root path of the listing on the cloud store")),
  /**
   * The key does not receive the file path given on the command line: appendToConf stores the
   * patterns that DistCpUtils.getFilterPatterns returns for that file.
   */
  FILTERS("distcp.filter.patterns",
      new Option("filters", true, "local file with regexes of paths to leave out, one a line")),
  SOURCE_CONF("distcp.source.conf",
      new Option("sourceConf", true, "local client config dir or zip of the source cluster")),
  SOURCE_PRINCIPAL("distcp.source.principal",
      new Option("sourcePrincipal", true, "Kerberos principal for the source")),
  SOURCE_TICKET_CACHE("distcp.source.ticket.cache",
      new Option("sourceTicketCache", true, "Kerberos ticket cache for the source")),
  PROXY_USER("distcp.proxy.user",
      new Option("proxyUser", true, "user to run as")),
  SOURCE_PROXY_USER("distcp.source.proxy.user",
      new Option("sourceProxyUser", true, "user to read the source as")),
  USE_WEBHDFS_FOR_SOURCE("distcp.use.webhdfs.for.source",
      new Option("useWebHdfsForSource", false, "read the source over webhdfs")),
  QUIET_IF_FILE_NOT_EXIST("distcp.quiet.if.file.not.exist",
      new Option("quietIfFileNotExist", false, "CopyFile: exit 7 for a missing source")),
  RAISE_SNAPSHOT_DIFF_FAILURES("distcp.raise.snapshot.diff.failures",
      new Option("raiseSnapshotDiffFailures", false, "fail (exit 6) when a snapshot step fails")),
  IGNORE_SNAPSHOT_FAILURES("distcp.ignore.snapshot.failures",
      new Option("ignoreSnapshotFailures", false, "go on without snapshots when one fails"));

  /**
   * Both fields are fixed per constant, and there is one Option instance per switch, so every
   * caller of getOption sees the same object.
   */
  private final String confLabel;
  private final Option option;

  DistCpOptionSwitch(String confLabel, Option option) {
    this.confLabel = confLabel;
    this.option = option;
  }

  /**
   * The configuration key under which the switch's value is stored.
   */
  public String getConfigLabel() {
    return confLabel;
  }

  public Option getOption() {
    return option;
  }

  /**
   * Returns the short name without a leading dash, for example "m" for MAX_MAPS or
   * "snapshotPrefix" for SNAPSHOT_PREFIX.
   */
  public String getSwitch() {
    return option.getOpt();
  }
}
