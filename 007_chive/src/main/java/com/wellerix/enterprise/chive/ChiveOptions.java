/*
 * Builds the chive command line definition and parses it once in the constructor. The values that
 * need checking are computed up front: table filters, path mappings, the partition batch size, the
 * last event id and the catalog server address. Any bad input therefore surfaces as a
 * ParseException after the usage text is printed. The plain flags and strings are read from the
 * stored CommandLine on each getter call. The derived values feed the database and table filters,
 * the location rewriting in getMappedPath, and the proxy-user wrapper doAsUser.
 */
package com.wellerix.enterprise.chive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Command line options of chive. Parsing throws on a bad command line, which Main turns into exit
 * code 64.
 */
public class ChiveOptions {
  /**
   * Used when --max-partitions is absent.
   */
  private static final int DEFAULT_MAX_PARTITION_LIST_SIZE = 1000;

  /**
   * Must hold every option before parse runs; the constructor fills it through addArg and addFlag.
   */
  private final Options options = new Options();
  private final CommandLine cmd;
  /**
   * Trimmed, lowercased entries in command-line order; duplicates are kept.
   */
  private final List<String> tables = new ArrayList<>();
  /** Source path prefix to target path prefix, longest prefix wins. */
  private final Map<String, String> pathMap = new TreeMap<>();
  /**
   * Always positive after construction.
   */
  private final int maxPartitionListSize;
  /**
   * Defaults to 0 when --last-event-id is absent.
   */
  private final long lastSuccessfulEventId;
  /**
   * Null unless --impala-catalog is given.
   */
  private final InetSocketAddress impalaCatSvrAddr;

