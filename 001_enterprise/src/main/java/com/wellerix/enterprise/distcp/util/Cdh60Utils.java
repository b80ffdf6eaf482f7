package com.wellerix.enterprise.distcp.util;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

/**
 * Utility functions that change based on the CDH version being used.
 * <p>This class provides CDH 6.x compatible implementations and is meant to be
 * used in CDH 6.0+ environments only. Attempting to use it in pre-6.0 environments
 * will make it fail with an {@link IllegalStateException} on creation.</p>
 */
public class Cdh60Utils implements CdhUtils {
  private final Method useLogicalUriMethod;
  private final Method getHaNnRpcAddressesMethod;
  private final Method hasAclMethod;
  private final Method isEncryptedMethod;
  private final Method isErasureCodedMethod;
  private final Method getSnapshotDiffReportMethod;
  private final Method snapshotDiffReportGetDiffListMethod;
  private final Method diffReportEntryGetTypeMethod;
  private final Method diffTypeGetLabelMethod;
  private final Method diffReportEntryGetSourcePathMethod;
  private final Method diffReportEntryGetTargetPathMethod;

  /**
   * Returns the singleton instance of this class.
   *
   * @return The singleton instance of this class.
   */
  public static Cdh60Utils getInstance() {
    return instance;
  }

  /**
   * Eagerly created during class initialization, so a pre-6.0 context makes the first access to
   * this class fail with the constructor's IllegalStateException, typically wrapped by the JVM as
   * an initialization error.
   */
  private static final Cdh60Utils instance = new Cdh60Utils();

  private Cdh60Utils() {
    // The version check must run before any lookup so a wrong-version context fails with a clear
    // message rather than a missing-method error.
    if (VersionChecker.isContextCdhPre60()) {
      throw new IllegalStateException("CDH 6.0 class being used in pre-6.0 CDH context!");
    }

    // Every lookup passes true, unlike the false used by the ACL and XAttr helpers; the resolved
    // methods are cached once and shared by all callers of the singleton.
    useLogicalUriMethod = ReflectionUtils.getUseLogicalUriMethod(true);
    getHaNnRpcAddressesMethod = ReflectionUtils.getHaNnRpcAddresses(true);
    hasAclMethod = ReflectionUtils.hasAcl(true);
    isEncryptedMethod = ReflectionUtils.isEncrypted(true);
    isErasureCodedMethod = ReflectionUtils.isErasureCoded(true);
    getSnapshotDiffReportMethod = ReflectionUtils.getSnapshotDiffReportMethod(true);
    snapshotDiffReportGetDiffListMethod = ReflectionUtils.snapshotDiffReportGetDiffListMethod(true);
    diffReportEntryGetTypeMethod = ReflectionUtils.diffReportEntryGetTypeMethod(true);
    diffTypeGetLabelMethod = ReflectionUtils.diffTypeGetLabelMethod(true);
    diffReportEntryGetSourcePathMethod = ReflectionUtils.diffReportEntryGetSourcePathMethod(true);
    diffReportEntryGetTargetPathMethod = ReflectionUtils.diffReportEntryGetTargetPathMethod(true);
  }

