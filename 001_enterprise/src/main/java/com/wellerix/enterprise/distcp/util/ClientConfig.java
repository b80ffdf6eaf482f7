/*
 * Wraps the client configuration of a remote Hadoop cluster, given as a local directory or zip of
 * XML files, so a copy job can build a Configuration from it on the client and ship it to its
 * tasks. getConfiguration unpacks a zip into a temp directory when needed. When isKMSFixSupported
 * is set, it renames the nameservice named by fs.defaultFS in hdfs-site.xml and core-site.xml to a
 * fixed alias. It then loads every XML file and, for WebHDFS, rewrites hdfs URIs to WebHDFS
 * addresses of the active namenode. addToJobConf zips the directory, uploads it and records its
 * name and settings in the job configuration; loadFromJobConfig rebuilds an instance from those on
 * the task side, and close removes the temp files this instance created.
 */
package com.wellerix.enterprise.distcp.util;

import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSUtilClient;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.net.StandardSocketFactory;
import org.apache.hadoop.security.UserGroupInformation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A utility class to manage a config for a remote Hadoop cluster. Accepts a directory with a
 * set of configuration files (Typically whole Hadoop conf directory from a client host, i.e. /etc/hadoop/conf)
 * or a zip file with all Hadoop configuration files (Useful if a client only has a set of jars to
 * access a cluster).
 */
public class ClientConfig implements Closeable {
  /**
   * Key whose value in hdfs-site.xml lists the nameservices; it is read when renaming the one
   * named by fs.defaultFS.
   */
  public static final String NAMESERVICE_KEY = "dfs.nameservices";

  /**
   * Alias that replaces the matched nameservice in dfs.nameservices, in the per-nameservice HA
   * property names and in fs.defaultFS.
   */
  @VisibleForTesting
  static final String CONF_SOURCE_NS = "distcpSourceNS";

  private static final String HDFS_URI = "hdfs://";
  private static final ExtendedLogger LOG = new ExtendedLogger(ClientConfig.class);
  private static final String HDFS_SCHEME = "hdfs";

  /**
   * Supplies the random suffixes used in temp zip and temp directory names.
   */
  private static final Random RND = new Random();
  /**
   * Job configuration keys, with the two below, that addToJobConf writes and
   * loadFromJobConfigAndZip reads back to carry the user, WebHDFS flag, unique id and zip name to
   * tasks.
   */
  private static final String CONF_FS_USER = "distcp.client_config.fs_user";

  public static final String CONF_USE_WEBHDFS = "distcp.client_config.use_webhdfs";
  private static final String CONF_FS_ID = "distcp.client_config.fs_id";

  @VisibleForTesting
  static final String CONF_CONFIG_ZIP_NAME = "distcp.client_config.config_zip_name";

  /**
   * Set once addToJobConf has uploaded the zip, so repeated calls upload nothing more.
   */
  private boolean added;
  /**
   * Built by the first getConfiguration call and returned as is afterwards.
   */
  private Configuration config;
  /**
   * For a non-null path the constructor sets exactly one of zipPath and dirPath; the other is
   * filled in later by unpackZip or buildZipFile, and the matching Temp flag marks copies that
   * close must delete.
   */
  private String zipPath;
  private boolean isZipPathTemp;
  private String dirPath;
  private boolean isDirPathTemp;
  private final String uniqueFsId;
  private final boolean useWebHdfs;
  private final boolean isKMSFixSupported;
  private final UserGroupInformation fsUgi;
  private final Cdh50Utils cdh50Utils;
  /**
   * Xerces feature that makes parsing fail on any DOCTYPE declaration; readXmlFile enables it.
   */
  private static String DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";

  public ClientConfig(String path, String uniqueFsId, boolean useWebHdfs, UserGroupInformation fsUgi,
      boolean isKMSFixSupported)
          throws IOException {
    this(path, uniqueFsId, useWebHdfs, fsUgi, null, isKMSFixSupported);
  }

