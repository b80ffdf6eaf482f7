package com.wellerix.enterprise.distcp.util;

import com.wellerix.enterprise.distcp.CopyListing;

import java.lang.reflect.Method;

import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Reflective shim for the file checksum API that takes a length argument.
 * If that API is unavailable, append copies are reported as unsupported.
 */
public class FileChecksumUtils {
  private static final Method getFileChecksum =
      ReflectionUtils.getMethod(FileSystem.class, "getFileChecksum", false, Path.class, long.class);

  public static FileChecksum getFileChecksum(FileSystem fs, Path path, long offset) {
    try {
      return (FileChecksum) getFileChecksum.invoke(fs, path, offset);
    } catch (Exception e) {
      throw new CopyListing.AppendCopyNotSupportedException("Append copy is not supported.");
    }
  }
}
