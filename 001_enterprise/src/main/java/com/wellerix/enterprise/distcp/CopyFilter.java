package com.wellerix.enterprise.distcp;

import org.apache.hadoop.fs.Path;

public abstract class CopyFilter {

  /**
   * Defines any initialization steps needed for subclass.
   */
  public void initialize(){
  }

  /**
   * returns true if it should be copied
   */
  abstract public boolean shouldCopy(Path path);
  
  /**
   * A null pattern string copies everything; any other string, even empty, gives a
   * RegexCopyFilter.
   */
  public static CopyFilter getCopyFilter(String filterPatterns) {
    if (filterPatterns == null)
      return new TrueCopyFilter();
    else
      return new RegexCopyFilter(filterPatterns);
  }
  
}
