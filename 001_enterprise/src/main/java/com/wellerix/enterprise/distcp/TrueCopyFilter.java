package com.wellerix.enterprise.distcp;

import org.apache.hadoop.fs.Path;

/*
 * A filter that always copies a file
 */
public class TrueCopyFilter extends CopyFilter {
  /**
   * Accepts every path, so nothing is filtered out of the copy.
   */
  @Override
  public boolean shouldCopy(Path p) {
    return true;
  }
}
