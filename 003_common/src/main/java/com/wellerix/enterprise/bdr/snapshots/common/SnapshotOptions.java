/*
 * Parses and checks the command-line arguments of a snapshot management command. The constructor
 * registers four options: prefix, set and summary are required, and remote is optional. parse runs
 * the Apache Commons CLI parser and turns each set spec into a validated SnapshotSet. It takes the
 * leftover positional arguments as the entities to snapshot and stores every result in fields that
 * the getters expose. Callers must call parse before the getters, which return null until then; on
 * any parse error, usage help is printed and the exception is rethrown.
 */
package com.wellerix.enterprise.bdr.snapshots.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the cmdline options and parsing for snapshot management commands.
 */
public class SnapshotOptions {
  private static final Logger LOG = LoggerFactory.getLogger(SnapshotOptions.class);

  private static final String SNAPSHOT_PREFIX = "prefix";
  private static final String SNAPSHOT_SET_SPEC = "set";
  private static final String SUMMARY_FILE = "summary";
  private static final String REMOTE_SNAPSHOT_DIR = "remote";

  /**
   * Filled by the constructor and shared by parse, for parsing, and by the help printout when
   * parsing fails.
   */
  private final Options options = new Options();

  private final String programName;
  private String snapshotPrefix;
  private ImmutableList<SnapshotSet> snapshotSets;
  private ImmutableList<String> entitiesToSnapshot; // required: for example, hdfs paths
  private String summaryFile;
  private String remoteSnapshotDir;

  /**
   * @param programName the name of the command-line invocation (the "program" name) to use in
   *        the description of the options
   */
  public SnapshotOptions(String programName) {
    this.programName = programName;

    // OptionBuilder keeps its settings in static state until create is called, so each group of
    // calls must end with create before the next group starts.
    OptionBuilder.withArgName("snapshot prefix");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withLongOpt(SNAPSHOT_PREFIX);
    OptionBuilder.withDescription("Prefix for the name of the snapshots to be created/deleted.");
    options.addOption(OptionBuilder.create('p'));

    OptionBuilder.withArgName("snapshotSetName,maxSnapshots,create(True/False)");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withLongOpt(SNAPSHOT_SET_SPEC);
    OptionBuilder.withDescription("Eg: 'weekly,5,True'. 'weekly' here indicates that this specification is for " +
      "snapshots with 'weekly' in their name. '5' indicates that only the most recent 5 'weekly' " +
      " snapshots should be retained for each entity and any additional ones deleted. 'True' " +
      "indicates that a new snapshot should be created; 'False' here would indicate that no " +
      "snapshot should be created, but any additional snapshots beyond 5 would still be deleted.");
    options.addOption(OptionBuilder.create('s'));

    OptionBuilder.withArgName("summary file");
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withLongOpt(SUMMARY_FILE);
    OptionBuilder.withDescription("Path where the summary file should be written.");
    options.addOption(OptionBuilder.create('f'));

    OptionBuilder.withArgName("Remote snapshot storage dir");
    OptionBuilder.hasArg();
    OptionBuilder.withLongOpt(REMOTE_SNAPSHOT_DIR);
    OptionBuilder.withDescription("Directory where the snapshots should be stored. This can be " +
      "used to store the snapshots in remote locations such as S3.");
    options.addOption(OptionBuilder.create('r'));
  }

  public Options getOptions() {
    return options;
  }

  public String getSnapshotPrefix() {
    return snapshotPrefix;
  }

  public ImmutableList<SnapshotSet> getSnapshotSets() {
    return snapshotSets;
  }

  public ImmutableList<String> getEntitiesToSnapshot() {
    return entitiesToSnapshot;
  }

  public String getSummaryFile() {
    return summaryFile;
  }

  public String getRemoteSnapshotDir() {
    return remoteSnapshotDir;
  }

