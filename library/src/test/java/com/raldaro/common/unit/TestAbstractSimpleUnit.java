/*
 * Checks the shared behavior of simple units through BasicUnit instances: per must yield a
 * compound unit whose name token joins both tokens with a slash, and equals and hashCode must
 * depend on the unit name rather than object identity.
 */
package com.raldaro.common.unit;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestAbstractSimpleUnit extends TestCase {
    public void testPer() {
        // The cast throws ClassCastException, failing the test, if per returns anything other than
        // a CompoundUnit.
        CompoundUnit cu = (CompoundUnit) Unit.BYTE.per(Unit.SECOND);

        Assert.assertEquals(cu.getNameToken(), "byte/second");
    }

    public void testEquals() {
        AbstractSimpleUnit u1 = new BasicUnit("foo");
        AbstractSimpleUnit u2 = new BasicUnit("foo");

        Assert.assertTrue("equals returned false for equivalent objects", u1.equals(u2));

        AbstractSimpleUnit u3 = new BasicUnit("foo");
        AbstractSimpleUnit u4 = new BasicUnit("blah");

        Assert.assertTrue("equals returned true for inequivalent objects", !u3.equals(u4));
    }

    public void testHashCode() {
        AbstractSimpleUnit u1 = new BasicUnit("foo");
        AbstractSimpleUnit u2 = new BasicUnit("foo");

        Assert.assertEquals("hashCode result differs between two invocations", u1.hashCode(), u1.hashCode());
        Assert.assertEquals("hashCode result differs between two equivalent objects", u1.hashCode(), u2.hashCode());
    }
}
