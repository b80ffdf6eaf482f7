package com.wellerix.enterprise.distcp.mapred;

import com.wellerix.enterprise.distcp.DistCpOptions.FileAttribute;
import com.wellerix.enterprise.distcp.FileStatusMeta;
import com.wellerix.enterprise.distcp.shaded.jackson.map.ObjectMapper;
import com.wellerix.enterprise.distcp.util.ClientConfig;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FileChecksumUtils;
import com.wellerix.enterprise.distcp.util.FsCache;
import com.wellerix.enterprise.distcp.util.SecurityUtils;
import com.wellerix.enterprise.distcp.util.ThroughputCollector;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.MD5MD5CRC32FileChecksum;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Copies the entries of the copy listing, each keyed by its path relative to the target, into
 * the target work path. Files go through a temporary file in the work path and are renamed into
 * place. Skipped and failed entries are written out for the reducer as "SKIP:" and "FAIL:"
 * records, keyed by the source path.
 */
public class CopyMapper extends Mapper<Text, FileStatus, Text, Text> {
  private static final Log LOG = LogFactory.getLog(CopyMapper.class);

  /**
   * Key of the progress records a mapper writes now and then; the committer skips them.
   */
  public static final Text PROGRESS_MARKER = new Text("__distcp_progress__");

  /**
   * The job's counters, read by JobSummary for progress, throughput and the result.
   */
  public static enum Counter {
    COPY, SKIP, FAIL, DIRSFAIL, FILENOTFOUND, FAILEDDRYRUN, FILESNEW, FILESUPDATED,
    BYTESCOPIED, BYTESFAILED, BYTESSKIPPED, BYTESSKIPPEDONERR,
    TIME_MILLIS_COPYBYTES, TIME_MILLIS_MAPPERS,
    NUMBER_MAPPERS_STARTED, NUMBER_MAPPERS_FAILED, NUMBER_MAPPERS_KILLED
  }

  /**
   * What is done with a file, given what is already at its target.
   */
  enum FileAction { SKIP, APPEND, COPY }

  private static final String TMP_PREFIX = ".distcp.tmp.";
  private static final String[] SSL_STORE_KEYS =
      {"ssl.client.truststore.location", "ssl.client.keystore.location"};
  private static final int BUFFER_SIZE = 64 * 1024;
  private static final long PROGRESS_INTERVAL = 10000L;

  private Configuration conf;
  private Configuration srcConf;
  private ClientConfig sourceClientConfig;
  private Path targetWorkPath;
  private EnumSet<FileAttribute> attributes;
  private boolean dryRun;
  private boolean append;
  private boolean ignoreMissingFiles;
  private boolean cloudTarget;
  private ThroughputCollector throughput;
  private long lastTick;
  private long lastProgressRecord;
  private long filesDone;
  private long bytesDone;

  /**
   * Counts the attempt as failed or killed before passing the error on.
   */
  @Override
  public void run(Context context) throws IOException, InterruptedException {
    try {
      super.run(context);
    } catch (InterruptedException e) {
      context.getCounter(Counter.NUMBER_MAPPERS_KILLED).increment(1);
      throw e;
    } catch (IOException | RuntimeException e) {
      context.getCounter(Counter.NUMBER_MAPPERS_FAILED).increment(1);
      throw e;
    }
  }

