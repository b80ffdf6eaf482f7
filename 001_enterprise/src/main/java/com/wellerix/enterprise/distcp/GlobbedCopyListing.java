package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.util.FsCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * A copy listing that expands globs in the source paths on the source file system, then lists the
 * matches with SimpleCopyListing.
 */
public class GlobbedCopyListing extends CopyListing {
  private static final Log LOG = LogFactory.getLog(GlobbedCopyListing.class);

  private final SimpleCopyListing simpleListing;

  public GlobbedCopyListing(Configuration configuration, Configuration sourceConf,
      SnapshotMgr snapshotMgr, SnapshotDiffGenerator diffGenerator,
      boolean isCloudFileSystem, boolean skipStatusRestore) {
    super(configuration, sourceConf);
    // The same Configuration object is shared, so the keys set while listing reach the caller.
    simpleListing = new SimpleCopyListing(configuration, sourceConf, snapshotMgr, diffGenerator,
        isCloudFileSystem, skipStatusRestore);
  }

  public GlobbedCopyListing(Configuration configuration, Configuration sourceConf,
      boolean isCloudFileSystem, boolean skipStatusRestore) {
    this(configuration, sourceConf, null, null, isCloudFileSystem, skipStatusRestore);
  }

  public GlobbedCopyListing(Configuration configuration, Configuration sourceConf,
      SnapshotMgr snapshotMgr) {
    this(configuration, sourceConf, snapshotMgr, null, false, false);
  }

  @Override
  protected void validatePaths(DistCpOptions options) throws IOException, InvalidInputException {
    simpleListing.validatePaths(options);
  }

  /**
   * Replaces the source paths by their glob matches, then builds the listing. A source that
   * matches nothing fails the listing.
   */
  @Override
  protected void doBuildListing(Path pathToListingFile, DistCpOptions options, Path relPathRoot)
      throws IOException {
    List<Path> globbedPaths = new ArrayList<Path>();
    if (options.getSourcePaths() == null || options.getSourcePaths().isEmpty()) {
      throw new InvalidInputException("Nothing to process. Source paths::EMPTY");
    }

    for (Path p : options.getSourcePaths()) {
      FileSystem fs = FsCache.get(p, getSourceConf());
      FileStatus[] inputs = fs.globStatus(p);

      if (inputs != null && inputs.length > 0) {
        for (FileStatus onePath : inputs) {
          globbedPaths.add(onePath.getPath());
        }
      } else if (options.getRebase()) {
        // With rebase a missing source is skipped by the listing (and reported by its callers).
        globbedPaths.add(p);
      } else {
        throw new InvalidInputException(p + " doesn't exist");
      }
    }

    DistCpOptions optionsGlobbed = new DistCpOptions(options);
    optionsGlobbed.setSourcePaths(globbedPaths);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Globbed source paths: " + globbedPaths);
    }
    simpleListing.doBuildListing(pathToListingFile, optionsGlobbed, relPathRoot);
  }

  @Override
  protected long getBytesToCopy() {
    return simpleListing.getBytesToCopy();
  }

  @Override
  protected long getNumberOfPaths() {
    return simpleListing.getNumberOfPaths();
  }

  @Override
  protected long getNumberOfFiles() {
    return simpleListing.getNumberOfFiles();
  }
}
