/*
 * Tests CompoundUnit through the Unit API: the base unit and scale of megabyte per minute,
 * equality however the factors were supplied, and rejection of compound tokens with unknown parts.
 */
package com.raldaro.common.unit;

import java.util.Arrays;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestCompoundUnit extends TestCase {

    public void testGetBaseUnit() {
        Unit cu = Unit.MEGABYTE.per(Unit.MINUTE);
        Unit bu = cu.getBaseUnit();

        Assert.assertTrue("base unit must be CompoundUnit",  bu instanceof CompoundUnit);

        CompoundUnit bcu = (CompoundUnit) bu;
        // Reducing to base units turns megabyte into byte and minute into second.
        Assert.assertTrue("base numerator must be bytes", bcu.isFactorableBy(Unit.BYTE));
        Assert.assertTrue("base denominator must be seconds", 
                bcu.isFactorableBy(Unit.SECOND.getInverse())); 
    }

    public void testGetScale() {
        Unit cu = Unit.MEGABYTE.per(Unit.MINUTE);
        double scale = cu.getScale();
        // The expected value equals 1024*1024/60, consistent with the 1/1024 byte-to-kilobyte
        // factor checked in TestUnit; delta 0.0 demands an exact double match.
        Assert.assertEquals(scale, 17476.266666666666 ,0.0);
    }

    public void testEquals() {
        Unit cu1 = Unit.MEGABYTE.per(Unit.MINUTE);
        // The factors are listed inverse denominator first, the reverse of per(), so equality must
        // not depend on factor order.
        CompoundUnit cu2 = new CompoundUnit(
            Arrays.asList(
                              new Unit[] {Unit.MINUTE.getInverse(), Unit.MEGABYTE}
                         )
        );
        Assert.assertTrue("two identically created CompoundUnits must equals()", cu1.equals(cu2));
    }

    public void testInvalidCompoundUnit() {
        String badNumerator = "made up unit/second";
        String badDenominator = "count/made up unit";
        
        try{
            Unit.getUnit(badNumerator);
            // Assert.fail throws AssertionFailedError, which the IllegalArgumentException handler
            // does not catch, so a missing exception fails the test.
            Assert.fail("The numerator for unit '" + badNumerator + "' is not valid " +
                        "and should have triggered a IllegalArg exception");
        } catch(IllegalArgumentException ile) { //expected
            
        }
        
        try{
            Unit.getUnit(badDenominator);
            Assert.fail("The denominator for unit '" + badDenominator + "' is not valid " +
                        "and should have triggered a IllegalArg exception");            
        } catch(IllegalArgumentException ile) { //expected
            
        }
        
    }
    
}
