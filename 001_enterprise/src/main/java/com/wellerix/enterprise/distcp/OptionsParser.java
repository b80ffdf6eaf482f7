/*
 * Turns a tool's argument array into a DistCpOptions in one pass over a commons-cli CommandLine:
 * the positional arguments choose the constructor, then each switch is read into a setter. Every
 * switch comes from DistCpOptionSwitch and is registered once into the shared cliOptions, which
 * both parse and usage read. Option values are read through getValue, which trims, so getPath and
 * the numeric switches see trimmed text. Bad syntax, a wrong argument count, an unparsable number
 * or an unknown cloud usage all surface as IllegalArgumentException.
 */
package com.wellerix.enterprise.distcp;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.fs.Path;

/**
 * Parses the command line of DistCp and its companion tools into DistCpOptions:
 * [options] &lt;source…&gt; &lt;target&gt;, or [options] -f &lt;listing&gt; &lt;target&gt;.
 */
public class OptionsParser {

  /**
   * Letters kept by a bare -p: everything but ACLs and xattrs, which need support on both sides.
   */
  private static final String DEFAULT_PRESERVE = "rbugpct";

  /**
   * Filled once by the static block and only read afterwards, by parse and usage.
   */
  private static final Options cliOptions = new Options();

  static {
    // -p takes its letters attached (-pugp); alone it keeps the default set.
    DistCpOptionSwitch.PRESERVE_STATUS.getOption().setOptionalArg(true);
    // Registers each switch, so both the parser and the help text cover all DistCpOptionSwitch
    // values.
    for (DistCpOptionSwitch option : DistCpOptionSwitch.values()) {
      cliOptions.addOption(option.getOption());
    }
  }

