/*
 * Hive UDF whose evaluate adds one to an int argument; Hive finds evaluate by reflection.
 */
package com.wellerix.enterprise.chive;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * Test UDF that returns its input plus one.
 */
@Description(name = "TestIncrUDF",
             value = "returns 'x + 1' where x is the input.",
             extended = "SELECT testincrudf(42) from foo limit 1;")
public class TestIncrUDF extends UDF {
  public int evaluate(int input) {
    // An input of Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
    return input + 1;
  }
}
