/*
 * Checks that the UnitFactory singleton parses a single name token and a slash-joined pair into
 * the same units as the predefined constants and per.
 */
package com.raldaro.common.unit;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit test for UnitFactory.
 *
 * @see com.raldaro.common.unit.UnitFactory
 */
public class TestUnitFactory extends TestCase {
    public void testGetUnit() {
        UnitFactory uf = UnitFactory.getInstance();
        Unit u = uf.getUnit(Unit.BYTE.getNameToken());
        Assert.assertEquals("getUnit with BYTE name token", Unit.BYTE, u);

        CompoundUnit cu = (CompoundUnit) uf.getUnit(Unit.BYTE.getNameToken() + '/' + Unit.SECOND.getNameToken());
        Assert.assertEquals("getUnit with compound 'byte/second'", cu, Unit.BYTE.per(Unit.SECOND));
    }

    public void testEveryFactorAfterPerIsInDenominator() {
        UnitFactory uf = UnitFactory.getInstance();
        // Each factor after a slash lands in the denominator, so "byte/second/second" means byte
        // per second squared, not byte per (second/second).
        Assert.assertEquals(Unit.BYTE.per(Unit.SECOND).per(Unit.SECOND), uf.getUnit("byte/second/second"));
    }
}
