/*
 * A Hadoop FileStatus that also carries a file's extended ACL entries and xattrs through Writable
 * serialization. write appends both after the FileStatus fields and readFields reads them back in
 * the same order, so the two methods must change together. Null and empty are kept apart: a count
 * of -1 marks a null list or map, and 0 an empty one.
 */
package com.wellerix.enterprise.distcp.acllib;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.fs.permission.AclEntryType;
import org.apache.hadoop.fs.permission.AclUtil;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableUtils;

/**
 * A listing value: a FileStatus that also carries the file's extended ACL entries and xattrs,
 * so that they can be preserved on the target.
 */
public class CopyListingFileStatus extends FileStatus {

  private List<AclEntry> aclEntries;
  private Map<String, byte[]> xAttrs;

  /**
   * An empty instance for readFields to fill.
   */
  public CopyListingFileStatus() {
  }

  public CopyListingFileStatus(FileStatus fileStatus, FsPermission perm)
      throws IOException {
    // Every field comes from the given status except the permission, which is replaced by perm.
    // getSymlink is asked only when the status is a symlink, because FileStatus throws otherwise.
    super(fileStatus.getLen(), fileStatus.isDirectory(), fileStatus.getReplication(),
        fileStatus.getBlockSize(), fileStatus.getModificationTime(),
        fileStatus.getAccessTime(), perm, fileStatus.getOwner(), fileStatus.getGroup(),
        fileStatus.isSymlink() ? fileStatus.getSymlink() : null, fileStatus.getPath(),
        fileStatus.hasAcl(), fileStatus.isEncrypted(), fileStatus.isErasureCoded());
  }

  /** The full ACL: the permission bits merged with the extended entries. */
  public List<AclEntry> getAclEntries() {
    List<AclEntry> entries = aclEntries != null ? aclEntries : Collections.<AclEntry>emptyList();
    // AclUtil adds the entries derived from the permission bits; with no extended entries this is
    // the minimal ACL, e.g. rwxr-x--- gives user::rwx, group::r-x and other::---.
    return AclUtil.getAclFromPermAndEntries(getPermission(), entries);
  }

  /** The extended entries as stored, or null. */
  public List<AclEntry> getAclEntriesOnly() {
    return aclEntries;
  }

  public void setAclEntries(List<AclEntry> aclEntries) {
    this.aclEntries = aclEntries;
  }

  public Map<String, byte[]> getXAttrs() {
    return xAttrs;
  }

  public void setXAttrs(Map<String, byte[]> xAttrs) {
    this.xAttrs = xAttrs;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    super.write(out);
    if (aclEntries == null) {
      out.writeInt(-1);
    } else {
      out.writeInt(aclEntries.size());
      for (AclEntry entry : aclEntries) {
        // Enums are written by name, so renaming a constant breaks reading older data, while
        // reordering does not.
        WritableUtils.writeEnum(out, entry.getScope());
        WritableUtils.writeEnum(out, entry.getType());
        // A flag precedes the name because unnamed entries carry none.
        out.writeBoolean(entry.getName() != null);
        if (entry.getName() != null) {
          Text.writeString(out, entry.getName());
        }
        WritableUtils.writeEnum(out, entry.getPermission());
      }
    }
    if (xAttrs == null) {
      out.writeInt(-1);
    } else {
      out.writeInt(xAttrs.size());
      for (Map.Entry<String, byte[]> entry : xAttrs.entrySet()) {
        Text.writeString(out, entry.getKey());
        byte[] value = entry.getValue();
        // A null value is written as length -1 with no bytes, and comes back as null.
        out.writeInt(value == null ? -1 : value.length);
        if (value != null) {
          out.write(value);
        }
      }
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    super.readFields(in);
    int aclCount = in.readInt();
    // A fresh list or null each time, so an instance that is read again keeps nothing from its
    // last read.
    aclEntries = aclCount < 0 ? null : Lists.<AclEntry>newArrayListWithCapacity(aclCount);
    for (int i = 0; i < aclCount; i++) {
      AclEntry.Builder builder = new AclEntry.Builder()
          .setScope(WritableUtils.readEnum(in, AclEntryScope.class))
          .setType(WritableUtils.readEnum(in, AclEntryType.class));
      if (in.readBoolean()) {
        builder.setName(Text.readString(in));
      }
      aclEntries.add(builder.setPermission(WritableUtils.readEnum(in, FsAction.class)).build());
    }
    int xAttrCount = in.readInt();
    // The map is a HashMap, so the written entry order is not kept.
    xAttrs = xAttrCount < 0 ? null : Maps.<String, byte[]>newHashMap();
    for (int i = 0; i < xAttrCount; i++) {
      String name = Text.readString(in);
      int length = in.readInt();
      byte[] value = null;
      if (length >= 0) {
        value = new byte[length];
        in.readFully(value);
      }
      xAttrs.put(name, value);
    }
  }
}
