package com.wellerix.enterprise.distcp.acllib;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclUtil;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Helpers for preserving ACLs and XAttrs when DistCp copies files.
 */
public class AclLibUtils {

  private static final Log LOG = LogFactory.getLog(AclLibUtils.class);

  private static final String XATTR_NAMESPACE_RAW =
      XAttr.NameSpace.RAW.name().toLowerCase();

  private static List<AclEntry> getAcl(FileSystem fileSystem, FileStatus fileStatus)
      throws IOException {
    List<AclEntry> entries = fileSystem.getAclStatus(fileStatus.getPath()).getEntries();
    // Merges the permission bits into the extended entries so the list is comparable with the
    // source entries taken from CopyListingFileStatus.
    return AclUtil.getAclFromPermAndEntries(fileStatus.getPermission(), entries);
  }

  private static Map<String, byte[]> getXAttrs(FileSystem fileSystem, Path path)
      throws IOException {
    return fileSystem.getXAttrs(path);
  }

  /**
   * Compare ACLs of DistCp source and target, if different call setAcl
   * and sync acl from source to target. If the sticky bits differ, the
   * source permission is set on the target.
   * *Note:
   *    sourceFileStatus is expected to be a CopyListingFileStatus.
   *
   * @param sourceFileStatus source file status.
   * @param targetFS target file system.
   * @param path target path.
   * @param targetFileStatus target file status.
   * @param skipAclErr if skip ACL errors.
   * @throws IOException
   */
  public static void preserveAcls(FileStatus sourceFileStatus,
      FileSystem targetFS, Path path, FileStatus targetFileStatus,
      boolean skipAclErr) throws IOException {
    if (sourceFileStatus == null || targetFS == null) {
      return;
    }

    CopyListingFileStatus clSrcFileStatus =
        (CopyListingFileStatus)sourceFileStatus;

    try {
      List<AclEntry> srcAcl = clSrcFileStatus.getAclEntries();
      // Any IOException from reading or writing the target is handled below, so with skipAclErr
      // the sticky-bit sync is also skipped after a failed read.
      List<AclEntry> targetAcl = getAcl(targetFS, targetFileStatus);
      if (!sameAcls(srcAcl, targetAcl)) {
        targetFS.setAcl(path, srcAcl);
      }
      // Sync permission when the sticky bits differ.
      if (sourceFileStatus.getPermission().getStickyBit() !=
          targetFileStatus.getPermission().getStickyBit()) {
        targetFS.setPermission(path, sourceFileStatus.getPermission());
      }
    } catch (IOException e) {
      if (skipAclErr) {
        LOG.info("Failed to preserve ACL for [" + path + "] with error:" +
            e.getMessage());
      } else {
        throw e;
      }
    }
  }

