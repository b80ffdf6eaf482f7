/*
 * Exercises SnapshotSetUtil's naming and retention, with each snapshot modelled as a map entry
 * from name to creation time, read through INFO. The name helper builds names from comma-separated
 * set lists and times in seconds. The tests cover the name format and its parsing back into set
 * names, which snapshots retention deletes and in what order, and the error for a set that has no
 * retention count.
 */
package com.wellerix.enterprise.bdr.snapshots.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SnapshotSetUtilTest {

  /** Snapshots are name -> creation time. */
  private static final SnapshotSetUtil.SnapshotInfoProvider<Map.Entry<String, Long>> INFO =
      new SnapshotSetUtil.SnapshotInfoProvider<Map.Entry<String, Long>>() {
        public String getSnapshotName(Map.Entry<String, Long> s) {
          return s.getKey();
        }

        public long getCreationTime(Map.Entry<String, Long> s) {
          return s.getValue();
        }
      };

  /**
   * time is given in seconds and multiplied by 1000 for the Date; the table is always t1.
   */
  private static String name(String sets, long time) {
    return new SnapshotSetUtil("p", Arrays.asList(sets.split(","))).generateSnapshotName("t1",
        new Date(time * 1000L));
  }

  @Test
  public void namesCarryPrefixSetsTimeAndSuffix() {
    SnapshotSetUtil util = new SnapshotSetUtil("p", Arrays.asList("daily", "weekly"));
    String name = util.generateSnapshotName("ns.t", new Date(0));
    // Expected layout: prefix, set names joined by dots, date and time with dashes, then the
    // table. The year pattern is 19xx because epoch zero can fall in 1969 or 1970 depending on the
    // time zone.
    assertEquals(true, name.matches("p_daily\\.weekly_19\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_ns\\.t"));
    assertArrayEquals(new String[] {"daily", "weekly"}, util.getSetNamesFromSnapshotName(name));
    // A name with a different prefix yields null rather than set names.
    assertNull(util.getSetNamesFromSnapshotName("px_daily_2020"));
    try {
      // A prefix that contains an underscore is refused with IllegalArgumentException.
      new SnapshotSetUtil("p_x", Arrays.asList("daily"));
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void keepsTheNewestOfEachSetAndSnapshotsInAnySetStillCounted() {
    Map<String, Long> snapshots = new LinkedHashMap<>();
    snapshots.put(name("daily,weekly", 1), 1L);
    snapshots.put(name("daily", 2), 2L);
    snapshots.put(name("weekly", 3), 3L);
    snapshots.put(name("daily,weekly", 4), 4L);
    snapshots.put("other_daily_x", 5L);
    snapshots.put(name("daily", 6), 6L);
    Map<String, Long> keep = ImmutableMap.of("daily", 2L, "weekly", 1L);

    List<String> delete = new SnapshotSetUtil("p", null)
        .determineSnapshotsToDelete(snapshots.entrySet(), keep, INFO);

    // Daily keeps the two newest of its members, at times 6, 4, 2 and 1, and weekly keeps the
    // newest of 4, 3 and 1. So 3, 2 and 1 are deleted, newest first. Snapshot 4 is kept for both
    // sets, and other_daily_x, which lacks the prefix, is left alone.
    assertEquals(Arrays.asList(name("weekly", 3), name("daily", 2), name("daily,weekly", 1)),
        delete);
  }

  @Test
  public void aSetWithoutACountIsRejected() {
    Map<String, Long> snapshots = ImmutableMap.of(name("daily", 1), 1L, name("monthly", 2), 2L);
    try {
      // monthly has no entry in the count map, so a NullPointerException is expected, with a
      // message naming that set.
      new SnapshotSetUtil("p", null).determineSnapshotsToDelete(snapshots.entrySet(),
          ImmutableMap.of("daily", 1L), INFO);
      fail();
    } catch (NullPointerException expected) {
      assertEquals(true, expected.getMessage().contains("monthly"));
    }
  }
}
