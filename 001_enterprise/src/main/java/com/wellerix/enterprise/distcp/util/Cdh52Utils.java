/*
 * Binds a set of HA and snapshot-diff methods once, in one shared instance, and calls them by
 * reflection, so callers pass and receive plain Objects. The snapshot calls form a chain:
 * getSnapshotDiffReport gives a report, getSnapshotDiffReportDiffList gives its entries, and each
 * entry goes to the type, label and path getters.
 */
package com.wellerix.enterprise.distcp.util;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

/**
 * Utility functions that change based on the Hadoop line in use: the 5.x
 * implementations, for pre-6.0 environments. The methods are looked up without failing, since
 * two of them (HAUtil.isLogicalUri, DFSUtil.getHaNnRpcAddresses) exist only there; a missing one
 * fails when it is called.
 */
public class Cdh52Utils implements CdhUtils {
  /**
   * Any of these may be null, because the lookups pass false; invoke then reports the call as
   * unsupported.
   */
  private final Method isLogicalUriMethod;
  private final Method getHaNnRpcAddressesMethod;
  private final Method getSnapshotDiffReportMethod;
  private final Method snapshotDiffReportGetDiffListMethod;
  private final Method diffReportEntryGetTypeMethod;
  private final Method diffTypeGetLabelMethod;
  private final Method diffReportEntryGetSourcePathMethod;
  private final Method diffReportEntryGetTargetPathMethod;

  private static Cdh52Utils instance;

  /**
   * Built lazily under the class lock, so the reflective lookups run only once.
   */
  public static synchronized Cdh52Utils getInstance() {
    if (instance == null) {
      instance = new Cdh52Utils();
    }
    return instance;
  }

  private Cdh52Utils() {
    isLogicalUriMethod = ReflectionUtils.isLogicalUriMethod(false);
    getHaNnRpcAddressesMethod = ReflectionUtils.getHaNnRpcAddressesCdh5(false);
    getSnapshotDiffReportMethod = ReflectionUtils.getSnapshotDiffReportMethod(false);
    snapshotDiffReportGetDiffListMethod = ReflectionUtils.snapshotDiffReportGetDiffListMethod(false);
    diffReportEntryGetTypeMethod = ReflectionUtils.diffReportEntryGetTypeMethod(false);
    diffTypeGetLabelMethod = ReflectionUtils.diffTypeGetLabelMethod(false);
    diffReportEntryGetSourcePathMethod = ReflectionUtils.diffReportEntryGetSourcePathMethod(false);
    diffReportEntryGetTargetPathMethod = ReflectionUtils.diffReportEntryGetTargetPathMethod(false);
  }

  /**
   * A null target calls a static method. Any failure is rethrown in a RuntimeException, including
   * an exception from the called method, which arrives inside an InvocationTargetException, so
   * callers see no checked exceptions.
   */
  private static Object invoke(Method method, Object target, Object... args) {
    if (method == null) {
      throw new UnsupportedOperationException("Method not available in this Hadoop version");
    }
    try {
      return method.invoke(target, args);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public boolean isLogicalUri(Configuration conf, URI uri) {
    return (Boolean) invoke(isLogicalUriMethod, null, conf, uri);
  }

  @SuppressWarnings("unchecked")
  public Map<String, Map<String, InetSocketAddress>> getHaNnRpcAddresses(Configuration conf) {
    return (Map<String, Map<String, InetSocketAddress>>) invoke(getHaNnRpcAddressesMethod, null,
        conf);
  }

  @Override
  public Object getSnapshotDiffReport(FileSystem fs, Path snapshotDir, String from, String to) {
    // The check runs before the reflective call, so a non-HDFS file system gets this message
    // rather than a failed invocation.
    if (!(fs instanceof DistributedFileSystem)) {
      throw new IllegalArgumentException("Snapshots not supported for filesystems of type " +
          fs.getScheme());
    }
    // Called on the file system with the snapshottable directory and the two snapshot names.
    return invoke(getSnapshotDiffReportMethod, fs, snapshotDir, from, to);
  }

  @Override
  public List getSnapshotDiffReportDiffList(Object diffReport) {
    return (List) invoke(snapshotDiffReportGetDiffListMethod, diffReport);
  }

  @Override
  public Object getDiffReportEntryType(Object diffReportEntry) {
    return invoke(diffReportEntryGetTypeMethod, diffReportEntry);
  }

  @Override
  public String getDiffTypeLabel(Object diffType) {
    return (String) invoke(diffTypeGetLabelMethod, diffType);
  }

  @Override
  public byte[] getDiffReportEntrySourcePath(Object diffReportEntry) {
    // Paths come back as byte arrays; turning them into strings is left to the caller.
    return (byte[]) invoke(diffReportEntryGetSourcePathMethod, diffReportEntry);
  }

  @Override
  public byte[] getDiffReportEntryTargetPath(Object diffReportEntry) {
    return (byte[]) invoke(diffReportEntryGetTargetPathMethod, diffReportEntry);
  }
}
