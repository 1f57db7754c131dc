/*
 * Checks that the scaled family of the byte unit has byte as the base of every member and includes
 * byte itself along with kilobyte and megabyte.
 */
package com.raldaro.common.unit;

import java.util.Iterator;
import java.util.SortedSet;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit Tests for BasicUnit class.
 */
public class TestBasicUnit extends TestCase {
    public void testGetScaledUnits() {
        SortedSet units = Unit.BYTE.getScaledUnits();
        //  all units contain the same base unit
        Iterator it = units.iterator();
        while (it.hasNext()) {
            // The iterator is raw, so each element is cast to Unit before its base is compared.
            Unit unit = (Unit) it.next();
            Assert.assertEquals(Unit.BYTE, unit.getBaseUnit());
        }
        Assert.assertTrue(units.contains(Unit.BYTE) && units.contains(Unit.KILOBYTE) && units.contains(Unit.MEGABYTE));
    }
}