  /**
   * Main constructor; a null cdh50Utils is replaced by a new Cdh50Utils unless isContextCdhPre50
   * is true, in which case the field stays null.
   */
  @VisibleForTesting
  ClientConfig(String path, String uniqueFsId, boolean useWebHdfs, UserGroupInformation fsUgi,
      Cdh50Utils cdh50Utils, boolean isKMSFixSupported)
          throws IOException {
    this.uniqueFsId = uniqueFsId;
    this.useWebHdfs = useWebHdfs;
    this.fsUgi = fsUgi;
    this.cdh50Utils = cdh50Utils != null
        ? cdh50Utils
        : (VersionChecker.isContextCdhPre50() ? null
            : new Cdh50Utils());

    // A null path leaves both sources unset, so getConfiguration loads no files and addToJobConf
    // returns at once.
    if (path != null) {
      File localPath = new File(path);
      if (localPath.isDirectory()) {
        this.dirPath = path;
        this.isDirPathTemp = false;
      } else {
        // Any non-directory is taken as a zip; opening it makes a missing or unreadable file fail
        // here with an IOException, though no entries are read yet.
        InputStream in = new FileInputStream(localPath);
        try {
          new ZipInputStream(in).close();
        } finally {
          IOUtils.closeStream(in);
        }
        this.zipPath = path;
        this.isZipPathTemp = false;
      }
    }

    this.isKMSFixSupported = isKMSFixSupported;
  }

  /**
   * Returns the cached configuration if there is one; otherwise it unpacks, rewrites and loads the
   * files and sets the distcp keys, so these steps run at most once per instance.
   */
  public Configuration getConfiguration() throws IOException {
    if (config != null) {
      return config;
    }

    // A zip source is extracted into a temp directory first, since rewriting and loading both work
    // on files in a directory.
    if (dirPath == null && zipPath != null) {
      unpackZip();
    }

    // false keeps Hadoop's default resources out, so only the client files and the keys set below
    // end up in the configuration.
    config = new Configuration(false);
    // Allows the IPC client to fall back to simple authentication when the server does not use
    // secure authentication.
    config.setBoolean("ipc.client.fallback-to-simple-auth-allowed", true);

    if (dirPath != null) {
      File dir = new File(dirPath);
      // Rewriting must come before loading so the rewritten hdfs-site.xml and core-site.xml are
      // the files added as resources.
      updateConfig(dir, isKMSFixSupported);
      loadConfig(dir);
    }

    if (VersionChecker.isContextCdhPre50()) {
      /*
       * On CDH4, use the standard socket factory unless
       * a socket factory class is already configured.
      */
      String socket_factory_key = "hadoop.rpc.socket.factory.class.default";
      if (config.get(socket_factory_key) == null) {
        config.set(socket_factory_key, StandardSocketFactory.class.getName());
      }
    }

    // Values set directly take precedence over the same keys in the loaded XML resources; only the
    // short user name is stored.
    config.set("distcp.fs.unique.identifier", uniqueFsId);
    if (fsUgi != null) {
      config.set("distcp.fs.file.system.user", fsUgi.getShortUserName());
    }

    // ViewFs mount links are converted before fs.defaultFS; a failure to find an active namenode
    // for fs.defaultFS escapes as a RuntimeException, while bad mount link paths are only logged.
    if (useWebHdfs) {
      convertViewFsHdfsPathsToWebHdfs(config);

      String defaultFS = config.get("fs.defaultFS");
      if (!StringUtils.isEmpty(defaultFS)) {
        config.set("fs.defaultFS",
            convertPathToWebHdfs(defaultFS, config));
      }
    }
    return config;
  }

