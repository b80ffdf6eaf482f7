/*
 * A command-line tool that runs DynamicInputFormat's split computation on an existing listing
 * sequence file without submitting a job, and reports how many splits it produced. The constructor
 * registers the command-line options. run calls parseOptions, which fills the instance fields, and
 * then runInputSplitting, which copies those fields into a Configuration taken either from a given
 * source conf file or from the tool's own configuration. That Configuration is wrapped in a
 * JobContext and passed to getSplits. Verbose mode also logs each split's locations; any failure
 * prints a stack trace and usage, and run returns 1.
 */
package com.wellerix.enterprise.distcp.util;

import com.wellerix.enterprise.distcp.mapred.lib.DynamicInputFormat;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RunInputSplitting extends Configured implements Tool {
  private static final Log LOG = LogFactory.getLog(RunInputSplitting.class);

  /**
   * This is filled by the constructor and read by parseOptions, so the option set is fixed once an
   * instance exists.
   */
  Options options = new Options();

  private static final String VERBOSE = "verbose";
  private static final String SPLIT_BY_SIZE = "splitBySize";
  private static final String SEQ_FILE = "seqFile";
  private static final String MAX_MAPS = "maxMaps";
  private static final String NUM_RECORDS = "numRecords";
  private static final String SOURCE_CONF_PATH = "sourceConfPath";
  /**
   * The default is kept as text because every value below is written into the configuration with
   * set(String, String).
   */
  private static final String DEFAULT_MAX_MAPS = ""+20;

  private boolean verbose = false;
  private boolean splitBySize = false;
  private String seqFileName;
  /**
   * maxMaps and numRecords hold the raw option text and go into the configuration unchanged.
   */
  private String maxMaps;
  private String numRecords;
  private String sourceConfPath;

  /**
   * The constructor is private, so main is the only place an instance is created.
   */
  private RunInputSplitting() {
    options.addOption("v", VERBOSE, false, "If set, it will print all files in split.");
    options.addOption("s", SPLIT_BY_SIZE, false, "If set, it will split the sequence file by size.");
    options.addOption("f", SEQ_FILE, true, "sequence file on which input splitting will be run.");
    options.addOption("m", MAX_MAPS, true, "max number of maps.");
    options.addOption("n", NUM_RECORDS, true, "number of record in sequence file.");
    options.addOption("c", SOURCE_CONF_PATH, true, "source conf path.");
  }

  @Override
  public int run(String[] args) throws Exception {
    try {
      parseOptions(args);
      long startTime = System.currentTimeMillis();
      runInputSplitting();
      LOG.info("Done in: (seconds) " + (System.currentTimeMillis() - startTime) / 1000.0f);
      return 0;
    } catch (Throwable e) {
      LOG.error("Error in running input splitting - ", e);
      e.printStackTrace();
      usage();
      return 1;
    }
  }

  private void parseOptions(String[] args) throws ParseException {
    // Leftover non-option arguments are rejected, so "-f x -n 5 extra" fails with a ParseException
    // that run turns into usage output.
    CommandLine cmdLine = new PosixParser().parse(options, args);
    if (!cmdLine.getArgList().isEmpty()) {
      throw new ParseException("Unexpected extra arguments: " + cmdLine.getArgList());
    }

    verbose = cmdLine.hasOption(VERBOSE);
    splitBySize = cmdLine.hasOption(SPLIT_BY_SIZE);

    if (cmdLine.hasOption(SEQ_FILE)) {
      seqFileName = cmdLine.getOptionValue(SEQ_FILE);
    } else {
      // With assertions enabled, a missing -f throws AssertionError, and run's Throwable catch
      // turns that into usage output and exit code 1.
      assert false : "No sequence file is given. Please specify the same using -f <seq_file>";
    }

    if(cmdLine.hasOption(SOURCE_CONF_PATH)) {
      sourceConfPath = cmdLine.getOptionValue(SOURCE_CONF_PATH);
    }else{
      // The field is reset explicitly so that a later parse without -c falls back to the tool's
      // own configuration.
      sourceConfPath = null;
    }

    if (cmdLine.hasOption(MAX_MAPS)) {
      maxMaps = cmdLine.getOptionValue(MAX_MAPS);
    } else {
      maxMaps = DEFAULT_MAX_MAPS;
    }
    if (cmdLine.hasOption(NUM_RECORDS)) {
      numRecords = cmdLine.getOptionValue(NUM_RECORDS);
    } else {
      assert false : "The number of recording are required. Please specify the same using -n <num_records>";
    }
  }

  private void runInputSplitting() throws IOException, InterruptedException {
    Configuration config;
    if( sourceConfPath != null ){
      ClientConfig sourceConf;
      // The source conf is loaded under the "source" label with webHdfs off, no user and the last
      // flag false.
      sourceConf = new ClientConfig(sourceConfPath, "source", false, null, false);
      config = sourceConf.getConfiguration();
    } else {
      // With no source conf, the tool's own configuration (with its -D, -fs and -conf settings)
      // is used.
      config = getConf();
    }
    // These settings reach the input format through the configuration that the job context is
    // built from.
    config.set("mapreduce.job.maps", maxMaps);
    config.set("distcp.listing.file.path", seqFileName);
    config.set("mapred.number.of.records", numRecords);
    if (splitBySize) {
      // The by-size flag is set only when -s is given; otherwise the configuration keeps whatever
      // value it already has for that key.
      config.setBoolean("distcp.dynamic.chunk.by.size",true);
    }
    // The fixed job ID only serves to build a context for getSplits; no job is submitted.
    JobContext jobContext = new JobContextImpl(config, new JobID("12345", 0));
    DynamicInputFormat<Text, FileStatus> inputFormat = new DynamicInputFormat<Text, FileStatus>();
    List<InputSplit> splits = inputFormat.getSplits(jobContext);
    LOG.info("Number of splits created: " + splits.size());
    if(verbose) {
      // Splits are numbered from 0 in the verbose output.
      int idx = 0;
      for (InputSplit split : splits) {
        LOG.info("InputSplit " + (idx++) + ":");
        // Only the locations of each split are printed, formatted as array text.
        LOG.info(Arrays.toString(split.getLocations()));
      }
    }
  }

  private void usage() {
    System.err.println("Usage:");
    System.err.println("RunInputSplitting -f <hdfs-seq-file> -n <num-records> [-m <num-maps>] [-c <source-conf>] [-v] [-s]");
  }

  public static void main(String[] args) {
    try {
      RunInputSplitting inputSplitting = new RunInputSplitting();
      // The exit code is run's result: 0 on success, 1 when splitting or parsing fails; 127 is
      // used only if ToolRunner throws.
      System.exit(ToolRunner.run(DistCpUtils.getDefaultConf(), inputSplitting, args));
    } catch (Exception e) {
      LOG.error("Couldn't complete RunInputSplitting operation: ", e);
      System.exit(127);
    }
  }
}
