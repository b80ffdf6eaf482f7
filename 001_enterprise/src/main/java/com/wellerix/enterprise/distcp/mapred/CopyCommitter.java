/*
 * Finalizes a distributed copy job after the standard file output commit. commitJob first removes
 * per-attempt temporary files from the target work folder and its parent, then reapplies preserved
 * attributes to copied directories, and then, for an atomic copy, renames the work folder onto the
 * final target; a dry run skips all three. Its finally block then writes Avro result files when a
 * log path is configured and deletes the meta folder. saveResults converts the SequenceFile source
 * listing and the first reducer output through the Translator interface, whose next method returns
 * null at end of input. abortJob runs the same temp-file and meta-folder cleanup.
 */
package com.wellerix.enterprise.distcp.mapred;

import com.wellerix.enterprise.distcp.DistCpOptions;
import com.wellerix.enterprise.distcp.avro.CopyStatus;
import com.wellerix.enterprise.distcp.avro.FileCopyStatus;
import com.wellerix.enterprise.distcp.avro.InputPath;
import com.wellerix.enterprise.distcp.avro.PathType;
import com.wellerix.enterprise.distcp.shaded.avro.Schema;
import com.wellerix.enterprise.distcp.shaded.avro.file.DataFileWriter;
import com.wellerix.enterprise.distcp.shaded.avro.specific.SpecificDatumWriter;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FsCache;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

/**
 * A committer that finalizes all temporary work and restore various
 * attributes on final commit
 */
public class CopyCommitter extends FileOutputCommitter {

  private static final Log LOG = LogFactory.getLog(CopyCommitter.class);

  /**
   * Name of the Avro listing file that saveResults writes under the user's result path.
   */
  @VisibleForTesting
  static final String RESULT_LISTING_NAME = "source.listing";

  /**
   * Name of the Avro file under the result path that holds per-file copy outcomes taken from the
   * reducer output.
   */
  @VisibleForTesting
  static final String STATUS_FILE_NAME = "job.status";

  /**
   * Kept from construction so the commit steps can report status and progress, which a JobContext
   * alone cannot do.
   */
  private final TaskAttemptContext taskAttemptContext;

  public CopyCommitter(Path outputPath, TaskAttemptContext context)
      throws IOException {
    super(outputPath, context);

    taskAttemptContext = context;
  }

  @Override
  public void commitJob(JobContext jobContext) throws IOException {
    Configuration conf = jobContext.getConfiguration();
    // The parent commit runs outside the try, so if it throws, neither result saving nor
    // meta-folder cleanup happens.
    super.commitJob(jobContext);

    // A dry run leaves the target untouched but still saves results and removes the meta folder in
    // the finally block.
    boolean dryRun = conf.getBoolean("distcp.dry_run", false);

    // Remembers the primary failure so that a later failure while saving results or cleaning up is
    // only logged and does not replace it.
    IOException e = null;
    try {
      if (!dryRun) {
        cleanupTempFiles(jobContext);

        String attributes = conf.get("distcp.preserve.status");
        if (attributes != null && !attributes.isEmpty()) {
          preserveFileAttributesForDirectories(conf);
        }

        // Runs after attribute preservation, which works on the work path, so the rename carries
        // the already-updated directories to the final path.
        if (conf.getBoolean("distcp.atomic.copy", false)) {
          commitData(conf);
        }

        taskAttemptContext.setStatus("Commit Successful");
      }
    } catch (IOException ex) {
      e = ex;
      LOG.debug("Failed to commit job: " + e.getMessage(), e);
      throw e;
    } finally {
      try {
        String resultPath = conf.get("distcp.log.path");
        if (resultPath != null) {
          saveResults(jobContext, new Path(resultPath), conf);
        }
        cleanup(conf);
      } catch (IOException ex) {
        LOG.debug("Failed to save results and cleanup: "
            + ex.getMessage(), ex);
        // A finally-block failure is rethrown only when the main steps succeeded.
        if (e == null) {
          throw ex;
        }
      }
    }
  }

  @Override
  public void abortJob(JobContext jobContext, JobStatus.State state) throws IOException {
    try {
      // The finally block makes cleanup run even when the parent abort throws.
      super.abortJob(jobContext, state);
    } finally {
      // Job was aborted prior to job committer getting called,
      // so cleanup temporary files.
      cleanupTempFiles(jobContext);
      cleanup(jobContext.getConfiguration());
    }
  }

