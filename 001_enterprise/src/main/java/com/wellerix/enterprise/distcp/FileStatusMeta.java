/*
 * Records a Hadoop FileStatus's attributes as a JSON bean so they can later be compared with a
 * fresh status. The shaded Jackson annotations write only non-null fields and skip unknown
 * properties when reading. The FileStatus constructor copies the basic attributes, and also ACLs
 * and xattrs when given a CopyListingFileStatus. hasSameAttributes checks the stored values
 * against a live status, while equals and hashCode cover all thirteen fields.
 */
package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.acllib.AclLibUtils;
import com.wellerix.enterprise.distcp.acllib.CopyListingFileStatus;
import com.wellerix.enterprise.distcp.shaded.jackson.annotate.JsonIgnoreProperties;
import com.wellerix.enterprise.distcp.shaded.jackson.map.annotate.JsonSerialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;

/**
 * A class that is meant to store attributes of HDFS files that can be used
 * later for comparison.
 *
 * See CopyListingFileStatus
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileStatusMeta {
  // Version number allows extension of this class easier
  public static final short FILESTATUS = 0;
  public static final short COPYLISTINGFILESTATUS = 1;

  /**
   * Decides whether acls and xattrs get filled; a version 0 instance leaves them null, so they are
   * left out of the JSON.
   */
  private short version; // 0 is FILESTATUS, 1 is COPYLISTINGFILESTATUS
  private String path; // NOTE: is serialized/deserialized by String
  private long length;
  private boolean isDir;
  private short blockReplication;
  private long blockSize;
  private long modificationTime;
  /**
   * Holds the FsPermission bits as produced by toShort, so comparison is a plain short equality.
   */
  private short permission;
  private String owner;
  private String group;

  // Extended attributes
  private long cloudFileCreationTime;

  // ACL XATTRs
  private String acls; // list of stringified ACL Entries
  /**
   * The values are raw byte arrays, so equality goes through sameXattrs rather than Map.equals.
   */
  private Map<String, byte[]> xattrs;

  /**
   * Lets the JSON mapper create an empty instance and then fill it through the setters.
   */
  public FileStatusMeta() {
    super();
  }

  public FileStatusMeta(FileStatus status) {
    // The runtime type picks the version: a CopyListingFileStatus gives 1, and any other
    // FileStatus gives 0.
    this.version = (status instanceof CopyListingFileStatus) ?
        COPYLISTINGFILESTATUS : FILESTATUS;
    // Stored as the Path's string form, so a scheme and authority in the path are kept as text.
    this.path = status.getPath().toString();
    this.length = status.getLen();
    this.isDir = status.isDirectory();
    this.blockReplication = status.getReplication();
    this.blockSize = status.getBlockSize();
    this.modificationTime = status.getModificationTime();
    this.permission = status.getPermission().toShort();
    this.owner = status.getOwner();
    this.group = status.getGroup();

    // The cast below holds because version is 1 only when status was a CopyListingFileStatus.
    if (this.version == COPYLISTINGFILESTATUS) {
      // all extra fields that don't exist in FileStatus
      CopyListingFileStatus cfs = (CopyListingFileStatus) status;
      this.acls = AclLibUtils.convertAclEntries(cfs);
      this.xattrs = cfs.getXAttrs();
    }
  }

  public short getVersion() {
    return version;
  }

  public void setVersion(short version) {
    this.version = version;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public long getLength() {
    return length;
  }

  public void setLength(long length) {
    this.length = length;
  }

  public boolean getIsDir() {
    return isDir;
  }

  public void setIsDir(boolean isDir) {
    this.isDir = isDir;
  }

  public short getBlockReplication() {
    return blockReplication;
  }

  public void setBlockReplication(short blockReplication) {
    this.blockReplication = blockReplication;
  }

  public long getBlockSize() {
    return blockSize;
  }

  public void setBlockSize(long blockSize) {
    this.blockSize = blockSize;
  }

  public long getModificationTime() {
    return modificationTime;
  }

  public void setModificationTime(long time) {
    this.modificationTime = time;
  }

  public short getPermission() {
    return permission;
  }

  public void setPermission(short permission) {
    this.permission = permission;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public long getCloudFileCreationTime() {
    return cloudFileCreationTime;
  }

  public void setCloudFileCreationTime(long time) {
    this.cloudFileCreationTime = time;
  }

  public String getAcls() {
    return acls;
  }

  public void setAcls(String acls) {
    this.acls = acls;
  }

  public Map<String, byte[]> getXattrs() {
    return xattrs;
  }

  public void setXattrs(Map<String, byte[]> xattrs) {
    this.xattrs = xattrs;
  }

  /**
   * Returns false for null. It compares length, directory flag, group, owner, replication, block
   * size, permission and modification time. Path, version and cloudFileCreationTime take no part
   * in the result.
   */
  public boolean hasSameAttributes(FileStatus status) {
    boolean ret = false;
    if (status != null) {
      ret =
          (length == status.getLen()
          && isDir == status.isDirectory()
          && Objects.equal(group, status.getGroup())
          && Objects.equal(owner, status.getOwner())
          && blockReplication == status.getReplication()
          && blockSize == status.getBlockSize()
          && permission == status.getPermission().toShort()
          && modificationTime == status.getModificationTime());
      // ACLs and xattrs are checked only against a CopyListingFileStatus. A plain FileStatus with
      // the same eight values returns true even if this instance holds acls or xattrs.
      if (ret && status instanceof CopyListingFileStatus) {
        ret = AclLibUtils.hasSameAclsXAttrs(status, acls, xattrs);
      }
    }
    return ret;
  }

  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("version", version)
        .add("isDir", isDir)
        .add("length", length)
        .add("blockReplication", blockReplication)
        .add("blockSize", blockSize)
        .add("permission", permission)
        .add("modificationTime", modificationTime)
        .add("path", path)
        .add("owner", owner)
        .add("group", group)
        .add("cloudFileCreationTime", cloudFileCreationTime)
        .add("acls", acls)
        .add("xattrs", xattrs)
        .toString();
  }

  /**
   * This stays consistent with equals, because equal instances have equal xattr key sets. Two
   * instances that differ only in xattr bytes hash alike but are still unequal.
   */
  public int hashCode() {
    return Objects.hashCode(
        version,
        isDir,
        blockReplication,
        blockSize,
        length,
        permission,
        modificationTime,
        path,
        cloudFileCreationTime,
        acls,
        // The values are byte arrays, whose own hash is by identity; the names stand for them.
        xattrs == null ? null : xattrs.keySet(),
        owner,
        group);
  }

  @Override
  public boolean equals(final Object that) {
    // Every one of the thirteen fields must match. Strings use Objects.equal, so two nulls count
    // as equal, and xattrs compare by byte content.
    if (this == that) {
      return true;
    } else if (!(that instanceof FileStatusMeta)) {
      return false;
    }
    FileStatusMeta thatObj = (FileStatusMeta) that;
    return
        Objects.equal(path, thatObj.path) &&
            Objects.equal(acls, thatObj.acls) &&
            sameXattrs(xattrs, thatObj.xattrs) &&
            Objects.equal(owner, thatObj.owner) &&
            Objects.equal(group, thatObj.group) &&
            version == thatObj.version &&
            isDir == thatObj.isDir &&
            blockReplication == thatObj.blockReplication &&
            blockSize == thatObj.blockSize &&
            length == thatObj.length &&
            permission == thatObj.permission &&
            modificationTime == thatObj.modificationTime &&
            cloudFileCreationTime == thatObj.cloudFileCreationTime;
  }

  /** Compares the attribute values by content, since byte arrays compare by identity. */
  private static boolean sameXattrs(Map<String, byte[]> a, Map<String, byte[]> b) {
    // When either map is null or the key sets differ, identity decides. Two nulls give true, one
    // null gives false, and two maps with different keys give false. For example, {"a"->[1]}
    // against null is false.
    if (a == null || b == null || !a.keySet().equals(b.keySet())) {
      return a == b;
    }
    for (Map.Entry<String, byte[]> e : a.entrySet()) {
      // Since the key sets match, b.get finds the paired array, and Arrays.equals compares it
      // element by element. For example, [1,2] and a separate [1,2] count as equal.
      if (!Arrays.equals(e.getValue(), b.get(e.getKey()))) {
        return false;
      }
    }
    return true;
  }
}
