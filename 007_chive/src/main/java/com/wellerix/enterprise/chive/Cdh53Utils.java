/*
 * Reads and changes Hive metastore functions through reflection rather than direct calls. Each
 * Method handle is looked up once, when the singleton is built, and nearly every operation goes
 * through executeMethod. That helper returns null when a handle is null and wraps reflective
 * failures in RuntimeException. getAsHiveFunction reads a thrift Function object field by field
 * into a HiveFunction value, turning enum values into integers and resource URI objects into
 * strings. HiveFunction compares and hashes by content, leaving out creation time.
 */
package com.wellerix.enterprise.chive;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.thrift.TBase;

/**
 * Wrapper around CDH 5.3+ Hive libraries
 */
public class Cdh53Utils {

  /**
   * Handles are resolved through ReflectionUtils at construction; when one is null, the operation
   * that uses it returns null or does nothing.
   */
  private final Method getHiveFunctionsMethod =
      ReflectionUtils.getHiveFunctionsMethod(false);
  private final Method getHiveFunctionMethod =
      ReflectionUtils.getHiveFunctionMethod(false);
  private final Method getHiveFunctionResourceUrisMethod =
      ReflectionUtils.getHiveFunctionResourceUrisMethod(false);
  private final Method getResourceUriStringMethod =
      ReflectionUtils.getResourceUriStringMethod(false);
  private final Method setResourceUriStringMethod =
      ReflectionUtils.setResourceUriStringMethod(false);
  private final Method getFunctionNameMethod =
      ReflectionUtils.getFunctionNameMethod(false);
  private final Method createFunctionMethod =
      ReflectionUtils.createFunctionMethod(false);
  private final Method dropFunctionMethod =
      ReflectionUtils.getDropFunctionMethod(false);
  private final Method getDatabaseNameMethod =
      ReflectionUtils.getDbNameForFunctionMethod(false);
  private final Method getCreateTimeMethod =
      ReflectionUtils.getCreateTimeForFunctionMethod(false);
  private final Method getOwnerNameMethod =
      ReflectionUtils.getOwnerNameForFunctionMethod(false);
  private final Method getOwnerTypeMethod =
      ReflectionUtils.getOwnerTypeForFunctionMethod(false);
  private final Method getClassNameMethod =
      ReflectionUtils.getClassNameForFunctionMethod(false);
  private final Method getFunctionTypeMethod =
      ReflectionUtils.getFunctionTypeForFunctionMethod(false);
  private final Method getFunctionTypeAsIntegerMethod =
      ReflectionUtils.getFunctionTypeAsIntegerForFunctionMethod(false);
  private final Method getPrincipalTypeAsIntegerMethod =
      ReflectionUtils.getPrincipalTypeAsIntegerForFunctionMethod(false);

  private static Cdh53Utils _INSTANCE;
  private static Object lock = new Object();

  /**
   * The outer check skips locking once the instance exists; the inner check, under the lock, stops
   * two racing threads from both constructing one.
   */
  public static Cdh53Utils getInstance() {
    if (_INSTANCE == null) {
      synchronized (lock) {
        if (_INSTANCE == null) {
          _INSTANCE = new Cdh53Utils();
        }
      }
    }

    return _INSTANCE;
  }

  /**
   * Converts a Function object to a generic abstraction
   *
   * @param func thrift Function object
   * @return a generic representation of function
   */
  public HiveFunction getAsHiveFunction(TBase<?, ?> func) {
    if (func == null) {
      return null;
    }
    // The type is checked by class name instead of instanceof, so no compile-time reference to the
    // Function type is needed; any other TBase subtype is rejected.
    if (!func.getClass().getName().equals("org.apache.hadoop.hive.metastore.api.Function")) {
      throw new RuntimeException("Bad function object: " + func.toString());
    }
    String name = executeMethod(getFunctionNameMethod, func);
    String databaseName = executeMethod(getDatabaseNameMethod, func);
    Integer createTime = executeMethod(getCreateTimeMethod, func);
    String ownerName = executeMethod(getOwnerNameMethod, func);
    // Owner type comes back as an enum object, so a second reflective call on that value yields
    // its integer; a null owner type leaves ownerType null.
    Object principalType = executeMethod(getOwnerTypeMethod, func);
    Integer ownerType = null;
    if (principalType != null) {
      ownerType = executeMethod(getPrincipalTypeAsIntegerMethod, principalType);
    }
    // Function type follows the same two-step enum-to-integer conversion as owner type.
    Object functionType = executeMethod(getFunctionTypeMethod, func);
    Integer functionTypeInt = null;
    if (functionType != null) {
      functionTypeInt = executeMethod(getFunctionTypeAsIntegerMethod, functionType);
    }
    String className = executeMethod(getClassNameMethod, func);
    List<Object> resourceURIObjects = getHiveFunctionResourceUris(func);
    // A null resource URI list becomes an empty list, so HiveFunction gets an empty set rather
    // than null.
    List<String> resourceURIs = Lists.newLinkedList();
    if (resourceURIObjects != null) {
      for (Object o : resourceURIObjects) {
        String resourceURI = getResourceUriString(o);
        resourceURIs.add(resourceURI);
      }
    }
    return new HiveFunction(name, databaseName, createTime, ownerName, ownerType, className, functionTypeInt, resourceURIs);
  }

