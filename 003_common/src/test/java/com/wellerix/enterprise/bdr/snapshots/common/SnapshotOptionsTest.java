/*
 * Parses snapshot-hbase command lines with SnapshotOptions and reads the results back through its
 * getters. One test covers a valid line mixing short and long options. The other expects a
 * ParseException for each command line in a list of wrong ones.
 */
package com.wellerix.enterprise.bdr.snapshots.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.apache.commons.cli.ParseException;
import org.junit.Test;

public class SnapshotOptionsTest {

  @Test
  public void parsesPrefixSetsSummaryRemoteAndEntities() throws Exception {
    SnapshotOptions o = new SnapshotOptions("snapshot-hbase");
    // Each set value is name,count,create, and the create flag "True" or "False" is read as true
    // or false. The trailing arguments are entity patterns, kept in the order given.
    o.parse("-p", "snap", "-s", "daily,2,True", "--set", "weekly,0,False", "-f", "/tmp/s.json",
        "-r", "file:///remote", "t.*", "ns1:.*");

    assertEquals("snap", o.getSnapshotPrefix());
    assertEquals("/tmp/s.json", o.getSummaryFile());
    assertEquals("file:///remote", o.getRemoteSnapshotDir());
    assertEquals(Arrays.asList("t.*", "ns1:.*"), o.getEntitiesToSnapshot());
    SnapshotOptions.SnapshotSet daily = o.getSnapshotSets().get(0);
    SnapshotOptions.SnapshotSet weekly = o.getSnapshotSets().get(1);
    assertEquals("daily 2 true weekly 0 false", daily.setName + " " + daily.numSnapshotsToRetain
        + " " + daily.createSnapshot + " " + weekly.setName + " " + weekly.numSnapshotsToRetain
        + " " + weekly.createSnapshot);
  }

  @Test
  public void rejectsWrongCommandLines() {
    // Each row breaks one rule, as its note says. The last row names the set daily twice, which is
    // also expected to be rejected.
    String[][] wrong = {
        {"-p", "snap", "-s", "daily,2,True", "-f", "s.json"},               // no entity
        {"-p", "snap", "-s", "daily,2,True", "t1"},                         // no summary file
        {"-p", "snap", "-s", "daily,2", "-f", "s.json", "t1"},              // two fields
        {"-p", "snap", "-s", ",2,True", "-f", "s.json", "t1"},              // no set name
        {"-p", "snap", "-s", "daily,x,True", "-f", "s.json", "t1"},         // count not a number
        {"-p", "snap", "-s", "daily,-1,False", "-f", "s.json", "t1"},       // negative count
        {"-p", "snap", "-s", "daily,0,True", "-f", "s.json", "t1"},         // creates, keeps none
        {"-p", "snap", "-s", "daily,1,True", "-s", "daily,2,False", "-f", "s.json", "t1"},
    };
    for (String[] args : wrong) {
      try {
        new SnapshotOptions("snapshot-hbase").parse(args);
        // Reaching fail means parse accepted a wrong line; the arguments are printed to show which
        // one.
        fail(Arrays.toString(args));
      } catch (ParseException expected) {
      }
    }
  }
}