  public ChiveOptions(String[] args) throws ParseException {
    OptionGroup mode = new OptionGroup();
    mode.addOption(new Option(null, "export", false, "Export metadata from the metastore to the file."));
    mode.addOption(new Option(null, "import", false, "Import metadata from the file into the metastore."));
    // A required group means commons-cli rejects both a command line with neither --export nor
    // --import and one with both.
    mode.setRequired(true);
    options.addOptionGroup(mode);
    // --file is mandatory, so getExportFile never returns null once construction succeeds.
    options.addOption(Option.builder().longOpt("file").hasArg().argName("path").required()
        .desc("Export file (any Hadoop file system path).").build());
    addArg("summary", "path", "Local file the JSON job summary is written to.");
    addArg("tables", "db[.table],...", "Only these databases and tables (repeatable).");
    addFlag("multithreaded", "Use a thread pool; export and import must both use it or both not.");
    addFlag("incremental", "Export only the changes after --last-event-id (notification log); "
        + "on import, keep target partitions and indexes that the file does not hold.");
    addArg("last-event-id", "id", "Last notification event id already exported (default 0).");
    addFlag("dry-run", "Import: change nothing, only report.");
    addArg("path-map", "src=dst", "Import: rewrite locations under src to dst (repeatable).");
    addFlag("overwrite", "Import: alter objects that differ from the export instead of failing.");
    addFlag("update-parameters", "Import: update parameters and import column statistics.");
    addFlag("replicate-parameters", "Import: compare parameters of existing objects.");
    addFlag("update-privileges", "Import: update privileges of existing objects.");
    addFlag("update-partitions", "Import: import partitions and drop target partitions the export "
        + "no longer holds.");
    addFlag("update-indices", "Import: import indexes and drop target indexes the export no longer "
        + "holds.");
    addFlag("delete-missing", "Import: drop records delete the dropped objects' data too.");
    addFlag("skip-column-stats", "Leave column statistics out.");
    addFlag("skip-hive-functions", "Leave Hive functions out.");
    addFlag("skip-export-to-target", "Export: write the file directly, without a local temp file.");
    addFlag("list-paths", "List the data paths of the exported objects in the summary.");
    addArg("max-partitions", "n", "Partitions per metastore request (default "
        + DEFAULT_MAX_PARTITION_LIST_SIZE + ").");
    addFlag("ignore-table-not-found", "A missing table is not a fatal error.");
    addFlag("ignore-database-not-found", "A missing database is not a fatal error.");
    addArg("user", "name", "Write the export file as this (proxy) user.");
    addArg("cloud-usage", "value", "Export: write .export.json.meta beside the file; import: "
        + "skip Impala metadata when no catalog server is given.");
    addArg("cloud-root", "path", "Import: turn managed tables into external ones.");
    addArg("impala-catalog", "host:port", "Impala catalog server; exports and imports Impala "
        + "functions.");
    addArg("impala-user", "name", "Kerberos service name of the catalog server.");
    addFlag("impala-ssl", "Connect to the catalog server over SSL.");
    addArg("truststore", "path", "Trust store for --impala-ssl.");
    addArg("truststore-password", "password", "Password of --truststore.");

    // NumberFormatException from the numeric options is caught with ParseException, so callers
    // only ever see ParseException.
    try {
      cmd = new DefaultParser().parse(options, args);
      // Positional arguments are not accepted.
      if (!cmd.getArgList().isEmpty()) {
        throw new ParseException("Unexpected arguments: " + cmd.getArgList());
      }
      // Each repeated --tables value is split on commas and blank entries are skipped; for example
      // "Sales.Orders, ,hr" gives sales.orders and hr.
      if (cmd.getOptionValues("tables") != null) {
        for (String value : cmd.getOptionValues("tables")) {
          for (String entry : value.split(",")) {
            if (!entry.trim().isEmpty()) {
              tables.add(entry.trim().toLowerCase(Locale.ROOT));
            }
          }
        }
      }
      if (cmd.getOptionValues("path-map") != null) {
        for (String value : cmd.getOptionValues("path-map")) {
          int eq = value.indexOf('=');
          // Rejects a value with no '=' (index -1), an empty source ("=x") or an empty target
          // ("a="); "a=b=c" splits at the first '=', giving source a and target b=c.
          if (eq <= 0 || eq == value.length() - 1) {
            throw new ParseException("Bad --path-map, expected src=dst: " + value);
          }
          String src = value.substring(0, eq);
          src = ChiveUtils.isCloudPath(src) ? src : new Path(src).toUri().getPath();
          pathMap.put(stripSlash(src), stripSlash(value.substring(eq + 1)));
        }
      }
      // A non-numeric value throws NumberFormatException, which the catch below turns into a
      // ParseException.
      maxPartitionListSize = cmd.hasOption("max-partitions")
          ? Integer.parseInt(cmd.getOptionValue("max-partitions")) : DEFAULT_MAX_PARTITION_LIST_SIZE;
      if (maxPartitionListSize <= 0) {
        throw new ParseException("--max-partitions must be positive");
      }
      lastSuccessfulEventId = cmd.hasOption("last-event-id")
          ? Long.parseLong(cmd.getOptionValue("last-event-id")) : 0L;
      String addr = cmd.getOptionValue("impala-catalog");
      if (addr != null) {
        // lastIndexOf splits at the last colon, so "catalog:26000" gives host catalog and port
        // 26000; colon <= 0 rejects a missing colon or an empty host.
        int colon = addr.lastIndexOf(':');
        if (colon <= 0) {
          throw new ParseException("Bad --impala-catalog, expected host:port: " + addr);
        }
        impalaCatSvrAddr = new InetSocketAddress(addr.substring(0, colon),
            Integer.parseInt(addr.substring(colon + 1)));
      } else {
        impalaCatSvrAddr = null;
      }
    } catch (ParseException | NumberFormatException e) {
      // Prints the usage with every option before rethrowing.
      new HelpFormatter().printHelp("chive (--export | --import) --file <path> [options]", options);
      // A NumberFormatException is rewrapped with only its message.
      throw e instanceof ParseException ? (ParseException) e : new ParseException(e.getMessage());
    }
  }

  /**
   * Long-only option taking one value; repeating it collects every value for getOptionValues.
   */
  private void addArg(String name, String argName, String description) {
    options.addOption(Option.builder().longOpt(name).hasArg().argName(argName)
        .desc(description).build());
  }

  /**
   * Long-only option without a value; its presence is the flag.
   */
  private void addFlag(String name, String description) {
    options.addOption(Option.builder().longOpt(name).desc(description).build());
  }

