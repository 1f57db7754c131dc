/*
 * Exercises CompoundUnit through megabyte per minute: its reduction to a byte-per-second base, its
 * scale factor, equality with a unit built directly from a factor list, and rejection of unknown
 * factors on either side of the slash when a unit string is parsed.
 */
package com.raldaro.common.unit;

import java.util.Arrays;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit tests for CompoundUnit.
 */
public class TestCompoundUnit extends TestCase {
    public void testGetBaseUnit() {
        Unit cu = Unit.MEGABYTE.per(Unit.MINUTE);
        // The base of a compound is expected to replace each factor by that factor's base, so
        // megabyte/minute should reduce to byte/second.
        Unit bu = cu.getBaseUnit();
        Assert.assertTrue("base unit must be CompoundUnit", bu instanceof CompoundUnit);
        CompoundUnit bcu = (CompoundUnit) bu;
        Assert.assertTrue("base numerator must be bytes", bcu.isFactorableBy(Unit.BYTE));
        // Denominator factors are checked as inverses, so second is passed here as second's
        // inverse.
        Assert.assertTrue("base denominator must be seconds", bcu.isFactorableBy(Unit.SECOND.getInverse()));
    }

    public void testGetScale() {
        Unit cu = Unit.MEGABYTE.per(Unit.MINUTE);
        double scale = cu.getScale();
        // A megabytes (Binary Megabytes) equal to 1048576 bytes.
        // A minute is equal to 60 seconds.
        // The scale should be 17476.266666666666 * Unit.BYTE.(prefix) / Unit.SECOND.(prefix)
        Assert.assertEquals(scale, 17476.266666666666, 0);
    }

    public void testEquals() {
        Unit cu1 = Unit.MEGABYTE.per(Unit.MINUTE);
        // The factors are listed inverse first and megabyte second, so equality with the per
        // result must hold however per orders its factors.
        CompoundUnit cu2 = new CompoundUnit(Arrays.asList(new Unit[] { Unit.MINUTE.getInverse(),
                Unit.MEGABYTE }));
        Assert.assertTrue("two identically created CompoundUnits must equals()", cu1.equals(cu2));
    }

    public void testInvalidCompoundUnit() {
        String badNumerator = "made up unit/second";
        String badDenominator = "count/made up unit";

        try {
            Unit.getUnit(badNumerator);
            // Assert.fail throws AssertionFailedError, not IllegalArgumentException, so it escapes
            // the catch below and fails the test.
            Assert
                    .fail("The numerator for unit '" + badNumerator
                            + "' is not valid and should have triggered a IllegalArg exception");
        } catch (IllegalArgumentException ile) {
            // expected outcome
        }

        try {
            Unit.getUnit(badDenominator);
            Assert
                    .fail("The denominator for unit '" + badDenominator
                            + "' is not valid and should have triggered a IllegalArg exception");
        } catch (IllegalArgumentException ile) {
            // expected outcome
        }
    }
}
