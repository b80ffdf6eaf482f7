package com.wellerix.enterprise.distcp.util;

import com.wellerix.enterprise.distcp.CopyListing;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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

  public static FileChecksum getFileChecksum(FileSystem fs, Path path, long offset)
      throws IOException {
    try {
      return (FileChecksum) getFileChecksum.invoke(fs, path, offset);
    } catch (Exception e) {
      // An I/O error of the call itself is the file's error, not a missing API.
      if (e instanceof InvocationTargetException && e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw new CopyListing.AppendCopyNotSupportedException("Append copy is not supported.");
    }
  }
}