  /**
   * Catches every Throwable and only logs it, so a cleanup problem never fails a commit or an
   * abort.
   */
  private void cleanupTempFiles(JobContext context) {
    try {
      Configuration conf = context.getConfiguration();
      Path targetWorkPath = new Path(conf.get("distcp.target.work.path"));
      FileSystem targetFS = FsCache.get(targetWorkPath, conf);

      // For a job id such as "job_42_0007", replaceAll yields "attempt_42_0007", so the glob
      // matches temp files from every task attempt of this job.
      String jobId = context.getJobID().toString();
      deleteAttemptTempFiles(targetWorkPath, targetFS, jobId);
      // The parent folder is scanned too, so temp files placed beside the work folder are also
      // removed.
      deleteAttemptTempFiles(targetWorkPath.getParent(), targetFS, jobId);
    } catch (Throwable t) {
      LOG.warn("Unable to cleanup temp files", t);
    }
  }

  private void deleteAttemptTempFiles(Path targetWorkPath,
      FileSystem targetFS, String jobId) throws IOException {

    FileStatus[] tempFiles = targetFS.globStatus(
        new Path(targetWorkPath, ".distcp.tmp." +
            jobId.replaceAll("job","attempt") + "*"));

    // A null glob result and an empty one both mean there is nothing to delete.
    if (tempFiles != null && tempFiles.length > 0) {
      for (FileStatus file : tempFiles) {
        LOG.info("Cleaning up " + file.getPath());
        targetFS.delete(file.getPath(), false);
      }
    }
  }


  /**
   * Clean up temporary data created while running distcp
   * @param conf job configuration
   */
  private void cleanup(Configuration conf) {
    Path metaFolder = new Path(conf.get("distcp.meta.folder"));
    try {
      FileSystem fs = FsCache.get(metaFolder, conf);
      LOG.info("Cleaning up temporary work folder: " + metaFolder);
      // Recursive delete of the whole meta folder; an IOException is logged rather than thrown, so
      // this step cannot fail the job through one.
      fs.delete(metaFolder, true);
    } catch (IOException ignore) {
      LOG.error("Exception encountered ", ignore);
    }
  }

  // Runs after commit and preserves attributes on every directory found in
  // the copy listing, whether or not anything inside it was modified.
  private void preserveFileAttributesForDirectories(Configuration conf)
      throws IOException {
    String attrSymbols = conf.get("distcp.preserve.status");
    LOG.info("About to preserve attributes: " + attrSymbols);

    // Converts the configured symbol string into the set of attributes applied to each directory.
    EnumSet<DistCpOptions.FileAttribute> attributes = DistCpUtils.unpackAttributes(attrSymbols);

    Path sourceListing = new Path(conf.get("distcp.listing.file.path"));
    FileSystem clusterFS = FsCache.get(sourceListing, conf);
    SequenceFile.Reader sourceReader = new SequenceFile.Reader(conf,
                                             SequenceFile.Reader.file(sourceListing));
    // The listing's byte length is the denominator for the percentage shown in the task status.
    long totalLen = clusterFS.getFileStatus(sourceListing).getLen();

    Path targetRoot = new Path(conf.get("distcp.target.work.path"));

    long preservedEntries = 0;
    try {
      // The listing's own value class (e.g. CopyListingFileStatus) is read, as StatusReducer does.
      FileStatus srcFileStatus = DistCpUtils.newFileStatus(conf);
      // Reused for every record; it receives the path relative to the source root.
      Text srcRelPath = new Text();

      // Iterate over every source path that was copied.
      while ((srcFileStatus = DistCpUtils.getNextFileStatusObject(srcFileStatus, sourceReader,
          srcRelPath)) != null) {
        // File-attributes for files are set at the time of copy,
        // in the map-task.
        if (! srcFileStatus.isDirectory()) continue;

        // The relative path from the listing is appended to the target root's string form to find
        // the copied directory.
        Path targetFile = new Path(targetRoot.toString() + "/" + srcRelPath);

        //
        // Skip the root folder.
        // Status can't be preserved on root-folder, because the root-folder
        // is still needed to be a working folder at this stage.
        if( targetRoot.equals(targetFile) ) continue;

        FileSystem targetFS = FsCache.get(targetFile, conf);

        DistCpUtils.preserve(targetFS, targetFile, srcFileStatus, attributes);
        // Counts only directories actually preserved, excluding files and the root.
        preservedEntries++;

        taskAttemptContext.progress();
        // Percentage is bytes read so far over listing length, e.g. position 512 of a 2048-byte
        // listing shows 25%.
        taskAttemptContext.setStatus("Preserving status on directory entries. [" +
            sourceReader.getPosition() * 100 / totalLen + "%]");
      }
    } finally {
      // The listing reader is closed even if preserving an entry throws.
      IOUtils.closeStream(sourceReader);
    }
    LOG.info("Preserved status on " + preservedEntries + " dir entries on target");
  }

