/*
 * Converts snapshot description objects of a class known only by name into
 * HBaseSnapshotDescription values, reading name, table and creation time through reflection so
 * either class name below can be used.
 */
package com.wellerix.enterprise.bdr.snapshots.hbase.util;

import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.List;

public class CdhUtils {

  public static String CDH5_HBASE_SNAPSHOT_DESC =
            "org.apache.hadoop.hbase.protobuf.generated.HBaseProtos$SnapshotDescription"; 

  public static String CDH6_HBASE_SNAPSHOT_DESC =
            "org.apache.hadoop.hbase.client.SnapshotDescription";

  /**
   * Lookups run before the loop, so a missing class or method fails before any snapshot is read.
   */
  public static List<HBaseSnapshotDescription> getSnapshotList(String className, List<?> hbaseSnapshots) {
    Class<?> cls = ReflectionUtils.getClass(className, true);
    Method getNameMethod = ReflectionUtils.getMethod(cls, "getName", true);
    Method getTableMethod = ReflectionUtils.getMethod(cls, "getTable", true);
    Method getCreationTimeMethod = ReflectionUtils.getMethod(cls, "getCreationTime", true);
    List<HBaseSnapshotDescription> snapshots = Lists.newLinkedList();
    try {
      for (Object snapshot : hbaseSnapshots) {
        String name = (String) getNameMethod.invoke(snapshot);
        String tblName = (String) getTableMethod.invoke(snapshot);
        long creationTime = (Long) getCreationTimeMethod.invoke(snapshot);
        snapshots.add(
                new HBaseSnapshotDescription(name, tblName, creationTime));
      }
    } catch (Exception e) {
      // Failed invocations and casts, including a null creation time, are rethrown unchecked.
      throw new RuntimeException(e);
    }

    return snapshots;
  }

}
