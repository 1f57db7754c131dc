/*
 * Checks ScaledUnit built over a BasicUnit with a factor and a name: equal arguments must give
 * equal objects with equal hash codes, a different factor and name must give unequal objects, and
 * getScale must report the factor the unit was built with.
 */
package com.raldaro.common.unit;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestScaledUnit extends TestCase {

    public void testEquals() {
        BasicUnit f = new BasicUnit("foo");
        ScaledUnit u1 = new ScaledUnit(f, 10.0, "decafoo");
        ScaledUnit u2 = new ScaledUnit(f, 10.0, "decafoo");

        Assert.assertTrue("equals returned false for equivalent objects", u1.equals(u2));

        ScaledUnit u3 = new ScaledUnit(f, 10.0, "decafoo");
        ScaledUnit u4 = new ScaledUnit(f, 100.0, "centafoo");

        Assert.assertTrue("equals returned true for inequivalent objects", !u3.equals(u4));
    }

    public void testHashCode() {
        BasicUnit f = new BasicUnit("foo");
        ScaledUnit u1 = new ScaledUnit(f, 10.0, "decafoo");
        ScaledUnit u2 = new ScaledUnit(f, 10.0, "decafoo");

        Assert.assertEquals("hashCode result differs between two invocations", u1.hashCode(), u1.hashCode());
        Assert.assertEquals("hashCode result differs between two equivalent objects", u1.hashCode(), u2.hashCode());
    }

    public void testGetScale() {
        BasicUnit f = new BasicUnit("foo");
        ScaledUnit u1 = new ScaledUnit(f, 10.0, "decafoo");

        // For a scaled unit over a basic unit the scale is the constructor factor, here 10.0; the
        // 0.1 delta allows floating-point slack.
        Assert.assertEquals(10.0, u1.getScale(), 0.1);
    }
}
