package com.wellerix.enterprise.bdr.snapshots.common;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SummaryBase {
  private static final Logger LOG = LoggerFactory.getLogger(SummaryBase.class);

  /**
   * Saves the summary to the passed file path atomically.
   *
   * @throws IOException on I/O error
   */
  public final void saveSummary(String path) throws IOException {
    File dest = new File(path);
    File parentDir = new File(dest.getAbsoluteFile().getParent());
    if (!parentDir.isDirectory()) {
      Preconditions.checkState(parentDir.mkdirs(), "Could not create directory '%s' for saving " +
          "summary.", parentDir.getPath());
    }
    File latest = File.createTempFile("summary-temp", ".json", parentDir);
    try {
      if (saveSummaryImpl(latest)) {
        if (!latest.renameTo(dest)) {
          LOG.error("Renaming temp summary file '{}' to '{}' failed.", latest.getPath(),
              dest.getPath());
        }
      }
    } finally {
      latest.delete();
    }
  }

  /**
   * Allows a derived class to implement saving to the passed file.
   *
   * @param summaryFile temp file to which the summary must be saved
   * @return true if file was saved successfully, false otherwise
   */
  protected abstract boolean saveSummaryImpl(File summaryFile);
}
