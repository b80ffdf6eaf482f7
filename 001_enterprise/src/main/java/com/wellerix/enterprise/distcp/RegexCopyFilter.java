/*
 * Copy filter that excludes paths matching any of a set of regular expressions, given as one
 * newline-separated string. initialize compiles one pattern per line. It must run, or setFilters
 * be called, before shouldCopy; otherwise shouldCopy sees an empty list and copies every path.
 */
package com.wellerix.enterprise.distcp;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;

public class RegexCopyFilter extends CopyFilter {

  private static final Log LOG = LogFactory.getLog(RegexCopyFilter.class);

  private String filterPatterns;
  private List<Pattern> filters;

  protected RegexCopyFilter(String filterPatterns) {
    this.filterPatterns = filterPatterns;
    this.filters = new ArrayList<Pattern>();
  }

  @Override
  public void initialize() {
    String[] lines = filterPatterns.split("\\n");
    for (String line : lines) {
      Pattern pattern = Pattern.compile(line);
      filters.add(pattern);
    }
  }

  @VisibleForTesting
  protected final void setFilters(List<Pattern> filtersList) {
    this.filters = filtersList;
  }

  @Override
  public boolean shouldCopy(Path path) {
    for (Pattern filter : filters) {
      // matches() needs the whole path string to match, so the pattern .*\.tmp excludes /a/b.tmp
      // while tmp on its own does not.
      if (filter.matcher(path.toString()).matches()) {
        return false;
      }
    }
    return true;
  }
}
