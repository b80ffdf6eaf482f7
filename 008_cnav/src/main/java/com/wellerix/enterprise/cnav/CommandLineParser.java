/*
 * Turns the tool's argument array into a CNavOptions object using Apache Commons CLI. A single
 * static option set, built once when the class loads, declares five required options that take
 * values (navigator URL, username, password, cluster, output path) and two optional ON/OFF
 * switches. create parses the arguments against this set and copies each value into CNavOptions by
 * its long option name. A parse failure, such as a missing required option, prints the message and
 * usage text and returns null instead of throwing, so callers must check for null.
 */
package com.wellerix.enterprise.cnav;

import com.wellerix.enterprise.cnav.models.CNavOptions;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineParser {

  private static final Logger LOG = LoggerFactory.getLogger(CommandLineParser.class);

  private static final String CNAV_SH_NAME = "cnav.sh";

  private static final String NAVIGATOR_SERVER_URL = "NAVIGATOR_URL";
  private static final String CLUSTER_NAME = "CLUSTER";
  private static final String OUTPUT_PATH = "OUTPUT_PATH";
  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";

  private static final String VERBOSE_ON = "verbose";
  private static final String REPAIR = "repair";

  /**
   * Built once at class load; the name constants above are compile-time strings, so they are
   * already set when createOptions runs.
   */
  private static Options commandLineOptions = createOptions();

  public static CNavOptions create(String[] args) {
    CNavOptions options = new CNavOptions();
    CommandLine cmdLine = null;

    try {
      cmdLine = new DefaultParser().parse(commandLineOptions, args);
    } catch (ParseException e) {
      System.err.println(e.getMessage());
      showHelp(commandLineOptions);
      return null;
    }
    options.setNavigatorURL(getFromCommandLine(cmdLine, NAVIGATOR_SERVER_URL));
    options.setUsername(getFromCommandLine(cmdLine, USERNAME));
    options.setPassword(getFromCommandLine(cmdLine, PASSWORD));
    options.setClusterName(getFromCommandLine(cmdLine, CLUSTER_NAME));
    options.setOutputPath(getFromCommandLine(cmdLine, OUTPUT_PATH));

    // Any value other than ON, in any letter case, leaves the flag off, and that includes an
    // absent option, which reads as an empty string; for example -v on sets debug but -v yes does
    // not.
    options.setDebug(getFromCommandLine(cmdLine, VERBOSE_ON).equalsIgnoreCase("ON"));
    options.setRepair(getFromCommandLine(cmdLine, REPAIR).equalsIgnoreCase("ON"));
    return options;
  }

  public static CNavOptions createForTest(String[] args) {
    return new CNavOptions();
  }

  /**
   * Returns an empty string rather than null when the option is absent or has an empty value, so
   * callers can call string methods on the result directly. Every value found is logged at info
   * level; only the password is masked.
   */
  private static String getFromCommandLine(CommandLine cmdLine, String option) {
    if (!cmdLine.hasOption(option)) {
      return "";
    }
    String s = cmdLine.getOptionValue(option);
    // Never write the password to the log.
    LOG.info(PASSWORD.equals(option) ? "******" : s);
    return StringUtils.isNotEmpty(s) ? s : "";
  }

  public static void showHelp(Options options) {
    System.out.println();
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(CNAV_SH_NAME, options);
    System.out.println();
  }

  private static Options createOptions() {
    Options options = new Options();
    // The long names double as the keys passed to getFromCommandLine, so renaming one of these
    // constants also renames the command-line flag.
    Option navigatorUrl = new Option("n", NAVIGATOR_SERVER_URL, true, "Navigator Server URL.");
    navigatorUrl.setRequired(true);
    options.addOption(navigatorUrl);

    Option userName =
        new Option("u", USERNAME, true, "Username: To be used for accessing Navigator.");
    userName.setRequired(true);
    options.addOption(userName);

    Option navigatorPassword =
        new Option("p", PASSWORD, true, "Password: To be used for accessing Navigator.");
    navigatorPassword.setRequired(true);
    options.addOption(navigatorPassword);

    Option clusterName =
        new Option(
            "c",
            CLUSTER_NAME,
            true,
            "Name of the cluster for which the operation is to be performed.");
    clusterName.setRequired(true);
    options.addOption(clusterName);

    Option outputFile = new Option("o", OUTPUT_PATH, true, "Path of the generated file.");
    outputFile.setRequired(true);
    options.addOption(outputFile);

    // Takes a value rather than being a bare flag, so it has to be given as -v ON.
    Option verboseMode =
        new Option("v", VERBOSE_ON, true, "<optional> Verbose: ON, will display the REST API calls.");
    verboseMode.setRequired(false);
    options.addOption(verboseMode);
    
    Option repair =
        new Option("r", REPAIR,
            true,
            "<optional> Repair: ON, will perform consistency checks. Default is OFF.");
    repair.setRequired(false);
    options.addOption(repair);

    return options;
  }
}