  /**
   * Parses the arguments; any error is thrown as IllegalArgumentException.
   */
  public static DistCpOptions parse(String[] args) throws IllegalArgumentException {
    CommandLine command;
    try {
      command = new PosixParser().parse(cliOptions, args);
    } catch (ParseException e) {
      // The commons-cli message is kept in the text and the cause is chained, so callers need to
      // catch only one exception type.
      throw new IllegalArgumentException("Unable to parse arguments. " + e.getMessage(), e);
    }

    // Arguments left after the switches are the paths, and their meaning depends on whether -f was
    // given.
    String[] leftOver = command.getArgs();
    DistCpOptions options;
    if (command.hasOption(DistCpOptionSwitch.SOURCE_FILE_LISTING.getSwitch())) {
      // With a listing file the sources come from that file, so the only positional argument is
      // the target: -f list.txt /dst leaves [/dst].
      if (leftOver.length != 1) {
        throw new IllegalArgumentException("Exactly one target path is expected with -f");
      }
      options = new DistCpOptions(
          getValue(command, DistCpOptionSwitch.SOURCE_FILE_LISTING), new Path(leftOver[0]));
    } else {
      if (leftOver.length < 2) {
        throw new IllegalArgumentException("Source and target paths are not specified");
      }
      List<Path> sourcePaths = new ArrayList<Path>();
      // All but the last positional argument are sources: a b c gives sources a and b, and target
      // c.
      for (int i = 0; i < leftOver.length - 1; i++) {
        sourcePaths.add(new Path(leftOver[i]));
      }
      options = new DistCpOptions(sourcePaths, new Path(leftOver[leftOver.length - 1]));
    }

    if (command.hasOption(DistCpOptionSwitch.PRESERVE_STATUS.getSwitch())) {
      String attributes = getValue(command, DistCpOptionSwitch.PRESERVE_STATUS);
      // A bare -p yields no value because its argument is optional; that case and an empty value
      // both fall back to DEFAULT_PRESERVE.
      if (attributes == null || attributes.isEmpty()) {
        attributes = DEFAULT_PRESERVE;
      }
      // Each letter becomes one attribute, so -pug preserves two.
      for (char symbol : attributes.toCharArray()) {
        options.preserve(DistCpOptions.FileAttribute.getAttribute(symbol));
      }
    }

    if (command.hasOption(DistCpOptionSwitch.MAX_MAPS.getSwitch())) {
      String maps = getValue(command, DistCpOptionSwitch.MAX_MAPS);
      try {
        // The value is already trimmed, so " 20 " parses as 20 instead of failing.
        options.setMaxMaps(Integer.parseInt(maps));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Number of maps is invalid: " + maps, e);
      }
    }

    if (command.hasOption(DistCpOptionSwitch.SCHEDULE_ID.getSwitch())) {
      String id = getValue(command, DistCpOptionSwitch.SCHEDULE_ID);
      try {
        options.setScheduleId(Long.valueOf(id));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Schedule id is invalid: " + id, e);
      }
    }

    if (command.hasOption(DistCpOptionSwitch.CLOUD_USAGE.getSwitch())) {
      String usage = getValue(command, DistCpOptionSwitch.CLOUD_USAGE);
      // Compared after trimming and case-sensitively, so only lower-case source or target pass.
      if (!"source".equals(usage) && !"target".equals(usage)) {
        throw new IllegalArgumentException("Cloud usage must be source or target: " + usage);
      }
      options.setCloudUsage(usage);
    }

    // Each flag is set from presence alone, so an absent switch writes false over any default
    // DistCpOptions held.
    options.setDeleteMissing(has(command, DistCpOptionSwitch.DELETE_MISSING));
    // Inverted: giving the BLOCKING switch sets blocking to false, and leaving it out sets it to
    // true.
    options.setBlocking(!has(command, DistCpOptionSwitch.BLOCKING));
    options.setAtomicCommit(has(command, DistCpOptionSwitch.ATOMIC_COMMIT));
    options.setAppend(has(command, DistCpOptionSwitch.APPEND));
    options.setDryRun(has(command, DistCpOptionSwitch.DRY_RUN));
    options.setUseSnapshots(has(command, DistCpOptionSwitch.USE_SNAPSHOTS));
    options.setUseDiff(has(command, DistCpOptionSwitch.DIFF));
    options.setIgnoreDiff(has(command, DistCpOptionSwitch.IGNORE_DIFF));
    options.setCopyListingOnSource(has(command, DistCpOptionSwitch.COPY_LISTING_ON_SOURCE));
    options.setRebase(has(command, DistCpOptionSwitch.REBASE));
    options.setSkipDefaultJobStagingDir(has(command, DistCpOptionSwitch.SKIP_DEFAULT_STAGING_DIR));
    options.setSkipOwnershipCheck(has(command, DistCpOptionSwitch.SKIP_OWNERSHIP_CHECK));
    options.setUseDistCpFileStatus(has(command, DistCpOptionSwitch.USE_DISTCP_FILESTATUS));
    options.setUseWebHdfsForSource(has(command, DistCpOptionSwitch.USE_WEBHDFS_FOR_SOURCE));
    options.setQuietIfFileNotExist(has(command, DistCpOptionSwitch.QUIET_IF_FILE_NOT_EXIST));
    options.setRaiseSnapshotDiffFailures(
        has(command, DistCpOptionSwitch.RAISE_SNAPSHOT_DIFF_FAILURES));
    options.setIgnoreSnapshotFailures(has(command, DistCpOptionSwitch.IGNORE_SNAPSHOT_FAILURES));

    // Absent switches pass null to these setters, since getPath and getValue return null when no
    // value was given.
    options.setAtomicWorkPath(getPath(command, DistCpOptionSwitch.WORK_PATH));
    options.setLogPath(getPath(command, DistCpOptionSwitch.LOG_PATH));
    options.setSequenceFilePath(getPath(command, DistCpOptionSwitch.SEQUENCE_FILE_PATH));
    options.setDiffRenameDeletePath(getPath(command, DistCpOptionSwitch.DIFF_RENAME_DELETE_PATH));
    options.setStagingDirPath(getPath(command, DistCpOptionSwitch.STAGING_DIR));
    options.setSslConfigurationFile(getValue(command, DistCpOptionSwitch.SSL_CONF));
    options.setSnapshotPrefix(getValue(command, DistCpOptionSwitch.SNAPSHOT_PREFIX));
    options.setSummaryFile(getValue(command, DistCpOptionSwitch.SUMMARY_FILE));
    options.setCloudRootPath(getValue(command, DistCpOptionSwitch.CLOUD_ROOT_PATH));
    options.setFiltersFile(getValue(command, DistCpOptionSwitch.FILTERS));
    options.setSourceConf(getValue(command, DistCpOptionSwitch.SOURCE_CONF));
    options.setSourcePrincipal(getValue(command, DistCpOptionSwitch.SOURCE_PRINCIPAL));
    options.setSourceTicketCache(getValue(command, DistCpOptionSwitch.SOURCE_TICKET_CACHE));
    options.setProxyUser(getValue(command, DistCpOptionSwitch.PROXY_USER));
    options.setSourceProxyUser(getValue(command, DistCpOptionSwitch.SOURCE_PROXY_USER));
    return options;
  }

  private static boolean has(CommandLine command, DistCpOptionSwitch option) {
    return command.hasOption(option.getSwitch());
  }

  private static String getValue(CommandLine command, DistCpOptionSwitch option) {
    String value = command.getOptionValue(option.getSwitch());
    // Null means the switch is absent or, for -p, was given without letters; trimming lets padded
    // values parse as numbers and paths.
    return value == null ? null : value.trim();
  }

  private static Path getPath(CommandLine command, DistCpOptionSwitch option) {
    String value = getValue(command, option);
    return value == null ? null : new Path(value);
  }

  /**
   * Normalises the target path ("a/./b/../c" becomes "a/c").
   */
  public static void updateTargetPath(DistCpOptions options) {
    Path target = options.getTargetPath();
    if (target != null) {
      // Normalisation works on the URI, so scheme and authority are kept; a null target is left as
      // it is.
      options.setTargetPath(new Path(target.toUri().normalize()));
    }
  }

  /**
   * Prints the usage to stderr.
   */
  public static void usage() {
    // Wraps stderr without closing it, so the flush below is what pushes out the buffered help
    // text.
    PrintWriter writer = new PrintWriter(System.err);
    // Lines wrap at 100 columns, with options indented by 1 and descriptions separated by 2.
    new HelpFormatter().printHelp(writer, 100,
        "<tool> [options] <source…> <target> | [options] -f <listing> <target>", null,
        cliOptions, 1, 2, null);
    writer.flush();
  }
}