  @Override
  protected void setup(Context context) throws IOException, InterruptedException {
    conf = context.getConfiguration();
    context.getCounter(Counter.NUMBER_MAPPERS_STARTED).increment(1);
    lastTick = lastProgressRecord = System.currentTimeMillis();

    SecurityUtils.setCredPassword(context.getCredentials(), conf);
    // The source may be another cluster, whose client config travels in the distributed cache.
    sourceClientConfig = ClientConfig.loadFromJobConfig(conf);
    srcConf = sourceClientConfig != null ? sourceClientConfig.getConfiguration() : conf;
    SecurityUtils.loadRemoteClusterCredsFromJob(context.getCredentials(), srcConf, conf);
    String sslResource = conf.get("distcp.keystore.resource");
    if (sslResource != null) {
      initializeSSLConf(sslResource);
    }

    targetWorkPath = new Path(conf.get(CopyOutputFormat.WORK_PATH));
    attributes = DistCpUtils.unpackAttributes(conf.get("distcp.preserve.status"));
    dryRun = conf.getBoolean("distcp.dry_run", false);
    append = conf.getBoolean("distcp.copy.append", false);
    ignoreMissingFiles = conf.getBoolean("replication.hdfs.ignoreMissingFiles", false);
    cloudTarget = DistCpUtils.isCloudTarget(conf);

    if (!dryRun) {
      // Per-attempt throughput log, committed with the task into the log path.
      Path perfLog = new Path(FileOutputFormat.getWorkOutputPath(context),
          "throughput-" + context.getTaskAttemptID().getTaskID() + ".csv");
      throughput = new ThroughputCollector(FsCache.get(perfLog, conf).create(perfLog, true),
          conf.getLong("distcp.throughput.log.interval", 60));
      createParentDirs();
    }
  }

  @Override
  public void map(Text relPath, FileStatus sourceStatus, Context context)
      throws IOException, InterruptedException {
    Path target = new Path(targetWorkPath.toString() + "/" + relPath);
    try {
      if (sourceStatus.isDirectory()) {
        copyDirectory(sourceStatus, target, context);
      } else {
        copyFile(sourceStatus, target, context);
      }
    } finally {
      tick(context);
    }
  }

  @Override
  protected void cleanup(Context context) throws IOException, InterruptedException {
    tick(context);
    if (throughput != null) {
      throughput.shutdown();
    }
    if (sourceClientConfig != null) {
      sourceClientConfig.close();
    }
  }

  private void copyDirectory(FileStatus sourceStatus, Path target, Context context)
      throws IOException, InterruptedException {
    if (dryRun) {
      return;
    }
    try {
      FileSystem targetFS = FsCache.get(target, conf);
      if (!targetFS.mkdirs(target)) {
        throw new IOException("Unable to create directory " + target);
      }
      if (cloudTarget) {
        writeMetaFile(targetFS, target, sourceStatus);
      }
      // Directory attributes are set by the committer, once their contents are in place.
    } catch (IOException e) {
      LOG.error("Failed to create directory " + target, e);
      context.getCounter(Counter.DIRSFAIL).increment(1);
      write(context, sourceStatus.getPath(), "FAIL:" + e);
    }
  }

  private void copyFile(FileStatus sourceStatus, Path target, Context context)
      throws IOException, InterruptedException {
    Path sourcePath = sourceStatus.getPath();
    long length = sourceStatus.getLen();
    try {
      FileSystem sourceFS = FsCache.get(sourcePath, srcConf);
      FileSystem targetFS = FsCache.get(target, conf);
      try {
        sourceFS.getFileStatus(sourcePath);
      } catch (FileNotFoundException e) {
        sourceMissing(sourcePath, length, context);
        return;
      }
      FileStatus targetStatus = getStatus(targetFS, target);
      FileAction action = cloudTarget
          ? (sameAsMetaFile(targetFS, target, sourceStatus) ? FileAction.SKIP : FileAction.COPY)
          : getFileAction(sourceFS, sourceStatus, targetFS, targetStatus, append);

      if (dryRun) {
        Counter counter = action == FileAction.SKIP ? Counter.SKIP
            : targetStatus == null ? Counter.FILESNEW : Counter.FILESUPDATED;
        context.getCounter(counter).increment(1);
        return;
      }

      if (action == FileAction.SKIP) {
        context.getCounter(Counter.SKIP).increment(1);
        context.getCounter(Counter.BYTESSKIPPED).increment(length);
        write(context, sourcePath, "SKIP:Target " + target + " is the same as the source");
      } else {
        long offset = action == FileAction.APPEND ? targetStatus.getLen() : 0;
        long start = System.currentTimeMillis();
        throughput.writeNewFile();
        if (action == FileAction.APPEND) {
          appendFile(sourceFS, sourceStatus, targetFS, target, offset, context);
        } else {
          copyThroughTmpFile(sourceFS, sourceStatus, targetFS, target, context);
        }
        throughput.closeFile(length - offset);
        context.getCounter(Counter.TIME_MILLIS_COPYBYTES)
            .increment(System.currentTimeMillis() - start);
        context.getCounter(Counter.COPY).increment(1);
        context.getCounter(Counter.BYTESCOPIED).increment(length - offset);
        context.getCounter(Counter.BYTESSKIPPED).increment(offset);
        bytesDone += length - offset;
      }
      if (cloudTarget) {
        writeMetaFile(targetFS, target, sourceStatus);
      } else if (!attributes.isEmpty()) {
        DistCpUtils.preserve(targetFS, target, sourceStatus, attributes);
      }
      filesDone++;
    } catch (IOException e) {
      LOG.error("Failed to copy " + sourcePath + " to " + target, e);
      context.getCounter(dryRun ? Counter.FAILEDDRYRUN : Counter.FAIL).increment(1);
      if (!dryRun) {
        context.getCounter(Counter.BYTESFAILED).increment(length);
        write(context, sourcePath, "FAIL:" + e);
      }
    }
  }