  private void commitData(Configuration conf) throws IOException {

    Path workDir = new Path(conf.get("distcp.target.work.path"));
    Path finalDir = new Path(conf.get("distcp.target.final.path"));
    FileSystem targetFS = FsCache.get(workDir, conf);

    LOG.info("Atomic commit enabled. Moving " + workDir + " to " + finalDir);

    // Both paths existing means the final path is occupied and the data has not moved, so the
    // rename is refused. If the final path exists but the work path does not, this check passes,
    // and the rename below fails, then the verification counts the data as already committed.
    if (targetFS.exists(finalDir) && targetFS.exists(workDir)) {
      LOG.error("Pre-existing final-path found at: " + finalDir);
      throw new IOException("Target-path can't be committed to because it " +
          "exists at " + finalDir + "." + " Copied data is in temp-dir: " + workDir + ". ");
    }

    boolean result = targetFS.rename(workDir, finalDir);
    if (!result) {
      LOG.warn("Rename failed. Perhaps data already moved. Verifying...");
      // A failed rename still counts as success when the final path exists and the work path is
      // gone.
      result = targetFS.exists(finalDir) && !targetFS.exists(workDir);
    }
    if (result) {
      LOG.info("Data committed successfully to " + finalDir);
      taskAttemptContext.setStatus("Data committed successfully to " + finalDir);
    } else {
      LOG.error("Unable to commit data to " + finalDir);
      throw new IOException("Atomic commit failed. Temporary data in " + workDir +
        ", Unable to move to " + finalDir);
    }

  }

  /**
   * Save off the copy details (list of files, status, etc) to
   * the specified result path.
   * @param context mapreduce job context
   * @param resultPath user provided result path
   * @param conf job configuration
   * @throws IOException if copying of files fails for some reason
   */
  private void saveResults(JobContext context, Path resultPath, Configuration conf)
      throws IOException {
    // The result path's filesystem is also used to look up the listing and the reducer output.
    FileSystem fs = FsCache.get(resultPath, conf);
    Path listing = new Path(conf.get("distcp.listing.file.path"));
    Path dest = new Path(resultPath, RESULT_LISTING_NAME);
    // A missing listing is not an error; only the listing translation is skipped.
    if (fs.exists(listing)) {
      // Translate the Hadoop SequenceFile-based source file listing into an
      // Avro-based listing.
      translateSequence(conf, fs, listing, dest, new InputTranslator(conf));
    } else {
      LOG.debug("Not translating non-existent file: " + listing.toString());
    }

    Path output = CopyOutputFormat.getOutputPath(context);
    // Translate the Hadoop SequenceFile-based copy reducer status into an
    // Avro-based status output so we can have a richer set of status
    // information than would fit in a mapreduce counter or status string
    FileStatus[] parts = fs.globStatus(new Path(output, "part-r-*"));
    if (parts != null && parts.length > 0) {
      dest = new Path(resultPath, STATUS_FILE_NAME);
      // Only the first entry the glob returns is translated. Any other part files are reported and
      // left untranslated.
      translateSequence(conf, fs, parts[0].getPath(), dest, new StatusTranslator());

      if (parts.length > 1) {
        LOG.warn("Unexpected number of reducer output files, ignoring leftovers.");
      }
    } else {
      LOG.warn("Could not find output from reducer.");
    }
  }