  /**
   * The cast to T is unchecked, so a mismatched return type only fails as a ClassCastException
   * where the caller assigns the result.
   */
  private <T> T executeMethod(Method method, Object target, Object... args) {
    if (method == null) {
      return null;
    }
    try {
      return (T)method.invoke(target, args);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  public List<String> getHiveFunctions(IMetaStoreClient client, String dbName) {
    // Passes "*" as the pattern argument so that every function name in dbName matches.
    return executeMethod(getHiveFunctionsMethod, client, dbName, "*");
  }

  /**
   * Unlike the other wrappers, this calls invoke directly, so reflective exceptions reach the
   * caller as checked exceptions; it returns null when the handle is null.
   */
  public Object getHiveFunction(IMetaStoreClient client, String dbName, String funcName) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
    Object ret = null;
    if (getHiveFunctionMethod != null) {
      ret = getHiveFunctionMethod.invoke(client, dbName, funcName);
    }
    return ret;
  }

  public List<Object> getHiveFunctionResourceUris(Object func) {
    return executeMethod(getHiveFunctionResourceUrisMethod, func);
  }

  public String getResourceUriString(Object resourceUri) {
    return executeMethod(getResourceUriStringMethod, resourceUri);
  }

  /**
   * Changes the given resource URI object in place; nothing is returned.
   */
  public void setResourceUriString(Object resourceUri, String uriStr) {
    executeMethod(setResourceUriStringMethod, resourceUri, uriStr);
  }

  public String getFunctionName(Object func) {
    return executeMethod(getFunctionNameMethod, func);
  }

  /**
   * Passes func on unchecked, unlike getAsHiveFunction, which verifies the class first.
   */
  public void createFunction(IMetaStoreClient client, TBase<?, ?> func) {
    executeMethod(createFunctionMethod, client, func);
  }

  public void dropFunction(IMetaStoreClient client, String dbName, String funcName) {
    executeMethod(dropFunctionMethod, client, dbName, funcName);
  }

  public static class HiveFunction {
    private final String name;
    private final String database;
    private final Integer createTime;
    private final String ownerName;
    private final Integer ownerType;
    private final String className;
    private final Integer functionType; // FunctionType is an enum
    private Set<String> resourceURIs;

    public HiveFunction(String name, String database, Integer createTime, String ownerName, Integer ownerType, String className, Integer functionType, List<String> resourceURIs) {
      this.name = name;
      this.database = database;
      this.createTime = createTime;
      this.ownerName = ownerName;
      this.ownerType = ownerType;
      this.className = className;
      this.functionType = functionType;
      // Copies into a HashSet, so URI order and duplicates do not affect equality; for example [a,
      // b, a] and [b, a] give equal sets.
      this.resourceURIs = resourceURIs != null ? Sets.newHashSet(resourceURIs) : null;
    }

    public String getName() {
      return name;
    }

    public String getDbName() {
      return database;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      HiveFunction that = (HiveFunction) o;
      // createTime is left out, so two objects describing the same function with different
      // creation times compare equal.
      return Objects.equal(name, that.name) &&
          Objects.equal(database, that.database) &&
          Objects.equal(ownerName, that.ownerName) &&
          Objects.equal(ownerType, that.ownerType) &&
          Objects.equal(className, that.className) &&
          Objects.equal(functionType, that.functionType) &&
          Objects.equal(resourceURIs, that.resourceURIs);

    }

    @Override
    public int hashCode() {
      // Hashes exactly the fields compared in equals, keeping equal objects' hash codes the same.
      return Objects.hashCode(name, database, ownerName, ownerType, className, functionType, resourceURIs);
    }
  }
}
