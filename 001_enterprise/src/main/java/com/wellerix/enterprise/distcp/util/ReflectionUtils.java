/*
 * Looks up Hadoop classes, methods and fields by name at run time, so callers can ask whether the
 * running Hadoop has an API and invoke it reflectively. Each lookup takes throwIfNotFound: when
 * true, a missing class or member is wrapped in a RuntimeException; when false, the lookup returns
 * null and the caller must check for it. Every miss is logged at info with its exception. The
 * per-API helpers chain getType or Class.forName with getMethod, so a missing class and a missing
 * method end the same way.
 */
package com.wellerix.enterprise.distcp.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Utilities to access reflective objects from the Hadoop API.
 *
 * This allows bridging incompatibilities between the dependency version
 * distcp uses and the version that actually runs.
 */
public class ReflectionUtils {
  private static final Log LOG = LogFactory.getLog(ReflectionUtils.class);

  /**
   * Class.forName needs the binary name of a nested class, with $ between outer and inner, so this
   * yields org.apache.hadoop.fs.Options$ChecksumOpt.
   */
  public static final String CHECKSUM_OPT_TYPE_NAME = Options.class.getName() + "$ChecksumOpt";

  public static Class<?> getType(String typeName, boolean throwIfNotFound) {
    try {
      return Class.forName(typeName);
    } catch (ClassNotFoundException e) {
      LOG.info("Type not found : " + typeName, e);
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  public static Method getMethod(Class<?> type, String methodName, boolean throwIfNotFound, Class<?> ... parameterTypes) {
    // A type that getType did not find, and was not required to, has no methods either.
    if (type == null) {
      return null;
    }
    try {
      // getDeclaredMethod finds only methods declared on type itself, of any visibility, and none
      // inherited from a superclass. parameterTypes must match exactly, so long.class and
      // Long.class are different lookups.
      return type.getDeclaredMethod(methodName, parameterTypes);
    } catch (NoSuchMethodException e) {
      LOG.info("Method not found : " + methodName, e);
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  /**
   * Unlike getMethod there is no null check here, so a null type throws NullPointerException
   * whatever throwIfNotFound says. getDeclaredField likewise ignores inherited fields.
   */
  public static Field getField(Class<?> type, String fieldName, boolean throwIfNotFound) {
    try {
      return type.getDeclaredField(fieldName);
    } catch (NoSuchFieldException e) {
      LOG.info("Field not found : " + fieldName, e);
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  public static Method getGetUGIFromTicketCacheMethod(boolean throwIfNotFound) {
    return getMethod(UserGroupInformation.class, "getUGIFromTicketCache", throwIfNotFound, String.class, String.class);
  }

  public static Method getCreateSnapshotMethod(boolean throwIfNotFound) {
    return getMethod(FileSystem.class, "createSnapshot", throwIfNotFound, Path.class, String.class);
  }

  public static Method getDeleteSnapshotMethod(boolean throwIfNotFound) {
    return getMethod(FileSystem.class, "deleteSnapshot", throwIfNotFound, Path.class, String.class);
  }

  public static Method getRenameSnapshotMethod(boolean throwIfNotFound) {
    return getMethod(FileSystem.class, "renameSnapshot", throwIfNotFound, Path.class, String.class, String.class);
  }

  public static Method getSnapshottableDirListingMethod(boolean throwIfNotFound) {
    // An empty parameterTypes array selects the no-argument overload.
    return getMethod(DistributedFileSystem.class, "getSnapshottableDirListing", throwIfNotFound);
  }

  public static Method getSnapshotDiffReportMethod(boolean throwIfNotFound) {
    return getMethod(DistributedFileSystem.class, "getSnapshotDiffReport", throwIfNotFound,
                     Path.class, String.class, String.class);
  }

  /**
   * With throwIfNotFound false, a missing SnapshotDiffReport class gives a null type, which
   * getMethod turns into a null Method. With it true, getType throws first and getMethod is never
   * reached.
   */
  public static Method snapshotDiffReportGetDiffListMethod(boolean throwIfNotFound) {
    Class<?> snapshotDiffReportType =
        getType("org.apache.hadoop.hdfs.protocol.SnapshotDiffReport", throwIfNotFound);
    return getMethod(snapshotDiffReportType, "getDiffList", throwIfNotFound);
  }

  /**
   * The three DiffReportEntry lookups each resolve the nested class again through getType, so a
   * missing class is logged once per call.
   */
  public static Method diffReportEntryGetTypeMethod(boolean throwIfNotFound) {
    Class<?> diffReportEntryType =
        getType("org.apache.hadoop.hdfs.protocol.SnapshotDiffReport$DiffReportEntry", throwIfNotFound);
    return getMethod(diffReportEntryType, "getType", throwIfNotFound);
  }

  public static Method diffReportEntryGetSourcePathMethod(boolean throwIfNotFound) {
    Class<?> diffReportEntryType =
        getType("org.apache.hadoop.hdfs.protocol.SnapshotDiffReport$DiffReportEntry", throwIfNotFound);
    return getMethod(diffReportEntryType, "getSourcePath", throwIfNotFound);
  }

  public static Method diffReportEntryGetTargetPathMethod(boolean throwIfNotFound) {
    Class<?> diffReportEntryType =
        getType("org.apache.hadoop.hdfs.protocol.SnapshotDiffReport$DiffReportEntry", throwIfNotFound);
    return getMethod(diffReportEntryType, "getTargetPath", throwIfNotFound);
  }

  public static Method diffTypeGetLabelMethod(boolean throwIfNotFound) {
    Class<?> diffTypeType =
        getType("org.apache.hadoop.hdfs.protocol.SnapshotDiffReport$DiffType", throwIfNotFound);
    return getMethod(diffTypeType, "getLabel", throwIfNotFound);
  }

  public static Method getSnapshottableDirStatusFullPathMethod(boolean throwIfNotFound) {
    Class<?> snapshottableDirectoryStatusType =
        getType("org.apache.hadoop.hdfs.protocol.SnapshottableDirectoryStatus", throwIfNotFound);
    return getMethod(snapshottableDirectoryStatusType, "getFullPath", throwIfNotFound);
  }

  public static Method getXAttrsMethod(boolean throwIfNotFound) {
    return getMethod(FileSystem.class, "getXAttrs", throwIfNotFound, Path.class);
  }

  public static Method getAclStatusMethod(boolean throwIfNotFound) {
    return getMethod(FileSystem.class, "getAclStatus", throwIfNotFound, Path.class);
  }

  /**
   * When getMethod throws because throwIfNotFound is true, the catch below wraps that
   * RuntimeException once more, leaving the NoSuchMethodException two levels down in the cause
   * chain. A missing HAUtil class is wrapped only once.
   */
  public static Method isLogicalUriMethod(boolean throwIfNotFound) {
    try {
      Class<?> c = Class.forName("org.apache.hadoop.hdfs.HAUtil");
      return getMethod(c, "isLogicalUri", throwIfNotFound, Configuration.class, URI.class);
    } catch (Exception e) {
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  public static Method getUseLogicalUriMethod(boolean throwIfNotFound) {
    try {
      Class<?> c = Class.forName("org.apache.hadoop.hdfs.HAUtil");
      return getMethod(c, "useLogicalUri", throwIfNotFound, Configuration.class, URI.class);
    } catch (Exception e) {
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  /**
   * Same method name and signature as in getHaNnRpcAddressesCdh5, but looked up on DFSUtilClient
   * rather than DFSUtil. Each returns null on its own when its class is absent and throwIfNotFound
   * is false.
   */
  public static Method getHaNnRpcAddresses(boolean throwIfNotFound) {
    try {
      Class<?> c = Class.forName("org.apache.hadoop.hdfs.DFSUtilClient");
      return getMethod(c, "getHaNnRpcAddresses", throwIfNotFound, Configuration.class);
    } catch (Exception e) {
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  public static Method getHaNnRpcAddressesCdh5(boolean throwIfNotFound) {
    try {
      Class<?> c = Class.forName("org.apache.hadoop.hdfs.DFSUtil");
      return getMethod(c, "getHaNnRpcAddresses", throwIfNotFound, Configuration.class);
    } catch (Exception e) {
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  /**
   * hasAcl, isEncrypted and isErasureCoded pass no parameter types, so each matches only a
   * no-argument method declared on FileStatus itself.
   */
  public static Method hasAcl(boolean throwIfNotFound) {
    try {
      Class<?> c = Class.forName("org.apache.hadoop.fs.FileStatus");
      return getMethod(c, "hasAcl", throwIfNotFound);
    } catch (Exception e) {
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  public static Method isEncrypted(boolean throwIfNotFound) {
    try {
      Class<?> c = Class.forName("org.apache.hadoop.fs.FileStatus");
      return getMethod(c, "isEncrypted", throwIfNotFound);
    } catch (Exception e) {
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  public static Method isErasureCoded(boolean throwIfNotFound) {
    try {
      Class<?> c = Class.forName("org.apache.hadoop.fs.FileStatus");
      return getMethod(c, "isErasureCoded", throwIfNotFound);
    } catch (Exception e) {
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  public static Method getExtendedShortMethod(boolean throwIfNotFound) {
    // Only a no-argument toExtendedShort declared directly on FsPermission matches, not one from a
    // subclass.
    return getMethod(FsPermission.class, "toExtendedShort", throwIfNotFound);
  }
}