  /**
   * Pulls records from the SequenceFile through the translator until it returns null, appending
   * each one to an Avro data file at dest; FileSystem.create replaces any existing file there.
   */
  private <T> void translateSequence(Configuration conf, FileSystem fs, Path source,
      Path dest, Translator<T> t) throws IOException {
    OutputStream out = null;
    SequenceFile.Reader in = null;
    SpecificDatumWriter<T> datumWriter = new SpecificDatumWriter<T>(t.getSchema());
    DataFileWriter<T> writer = null;

    try {
      in = new SequenceFile.Reader(conf, SequenceFile.Reader.file(source));
      out = fs.create(dest);
      writer = new DataFileWriter<T>(datumWriter).create(t.getSchema(), out);
      T next;
      while ((next = t.next(in)) != null) {
        writer.append(next);
      }
      writer.flush();
    } finally {
      IOUtils.closeStream(in);
      // Closing the Avro writer also closes the output stream it wraps, so out needs no separate
      // close.
      IOUtils.closeStream(writer);
    }
  }

  /**
   * Contract: getSchema gives the Avro schema used for the output file, and next returns the
   * following record or null once the input is exhausted.
   */
  private interface Translator<OUT> {
    public Schema getSchema();
    public OUT next(SequenceFile.Reader in) throws IOException;
  }

  /**
   * Turns each source-listing record into an InputPath holding the source path, its kind and its
   * length.
   */
  private static class InputTranslator implements Translator<InputPath> {
    private final SpecificDatumWriter<InputPath> writer;
    private final Text relPath;
    private FileStatus status;

    private InputTranslator(Configuration conf) {
      writer = new SpecificDatumWriter<InputPath>(InputPath.class);
      relPath = new Text();
      // One status object is reused across calls; the result of getNextFileStatusObject is stored
      // back so that null marks the end.
      status = DistCpUtils.newFileStatus(conf);
    }

    public Schema getSchema() {
      return InputPath.SCHEMA$;
    }

    public InputPath next(SequenceFile.Reader in) throws IOException {
      if ((status = DistCpUtils.getNextFileStatusObject(status, in, relPath)) == null) {
        return null;
      }
      PathType type;
      // Symlinks are tested before directories so that a symlink is always reported as SYMLINK.
      if (status.isSymlink()) {
        type = PathType.SYMLINK;
      } else if (status.isDirectory()) {
        type = PathType.DIRECTORY;
      } else {
        type = PathType.FILE;
      }
      return InputPath.newBuilder()
          .setSourcePath(status.getPath().toString())
          .setType(type)
          .setLength(status.getLen())
        .build();
    }
  }

  /**
   * Turns reducer output pairs of path and message into FileCopyStatus records, taking the status
   * from the message prefix.
   */
  private static class StatusTranslator implements Translator<FileCopyStatus> {
    private final SpecificDatumWriter<FileCopyStatus> writer;
    private final Text path;
    private final Text message;

    public StatusTranslator() {
      writer = new SpecificDatumWriter<FileCopyStatus>(FileCopyStatus.class);
      path = new Text();
      message = new Text();
    }

    public Schema getSchema() {
      return FileCopyStatus.SCHEMA$;
    }

    public FileCopyStatus next(SequenceFile.Reader in) throws IOException {
      // Progress-marker records from the mappers are skipped, so one call may read several pairs
      // before it returns a real entry.
      while (true) {
        if (!in.next(path, message)) {
          return null;
        }
        if (! CopyMapper.PROGRESS_MARKER.equals(path)) {
          // not a mapper progress update, we're done looping
          break;
        }
        // else, keep reading past progress updates
      }

      // ERROR is the default, covering both the "FAIL:" prefix and any unknown prefix.
      CopyStatus status = CopyStatus.ERROR;
      String message = this.message.toString();
      // For example, "SKIP: exists" yields status SKIPPED with message "exists" after the prefix
      // is removed and the rest is trimmed.
      if (message.startsWith("DELETED:")) {
        message = message.substring("DELETED:".length());
        status = CopyStatus.DELETED;
      } else if (message.startsWith("SKIP:")) {
        message = message.substring("SKIP:".length());
        status = CopyStatus.SKIPPED;
      } else if (message.startsWith("FAIL:")) {
        message = message.substring("FAIL:".length());
      } else {
        LOG.warn("Unknown file copy status in output: " + message);
      }

      message = message.trim();
      // A message left empty after its prefix, as with a bare "DELETED:", is stored as null rather
      // than an empty string.
      if (message.isEmpty()) {
        message = null;
      }

      return FileCopyStatus.newBuilder()
          .setPath(path.toString())
          .setStatus(status)
          .setMessage(message)
        .build();
    }
  };
}
