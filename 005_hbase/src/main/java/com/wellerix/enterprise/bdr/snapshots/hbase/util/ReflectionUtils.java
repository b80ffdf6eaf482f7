/*
 * Looks up classes and declared methods by name, logging a miss at info level and either throwing
 * an unchecked exception or returning null as the caller's flag chooses.
 */
package com.wellerix.enterprise.bdr.snapshots.hbase.util;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple utility wrapping reflections methods
 */
public class ReflectionUtils {
 private static final Log LOG = LogFactory.getLog(ReflectionUtils.class);

  public static Class<?> getClass(String className, boolean throwIfNotFound) {
     try {
       return Class.forName(className);
     } catch (ClassNotFoundException e) {
       LOG.info("Class not found : " + className, e);
       if (throwIfNotFound) {
         throw new RuntimeException(e);
       }
       return null;
     }
  }
  
  public static Method getMethod(Class<?> type, String methodName, boolean throwIfNotFound, Class<?>... parameterTypes) {
    try {
      // getDeclaredMethod sees only methods declared on this exact class, not inherited ones, and
      // must match parameterTypes exactly; none given means a no-argument method.
      return type.getDeclaredMethod(methodName, parameterTypes);
    } catch (NoSuchMethodException e) {
      LOG.info("Method not found : " + methodName, e);
      if (throwIfNotFound) {
        throw new RuntimeException(e);
      }
      return null;
    }
  }

}
