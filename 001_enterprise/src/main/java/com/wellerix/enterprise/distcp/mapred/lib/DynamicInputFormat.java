/*
 * Computes splits over the SequenceFile copy listing. getSplits first finds a total weight, from
 * the configured record count or a full pass in sumWeights. It then reads the listing again and
 * cuts a split each time the running weight reaches the per-split share. newSplit adds host hints
 * from the listing's blocks, and createRecordReader needs no state from getSplits.
 */
package com.wellerix.enterprise.distcp.mapred.lib;

import com.wellerix.enterprise.distcp.util.FsCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Splits the copy listing into about mapreduce.job.maps byte ranges, each holding about the same
 * number of records, or with distcp.dynamic.chunk.by.size about the same number of bytes to copy.
 * The records are read back with a SequenceFileRecordReader, so each split gets the listing's own
 * value class.
 */
public class DynamicInputFormat<K, V> extends InputFormat<K, V> {
  private static final Log LOG = LogFactory.getLog(DynamicInputFormat.class);

  public static final String CONF_LABEL_CHUNK_BY_SIZE = "distcp.dynamic.chunk.by.size";

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
    Configuration conf = context.getConfiguration();
    Path listingPath = new Path(conf.get("distcp.listing.file.path"));
    int maps = Math.max(conf.getInt("mapreduce.job.maps", 1), 1);
    boolean bySize = conf.getBoolean(CONF_LABEL_CHUNK_BY_SIZE, false);
    FileSystem fs = FsCache.get(listingPath, conf);
    FileStatus listingStatus = fs.getFileStatus(listingPath);

    // Records carry their own weight: 1 each, or the length of the file with chunking by size.
    long total = bySize ? 0 : conf.getLong("mapred.number.of.records", 0);
    // The configured record count is used only when counting records and when it is positive;
    // otherwise the listing is read once just to sum the weights.
    if (total <= 0) {
      total = sumWeights(conf, listingPath, bySize);
    }
    // Ceiling division: 10 records over 3 maps give (10 + 2) / 3 = 4, so splits of 4, 4 and 2
    // records. The floor of 1 keeps an empty listing from giving a zero share.
    long perSplit = Math.max((total + maps - 1) / maps, 1);

    List<InputSplit> splits = new ArrayList<InputSplit>();
    SequenceFile.Reader reader = new SequenceFile.Reader(conf,
        SequenceFile.Reader.file(listingPath));
    try {
      Text key = new Text();
      // Built from the value class in the listing's header, so the loop reads whatever value type
      // the listing was written with.
      Writable value = (Writable) ReflectionUtils.newInstance(reader.getValueClass(), conf);
      long splitStart = 0;
      long weight = 0;
      while (reader.next(key, value)) {
        // By size, a file weighs its length but at least 1, so empty files and directories still
        // count toward filling a split.
        weight += bySize ? Math.max(((FileStatus) value).getLen(), 1) : 1;
        // A split ends after a record, right before the sync mark that follows it, so the
        // record reader of the next split starts at that mark.
        if (weight >= perSplit) {
          long position = reader.getPosition();
          splits.add(newSplit(fs, listingStatus, splitStart, position - splitStart));
          splitStart = position;
          weight = 0;
        }
      }
      // Records left after the last cut form a final split reaching the end of the file. Nothing
      // is left when the last cut fell on the last record, and an empty listing yields no splits
      // at all.
      if (weight > 0) {
        splits.add(newSplit(fs, listingStatus, splitStart, listingStatus.getLen() - splitStart));
      }
    } finally {
      IOUtils.closeStream(reader);
    }
    LOG.info("Created " + splits.size() + " splits of " + listingPath + " for " + maps
        + " maps" + (bySize ? " by size" : ""));
    return splits;
  }

  /**
   * Weights records exactly as the loop in getSplits does, so both agree on the total.
   */
  private static long sumWeights(Configuration conf, Path listingPath, boolean bySize)
      throws IOException {
    long total = 0;
    SequenceFile.Reader reader = new SequenceFile.Reader(conf,
        SequenceFile.Reader.file(listingPath));
    try {
      Text key = new Text();
      FileStatus value = (FileStatus) ReflectionUtils.newInstance(reader.getValueClass(), conf);
      while (reader.next(key, value)) {
        total += bySize ? Math.max(value.getLen(), 1) : 1;
      }
    } finally {
      IOUtils.closeStream(reader);
    }
    return total;
  }

  private static FileSplit newSplit(FileSystem fs, FileStatus listing, long start, long length)
      throws IOException {
    List<String> hosts = new ArrayList<String>();
    // The range asked for is always at least one byte, and only the first block overlapping it
    // supplies hosts.
    BlockLocation[] locations = fs.getFileBlockLocations(listing, start, Math.max(length, 1));
    if (locations != null && locations.length > 0) {
      for (String host : locations[0].getHosts()) {
        hosts.add(host);
      }
    }
    return new FileSplit(listing.getPath(), start, length, hosts.toArray(new String[0]));
  }

  @Override
  public RecordReader<K, V> createRecordReader(InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException {
    // A fresh reader for each split; like getSplits, it takes the value class from the file
    // header.
    return new SequenceFileRecordReader<K, V>();
  }
}
