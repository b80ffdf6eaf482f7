/*
 * Converts a local comma-separated listing into a sequence file of path and FileStatus records,
 * using the writer that SimpleCopyListing builds from DistCpOptions. main hands the default
 * configuration and the arguments to ToolRunner, and run takes the text file and sequence file
 * paths. createSeqFile then reads the text line by line, building each FileStatus from the line's
 * type, length and path plus a fixed replication, block size and modification time.
 */
package com.wellerix.enterprise.distcp.util;

import com.wellerix.enterprise.distcp.DistCpOptions;
import com.wellerix.enterprise.distcp.SimpleCopyListing;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ListingSeqFileCreator extends Configured implements Tool {
  private static final Log LOG = LogFactory.getLog(ListingSeqFileCreator.class);
  private static final String DIRECTORY = "DIRECTORY";
  /**
   * 128 MiB, or 134217728 bytes; the int product fits below 2^31 before it widens to long.
   */
  private static final long DEFAULT_BLOCK_SIZE = 128 * 1024 * 1024;
  private static final int DEFAULT_REPLICATION_COUNT = 3;
  private static final int DEFAULT_MOD_TIME = 1;

  /**
   * Creates a seq file listing from a local text listing.
   * Args are textFile and seqFile.
   */
  @Override
  public int run(String[] args) throws Exception {
    // Any Throwable is logged, usage is printed and 1 is returned. This includes
    // ArrayIndexOutOfBoundsException when fewer than two arguments are given.
    try {
      String textFile = args[0];
      String seqFile = args[1];

      LOG.info("Text file: " + textFile);
      LOG.info("Seq file: " + seqFile);

      long startTime = System.currentTimeMillis();
      createSeqFile(textFile, seqFile);
      LOG.info("Seq file creation is complete in: (seconds) " +
        (System.currentTimeMillis() - startTime) / 1000.0f);
      return 0;
    } catch (Throwable e) {
      LOG.error("Error in creating seq file.", e);
      e.printStackTrace();
      usage();
      return 1;
    }
  }

  private void usage() {
    System.err.println("Usage:");
    System.err.println("ListingSeqFileCreator <local-source-listing-file> <hdfs-seq-file>");
  }

  private void createSeqFile(String textFile, String seqFile) throws IOException, InterruptedException{
    BufferedReader br = new BufferedReader(new FileReader(textFile));
    SimpleCopyListing copyListing = SimpleCopyListing.getSimpleCopyListing(getConf(), null);
    DistCpOptions options = new DistCpOptions(textFile, new Path("/NONE"));
    options.setUseDistCpFileStatus(false);
    SequenceFile.Writer seqFileWriter = copyListing.getWriter(new Path(seqFile), options);

    String line;
    try {
      while((line = br.readLine()) != null) {
        // Columns are type, length and path, and a row whose first column is "type" is the header.
        // Only DIRECTORY marks a directory, so any other type is a file. A non-numeric length
        // makes Long.valueOf throw, and a row with fewer than three columns throws on cols[2].
        String[] cols = line.split(",");
        if(cols[0].equals("type")) // skip the header
          continue;
        String path = cols[2];
        boolean isDir = cols[0].equals(DIRECTORY);
        FileStatus status = new FileStatus(Long.valueOf(cols[1]), isDir, DEFAULT_REPLICATION_COUNT,
          DEFAULT_BLOCK_SIZE, DEFAULT_MOD_TIME, new Path(path));
        seqFileWriter.append(new Text(path), status);
        seqFileWriter.sync();
      }
    } finally {
      // Closing in finally releases both the writer and the reader even when a line fails to
      // parse.
      IOUtils.closeStream(seqFileWriter);
      IOUtils.closeStream(br);
    }
  }

  public static void main(String[] args) {
    try {
      ListingSeqFileCreator listingCreator = new ListingSeqFileCreator();
      System.exit(ToolRunner.run(DistCpUtils.getDefaultConf(), listingCreator, args));
    } catch (Exception e) {
      LOG.error("Couldn't complete ListingSeqFileCreation operation: ", e);
      // 127 covers only exceptions raised by ToolRunner itself, since failures inside run are
      // caught there and return 1.
      System.exit(127);
    }
  }
}