  /**
   * A source that disappeared since the listing counts as not found; with
   * replication.hdfs.ignoreMissingFiles it is skipped, otherwise it is a failure.
   */
  private void sourceMissing(Path sourcePath, long length, Context context)
      throws IOException, InterruptedException {
    LOG.warn("Source file not found: " + sourcePath);
    context.getCounter(Counter.FILENOTFOUND).increment(1);
    if (ignoreMissingFiles) {
      context.getCounter(Counter.BYTESSKIPPEDONERR).increment(length);
      if (!dryRun) {
        write(context, sourcePath, "SKIP:Source file not found");
      }
    } else if (dryRun) {
      context.getCounter(Counter.FAILEDDRYRUN).increment(1);
    } else {
      context.getCounter(Counter.FAIL).increment(1);
      context.getCounter(Counter.BYTESFAILED).increment(length);
      write(context, sourcePath, "FAIL:Source file not found");
    }
  }

  /**
   * A file is skipped when the target has the same length and checksum (a checksum that either
   * side cannot give counts as equal), and appended to when appending is on, the target is
   * shorter and its checksum equals the checksum of the source's first bytes. Otherwise it is
   * copied in full.
   */
  @VisibleForTesting
  static FileAction getFileAction(FileSystem sourceFS, FileStatus source,
      FileSystem targetFS, FileStatus target, boolean append) throws IOException {
    if (target == null) {
      return FileAction.COPY;
    }
    if (target.isDirectory()) {
      throw new IOException("Target " + target.getPath() + " is a directory");
    }
    long targetLen = target.getLen();
    if (source.getLen() == targetLen) {
      FileChecksum sourceSum =
          FileChecksumUtils.getFileChecksum(sourceFS, source.getPath(), targetLen);
      FileChecksum targetSum =
          FileChecksumUtils.getFileChecksum(targetFS, target.getPath(), targetLen);
      return sourceSum == null || targetSum == null || sourceSum.equals(targetSum)
          ? FileAction.SKIP : FileAction.COPY;
    }
    if (append && targetLen > 0 && targetLen < source.getLen()) {
      FileChecksum sourceSum =
          FileChecksumUtils.getFileChecksum(sourceFS, source.getPath(), targetLen);
      FileChecksum targetSum =
          FileChecksumUtils.getFileChecksum(targetFS, target.getPath(), targetLen);
      if (sourceSum != null && sourceSum.equals(targetSum)) {
        return FileAction.APPEND;
      }
    }
    return FileAction.COPY;
  }

