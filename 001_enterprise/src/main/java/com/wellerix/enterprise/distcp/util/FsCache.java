package com.wellerix.enterprise.distcp.util;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Caches file system clients based on URI and configuration.
 */
public class FsCache {
  private static final Log LOG = LogFactory.getLog(FsCache.class);

  private static final FsCache cache = new FsCache();

  public static final String FS_UNIQUE_IDENTIFIER =
      "distcp.fs.unique.identifier";
  public static final String SECURITY_AUTH =
      "hadoop.security.authentication";

  public static final String FS_FILE_SYSTEM_USER =
      "distcp.fs.file.system.user";

  private final Map<Key, FileSystem> map = new HashMap<Key, FileSystem>();

  private FsCache() {
    // singleton pattern
  }

  /**
   * Get a cached client instance for the default uri.
   *
   * @param conf a hadoop configuration
   * @return a filesystem client instance from the cache
   * @throws java.io.IOException on failure to retrieve the client
   */
  public static FileSystem get(Configuration conf) throws IOException {
    return cache.getInternal(null, conf);
  }

  /**
   * Get a cached client instance. If the path's scheme is null, the client
   * instance for the default uri will be returned.
   *
   * @param p    a path for which to return a filesystem
   * @param conf a hadoop configuration
   * @return a filesystem client instance from the cache
   * @throws java.io.IOException on failure to retrieve the client
   */
  public static FileSystem get(Path p, Configuration conf) throws IOException {
    return cache.getInternal(p != null ? p.toUri() : null, conf);
  }

  /**
   * Get a cached client instance. If the uri's scheme is null, the client
   * instance for the default uri will be returned.
   *
   * @param uri  a uri for which to return a filesystem
   * @param conf a hadoop configuration
   * @return a filesystem client instance from the cache
   * @throws java.io.IOException on failure to retrieve the client
   */
  public static FileSystem get(URI uri, Configuration conf) throws IOException {
    return cache.getInternal(uri, conf);
  }

  private synchronized FileSystem getInternal(URI uri, Configuration conf)
      throws IOException {
    URI defaultUri = FileSystem.getDefaultUri(conf);
    if (uri == null || uri.getScheme() == null ||
        uri.getAuthority() == null &&
        uri.getScheme().equals(defaultUri.getScheme()) &&
        defaultUri.getAuthority() != null) {
      uri = defaultUri;
    }
    Key key = createKey(uri, conf);
    FileSystem fs = map.get(key);

    if (fs == null) {
      fs = newFileSystem(uri, conf);
      map.put(key, fs);
      LOG.info("Created file system client instance for key : " + key);
    }

    return fs;
  }

  /**
   * Create a new client instance
   *
   * @param uri  the URI with which to instantiate the client
   * @param conf the hadoop configuration
   * @return a new client instance
   * @throws java.io.IOException on I/O failure
   */
  private synchronized FileSystem newFileSystem(URI uri, Configuration conf) throws IOException{
    String identifier = conf.get(FS_UNIQUE_IDENTIFIER);
    String securityAuth = conf.get(SECURITY_AUTH);
    String fsUser = conf.get(FS_FILE_SYSTEM_USER);

    FileSystem fs = null;
    if (DistCpUtils.isSourceUnsecure(securityAuth, identifier)) {
      UserGroupInformation ugi =
          UserGroupInformation.createRemoteUser(UserGroupInformation.getCurrentUser().getShortUserName());
      fs = getFileSystemFromUgi(ugi, uri, conf);
    } else if (fsUser != null) {
      UserGroupInformation ugi = DistCpUtils.getUgiForUser(fsUser);
      fs = getFileSystemFromUgi(ugi, uri, conf);
    } else{
      fs = FileSystem.newInstance(uri, conf);
    }
    return fs;
  }

  private FileSystem getFileSystemFromUgi(UserGroupInformation ugi, final URI uri, final Configuration conf) throws IOException{
    try {
      return ugi.doAs(new PrivilegedExceptionAction<FileSystem>() {
        @Override
        public FileSystem run() throws Exception {
          return FileSystem.newInstance(uri,conf);
        }
      });
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  static Key createKey(URI uri, Configuration conf) {
    String identifier = conf.get(FS_UNIQUE_IDENTIFIER);
    String securityAuth = conf.get(SECURITY_AUTH);
    Object ugi;
    try {
      ugi = UserGroupInformation.getCurrentUser();
      if (DistCpUtils.isSourceUnsecure(securityAuth, identifier)) {
        // newFileSystem makes a new remote user of this name for each client, and a user equals
        // only itself, so the name is the key.
        ugi = UserGroupInformation.getCurrentUser().getShortUserName();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // checksum settings are part of the key
    String crcType = conf.get("dfs.checksum.type");
    String bytesPerCrc = conf.get("dfs.bytes-per-checksum");
    String fsUser = conf.get(FS_FILE_SYSTEM_USER);
    return new Key(identifier, uri.getScheme(), uri.getAuthority(), ugi, crcType, bytesPerCrc, fsUser);
  }

  /**
   * holds a set of attributes used to construct the file system cache key
   */
  @VisibleForTesting
  static class Key {
    final Object[] attributes;

    public Key(Object... attributes) {
      this.attributes = attributes;
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(attributes);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      if (!(obj instanceof Key)) {
        return false;
      }
      Key that = (Key) obj;
      return Arrays.equals(this.attributes, that.attributes);
    }

    @Override
    public String toString() {
      return Arrays.toString(attributes);
    }
  }

}
