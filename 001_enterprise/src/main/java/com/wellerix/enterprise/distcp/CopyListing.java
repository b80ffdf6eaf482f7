package com.wellerix.enterprise.distcp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * The CopyListing abstraction is responsible for how the list of sources and targets
 * is constructed, for DistCp's copy function. The copy-listing should be a SequenceFile<Text, FileStatus>,
 * located at the path specified to buildListing().
 * CopyListing supports a source configuration separate from the
 * map-reduce configuration. In particular, this means that the map-reduce cluster may be using
 * a different filesystem from the filesystems used to source the files to be copied.
 *
 * The CopyListing should only be used internally inside DistCp classes, and not by users.
 *
 * To build your own CopyListing class, extend CopyListing.
 *
 */
public abstract class CopyListing extends Configured {

  private final Configuration sourceConf;

  /**
   * Build listing function creates the input listing that distcp uses to perform the copy.
   *
   * The build listing is a sequence file that has relative path of a file in the key
   * and the file status information of the source file in the value
   *
   * For instance if the source path is /tmp/data and the traversed path is
   * /tmp/data/dir1/dir2/file1, then the sequence file would contain
   *
   * key: /dir1/dir2/file1 and value: FileStatus(/tmp/data/dir1/dir2/file1)
   *
   * File would also contain directory entries. Meaning, if /tmp/data/dir1/dir2/file1
   * is the only file under /tmp/data, the resulting sequence file would contain the
   * following entries
   *
   * key: /dir1 and value: FileStatus(/tmp/data/dir1)
   * key: /dir1/dir2 and value: FileStatus(/tmp/data/dir1/dir2)
   * key: /dir1/dir2/file1 and value: FileStatus(/tmp/data/dir1/dir2/file1)
   *
   * The <code>relPathRoot</code> parameter is the path under which
   * files are to be created in the relative-path
   *
   * @param pathToListFile - Output file where the listing would be stored
   * @param options - Input options to distcp
   * @param relPathRoot - The relative path under which files are to be created
   * @throws IOException - Any issues while checking for duplicates and throws
   * @throws DuplicateFileException - if there are duplicates
   */
  public final void buildListing(Path pathToListFile,
                                 DistCpOptions options,
                                 Path relPathRoot) throws IOException {
    // Order matters: inputs are checked before any listing is written. The counters below are read
    // only after doBuildListing, which fills them.
    validatePaths(options);
    checkForDuplicates(options);
    doBuildListing(pathToListFile, options, relPathRoot);
    Configuration config = getConf();

    // Later stages locate the listing through this key.
    config.set("distcp.listing.file.path", pathToListFile.toString());
    // The parent-dir listing path is published only when re-rooting is enabled.
    boolean rebase = config.getBoolean("distcp.re_root_sources", false);
    if (rebase) {
      config.set("distcp.listing.parent.dir.listing.path",
          getParentDirListingFilePath(pathToListFile.toString()));
    }
    // CopyListingSummary reads these same three keys back.
    config.setLong("mapred.total.bytes.expected", getBytesToCopy());
    config.setLong("mapred.number.of.records", getNumberOfPaths());
    config.setLong("mapred.number.of.files", getNumberOfFiles());
  }

  /**
   * Build listing function creates the input listing that distcp uses to perform the copy.
   *
   * The build listing is a sequence file that has relative path of a file in the key
   * and the file status information of the source file in the value
   *
   * For instance if the source path is /tmp/data and the traversed path is
   * /tmp/data/dir1/dir2/file1, then the sequence file would contain
   *
   * key: /dir1/dir2/file1 and value: FileStatus(/tmp/data/dir1/dir2/file1)
   *
   * File would also contain directory entries. Meaning, if /tmp/data/dir1/dir2/file1
   * is the only file under /tmp/data, the resulting sequence file would contain the
   * following entries
   *
   * key: /dir1 and value: FileStatus(/tmp/data/dir1)
   * key: /dir1/dir2 and value: FileStatus(/tmp/data/dir1/dir2)
   * key: /dir1/dir2/file1 and value: FileStatus(/tmp/data/dir1/dir2/file1)
   *
   * @param pathToListFile - Output file where the listing would be stored
   * @param options - Input options to distcp
   * @throws IOException - Any issues while checking for duplicates and throws
   * @throws DuplicateFileException - if there are duplicates
   */
  public final void buildListing(Path pathToListFile,
                                 DistCpOptions options) throws IOException {
    // A null relPathRoot means no extra relative root.
    buildListing(pathToListFile, options, null);
  }

  /**
   * Get the parent dir listing file path corresponding to the pathToListFile
   * @param pathToListFile
   * @return parent dir listing file path
   */
  public static String getParentDirListingFilePath(String pathToListFile) {
    // Plain concatenation with no separator, e.g. "/tmp/list.seq" gives
    // "/tmp/list.seqparentDir.seq".
    return pathToListFile + "parentDir.seq";
  }

  /**
   * Validate input and output paths
   *
   * @param options - Input options
   * @throws InvalidInputException If inputs are invalid
   * @throws IOException any Exception with FS
   */
  protected abstract void validatePaths(DistCpOptions options)
      throws IOException, InvalidInputException;

