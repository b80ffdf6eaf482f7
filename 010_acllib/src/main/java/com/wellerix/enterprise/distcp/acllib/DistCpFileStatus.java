/*
 * Keeps a FileStatus plus its ACL, encryption and erasure-coding flags and a permission short as
 * its own fields, and the flag getters return these fields instead of the inherited values. The
 * fields are filled by the copy constructor or the setters and carried through write and
 * readFields. toFileStatusObject turns the value back into a plain FileStatus, in one of two forms
 * chosen by contextPre60.
 */
package com.wellerix.enterprise.distcp.acllib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.hdfs.protocol.FsPermissionExtension;

/**
 * A listing value that keeps the ACL, encryption and erasure-coding flags and the extended
 * permission bits of the listed file, so that a plain FileStatus can be rebuilt for either
 * Hadoop line.
 */
public class DistCpFileStatus extends FileStatus {

  private boolean acl;
  private boolean encrypted;
  private boolean erasureCoded;
  private short permissionExtension;

  public DistCpFileStatus() {
  }

  /**
   * For a DistCpFileStatus source the stored short is copied, so a value given by
   * setPermissionExtension is kept rather than recomputed from the permission; any other source
   * gives the short form of its permission.
   */
  public DistCpFileStatus(FileStatus fileStatus) throws IOException {
    super(fileStatus);
    if (fileStatus instanceof DistCpFileStatus) {
      DistCpFileStatus other = (DistCpFileStatus) fileStatus;
      acl = other.acl;
      encrypted = other.encrypted;
      erasureCoded = other.erasureCoded;
      permissionExtension = other.permissionExtension;
    } else {
      acl = fileStatus.hasAcl();
      encrypted = fileStatus.isEncrypted();
      erasureCoded = fileStatus.isErasureCoded();
      permissionExtension = fileStatus.getPermission().toShort();
    }
  }

  public void setAcl(boolean acl) {
    this.acl = acl;
  }

  public void setEncrypted(boolean encrypted) {
    this.encrypted = encrypted;
  }

  public void setErasureCoded(boolean erasureCoded) {
    this.erasureCoded = erasureCoded;
  }

  public void setPermissionExtension(short permissionExtension) {
    this.permissionExtension = permissionExtension;
  }

  @Override
  public boolean hasAcl() {
    return acl;
  }

  @Override
  public boolean isEncrypted() {
    return encrypted;
  }

  @Override
  public boolean isErasureCoded() {
    return erasureCoded;
  }

  /**
   * @param contextPre60 whether the permission must carry the flags as extended bits
   *     (pre-6.0 clusters) rather than as FileStatus flags.
   */
  @SuppressWarnings("deprecation")
  public FileStatus toFileStatusObject(boolean contextPre60) throws IOException {
    if (contextPre60) {
      // In the pre-6.0 form no flag is passed; only the stored short goes into the permission.
      return new FileStatus(getLen(), isDirectory(), getReplication(), getBlockSize(),
          getModificationTime(), getAccessTime(), new FsPermissionExtension(permissionExtension),
          getOwner(), getGroup(), isSymlink() ? getSymlink() : null, getPath());
    }
    // The flags go to the constructor as booleans, and the inherited permission is used unchanged.
    // In both forms getSymlink is called only for symlinks, since FileStatus throws on other
    // paths.
    return new FileStatus(getLen(), isDirectory(), getReplication(), getBlockSize(),
        getModificationTime(), getAccessTime(), getPermission(), getOwner(), getGroup(),
        isSymlink() ? getSymlink() : null, getPath(), acl, encrypted, erasureCoded);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // The extra fields follow the FileStatus fields in a fixed order: three booleans, then the
    // short. readFields must read them in exactly that order, or every later field is misread.
    super.write(out);
    out.writeBoolean(acl);
    out.writeBoolean(encrypted);
    out.writeBoolean(erasureCoded);
    out.writeShort(permissionExtension);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    super.readFields(in);
    acl = in.readBoolean();
    encrypted = in.readBoolean();
    erasureCoded = in.readBoolean();
    permissionExtension = in.readShort();
  }
}
