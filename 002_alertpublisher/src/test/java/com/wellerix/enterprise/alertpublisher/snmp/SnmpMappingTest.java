/*
 * Checks that every EventCategory maps by ordinal to SNMP category values 1 to 6, that two named
 * categories map to their trap categories, and that the three severities map to 1, 2 and 3.
 */
package com.wellerix.enterprise.alertpublisher.snmp;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventSeverity;

import org.junit.Test;

/** The category and severity numbers the traps carry. */
public class SnmpMappingTest {

  @Test
  public void categoriesAndSeveritiesMapToTheirTrapValues() {
    // Indexed by ordinal, so this array must have one entry per EventCategory constant; a seventh
    // constant would throw ArrayIndexOutOfBoundsException.
    int[] categories = { 1, 2, 3, 4, 5, 6 };
    for (EventCategory category : EventCategory.values()) {
      assertEquals(category.name(), categories[category.ordinal()],
          SnmpEventCategory.from(category).value);
    }
    assertEquals(SnmpEventCategory.HEALTH_EVENT, SnmpEventCategory.from(EventCategory.HEALTH_CHECK));
    assertEquals(SnmpEventCategory.LOG_EVENT, SnmpEventCategory.from(EventCategory.LOG_MESSAGE));
    assertEquals(1, SnmpEventSeverity.from(EventSeverity.INFORMATIONAL).value);
    assertEquals(2, SnmpEventSeverity.from(EventSeverity.IMPORTANT).value);
    assertEquals(3, SnmpEventSeverity.from(EventSeverity.CRITICAL).value);
  }
}