  /**
   * Uploads the client files to targetDir once per instance, registers the copy in the distributed
   * cache and stores the keys loadFromJobConfig needs.
   */
  public void addToJobConf(Configuration jobConf, Path targetDir) throws IOException {
    if (added || (zipPath == null && dirPath == null)) {
      return;
    }

    // buildZipFile zips dirPath, which for a zip source exists only after getConfiguration has
    // unpacked it; zipPath then points at the new temp zip that close deletes.
    buildZipFile();
    File zipFile = new File(zipPath);

    // The cache file keeps the temp zip's random name, which is the name stored under
    // CONF_CONFIG_ZIP_NAME for lookup on the task side.
    Path cacheFile = new Path(targetDir, zipFile.getName());
    FileSystem cacheFs = FsCache.get(cacheFile, jobConf);

    OutputStream cacheStream = null;
    InputStream localStream = null;
    try {
      cacheStream = cacheFs.create(cacheFile);
      localStream = new FileInputStream(zipPath);
      // false leaves closing to the finally block, which closes both streams even when the copy
      // fails.
      IOUtils.copyBytes(localStream, cacheStream, 4096, false);
    } finally {
      IOUtils.closeStream(cacheStream);
      IOUtils.closeStream(localStream);
    }

    try {
      DistributedCache.addCacheFile(new URI(cacheFile.toString()), jobConf);
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
    // These keys are recorded only after upload and cache registration succeed; an exception above
    // leaves added false, so a later call tries again.
    jobConf.set(CONF_CONFIG_ZIP_NAME, zipFile.getName());
    jobConf.set(CONF_FS_ID, uniqueFsId);
    jobConf.setBoolean(CONF_USE_WEBHDFS, useWebHdfs);
    if (fsUgi != null) {
      jobConf.set(CONF_FS_USER, fsUgi.getShortUserName());
    }
    added = true;
  }

  /**
   * Task-side counterpart of addToJobConf: returns null when the job carries no client config,
   * otherwise uses the first localized cache file whose name equals the stored name.
   */
  public static ClientConfig loadFromJobConfig(Configuration jobConf) throws IOException {
    String sourceConf = jobConf.get(CONF_CONFIG_ZIP_NAME);
    if (sourceConf == null) {
      return null;
    }

    Path archive = null;
    for (Path cache : DistributedCache.getLocalCacheFiles(jobConf)) {
      if (cache.getName().equals(sourceConf)) {
        archive = cache;
        break;
      }
    }
    if (archive != null) {
      LOG.info("Using source client config: " + archive.toUri().getPath());
      return loadFromJobConfigAndZip(jobConf, archive, null);
    } else {
      // A name recorded in the job but absent from the local cache files is treated as a hard
      // error.
      throw new RuntimeException("Unable to find cached client config with name " + sourceConf);
    }
  }

  /**
   * Rebuilds an instance over the localized zip from the stored keys; a UGI is created only when a
   * user name was stored, and the WebHDFS flag defaults to false.
   */
  @VisibleForTesting
  static ClientConfig loadFromJobConfigAndZip(Configuration jobConf, Path zip, Cdh50Utils cdh50Utils)
      throws IOException {
    String fsUserName = jobConf.get(CONF_FS_USER);
    return new ClientConfig(zip.toUri().getPath(), jobConf.get(CONF_FS_ID),
        jobConf.getBoolean(CONF_USE_WEBHDFS, false),
        (fsUserName != null)
            ? DistCpUtils.getUgiForUser(fsUserName)
            : null,
        cdh50Utils, DistCpUtils.isKMSFixSupported(jobConf));
  }

  /**
   * Deletes only what this instance created: the temp zip from buildZipFile and the temp directory
   * from unpackZip. Paths passed in by the caller are left on disk.
   */
  @Override
  public void close() throws IOException {
    if (isZipPathTemp) {
      new File(zipPath).delete();
      isZipPathTemp = false;
      zipPath = null;
    }

    if (isDirPathTemp) {
      deleteDir(new File(dirPath));
    }
  }

  /**
   * Deletes files depth first so each directory is empty before its own delete; delete results are
   * not checked.
   */
  private void deleteDir(File dir) {
    for (File child : dir.listFiles()) {
      if (child.isDirectory()) {
        deleteDir(child);
      } else {
        child.delete();
      }
    }
    dir.delete();
  }

  /**
   * Private methods
   */
  private void buildZipFile() throws IOException {
    // Writes the whole dirPath tree to a new temp zip, then points zipPath at it in place of any
    // zip set before.
    File tmp = File.createTempFile("config." + Math.abs(RND.nextLong()) + ".", ".zip");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));
    try {
      addToZip(out, new File(dirPath), null);
    } finally {
      IOUtils.closeStream(out);
    }

