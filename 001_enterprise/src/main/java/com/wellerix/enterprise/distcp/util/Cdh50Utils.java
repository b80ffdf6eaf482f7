/*
 * Runs snapshot and info-server operations through Methods that are looked up by reflection. The
 * constructor resolves every Method once and stores it in a final field. Each public method then
 * invokes its stored Method and wraps any failure, reflective or not, in a RuntimeException.
 * Snapshot calls are invoked on the FileSystem that is passed in, and the listing call turns each
 * returned status object into its full path string. Construction is refused in a pre-5.0 context.
 */
package com.wellerix.enterprise.distcp.util;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;

/**
 * Performs operations using APIs that are available only in CDH5.0+. The
 * APIs are bound dynamically through reflection.
 */
public class Cdh50Utils {
  
  private final Method createSnapshotMethod;
  private final Method deleteSnapshotMethod;
  private final Method renameSnapshotMethod;
  private final Method getSnapshottableDirListingMethod;
  private final Method snapshottableDirStatusFullPathMethod;
  private final Method getInfoServerMethod;
  
  public Cdh50Utils() {
    // This check runs before any lookup, so a pre-5.0 context fails here rather than on a missing
    // method.
    if (VersionChecker.isContextCdhPre50()) {
      throw new IllegalStateException("CDH 5.0 class being used in pre-5.0 CDH context!");
    }
    
    // The true flag asks each lookup to throw when its method is not found, so every field set
    // below is expected to be non-null.
    createSnapshotMethod =
        ReflectionUtils.getCreateSnapshotMethod(true /* throwExceptionIfNotFound */);

    deleteSnapshotMethod =
        ReflectionUtils.getDeleteSnapshotMethod(true /* throwExceptionIfNotFound */);

    renameSnapshotMethod =
        ReflectionUtils.getRenameSnapshotMethod(true /* throwExceptionIfNotFound */);

    getSnapshottableDirListingMethod =
        ReflectionUtils.getSnapshottableDirListingMethod(true /* throwExceptionIfNotFound */);

    snapshottableDirStatusFullPathMethod =
        ReflectionUtils.getSnapshottableDirStatusFullPathMethod(true /* throwExceptionIfNotFound */);

    // The Method is looked up on DFSUtil and later invoked with a null receiver, so it is used as
    // a static method that takes an address, a configuration and a scheme string.
    getInfoServerMethod = ReflectionUtils.getMethod(DFSUtil.class, "getInfoServer", true,
        InetSocketAddress.class, Configuration.class, String.class);
  }
  
  public Path createSnapshot(FileSystem fs, Path path, String snapshotName) {
    try {
      return (Path) createSnapshotMethod.invoke(fs, path, snapshotName);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  public void deleteSnapshot(FileSystem fs, Path path, String snapshotName) {
    try {
      deleteSnapshotMethod.invoke(fs, path, snapshotName);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void renameSnapshot(FileSystem fs, Path path, String oldName, String newName) {
    try {
      renameSnapshotMethod.invoke(fs, path, oldName, newName);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public List<String> getSnapshottableDirs(FileSystem fs) {
    List<String> result = new ArrayList<String>();
    // Only a DistributedFileSystem is accepted; any other file system is rejected, and its scheme
    // goes into the message.
    if (fs instanceof DistributedFileSystem) {
      try {
        Object[] snapshottableDirs = (Object[])
            getSnapshottableDirListingMethod.invoke(fs);
        // A null listing yields an empty list rather than an error.
        if (snapshottableDirs != null) {
          for (Object dir : snapshottableDirs) {
            Path dirPath = (Path)
                snapshottableDirStatusFullPathMethod.invoke(dir);
            result.add(dirPath.toString());
          }
        }
        return result;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }      
    } else {
      throw new IllegalArgumentException(
          "Snapshots not supported for filesystems of type " + fs.getScheme());
    }
  }
  
  public String getWebHdfsServerAddr(
      InetSocketAddress namenodeAddr, Configuration conf, boolean httpsAddress) {
    URI uri;
    try {
      uri = (URI) getInfoServerMethod.invoke(
          null,
          namenodeAddr,
          conf,
          (httpsAddress ? "https" : "http"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Only the authority is returned, so a URI with host nn1 and port 50070 yields "nn1:50070".
    return uri.getAuthority();
  }
}