  /**
   * Compare XAttrs of DistCp source and target, if different call setXAttr and
   * sync XAttrs from source to target.
   * *Note:
   *    sourceFileStatus is expected to be a CopyListingFileStatus.
   *
   * @param sourceFileStatus source file status.
   * @param targetFS target file system.
   * @param path target path.
   * @param targetFileStatus target file status.
   * @param preserveXAttrs if preserve XAttrs.
   * @throws IOException
   */
  public static void preserveXAttrs(FileStatus sourceFileStatus,
      FileSystem targetFS, Path path, FileStatus targetFileStatus,
      boolean preserveXAttrs) throws IOException {
    if (sourceFileStatus == null || targetFS == null) {
      return;
    }

    CopyListingFileStatus clSrcFileStatus =
        (CopyListingFileStatus)sourceFileStatus;

    Map<String, byte[]> srcXAttrs = clSrcFileStatus.getXAttrs();
    // Reads the target through path, not targetFileStatus, unlike preserveAcls.
    Map<String, byte[]> targetXAttrs = getXAttrs(targetFS, path);
    if (sameXAttrs(srcXAttrs, targetXAttrs)) {
      return;
    }
    // Only source entries are set; target-only xattrs are left in place, so a target with extra
    // names stays different on every call.
    Iterator<Entry<String, byte[]>> iter = srcXAttrs.entrySet().iterator();
    while (iter.hasNext()) {
      Entry<String, byte[]> entry = iter.next();
      String xattrName = entry.getKey();
      // Raw-namespace names are written even when preserveXAttrs is false; prefix match on "raw"
      // relies on names carrying their namespace, e.g. "raw.x".
      if (xattrName.startsWith(XATTR_NAMESPACE_RAW) || preserveXAttrs) {
        targetFS.setXAttr(path, entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Convert a FileStatus object to an object of CopyListingFileStatus,
   * optionally filled with ACLs and XAttrs of the file.
   *
   * @param fileSystem current file system.
   * @param fileStatus original FileStatus object.
   * @param permission original permission.
   * @param preserveAcls if preserve ACLs.
   * @param skipAclErr if skip ACL errors.
   * @param preserveXAttrs if preserve XAttrs.
   * @param preserveRawXAttrs if preserve raw xattrs.
   * @return object of CopyListingFileStatus.
   * @throws IOException
   */
  public static CopyListingFileStatus toCopyListingFileStatus(
      FileSystem fileSystem, FileStatus fileStatus,
      FsPermission permission, boolean preserveAcls,
      boolean skipAclErr, boolean preserveXAttrs,
      boolean preserveRawXAttrs) throws IOException {
    if (null == fileSystem) {
      throw new RuntimeException("input param fileSystem should not be null.");
    }

    // With a null fileStatus an empty status is built, but any preserve flag then dereferences
    // fileStatus.getPath() below.
    CopyListingFileStatus copyListingFileStatus =
        fileStatus != null
        ? new CopyListingFileStatus(fileStatus, permission)
        : new CopyListingFileStatus();

    // Update the CopyListingFileStatus with ACLs data.
    if (preserveAcls) {
      // Uses the permission as stored in the new status, so the ACL bit comes from the permission
      // argument passed in.
      FsPermission perm = copyListingFileStatus.getPermission();
      // ACL entries are fetched only when the ACL bit is set, avoiding a getAclStatus call for
      // plain-permission files.
      if (perm.getAclBit()) {
        try {
          List<AclEntry> aclEntries =
              fileSystem.getAclStatus(fileStatus.getPath()).getEntries();
          copyListingFileStatus.setAclEntries(aclEntries);
        } catch (IOException e) {
          if (skipAclErr) {
            LOG.info("Failed to get ACL for path [" + fileStatus.getPath() +
                "] with error: " + e.getMessage());
          } else {
            throw e;
          }
        }
      }
    }

    if (preserveXAttrs || preserveRawXAttrs) {
      Map<String, byte[]> srcXAttrs = fileSystem.getXAttrs(fileStatus.getPath());

      // With both flags every attribute is kept, so the map is stored without filtering.
      if (preserveXAttrs && preserveRawXAttrs) {
        copyListingFileStatus.setXAttrs(srcXAttrs);
      } else {
        // Exactly one flag is set here: only raw names pass with preserveRawXAttrs, only non-raw
        // names pass with preserveXAttrs.
        Map<String, byte[]> trgXAttrs = Maps.newHashMap();
        for (Entry<String, byte[]> ent : srcXAttrs.entrySet()) {
          final String xattrName = ent.getKey();
          if (xattrName.startsWith(XATTR_NAMESPACE_RAW)) {
            if (preserveRawXAttrs) {
              trgXAttrs.put(xattrName, ent.getValue());
            }
          } else {
            if (preserveXAttrs) {
              trgXAttrs.put(xattrName, ent.getValue());
            }
          }
        }
        copyListingFileStatus.setXAttrs(trgXAttrs);
      }
    }

    return copyListingFileStatus;
  }

  public static String convertAclEntries(CopyListingFileStatus fileStatus) {
    List<AclEntry> entries = fileStatus.getAclEntriesOnly();
    // A null list stays null rather than an empty string, so setAclsXAttrs can tell "no ACL" from
    // an empty spec.
    return entries == null ? null : AclEntry.aclSpecToString(entries);
  }

  public static void setAclsXAttrs(CopyListingFileStatus fileStatus,
      String aclEntriesStr, Map<String, byte[]> xattrs) {
    if (aclEntriesStr != null) {
      // Parses with permission included, matching the full entries written by aclSpecToString.
      List<AclEntry> acls = AclEntry.parseAclSpec(aclEntriesStr, true);
      fileStatus.setAclEntries(acls);
    }
    // xattrs is stored even when null, replacing any previous attributes.
    fileStatus.setXAttrs(xattrs);
  }

  public static boolean hasSameAclsXAttrs(FileStatus fileStatus,
      String aclStr, Map<String, byte[]> xattrs) {
    CopyListingFileStatus cfs = (CopyListingFileStatus) fileStatus;
    // A null string compares as no ACL, equal to an empty entry list under sameAcls.
    List<AclEntry> acls = aclStr == null ? null : AclEntry.parseAclSpec(aclStr, true);
    return sameAcls(acls, cfs.getAclEntriesOnly())
        && sameXAttrs(xattrs, cfs.getXAttrs());
  }

  private static boolean sameAcls(List<AclEntry> acls1, List<AclEntry> acls2) {
    // Null and an empty list are treated alike, so a source with no ACL entries matches a target
    // whose extended ACL is empty and no setAcl is issued.
    boolean ret = acls1 == acls2 || isAclsEmpty(acls1) && isAclsEmpty(acls2);
    // Equal sizes plus every entry of acls1 found in acls2 counts as equal, so order is ignored;
    // duplicates are not counted, so [a, a] and [a, b] match when a appears in acls2.
    if (!ret && acls1 != null && acls2 != null && acls1.size() == acls2.size()) {
      for (AclEntry entry : acls1) {
        if (!acls2.contains(entry)) {
          return false;
        }
      }
      ret = true;
    }
    return ret;
  }

  private static boolean isAclsEmpty(List<AclEntry> acls) {
    return acls == null || acls.size() == 0;
  }

  private static boolean isXAttrsEmpty(Map<String, byte[]> xattrs) {
    return xattrs == null || xattrs.size() == 0;
  }

  private static boolean sameXAttrs(Map<String, byte[]> xattrs1,
      Map<String, byte[]> xattrs2) {
    boolean ret = xattrs1 == xattrs2 || isXAttrsEmpty(xattrs1)
        && isXAttrsEmpty(xattrs2);
    // With equal sizes, checking each key of xattrs1 is enough: a key missing from xattrs2 yields
    // null, which Arrays.equals never matches with a non-null value.
    if (!ret && xattrs1 != null && xattrs2 != null
        && xattrs1.size() == xattrs2.size()) {
      for (String key : xattrs1.keySet()) {
        if (!Arrays.equals(xattrs1.get(key), xattrs2.get(key))) {
          return false;
        }
      }
      ret = true;
    }
    return ret;
  }

}