    zipPath = tmp.getAbsolutePath();
    isZipPathTemp = true;
  }

  /**
   * Recurses through subdirectories and names each file entry by its path relative to the top
   * directory joined with '/'. For example conf/hdfs-site.xml becomes hdfs-site.xml and
   * conf/sub/a.xml becomes sub/a.xml; empty directories add no entry.
   */
  private void addToZip(ZipOutputStream out, File dir, String relPath) throws IOException {
    File[] children = dir.listFiles();
    if (children == null || children.length == 0) {
      return;
    }

    for (File child : children) {
      String childPath = (relPath != null) ? String.format("%s/%s", relPath, child.getName()) : child.getName();
      if (child.isFile()) {
        out.putNextEntry(new ZipEntry(childPath));
        InputStream in = new FileInputStream(child);
        try {
          // The zip stream must stay open for the next entry, so copyBytes is told not to close
          // it.
          IOUtils.copyBytes(in, out, 4096, false);
        } finally {
          IOUtils.closeStream(in);
        }
      } else {
        addToZip(out, child, childPath);
      }
    }
  }

  /**
   * Extracts every file entry into a new directory under java.io.tmpdir; if a directory with that
   * random name already exists, mkdir fails and an IOException is raised.
   */
  private void unpackZip() throws IOException {
    File tmpDir = new File(System.getProperty("java.io.tmpdir"), "config." + Math.abs(RND.nextLong()));
    if (!tmpDir.mkdir()) {
      throw new IOException("Cannot create temp dir: " + tmpDir.getAbsolutePath());
    }

    FileInputStream fin = new FileInputStream(zipPath);
    ZipInputStream in = null;
    try {
      in = new ZipInputStream(fin);

      ZipEntry next;
      while ((next = in.getNextEntry()) != null) {
        // Directory entries are skipped because readFromZip creates each file's parent
        // directories.
        if (!next.isDirectory()) {
          readFromZip(in, next, tmpDir);
        }
        in.closeEntry();
      }
    } finally {
      IOUtils.closeStream(in);
      IOUtils.closeStream(fin);
    }

    dirPath = tmpDir.getAbsolutePath();
    isDirPathTemp = true;
  }

  private void readFromZip(ZipInputStream in, ZipEntry entry, File root) throws IOException {
    // For root /tmp/config.7, an entry ../x.xml resolves outside root and is rejected. The
    // appended separator also rejects ../config.77/x.xml, whose path shares the prefix
    // /tmp/config.7.
    File dest = new File(root, entry.getName());
    // Reject entries that would be written outside of the target directory
    if (!dest.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
      throw new IOException("Zip entry is outside of the target dir: " + entry.getName());
    }
    File parent = dest.getParentFile();

    // Parents are created on demand, which is why unpackZip can ignore directory entries.
    if (!parent.exists() && !parent.mkdirs()) {
      throw new IOException("Cannot create directory: " + parent.getAbsolutePath());
    }

    OutputStream out = new FileOutputStream(dest);
    try {
      // false keeps the ZipInputStream open for later entries; only this entry's file stream is
      // closed.
      IOUtils.copyBytes(in, out, 4096, false);
    } finally {
      IOUtils.closeStream(out);
    }
  }

  /**
   * Adds every file in the tree ending in .xml, in any letter case, as a resource. Directory
   * listing order decides which file wins when two define the same key, since later resources
   * override earlier ones.
   */
  private void loadConfig(File dir) throws IOException {
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        loadConfig(f);

      } else if (f.getName().toLowerCase().endsWith(".xml")) {
        config.addResource(new URL("file:///" + f.getAbsolutePath()));
      }
    }
  }

  /**
   * When isKMSFixSupported is true, walks the tree. In each directory that holds both
   * hdfs-site.xml and core-site.xml, it renames the nameservice named by fs.defaultFS to
   * CONF_SOURCE_NS in both files; files in different directories are never paired.
   */
  @VisibleForTesting
  static void updateConfig(File dir, boolean isKMSFixSupported) throws IOException {
    if (!isKMSFixSupported) {
      return;
    }
    File coreSite = null;
    File hdfsSite = null;
    String nameservice = null;
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        updateConfig(f, isKMSFixSupported);
        /*
         * Find out the hdfs-site.xml and core-site.xml files for the nameservice replacement
         */
      } else if ("hdfs-site.xml".equals(f.getName())) {
        hdfsSite = f;
      } else if ("core-site.xml".equals(f.getName())) {
        coreSite = f;
      }
    }

    // core-site.xml is rewritten only after hdfs-site.xml reports which nameservice it renamed, so
    // the two files stay consistent.
    if (hdfsSite != null && coreSite != null) {
      nameservice = replaceNameService(hdfsSite, coreSite);
      if (nameservice != null) {
        replaceNameServiceUri(coreSite, nameservice);
      }
    }
  }

  /**
   * Returns the nameservice renamed in hdfsSite after rewriting that file, or null when nothing
   * was renamed; any parse or write error is logged and yields null, so core-site.xml is not
   * changed.
   */
  private static String replaceNameService(File hdfsSite, File coreSite) {
    try {
      Document doc = readXmlFile(hdfsSite);
      String nameservice = null;
      NodeList properties = doc.getElementsByTagName("property");
      if (properties != null) {
        for (int i = 0; i < properties.getLength(); i++) {
          Node property = properties.item(i);
          // Only the first property named dfs.nameservices is examined; the break below ends the
          // scan whether or not a match was found.
          Node name = findNode(property, "name", NAMESERVICE_KEY);
          if (name != null) {
            Node value = findNode(property, "value", null);
            if (value != null && value.getTextContent() != null) {
              // Check if there are multiple nameservice values (multiple clusters)
              String valueText = value.getTextContent();
              if (valueText.contains(",")) {
                String[] nameserviceValues = valueText.split(",");
                nameservice = checkNameServiceUri(coreSite, nameserviceValues);
                if (nameservice != null) {
                  StringBuilder replacedNS = new StringBuilder(CONF_SOURCE_NS);
                  for (String ns : nameserviceValues) {
                    if (!nameservice.equals(ns.trim())) {
                      replacedNS.append(",");
                      replacedNS.append(ns);
                    }
                  }
                  value.setTextContent(replacedNS.toString());
                }

              } else {
                nameservice = checkNameServiceUri(coreSite, value.getTextContent());
                if (nameservice != null) {
                  value.setTextContent(CONF_SOURCE_NS);
                }
              }
            }
            break;
          }
        }
      }

      // A match equal to the alias means the files were already rewritten, so nothing more is
      // changed or saved.
      if (nameservice == null || CONF_SOURCE_NS.equals(nameservice)) {
        LOG.info("Not replacing nameservice: " + nameservice);
        return null;
      } else {

        // Autofailover sub properties, to be replaced with the nameservice. Each ends with a dot
        // and is matched against the name plus a dot, so "ns1" keys do not match "ns".
        String[] propertiesToChange = new String[] {
          "dfs.client.failover.proxy.provider." + nameservice + ".",
          "dfs.ha.automatic-failover.enabled." + nameservice + ".",
          "dfs.ha.namenodes." + nameservice + ".",
          "dfs.namenode.rpc-address." + nameservice + ".",
          "dfs.namenode.servicerpc-address." + nameservice + ".",
          "dfs.namenode.http-address." + nameservice + ".",
          "dfs.namenode.https-address." + nameservice + "."
        };

        // Look at all properties
        for (int i = 0; i < properties.getLength(); i++) {
          // Each property name is compared with a dot appended. So dfs.ha.namenodes.ns2 and
          // dfs.namenode.rpc-address.ns2.nn1 match the ns2 prefixes and become
          // dfs.ha.namenodes.distcpSourceNS and dfs.namenode.rpc-address.distcpSourceNS.nn1.
          Node property = properties.item(i);
          NodeList nameValue = property.getChildNodes();
          if (nameValue != null) {
            // Look at all children for each property
            for (int j = 0; j < nameValue.getLength(); j++) {
              Node child = nameValue.item(j);
              if (child != null
                  && "name".equals(child.getNodeName())
                  && StringUtils.startsWithAny(child.getTextContent() + ".", propertiesToChange)) {
                LOG.debug("Replacing text content: " + child.getTextContent());
                /*
                 * The child nodes of "name" in the properties represent
                 * the properties like : dfs.client.failover.proxy.provider.hacluster
                 * So, need to replace it with the alias for the nameservice
                 */
                child.setTextContent(child.getTextContent().replaceFirst(nameservice, CONF_SOURCE_NS));
              }
            }
          }
        }

        // The modified DOM is written back over hdfs-site.xml.
        generateConfigFile(hdfsSite, doc);
        LOG.info("The nameservice was replaced from: " + nameservice
            + " to: " + CONF_SOURCE_NS + " successfully");
      }

      return nameservice;
    } catch (Exception e) {
      LOG.warn("The nameservice for source cluster could not be changed in conf");
      e.printStackTrace();
    }
    return null;
  }

  private static String checkNameServiceUri(File coreSite, String ... nameservices) {
    String nameservice = null;
    try {
      Document doc = readXmlFile(coreSite);
      NodeList properties = doc.getElementsByTagName("property");
      if (properties != null) {
        for (int i = 0; i < properties.getLength(); i++) {
          Node property = properties.item(i);
          // Only the first fs.defaultFS property is examined.
          Node name = findNode(property, "name", "fs.defaultFS");
          if (name != null) {
            Node value = findNode(property, "value", null);
            if (value != null && value.getTextContent() != null) {
              String valueText = value.getTextContent();
              for (String ns : nameservices) {
                if (valueText.equals(HDFS_URI + ns.trim())) {
                  nameservice = ns.trim();
                  LOG.info("Found nameservice: " + nameservice + " in fs.defaultFS in core-site.xml");
                  break;
                }
              }
            }

            // Stop as found "fs.defaultFS"
            break;
          }
        }
      }
    } catch (Exception e) {
      LOG.warn("The nameservice URI for source cluster could not be changed in conf");
      e.printStackTrace();
    }
    return nameservice;
  }

  private static void replaceNameServiceUri(File f, String nameservice) {
    try {
      LOG.info("Replacing nameservice URI in source client conf: " + f.getAbsolutePath());

      Document doc = readXmlFile(f);
      NodeList properties = doc.getElementsByTagName("property");
      boolean replacedNS = false;
      if (properties != null) {
        for (int i = 0; i < properties.getLength(); i++) {
          Node property = properties.item(i);
          Node name = findNode(property, "name", "fs.defaultFS");
          if (name != null) {
            Node value = findNode(property, "value", null);
            if (value != null) {
              String valueText = value.getTextContent();
              if (valueText != null && valueText.contains(nameservice)) {
                String newValue = valueText.replace(nameservice, CONF_SOURCE_NS);
                LOG.info("Replacing nameservice URI: " + valueText + " with: " + newValue);
                value.setTextContent(newValue);
                replacedNS = true;
              }
            }
            break;
          }
        }
      }
      if (replacedNS) {
        generateConfigFile(f, doc);
        LOG.info("The nameservice URI was replaced successfully");
      } else {
        LOG.info("The nameservice URI was not replaced as did not find nameservice: " + nameservice);
      }
    } catch (Exception e) {
      LOG.warn("The nameservice URI for source cluster could not be changed in conf");
      e.printStackTrace();
    }
  }

  /**
   * Returns the first direct child of property with the given node name and, when nodeText is
   * non-null, exactly that text content; deeper descendants are not searched.
   */
  private static Node findNode(Node property, String nodeName, String nodeText) {
    NodeList nameValue = property.getChildNodes();
    if (nameValue != null) {
      for (int j = 0; j < nameValue.getLength(); j++) {
        Node child = nameValue.item(j);
        if (child != null
            && nodeName.equals(child.getNodeName())
            //Making text check optional
            && (nodeText == null || nodeText.equals(child.getTextContent()))) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Parses with DOCTYPE declarations disallowed, so a file containing one throws and the calling
   * rewrite step logs the error and skips that change.
   */
  private static Document readXmlFile(File f) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    docFactory.setFeature(DISALLOW_DOCTYPE_DECL, true);
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    return docBuilder.parse(f.getAbsolutePath());
  }

  /**
   * Writes doc back over the file f, replacing its previous contents.
   */
  private static void generateConfigFile(File f, Document doc) throws TransformerFactoryConfigurationError,
      TransformerConfigurationException, TransformerException {
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    // Block access to external DTDs and stylesheets
    transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

    Transformer transformer = transformerFactory.newTransformer();
    DOMSource source = new DOMSource(doc);
    StreamResult result = new StreamResult(new File(f.getAbsolutePath()));
    transformer.transform(source, result);
  }

  /**
   * Rewrites every fs.viewfs.mounttable.* value, splitting comma-separated lists, so each hdfs
   * path becomes a webhdfs path to the active namenode while other schemes pass through unchanged.
   */
  @SuppressWarnings("deprecation")
  private void convertViewFsHdfsPathsToWebHdfs(Configuration config) {
    // We want to convert ViewFs paths pointing to HDFS to webhdfs path.
    // For example, for the following config, we want to
    //  1. Convert "/" path in default cluster.
    //  2. Convert "/user" path in hcat cluster.
    //  3. Leave "/tmp" and "/projects" unchanged.
    //
    // <property>
    //   <name>fs.viewfs.mounttable.default.link./</name>
    //   <value>hdfs://test/</value>
    // </property>
    // <property>
    //   <name>fs.viewfs.mounttable.default.link./tmp</name>
    //   <value>hdfs://test/tmp</value>
    // </property>
    // <property>
    //   <name>fs.viewfs.mounttable.default.link./projects</name>
    //   <value>hdfs://test/projects</value>
    // </property>
    //
    // <property>
    //   <name>fs.viewfs.mounttable.hcat.link./user</name>
    //   <value>hdfs://default/user</value>
    // </property>

    String mtPrefix = "fs.viewfs.mounttable.";
    Map<String, String> keysToModify = new HashMap<String, String>();

    // Changes are gathered in keysToModify and applied after the loop, so the configuration is not
    // modified while it is being iterated.
    for (Entry<String, String> e : config) {
      String key = e.getKey();
      if (!key.startsWith(mtPrefix)) {
        continue;
      }

      String pathsStr = e.getValue();
      if (StringUtils.isEmpty(pathsStr)) {
        continue;
      }

      // Normally, each key (key name already includes mount table name) is
      // associated with one value (a path), unless a key is defined
      // with a merge operation.
      String[] pathsArr = pathsStr.split(",");
      List<String> newPaths = new ArrayList<String>(pathsArr.length);
      for (String pathStr : pathsArr) {
        String newPathStr;
        try {
          // A RuntimeException, such as no active namenode being found, keeps the original path,
          // and the other entries are still converted.
          newPathStr = convertPathToWebHdfs(pathStr, config);
        } catch (RuntimeException ex) {
          // A path that can not be converted is kept unchanged rather
          // than failing the job here.
          LOG.info(ex, "Ignoring bad path '%s' found for ViewFs key '%s'.",
              pathStr, key);
          newPathStr = pathStr;
        }
        newPaths.add(newPathStr);
      }

      // In case of a mergeOp, we convert a value like
      // hdfs://test/path1,hdfs://test/path2 to
      // webhdfs://<addr>/path1,webhdfs://<addr>/path2
      keysToModify.put(key, StringUtils.join(newPaths, ','));
    }

    for (Entry<String, String> e : keysToModify.entrySet()) {
      config.set(e.getKey(), e.getValue());
    }
  }

  @SuppressWarnings("deprecation")
  private String convertPathToWebHdfs(String path, Configuration config) {
    URI uri = new Path(path).toUri();
    if (!HDFS_SCHEME.equals(uri.getScheme())) {
      return path;
    }
    boolean isLogicalUriPresent = false;
    InetSocketAddress activeNNAddr = null;
    // isContextCdhPre60 selects which helper decides whether the authority is a logical
    // nameservice rather than a host.
    if (VersionChecker.isContextCdhPre60()) {
      Cdh52Utils cdh52Utils = Cdh52Utils.getInstance();
      isLogicalUriPresent = cdh52Utils.isLogicalUri(config, uri);
    } else {
      Cdh60Utils cdh60Utils = Cdh60Utils.getInstance();
      isLogicalUriPresent = cdh60Utils.isLogicalUri(config, uri);
    }

    if (isLogicalUriPresent) {
    	Map<String, Map<String, InetSocketAddress>> serviceNNMap = null;
      if (VersionChecker.isContextCdhPre60()) {
        Cdh52Utils cdh52Utils = Cdh52Utils.getInstance();
        serviceNNMap = cdh52Utils.getHaNnRpcAddresses(config);
      } else {
        serviceNNMap = DFSUtilClient.getHaNnRpcAddresses(config);
      }
      // The URI is a nameservice, so the namenode addresses come from the config.
      Collection<InetSocketAddress> nnAddrs = serviceNNMap.get(uri.getAuthority()).values();

      // Pick the address of the active name node.
      for (InetSocketAddress nn : nnAddrs) {
        // Namenodes are probed in the map's iteration order, each with a live WebHDFS call; the
        // first reported active wins and the rest are not contacted.
        if (isActiveNN(nn, config)) {
          activeNNAddr = nn;
          LOG.info("Found active namenode '%s' for nameservice '%s'.", nn, uri.getAuthority());
          break;
        } else {
          LOG.info("Skipped inactive namenode '%s' for nameservice '%s'.", nn, uri.getAuthority());
        }
      }

      // With no namenode active the conversion fails; the ViewFs caller keeps the old path, while
      // the fs.defaultFS caller lets the exception escape.
      if (activeNNAddr == null) {
        throw new RuntimeException("No active namenode found for nameservice " + uri.getAuthority());
      }
    } else {
      // A URI without a port names the namenode's default RPC port.
      activeNNAddr = NetUtils.createSocketAddr(uri.getAuthority(), NameNode.DEFAULT_PORT);
    }

    String authority;
    if (activeNNAddr != null) {
      try {
        authority = getWebHdfsServerAddr(activeNNAddr, config);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } else {
      authority = uri.getAuthority();
    }

    String result = "webhdfs://" + authority + uri.getPath();
    LOG.info("Converted HDFS path '%s' to WebHdfs path '%s'.", path, result);
    return result;
  }

  /**
   * Is the NN specified by the address active.
   *
   */
  private boolean isActiveNN(InetSocketAddress nnAddr, final Configuration config) {
    try {
      // Runs the probe under fsUgi when one is set, else as the current user. A failure here, such
      // as an address lookup error, becomes a RuntimeException that stops the search for an active
      // namenode.
      final String authority = getWebHdfsServerAddr(nnAddr, config);

      PrivilegedExceptionAction<Boolean> action = new PrivilegedExceptionAction<Boolean>() {
        @Override
        public Boolean run() throws Exception {
          return isActiveNNUri(new URI("webhdfs", authority, "/", null, null), config);
        }
      };
      return (fsUgi != null) ? fsUgi.doAs(action) : action.run();

    } catch (Exception e) {
      LOG.error(e, "Error when checking if '%s' is an active namenode.", nnAddr);
      throw new RuntimeException(e);
    }
  }

  /**
   * Reports true only when exists("/") on the WebHDFS URI returns true; any exception counts as
   * not active, letting the caller move on to the next namenode.
   */
  @VisibleForTesting
  boolean isActiveNNUri(URI webHdfsUri, Configuration config) {
    try {
      // If the NN is active then this should succeed.
      FileSystem fs = FsCache.get(webHdfsUri, config);
      return fs.exists(new Path("/"));  // Any call to this FileSystem to get list of files would be good.
    } catch (Exception e) {

      // Looking at the exception class will help us further claim that this namenode is still alive
      // but is just not the active namenode now. It is not an issue though as we try the other namenode
      // if the current namenode is indeed not active.
      LOG.debug(e, "Error when checking if '%s' is active namenode Uri.", webHdfsUri);
      return false;
    }
  }

  /**
   * Delegates to cdh50Utils to map a namenode RPC address to the authority string used in webhdfs
   * URIs.
   */
  private String getWebHdfsServerAddr(InetSocketAddress namenodeAddr, Configuration conf) throws IOException {
    return cdh50Utils.getWebHdfsServerAddr(namenodeAddr, conf, false);
  }
}