  /**
   * The interface to be implemented by sub-classes, to create the source/target file listing.
   *
   * The <code>relPathRoot</code> parameter is the path under which
   * files are to be created in the relative-path
   *
   * @param pathToListFile Path on HDFS where the listing file is written.
   * @param options Input options to distcp.
   * @param relPathRoot - The relative path under which files are to be created
   * @throws IOException Thrown on failure to create the listing file.
   */
  protected abstract void doBuildListing(Path pathToListFile,
                                         DistCpOptions options,
                                         Path relPathRoot) throws IOException;

  /**
   * Return the total bytes that distCp should copy for the source paths
   * This doesn't consider whether file is same should be skipped during copy
   *
   * This will be used to determine the job weight
   *
   * @return total bytes to copy
   */
  protected abstract long getBytesToCopy();

  /**
   * Return the total number of paths to distcp, includes directories as well
   * This doesn't consider whether file/dir is already present and should be skipped during copy
   *
   * @return Total number of paths to distcp
   */
  protected abstract long getNumberOfPaths();

  /**
   * Return the total number of files to distcp
   * This is calculated during and after the build listing step
   *
   * @return Total number of files to distcp
   */
  protected abstract long getNumberOfFiles();

  /**
   * Checks the source paths for duplicates. Without rebase, two sources
   * with the same name clash; with rebase, two sources with the same path
   * clash, and no source may lie under another source.
   * @param options Input options to distcp.
   * @throws DuplicateFileException if the source paths clash
   * @throws IOException Thrown on failure to validate listing
   */
  protected void checkForDuplicates(DistCpOptions options)
      throws DuplicateFileException, IOException {
    // A null or empty source list passes with no checks.
    if (options.getSourcePaths() == null || options.getSourcePaths().isEmpty()) {
      return;
    }
    Set<String> entries = new HashSet<String>();
    List<Path> sourcePaths = options.getSourcePaths();
    // When re-rooting, sorting puts every ancestor before its descendants.
    if (options.getRebase()) {
      // Without the sort, a descendant listed before its ancestor would not be caught. For
      // example, /a is added before /a/b is checked.
      Collections.sort(sourcePaths);
    }

    for (Path sourcePath : sourcePaths) {
      // Without rebase the source lands under its last name component,
      // with rebase under its full path.
      String rootName = options.getRebase() ? sourcePath.toUri().getPath() : sourcePath.getName();
      if (!entries.add(rootName)) {
        String msg = String.format("Source paths %s clashes with another input path.", rootName);
        throw new DuplicateFileException(msg);
      }

      // With rebase, a source path must not lie under another source path.
      if (options.getRebase()) {
        Path parent = sourcePath.getParent();
        // Checks every ancestor up to the root. For /a/b/c that is /a/b, /a and /. A source of "/"
        // therefore clashes with any later source.
        while (parent != null) {
          String parentPathStr = parent.toUri().getPath();
          if(entries.contains(parentPathStr)) {
             String msg = String.format("Ancestor of path %s, already exists as %s", rootName, parentPathStr);
             throw new DuplicateFileException(msg);
          }
          parent = parent.getParent();
        }
      }

    }
  }

  /**
   * Protected constructor, to initialize configuration.
   *
   * @param configuration The input configuration,
   *                        with which the source/target FileSystems may be accessed.
   * @param sourceConf The source configuration, which may differ from the generic
   *                        job configuration.
   */
  protected CopyListing(Configuration configuration, Configuration sourceConf) {
    setConf(configuration);
    // May be null; getSourceConf then falls back to the job configuration.
    this.sourceConf = sourceConf;
  }

  protected Configuration getSourceConf() {
    return sourceConf != null ? sourceConf : getConf();
  }

  /**
   * Utility to read all paths specified via a file.
   *
   * @param sourceListing The location of the file from which paths are read.
   *
   * @return A list of all paths specified in the file.
   *
   * @throws IOException if any I/O error occurred.
   */
  public static List<Path> fetchFileList(String sourceListing) throws IOException {
    // Reads a local file as UTF-8, one path per line. Each line becomes a Path unchanged, with no
    // trimming or skipping.
    List<Path> result = new ArrayList<Path>();
    BufferedReader input = null;
    try {
      input = new BufferedReader(new InputStreamReader(new FileInputStream(
          sourceListing), "UTF-8"));
      for (String line = input.readLine(); line != null; line = input.readLine()) {
        result.add(new Path(line));
      }
    } finally {
      IOUtils.closeStream(input);
    }
    return result;
  }

  /**
   * Unchecked, so it passes through methods declaring only IOException.
   */
  public static class DuplicateFileException extends RuntimeException {
    public DuplicateFileException(String message) {
      super(message);
    }
  }

  public static class InvalidInputException extends RuntimeException {
    public InvalidInputException(String message) {
      super(message);
    }
  }

  public static class AclsNotSupportedException extends RuntimeException {
    public AclsNotSupportedException(String message) {
      super(message);
    }
  }

  public static class XAttrsNotSupportedException extends RuntimeException {
    public XAttrsNotSupportedException(String message) {
      super(message);
    }
  }

  public static class AppendCopyNotSupportedException extends RuntimeException {
    public AppendCopyNotSupportedException(String message) {
      super(message);
    }
  }
}
