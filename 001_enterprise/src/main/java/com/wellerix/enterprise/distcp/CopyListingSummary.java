/*
 * Holds the totals and listing directory of a listing job, exposed to Jackson through the
 * annotated fields. The populating constructor reads the three totals from the configuration keys
 * that CopyListing.buildListing sets, each defaulting to 0, while the no-argument constructor
 * gives zeros, a null directory and diff off.
 */
package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.shaded.jackson.annotate.JsonProperty;

import org.apache.hadoop.conf.Configuration;

/**
 * Summary of output of a listing job.
 */
class CopyListingSummary {
  @JsonProperty
  private final long totalFiles;
  @JsonProperty
  private final long totalRecords;
  @JsonProperty
  private final long totalBytes;
  @JsonProperty
  private final String fileListingDir;
  @JsonProperty
  private boolean diffEnabled;

  public CopyListingSummary() {
    this.totalBytes = 0;
    this.totalRecords = 0;
    this.totalFiles = 0;
    this.fileListingDir = null;
    this.diffEnabled = false;
  }

  /**
   * Call after buildListing has run on this configuration, or every total reads as 0.
   */
  public CopyListingSummary(Configuration config, DistCpOptions options, boolean diffEnabled) {
    this.totalFiles = config.getLong("mapred.number.of.files", 0);
    // Records count directories as well as files, so this is at least totalFiles.
    this.totalRecords = config.getLong("mapred.number.of.records", 0);
    this.totalBytes = config.getLong("mapred.total.bytes.expected", 0);
    // Keeps the directory, not the file: a sequence file at /tmp/x/listing.seq gives /tmp/x.
    this.fileListingDir = options.getSequenceFilePath().getParent().toString();
    this.diffEnabled = diffEnabled;
  }

  public long getTotalFiles() {
    return totalFiles;
  }

  public long getTotalRecords() {
    return totalRecords;
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  public String getFileListingDir() {
    return fileListingDir;
  }

  public boolean isDiffEnabled() {
    return diffEnabled;
  }
}
