package com.wellerix.enterprise.distcp.util;

import com.wellerix.enterprise.distcp.CopyListing;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Utility functions that change based on the CDH version being used.
 */
public class CdhAclXAttrsUtils {
  private final static Log LOG = LogFactory.getLog(CdhAclXAttrsUtils.class);

  /* Use Runtime binding to access to ExtendedAcl */
  private static final Method getAclStatusMethod = ReflectionUtils.getAclStatusMethod(false);
  /* Use Runtime binding to access to XAttr */
  private static final Method getXAttrsMethod = ReflectionUtils.getXAttrsMethod(false);
  /* Use Runtime binding to access to toExtendedShort */
  private static final Method toExtendedShortMethod = ReflectionUtils.getExtendedShortMethod(false);
  /* FsPermissionExtension class is accessed by name. */
  private static final Class<?> permissionExtension =
      ReflectionUtils.getType("org.apache.hadoop.hdfs.protocol.FsPermissionExtension", false);
  /* Use runtime binding for EncryptedBit and AclBit, accessed through
     FsPermissionExtension. */
  private static Method getEncryptedBitMethod;
  private static Method getAclBitMethod;
  static {
    // The bit accessors are only looked up when the extension class exists, so both stay null
    // otherwise.
    if (permissionExtension != null) {
      getEncryptedBitMethod = ReflectionUtils.getMethod(permissionExtension, "getEncryptedBit", false);
      getAclBitMethod = ReflectionUtils.getMethod(permissionExtension, "getAclBit", false);
    }
    else {
      getEncryptedBitMethod = null;
      getAclBitMethod = null;
    }
  }

  /**
   * Get AclStatus of a target Path, error out if method (not present) fails to invoke or called
   *
   * @param fs[in] FileSystem object
   * @param path[in] Path of file or directory
   */
  public static void getAclStatus(FileSystem fs, Path path) {
    // Both a missing method and a failing call become AclsNotSupportedException, so callers treat
    // "absent" and "rejected" the same; only the failing-call case is logged, and the result is
    // discarded because only success matters.
    if (getAclStatusMethod != null){
      try {
        getAclStatusMethod.invoke(fs, path);
      } catch (Exception e) {
        LOG.info("getAclStatusMethod invoke exception: " + e);
        throw new CopyListing.AclsNotSupportedException("ACL is not supported");
      }
    } else {
      throw new CopyListing.AclsNotSupportedException("Hdfs does not support ACL");
    }
  }

  /**
   * Get XAttr of a target Path, error out if method (not present) fails to invoke or called
   *
   * @param fs[in] FileSystem object
   * @param path[in] Path of file or directory
   */
  public static Map<?,?> getXAttrs(FileSystem fs, Path path){
    if (getXAttrsMethod != null){
      try {
          return (Map<?,?>) getXAttrsMethod.invoke(fs, path);
      } catch (Exception e) {
        // The underlying exception is dropped here, unlike the ACL path, which at least logs it.
        throw new CopyListing.XAttrsNotSupportedException("XAttr is not supported");
      }
    } else {
      throw new CopyListing.XAttrsNotSupportedException("Hdfs does not support XAttr");
    }
  }

  /**
   * Get extended short for FsPermission
   *
   * @param permission[in] The FsPermission object
   * @return short value
   */
  public static short getExtendedShort(FsPermission permission){
    // Falls back to the plain short, so extended permission bits are silently lost when the
    // extension method is missing or fails.
    if (toExtendedShortMethod == null) {
      return permission.toShort();
    }
    try {
      return (Short) toExtendedShortMethod.invoke(permission);
    } catch (Exception e) {
      LOG.warn("Unable to invoke toExtendedShort for FsPermission");
      return permission.toShort();
    }
  }

  /**
   * Get a permission extension for the given permission id.
   *
   * @param perm [in] The Permission ID.
   * @return FsPermission a permission extension if Hadoop supports it,
   *         null otherwise.
   */
  public static FsPermission getPermissionExtension(short perm) {
    if (permissionExtension == null) {
      return null;
    }
    try {
      // The constructor is looked up on every call instead of being cached; any failure is logged
      // and yields null, the same as an unsupported Hadoop.
      Constructor<?> constructor = permissionExtension.getConstructor(short.class);
      return (FsPermission) constructor.newInstance(perm);
    } catch (Exception e) {
      LOG.warn("Unable to create FsPermissionExtension", e);
    }
    return null;
  }

  /**
   * Get EncryptedBit for the given permission
   *
   * @param fsPermission [in] FsPermission
   * @return Boolean
   */
  public static Boolean getEncryptedBit(FsPermission fsPermission) {
    // An exact class match is required, so subclasses of the extension, or plain FsPermission
    // instances, return null rather than a false value.
    if (getEncryptedBitMethod == null || fsPermission == null
        || fsPermission.getClass() != permissionExtension) {
      // A null return means "unknown", as opposed to false; callers must handle all three
      // outcomes.
      return null;
    }
    try {
      return (Boolean) getEncryptedBitMethod.invoke(fsPermission);
    }  catch (Exception e) {
      LOG.warn("Unable to invoke getEncryptedBitMethod");
    }
    return null;
  }

  /**
   * Get AclBit for the given permission
   *
   * @param fsPermission [in] FsPermission
   * @return Boolean
   */
  public static Boolean getAclBit(FsPermission fsPermission) {
    // The same exact class match rule applies here as for the encrypted bit.
    if (getAclBitMethod == null || fsPermission == null
        || fsPermission.getClass() != permissionExtension) {
      return null;
    }
    try {
      return (Boolean) getAclBitMethod.invoke(fsPermission);
    } catch (Exception e) {
      LOG.warn("Unable to invoke getAclBitMethod");
    }
    return null;
  }
}