  /**
   * Parses the command-line arguments, and initializes the properties of this object with the
   * corresponding values.
   *
   * @return parsed CommandLine object
   * @throws ParseException if parsing fails
   */
  public final CommandLine parse(String... args) throws ParseException {
    try {
      // DefaultParser rejects a missing required option (prefix, set or summary) before any field
      // is assigned.
      CommandLine cmdLine = new DefaultParser().parse(options, args);

      snapshotPrefix = cmdLine.getOptionValue(SNAPSHOT_PREFIX);

      // Repeating the option collects all of its values, so "-s weekly,5,True -s daily,7,True"
      // yields two sets.
      snapshotSets = createSnapshotSetsFromArgs(cmdLine.getOptionValues(SNAPSHOT_SET_SPEC));

      // Get the entities to snapshot (which are left over after other options have been
      // processed by the parser).
      // This will typically be a list of directory paths to snapshot.
      String[] remainingArgs = cmdLine.getArgs();
      // Everything that is not an option or an option value ends up here; at least one entity is
      // required.
      if (remainingArgs == null || remainingArgs.length < 1) {
        throw new ParseException("No entities specified to snapshot.");
      }

      entitiesToSnapshot = ImmutableList.copyOf(remainingArgs);

      summaryFile = cmdLine.getOptionValue(SUMMARY_FILE);

      remoteSnapshotDir = cmdLine.getOptionValue(REMOTE_SNAPSHOT_DIR);

      return cmdLine;

    } catch (ParseException e) {
      // Fields assigned before the failing step keep their values from this call, so the getters
      // must not be trusted after an exception.
      LOG.error("Options parsing error: " + e.getMessage());
      HelpFormatter help = new HelpFormatter();
      help.printHelp(programName + " <options> <entity1 to snapshot> <entity2 to snapshot> ...",
          options);
      // Rethrown so the caller still sees the failure after the usage text is printed.
      throw e;
    }
  }

  private ImmutableList<SnapshotSet> createSnapshotSetsFromArgs(String[] args)
      throws ParseException {

    // The option is required, so the parser has normally already rejected an empty value before
    // this check runs.
    Preconditions.checkArgument(args != null && args.length > 0);

    ImmutableList.Builder<SnapshotSet> snapshotSets = new ImmutableList.Builder<SnapshotSet>();

    Set<String> setsSeen = Sets.newHashSet();

    for (String setSpec : args) {
      // split drops trailing empty strings, so "weekly,5," yields two parts and is rejected.
      // Spaces are not trimmed, so "weekly, 5,True" fails later in parseLong.
      final String[] setParams = setSpec.split(",");
      if (setParams.length != 3 || Strings.isNullOrEmpty(setParams[0])) {
        throw new ParseException("Snapshot set specification invalid: " + setSpec);
      }

      // Set.add returns false for a name it already holds, so a repeated set name such as two
      // "weekly" specs is rejected.
      if (!setsSeen.add(setParams[0])) {
        throw new ParseException(String.format("Snapshot set with name '%s' specified multiple " +
            "times.", setParams[0]));
      }

      long numSnapshotsToRetain;
      try {
        numSnapshotsToRetain = Long.parseLong(setParams[1]);
      } catch (NumberFormatException e) {
        throw new ParseException("Value of snapshots to retain in set specification is invalid : "
          + setSpec);
      }

      // Only "true", in any letter case, gives true; "yes" or a misspelled value silently means no
      // snapshot is created.
      boolean createSnapshot = Boolean.parseBoolean(setParams[2]);

      // A negative count is always rejected, and zero is allowed only without creation. For
      // example, "daily,0,False" keeps none, "daily,0,True" fails and "daily,3,True" passes.
      if (numSnapshotsToRetain < 0 || (createSnapshot && numSnapshotsToRetain < 1)) {
        throw new ParseException("Value of snapshots to retain in set specification is invalid : "
          + setSpec);
      }

      snapshotSets.add(new SnapshotSet(setParams[0], numSnapshotsToRetain, createSnapshot));
    }

    return snapshotSets.build();
  }

  /**
   * One validated set spec: a name that selects snapshots, how many of the most recent to keep,
   * and whether to create a new one.
   */
  public static class SnapshotSet {
    public final String setName;
    public final boolean createSnapshot;
    public final long numSnapshotsToRetain;

    public SnapshotSet(String setName, long numSnapshotsToRetain, boolean createSnapshot) {
      this.setName = setName;
      this.numSnapshotsToRetain = numSnapshotsToRetain;
      this.createSnapshot = createSnapshot;
    }
  }
}
