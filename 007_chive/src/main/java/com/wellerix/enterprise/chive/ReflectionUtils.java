/*
 * Resolves Hive metastore classes and methods by name at runtime, so callers can use metastore
 * APIs that may be missing from the client on the classpath. Every lookup takes a throwIfNotFound
 * flag: true turns a missing class or method into a RuntimeException, and false yields null. Nulls
 * pass through harmlessly, because getMethod returns null for a null type and executeMethod
 * returns null for a null method. A failed class lookup can therefore feed a method lookup and
 * then an invocation that all return null.
 */
package com.wellerix.enterprise.chive;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.ColumnStatistics;

/**
 * Several methods which use reflection to obtain handles to APIs which may or
 * may not be present in the version of the HiveMetastoreClient which Chive is
 * compiled against but is dynamically linked against.
 */
@SuppressWarnings("unchecked")
public class ReflectionUtils {
  /**
   * Wraps the three checked reflection exceptions in RuntimeException with the cause attached; an
   * InvocationTargetException means the constructor itself threw, and that exception is its cause.
   */
  public static Object createObject(Constructor ctor, Object[] args) {
    try {
      return ctor.newInstance(args);
    } catch (InstantiationException e) {
      throw new RuntimeException("Caught InstantiationException ", e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("Caught IllegalAccessException ", e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException("Caught InvocationTargetException ", e);
    }
  }

  /**
   * Class.forName loads and initializes the class; with throwIfNotFound false a missing class
   * gives null, which getMethod then treats as not found.
   */
  public static Class<?> getType(String typeName, boolean throwIfNotFound) {
    try {
      return Class.forName(typeName);
    } catch (ClassNotFoundException e) {
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  public static Method getMethod(Class<?> type, String methodName,
        boolean throwIfNotFound, Class<?>... parameterTypes) {
    // A null type returns null even when throwIfNotFound is true, so getType can be chained into
    // getMethod without a check.
    if (type == null) {
      return null;
    }
    try {
      // getDeclaredMethod sees only methods declared on this exact class, not inherited ones, and
      // parameter types must match exactly, so overloads are told apart by the types passed in.
      return type.getDeclaredMethod(methodName, parameterTypes);
    } catch (NoSuchMethodException e) {
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      } else {
        return null;
      }
    }
  }

  /**
   * obj may be null for a static method; the result is cast unchecked to T, so a wrong T surfaces
   * as a ClassCastException at the caller, and primitive results arrive boxed.
   */
  public static <T> T executeMethod(Method m, Object obj, Object... params) {
    if (m == null) {
      return null;
    }
    try {
      return (T) m.invoke(obj, params);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      // The target method's own exception is the cause of the InvocationTargetException, so it
      // ends up nested two levels inside the RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns a reflection handle to HiveMetaStoreClient.getFunctions(String,
   * String).
   */
  public static Method getHiveFunctionsMethod(boolean throwIfNotFound) {
    return getMethod(HiveMetaStoreClient.class, "getFunctions", throwIfNotFound,
        String.class, String.class);
  }

  /**
   * Returns a reflection handle to HiveMetaStoreClient.getFunction(String,
   * String).
   */
  public static Method getHiveFunctionMethod(boolean throwIfNotFound) {
    return getMethod(HiveMetaStoreClient.class, "getFunction", throwIfNotFound,
        String.class, String.class);
  }

  /**
   * Returns a reflection handle to Function.getResourceUris().
   */
  public static Method getHiveFunctionResourceUrisMethod(
      boolean throwIfNotFound) {
    Method ret = null;
    // With throwIfNotFound false, a missing Function class leaves ret null and the getResourceUris
    // lookup is skipped.
    Class<?> hiveFunctionType = getFunctionType(throwIfNotFound);
    if (hiveFunctionType != null) {
      ret = getMethod(hiveFunctionType, "getResourceUris", throwIfNotFound);
    }
    return ret;
  }

  /**
   * Returns a reflection handle to ResourceUri.getUri().
   */
  public static Method getResourceUriStringMethod(boolean throwIfNotFound) {
    Method ret = null;
    Class<?> resourceUriType = getResourceUriType(throwIfNotFound);
    if (resourceUriType != null) {
      ret = getMethod(resourceUriType, "getUri", throwIfNotFound);
    }
    return ret;
  }

  /**
   * Returns a reflection handle to ResourceUri.setUri(String).
   */
  public static Method setResourceUriStringMethod(boolean throwIfNotFound) {
    Method ret = null;
    Class<?> resourceUriType = getResourceUriType(throwIfNotFound);
    if (resourceUriType != null) {
      ret = getMethod(resourceUriType, "setUri", throwIfNotFound, String.class);
    }
    return ret;
  }

  /**
   * Returns a reflection handle to Function.getFunctionName().
   */
  public static Method getFunctionNameMethod(boolean throwIfNotFound) {
    Method ret = null;
    Class<?> hiveFunctionType = getFunctionType(throwIfNotFound);
    if (hiveFunctionType != null) {
      ret = getMethod(hiveFunctionType, "getFunctionName", throwIfNotFound);
    }
    return ret;
  }

  /**
   * Returns a reflection handle to Function.getDbName().
   */
  public static Method getDbNameForFunctionMethod(boolean throwIfNotFound) {
    // Unlike the methods above, this one passes the Function type straight in; getMethod's
    // null-type guard gives the same null result when the class is missing.
    return getMethod(getFunctionType(throwIfNotFound), "getDbName",
        throwIfNotFound);
  }

  /**
   * Returns a reflection handle to Function.getClassName().
   */
  public static Method getClassNameForFunctionMethod(boolean throwIfNotFound) {
    return getMethod(getFunctionType(throwIfNotFound), "getClassName",
        throwIfNotFound);
  }

  /**
   * Returns a reflection handle to Function.getOwnerName().
   */
  public static Method getOwnerNameForFunctionMethod(boolean throwIfNotFound) {
    return getMethod(getFunctionType(throwIfNotFound), "getOwnerName",
        throwIfNotFound);
  }

  /**
   * Returns a reflection handle to Function.getOwnerType().
   */
  public static Method getOwnerTypeForFunctionMethod(boolean throwIfNotFound) {
    return getMethod(getFunctionType(throwIfNotFound), "getOwnerType",
        throwIfNotFound);
  }

  /**
   * Returns a reflection handle to Function.getCreateTime().
   */
  public static Method getCreateTimeForFunctionMethod(boolean throwIfNotFound) {
    return getMethod(getFunctionType(throwIfNotFound), "getCreateTime",
        throwIfNotFound);
  }

  /**
   * Returns a reflection handle to Function.getFunctionType().
   */
  public static Method getFunctionTypeForFunctionMethod(
      boolean throwIfNotFound) {
    return getMethod(getFunctionType(throwIfNotFound), "getFunctionType",
        throwIfNotFound);
  }

  /**
   * Returns a reflection handle to PrincipalType.getValue().
   */
  public static Method getPrincipalTypeAsIntegerForFunctionMethod(
      boolean throwIfNotFound) {
    // The handle belongs to PrincipalType rather than Function, so it must be invoked on a
    // PrincipalType instance.
    return getMethod(getPrincipalType(throwIfNotFound), "getValue",
        throwIfNotFound);
  }

  /**
   * Returns a reflection handle to FunctionType.getValue().
   */
  public static Method getFunctionTypeAsIntegerForFunctionMethod(
      boolean throwIfNotFound) {
    // Must be invoked on a FunctionType instance; passing a Function makes Method.invoke throw an
    // uncaught IllegalArgumentException.
    return getMethod(getFunctionTypeType(throwIfNotFound), "getValue",
        throwIfNotFound);
  }

  /**
   * Returns a reflection handle to HiveMetaStoreClient.dropFunction(String,
   * String).
   */
  public static Method getDropFunctionMethod(boolean throwIfNotFound) {
    return getMethod(HiveMetaStoreClient.class, "dropFunction", throwIfNotFound,
        String.class, String.class);
  }

  /**
   * Returns a reflection handle to HiveMetaStoreClient.createFunction().
   */
  public static Method createFunctionMethod(boolean throwIfNotFound) {
    // The Function class is resolved first because it is the sole parameter type that selects the
    // createFunction overload.
    Class<?> hiveFunctionType = getFunctionType(throwIfNotFound);
    return getMethod(HiveMetaStoreClient.class, "createFunction",
        throwIfNotFound, hiveFunctionType);
  }

  /**
   * Returns the metastore Function class, or null if it cannot be loaded.
   */
  private static Class<?> getFunctionType(boolean throwIfNotFound) {
    return getType("org.apache.hadoop.hive.metastore.api.Function",
        throwIfNotFound);
  }

  private static Class<?> getFunctionTypeType(boolean throwIfNotFound) {
    return getType("org.apache.hadoop.hive.metastore.api.FunctionType",
        throwIfNotFound);
  }

  private static Class<?> getResourceUriType(boolean throwIfNotFound) {
    return getType("org.apache.hadoop.hive.metastore.api.ResourceUri",
        throwIfNotFound);
  }

  /**
   * Public, unlike the other three type helpers, so callers can obtain the PrincipalType class
   * itself.
   */
  public static Class<?> getPrincipalType(boolean throwIfNotFound) {
    return getType("org.apache.hadoop.hive.metastore.api.PrincipalType",
        throwIfNotFound);
  }

  /**
   * Looks up the no-argument isSetEngine on ColumnStatistics; with throwIfNotFound false, its
   * absence gives null.
   */
  public static Method isSetColumnStatsEngine(boolean throwIfNotFound) {
    return getMethod(ColumnStatistics.class, "isSetEngine",
        throwIfNotFound);
  }

  /**
   * setEngine is matched by its single String parameter.
   */
  public static Method setColumnStatsEngine(boolean throwIfNotFound) {
    return getMethod(ColumnStatistics.class, "setEngine", throwIfNotFound,
          String.class);
  }

  /**
   * Matches only the overload taking two Strings, a List and a trailing String; no other signature
   * is matched.
   */
  public static Method getTableColumnStatistics(boolean throwIfNotFound) {
    return getMethod(HiveMetaStoreClient.class, "getTableColumnStatistics",
        throwIfNotFound, String.class, String.class, List.class, String.class);
  }

  /**
   * Same exact matching for partitions: two Strings, two Lists, then a String.
   */
  public static Method getPartitionColumnStatistics(boolean throwIfNotFound) {
    return getMethod(HiveMetaStoreClient.class, "getPartitionColumnStatistics",
        throwIfNotFound, String.class, String.class, List.class, List.class, String.class);
  }
}