  private static String stripSlash(String path) {
    // Removes a single trailing slash but keeps the root "/"; "/a//" becomes "/a/".
    return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  public boolean isExport() {
    // Because the mode group is required, false means import.
    return cmd.hasOption("export");
  }

  public boolean isDryRun() {
    return cmd.hasOption("dry-run");
  }

  public boolean isIncremental() {
    return cmd.hasOption("incremental");
  }

  public boolean isUseMultithreading() {
    return cmd.hasOption("multithreaded");
  }

  public boolean getSkipExportToTarget() {
    return cmd.hasOption("skip-export-to-target");
  }

  public boolean getSkipHiveFunction() {
    return cmd.hasOption("skip-hive-functions");
  }

  public boolean getSkipColumnStats() {
    return cmd.hasOption("skip-column-stats");
  }

  public boolean getListPaths() {
    return cmd.hasOption("list-paths");
  }

  public boolean getUpdateParameters() {
    return cmd.hasOption("update-parameters");
  }

  public boolean getReplicateParameters() {
    return cmd.hasOption("replicate-parameters");
  }

  public boolean getUpdatePrivileges() {
    return cmd.hasOption("update-privileges");
  }

  public boolean getUpdatePartitions() {
    return cmd.hasOption("update-partitions");
  }

  public boolean getUpdateIndices() {
    return cmd.hasOption("update-indices");
  }

  public boolean getOverwrite() {
    return cmd.hasOption("overwrite");
  }

  public boolean getDeleteMissing() {
    return cmd.hasOption("delete-missing");
  }

  public boolean ignoreTableNotFound() {
    return cmd.hasOption("ignore-table-not-found");
  }

  public boolean ignoreDatabaseNotFound() {
    return cmd.hasOption("ignore-database-not-found");
  }

  public boolean isImpalaSslEnabled() {
    return cmd.hasOption("impala-ssl");
  }

  public String getExportFile() {
    return cmd.getOptionValue("file");
  }

  public String getSummaryFile() {
    // Null when --summary is absent, unlike getExportFile.
    return cmd.getOptionValue("summary");
  }

  public String getCloudUsage() {
    return cmd.getOptionValue("cloud-usage");
  }

  public String getCloudRootPath() {
    return cmd.getOptionValue("cloud-root");
  }

  public String getImpalaCatSvrUser() {
    return cmd.getOptionValue("impala-user");
  }

  public String getTruststoreLocation() {
    return cmd.getOptionValue("truststore");
  }

  public String getTruststorePassword() {
    return cmd.getOptionValue("truststore-password");
  }

  public int getMaxPartitionListSize() {
    return maxPartitionListSize;
  }

  public long getLastSuccessfulEventId() {
    return lastSuccessfulEventId;
  }

  /** Null when no catalog server is given, which turns Impala metadata off. */
  public InetSocketAddress getImpalaCatSvrAddr() {
    return impalaCatSvrAddr;
  }

  /** The file system of the export file. */
  public FileSystem getFileSystem() {
    try {
      // Each call builds a new Configuration; the scheme of the export path chooses the file
      // system, and a path without a scheme uses the default one.
      return new Path(getExportFile()).getFileSystem(new Configuration());
    } catch (IOException e) {
      // Rethrown unchecked so the method needs no throws clause.
      throw new UncheckedIOException(e);
    }
  }

  /** The table filter entries, "db" or "db.table"; empty when everything is processed. */
  public List<String> getTables() {
    return tables;
  }

  /**
   * Matches a database named whole or as the part before the dot of a db.table entry; with the
   * filter sales.orders, "Sales" is processed.
   */
  public boolean shouldProcessDb(String db) {
    if (tables.isEmpty()) {
      return true;
    }
    String name = db.toLowerCase(Locale.ROOT);
    for (String entry : tables) {
      if (entry.equals(name) || entry.startsWith(name + ".")) {
        return true;
      }
    }
    return false;
  }

  /**
   * A table passes if its database is listed whole or db.table is listed exactly; with the filter
   * sales.orders, (SALES, Orders) passes and (sales, items) does not.
   */
  public boolean shouldProcessTable(String db, String table) {
    String name = db.toLowerCase(Locale.ROOT);
    return tables.isEmpty() || tables.contains(name)
        || tables.contains(name + "." + table.toLowerCase(Locale.ROOT));
  }

  /**
   * Maps a location by the longest --path-map source that is a path prefix of its path part;
   * without a match the location is returned unchanged.
   */
  public String getMappedPath(String path) {
    if (path == null || pathMap.isEmpty()) {
      return path;
    }
    // Non-cloud locations are compared by their URI path only, while cloud locations are compared
    // as whole strings, the same way the keys were stored.
    String p = ChiveUtils.isCloudPath(path) ? path : new Path(path).toUri().getPath();
    String best = null;
    for (String src : pathMap.keySet()) {
      // The prefix must end at a path separator, so /data does not match /database; stored keys
      // never end in '/' except the root itself.
      if ((p.equals(src) || p.startsWith(src.endsWith("/") ? src : src + "/"))
          && (best == null || src.length() > best.length())) {
        best = src;
      }
    }
    return best == null ? path : pathMap.get(best) + p.substring(best.length());
  }

  /** Runs the action as the --user proxy user, or as the current user when none is given. */
  public <T> T doAsUser(PrivilegedExceptionAction<T> action) throws Exception {
    String user = cmd.getOptionValue("user");
    if (user == null) {
      // Without --user the action runs directly in the current security context.
      return action.run();
    }
    // Runs the action as the named user, impersonated by the login user, so Hadoop's proxy-user
    // rules apply.
    return UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser())
        .doAs(action);
  }
}