  /**
   * Determines if the passed in URI is a logical URI.
   *
   * @return true if the URI is a logical URI, false if it's not.
   */
  public boolean isLogicalUri(Configuration conf, URI uri) {
    try {
      // Invoked with a null target, so the resolved method is treated as static; the cast unboxes
      // the result, so a null return would throw NullPointerException.
      return (Boolean) useLogicalUriMethod.invoke(null, conf, uri);
    } catch (Exception e) {
      // Checked reflection failures are rethrown unchecked so callers keep the plain interface
      // signatures; the cause is preserved in the wrapped exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Get mapping from name service to namenode Uris.
   *
   * @param conf
   * @return Mapping from name service id to map of namenode id to namenode Uri
   */
  public Map<String, Map<String, InetSocketAddress>> getHaNnRpcAddresses(Configuration conf) {
    try {
      // Unchecked cast; the map's key and value types are not verified here, so a mismatch only
      // surfaces when a caller reads an entry.
      return (Map<String, Map<String, InetSocketAddress>>) getHaNnRpcAddressesMethod.invoke(null, conf);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks to see if the FileStatus has ACLs.
   *
   * @return true if the FileStatus has ACLS, false if it doesn't.
   */
  public boolean hasAcl(FileStatus fs) {
    try {
      // Invoked on the FileStatus itself, so a null fs fails inside invoke and is rethrown as
      // RuntimeException.
      return (Boolean) hasAclMethod.invoke(fs);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks to see if the FileStatus is encrypted.
   *
   * @return true if the FileStatus is encrypted, false if it doesn't.
   */
  public boolean isEncrypted(FileStatus fs) {
    try {
      return (Boolean) isEncryptedMethod.invoke(fs);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks to see if the FileStatus is erasure coded.
   *
   * @param fs
   * @return true if file is erasure coded
   */
  public boolean isErasureCoded(FileStatus fs) {
    try {
      return (Boolean) isErasureCodedMethod.invoke(fs);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns a SnapshotDiffReport for the passed in snapshot directories in the
   * specified filesystem.
   * <p>This method will throw an {@link IllegalArgumentException} for
   * <code>FileSystem</code>s other than <code>DistributedFileSystem</code> as
   * snapshots are not supported by other filesystems.</p>
   *
   * @param fs the filesystem in which to produce the report
   * @param snapshotDir the directory in which the snapshots are
   * @param from the snapshot to look for the diff from (the original snapshot)
   * @param to the snapshot to look for the diff to (the most recent snapshot)
   * @return the diff report for the specified directory between the two snapshots
   */
  @Override
  public Object getSnapshotDiffReport(FileSystem fs, Path snapshotDir,
                                   String from, String to) {
    // Only DistributedFileSystem is accepted, which guarantees the reflected method has a valid
    // receiver; any other scheme fails before reflection.
    if (fs instanceof DistributedFileSystem) {
      try {
        // The report is returned as Object so that this interface does not need a compile-time
        // reference to the snapshot report type.
        return getSnapshotDiffReportMethod.invoke(fs, snapshotDir, from, to);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      throw new IllegalArgumentException("Snapshots not supported for filesystems of type " +
          fs.getScheme());
    }
  }

  /**
   * Gets the list of <code>SnapshotDiffReport.DiffReportEntry</code>
   * objects from the specified <code>SnapshotDiffReport</code>. The retrieved
   * <code>DiffReportEntry</code> objects correspond to the changes to any
   * files or directories in the snapshot directory between the original and
   * final snapshots.
   * <p>This method will throw an exception if the passed in report is not of
   * the type expected by the reflected snapshot diff report API.</p>
   *
   * @param diffReport a valid snapshot diff report
   * @return the list of entries in the given diff report
   */
  @Override
  public List getSnapshotDiffReportDiffList(Object diffReport) {
    try {
      // Raw List; its elements are DiffReportEntry objects meant to be passed to the entry
      // accessors below.
      return (List) snapshotDiffReportGetDiffListMethod.invoke(diffReport);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Gets the <code>SnapshotDiffReport.DiffReportEntry.DiffType</code> for the
   * specified diff report entry.
   *
   * @param diffReportEntry the diff report entry of which to get the
   *                                   DiffType.
   * @return the DiffType for the given diffReportEntry.
   */
  @Override
  public Object getDiffReportEntryType(Object diffReportEntry) {
    try {
      return diffReportEntryGetTypeMethod.invoke(diffReportEntry);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Given a Object <code>DiffType</code> as returned by
   * {@link #getDiffReportEntryType(Object)},
   * returns its label.
   *
   * @param diffType <code>DiffType</code> of the <code>DiffReportEntry</code>
   * @return the label representing the change made
   */
  @Override
  public String getDiffTypeLabel(Object diffType) {
    try {
      // The label is used as the string form of the change type, so callers can compare types
      // without loading the enum class.
      return (String) diffTypeGetLabelMethod.invoke(diffType);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Given a <code>DiffReportEntry</code> as returned by
   * {@link #getSnapshotDiffReportDiffList(Object)}, returns the path of the
   * corresponding difference.
   *
   * @param diffReportEntry the DiffReportEntry to extract the path from
   * @return the path (from the base snapshot dir) of the changed file or
   *         directory
   */
  @Override
  public byte[] getDiffReportEntrySourcePath(Object diffReportEntry) {
    try {
      // Paths are returned as raw bytes, relative to the snapshot directory, and are not decoded
      // here.
      return (byte[]) diffReportEntryGetSourcePathMethod.invoke(diffReportEntry);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Given a Object <code>DiffReportEntry</code> as returned by
   * {@link #getSnapshotDiffReportDiffList(Object)}, returns the new path of
   * the corresponding difference in case of a rename change.
   *
   * @param diffReportEntry the DiffReportEntry to extract the path from
   * @return the new path (from the base snapshot dir) of the changed file or
   *         directory in case of a rename
   */
  @Override
  public byte[] getDiffReportEntryTargetPath(Object diffReportEntry) {
    try {
      // The target path is only meaningful for rename entries.
      return (byte[]) diffReportEntryGetTargetPathMethod.invoke(diffReportEntry);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
