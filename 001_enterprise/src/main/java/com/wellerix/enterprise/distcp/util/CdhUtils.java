/*
 * Declares snapshot-diff access with untyped Object results, which lets Cdh60Utils fill it through
 * reflection: fetch a report, list its entries, then read each entry's type and paths.
 */
package com.wellerix.enterprise.distcp.util;

import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public interface CdhUtils {
  Object getSnapshotDiffReport(FileSystem fs, Path snapshotDir,
                                            String from, String to);

  List getSnapshotDiffReportDiffList(Object diffReport);

  Object getDiffReportEntryType(Object diffReportEntry);

  /**
   * Takes the object returned by getDiffReportEntryType, not the entry itself.
   */
  String getDiffTypeLabel(Object diffType);

  byte[] getDiffReportEntrySourcePath(Object diffReportEntry);

  byte[] getDiffReportEntryTargetPath(Object diffReportEntry);
}