  private void copyThroughTmpFile(FileSystem sourceFS, FileStatus source, FileSystem targetFS,
      Path target, Context context) throws IOException {
    // The committer removes leftovers of this name from the work path and from its parent.
    Path tmp = new Path(target.equals(targetWorkPath) ? targetWorkPath.getParent() : targetWorkPath,
        TMP_PREFIX + context.getTaskAttemptID());
    try {
      short replication = attributes.contains(FileAttribute.REPLICATION)
          ? source.getReplication() : targetFS.getDefaultReplication(tmp);
      long blockSize = attributes.contains(FileAttribute.BLOCKSIZE)
          ? source.getBlockSize() : targetFS.getDefaultBlockSize(tmp);
      // A preserved checksum type takes the source's type and bytes per checksum; a source
      // checksum that does not carry them leaves the target's defaults.
      FileChecksum sourceSum = attributes.contains(FileAttribute.CHECKSUMTYPE)
          ? sourceFS.getFileChecksum(source.getPath()) : null;
      OutputStream out = targetFS.create(tmp,
          FsPermission.getFileDefault().applyUMask(FsPermission.getUMask(conf)),
          EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE), BUFFER_SIZE, replication,
          blockSize, context, sourceSum instanceof MD5MD5CRC32FileChecksum
              ? ((MD5MD5CRC32FileChecksum) sourceSum).getChecksumOpt() : null);
      copyBytes(sourceFS.open(source.getPath(), BUFFER_SIZE), out, source.getLen(), context);

      Path parent = target.getParent();
      if (!targetFS.exists(parent) && !targetFS.mkdirs(parent)) {
        throw new IOException("Unable to create directory " + parent);
      }
      if (targetFS.exists(target) && !targetFS.delete(target, false)) {
        throw new IOException("Unable to delete the old target " + target);
      }
      if (!targetFS.rename(tmp, target)) {
        throw new IOException("Unable to rename " + tmp + " to " + target);
      }
    } finally {
      if (targetFS.exists(tmp)) {
        targetFS.delete(tmp, false);
      }
    }
  }

  private void appendFile(FileSystem sourceFS, FileStatus source, FileSystem targetFS,
      Path target, long offset, Context context) throws IOException {
    FSDataInputStream in = sourceFS.open(source.getPath(), BUFFER_SIZE);
    try {
      in.seek(offset);
    } catch (IOException e) {
      IOUtils.closeStream(in);
      throw e;
    }
    copyBytes(in, targetFS.append(target, BUFFER_SIZE, context), source.getLen() - offset,
        context);
  }

  /**
   * Copies exactly the listed number of bytes, so a file still growing at the source is copied
   * as it was listed, and closes both streams.
   */
  private void copyBytes(InputStream in, OutputStream out, long length, Context context)
      throws IOException {
    try {
      byte[] buf = new byte[BUFFER_SIZE];
      long remaining = length;
      while (remaining > 0) {
        int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
        if (n < 0) {
          throw new IOException("Source ended after " + (length - remaining) + " of "
              + length + " bytes");
        }
        out.write(buf, 0, n);
        remaining -= n;
        context.progress();
      }
      out.close();
      out = null;
    } finally {
      IOUtils.closeStream(in);
      IOUtils.closeStream(out);
    }
  }

  /**
   * Creates the missing parent directories of rebased sources, from the parent-dir listing,
   * with the source directories' attributes.
   */
  private void createParentDirs() throws IOException {
    String listing = conf.get("distcp.listing.parent.dir.listing.path");
    if (listing == null) {
      return;
    }
    Path listingPath = new Path(listing);
    if (!FsCache.get(listingPath, conf).exists(listingPath)) {
      return;
    }
    List<Path> targets = new ArrayList<Path>();
    List<FileStatus> statuses = new ArrayList<FileStatus>();
    SequenceFile.Reader reader =
        new SequenceFile.Reader(conf, SequenceFile.Reader.file(listingPath));
    try {
      Text relPath = new Text();
      FileStatus status;
      // The listing runs from each source's parent upwards, so all entries are read first.
      while ((status = DistCpUtils.getNextFileStatusObject(DistCpUtils.newFileStatus(conf),
          reader, relPath)) != null) {
        Path target = new Path(targetWorkPath.toString() + "/" + relPath);
        if (!FsCache.get(target, conf).exists(target)) {
          targets.add(target);
          statuses.add(status);
        }
      }
    } finally {
      IOUtils.closeStream(reader);
    }
    for (int i = 0; i < targets.size(); i++) {
      FileSystem targetFS = FsCache.get(targets.get(i), conf);
      targetFS.mkdirs(targets.get(i));
      if (!attributes.isEmpty() && !cloudTarget) {
        DistCpUtils.preserve(targetFS, targets.get(i), statuses.get(i), attributes);
      }
    }
  }

  /**
   * Points the SSL client configuration shipped in the distributed cache at the localized key
   * and trust stores. Hadoop loads that configuration as a resource by name through the context
   * class loader, so the rewritten copy is put in a directory that loader also searches.
   */
  private void initializeSSLConf(String sslResource) throws IOException {
    Path[] cacheFiles = DistributedCache.getLocalCacheFiles(conf);
    Path sslFile = findCacheFile(cacheFiles, sslResource);
    if (sslFile == null) {
      LOG.warn("SSL configuration " + sslResource + " not found in the distributed cache");
      return;
    }
    Configuration sslConf = new Configuration(false);
    sslConf.addResource(sslFile);
    for (String key : SSL_STORE_KEYS) {
      Path store = findCacheFile(cacheFiles, conf.get(key));
      if (store != null) {
        sslConf.set(key, store.toUri().getPath());
      }
    }
    File dir = File.createTempFile("distcp-ssl", "");
    if (!dir.delete() || !dir.mkdir()) {
      throw new IOException("Unable to create " + dir);
    }
    dir.deleteOnExit();
    String name = "distcp-" + sslResource;
    File localSsl = new File(dir, name);
    localSsl.deleteOnExit();
    OutputStream out = new FileOutputStream(localSsl);
    try {
      sslConf.writeXml(out);
    } finally {
      out.close();
    }
    Thread.currentThread().setContextClassLoader(new URLClassLoader(
        new URL[] {dir.toURI().toURL()}, Thread.currentThread().getContextClassLoader()));
    LOG.info("SSL client configuration for this task: " + localSsl);
    for (Configuration c : new Configuration[] {conf, srcConf}) {
      c.set("hadoop.ssl.client.conf", name);
      c.set("dfs.https.client.keystore.resource", name);
    }
  }

  private static Path findCacheFile(Path[] cacheFiles, String name) {
    if (cacheFiles != null && name != null) {
      for (Path file : cacheFiles) {
        if (file.getName().equals(new Path(name).getName())) {
          return file;
        }
      }
    }
    return null;
  }

  /**
   * A cloud target cannot hold owners, permissions or times, so a side file next to each copied
   * entry keeps the source's status; a later run compares against it.
   */
  private static void writeMetaFile(FileSystem targetFS, Path target, FileStatus source)
      throws IOException {
    OutputStream out = targetFS.create(metaFile(target), true);
    try {
      new ObjectMapper().writeValue(out, new FileStatusMeta(source));
    } finally {
      out.close();
    }
  }

  private static boolean sameAsMetaFile(FileSystem targetFS, Path target, FileStatus source)
      throws IOException {
    Path meta = metaFile(target);
    if (!targetFS.exists(target) || !targetFS.exists(meta)) {
      return false;
    }
    InputStream in = targetFS.open(meta);
    try {
      return new ObjectMapper().readValue(in, FileStatusMeta.class).hasSameAttributes(source);
    } finally {
      in.close();
    }
  }

  private static Path metaFile(Path target) {
    return new Path(target.getParent(), target.getName() + DistCpUtils.CLOUD_META_SUFFIX);
  }

  private static FileStatus getStatus(FileSystem fs, Path path) throws IOException {
    try {
      return fs.getFileStatus(path);
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  private static void write(Context context, Path path, String message)
      throws IOException, InterruptedException {
    context.write(new Text(path.toString()), new Text(message));
  }

  /**
   * Adds the time since the last call to the mappers' time, and now and then writes a progress
   * record.
   */
  private void tick(Context context) throws IOException, InterruptedException {
    long now = System.currentTimeMillis();
    context.getCounter(Counter.TIME_MILLIS_MAPPERS).increment(now - lastTick);
    lastTick = now;
    if (now - lastProgressRecord >= PROGRESS_INTERVAL) {
      lastProgressRecord = now;
      String status = "Copied " + filesDone + " files, " + bytesDone + " bytes";
      context.setStatus(status);
      context.write(PROGRESS_MARKER, new Text(status));
    }
  }
}
