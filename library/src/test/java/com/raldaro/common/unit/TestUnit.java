/*
 * Tests the Unit API: lookup and parsing of name tokens in plain, compound, bracketed arbitrary
 * and inverse forms, conversion scales, scaled-unit suggestion, and the algebra of inversion,
 * multiplication and division. The mass tests build one large list in getBigListOfUnits from the
 * factory's defined base units, their scaled families, inverses, products and quotients. They then
 * check every entry for name-token and serialization round trips, inverse consistency,
 * commutativity with kilobyte, convertibility within scaled families and compound-to-base
 * convertibility. Each mass test rebuilds the list, and failures are rethrown wrapped with the
 * offending unit so the failing entry shows in the report.
 */
package com.raldaro.common.unit;

import com.raldaro.common.test.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit Tests for Unit class.
 */
@SuppressWarnings("unchecked")
public class TestUnit extends TestCase {
    public void testGetUnit() {
        Unit u = Unit.getUnit(Unit.BYTE.getNameToken());
        Assert.assertNotNull("getUnit returned null for predefined unit", u);
        Assert.assertEquals("getUnit for predefined unit", Unit.BYTE, u);
    }

    public void testCanConvertTo() {
        Assert.assertTrue("canConvertTo returned false for bytes and bytes", Unit.BYTE.canConvertTo(Unit.BYTE));
        // Units in one scaled family convert both ways, while data units and time units do not
        // convert to each other.
        Assert.assertTrue("canConvertTo returned false for kilobytes and megabytes", Unit.KILOBYTE
                .canConvertTo(Unit.MEGABYTE));
        Assert.assertTrue("canConvertTo returned true for bytes and seconds", !Unit.BYTE.canConvertTo(Unit.SECOND));
        Assert
                .assertTrue("canConvertTo returned true for kilobytes and hours", !Unit.KILOBYTE
                        .canConvertTo(Unit.HOUR));
    }

    public void testGetScaleToUnit() {
        double scaleToUnit = Unit.BYTE.getScaleToUnit(Unit.KILOBYTE);
        // 2 << 10 is 2048, so the expected scale is 2 / 2048 = 1/1024: one byte is 1/1024 of a
        // kilobyte.
        Assert.assertEquals("getScaleToUnit for basic to scaled unit", 2.0d / (2 << 10), scaleToUnit, 0);

        scaleToUnit = Unit.DAY.getScaleToUnit(Unit.HOUR);
        // Converting a larger unit to a smaller one gives a factor above one: one day is 24 hours.
        Assert.assertEquals("getScaleToUnit for scaled to basic unit", 24.0d, scaleToUnit, 0);
    }

    public void testSuggestScaledUnit() {
        // With every value zero the suggestion falls back to count, even though the receiver is
        // million.
        Unit u = Unit.MILLION.suggestScaledUnit(new double[] { 0, 0, 0, 0 });
        Assert.assertEquals("suggestScaledUnit for all zero count values", Unit.COUNT, u);

        u = Unit.BYTE.suggestScaledUnit(new double[] { 1, 2, 3, 4 });
        Assert.assertEquals("suggestScaledUnit for small byte values", Unit.BYTE, u);
        u = Unit.BYTE.suggestScaledUnit(new double[] { 1024, 2048, 3072, 4096 });
        Assert.assertEquals("suggestScaledUnit for byte values in kilobyte range", Unit.KILOBYTE, u);

        // One value below 1024 does not pull the choice down to bytes when the rest are
        // kilobyte-sized.
        u = Unit.BYTE.suggestScaledUnit(new double[] { 512, 2048, 3072, 4096 });
        Assert.assertEquals("suggestScaledUnit for mixed byte values", Unit.KILOBYTE, u);

        // The largest value, 17786179 bytes, is about 16.96 megabytes, and zeros and sub-megabyte
        // values are mixed in, yet megabyte is expected.
        u = Unit.BYTE.suggestScaledUnit(new double[] { 2447143.0, 17786179.0,
                0.0, 259856.0, 285256.0, 163873.0, 2376048.0, 16919024.0, 0.0 });
        Assert.assertEquals("suggestScaledUnit for very mixed byte values", Unit.MEGABYTE, u);

        u = Unit.MILLISECOND.suggestScaledUnit(new double[] { 1000, 2000, 3000, 4000 });
        Assert.assertEquals("suggestScaledUnit for milliseconds in seconds range", Unit.SECOND, u);

        // 60000 ms is one minute, so this range is expected to suggest minute rather than second.
        u = Unit.MILLISECOND.suggestScaledUnit(new double[] { 60000, 120000, 180000, 240000 });
        Assert.assertEquals("suggestScaledUnit for millseconds in minutes range", Unit.MINUTE, u);
    }

    public void testTranslate() {
        // translate maps the word per to the slash used in compound name tokens.
        Assert.assertEquals("translate for per", "/", Unit.translate("per"));
    }

    public void testArbitrary() {
        // A bracketed "[number unit]" token parses to an ArbitraryUnit whose scale is the number
        // times the named unit's scale and whose base is that unit's base.
        ArbitraryUnit u = (ArbitraryUnit) Unit.getUnit("[17.234 microsecond]");
        Assert.assertEquals(17.234d * Unit.MICROSECOND.getScale(), u.getScale(), 0);
        Assert.assertEquals(u.getBaseUnit(), Unit.MICROSECOND.getBaseUnit());
    }

    public void testArbitraryCompound() {
        // The 76.3 multiplier must give one equal unit whether it is applied to the whole
        // compound, to the numerator, or as 1/76.3 to the denominator, and each form must survive
        // a name-token round trip.
        Unit u = new ArbitraryUnit(Unit.KILOBYTE.per(Unit.DAY), 76.3d);
        Unit u2 = Unit.getUnit(u.getNameToken());
        Assert.assertEquals(u, u2);

        Unit u3 = new ArbitraryUnit(Unit.KILOBYTE, 76.3).per(Unit.DAY);
        Assert.assertEquals(u, u3);

        Unit u4 = Unit.getUnit(u3.getNameToken());
        Assert.assertEquals(u, u4);

        Unit u5 = Unit.KILOBYTE.per(new ArbitraryUnit(Unit.DAY, 1d / 76.3d));
        Assert.assertEquals(u, u5);

        Unit u6 = Unit.getUnit(u5.getNameToken());
        Assert.assertEquals(u, u6);
    }

    //=========================================
    // Validity Tests

    public void testInvalidSimpleUnit() {
        try {
            // The test requires an IllegalArgumentException for an unknown name; a null result
            // would reach Assert.fail.
            Unit.getUnit("made up unit");
            Assert.fail("'made up unit' is not a valid unit and should have generated an exception");
        } catch (IllegalArgumentException ile) {
            // expected outcome
            ;
        }
    }

    public void testInvalidArbitrary() {
        try {
            // Text ahead of the opening bracket makes the arbitrary-unit token invalid.
            Unit.getUnit("x[17.234 microsecond]");
            Assert
                    .fail("'x[17.234 microsecond]' is not a valid arbitrary unit and should have generated an exception");
        } catch (IllegalArgumentException ile) {
            // expected outcome
            ;
        }
    }

    //=========================================
    // Inverse round-trip tests

    /**
     * Tests that the name token round-trip of a unit's inverse works.
     */
    public void testInverse() {
        Unit u = Unit.EXABYTE.getInverse();
        Unit u2 = Unit.getUnit(u.getNameToken());

        // The inverse of a simple unit is spelled as count over that unit.
        Unit u3 = Unit.getUnit("count/exabyte");

        Assert.assertEquals(u, u2);
        Assert.assertEquals(u, u3);
        Assert.assertEquals(u.getInverse(), Unit.EXABYTE);
    }

    public void testInverseCompound() {
        Unit u = Unit.EXABYTE.getInverse().per(Unit.SECOND);
        Unit u2 = Unit.getUnit(u.getNameToken());

        // Denominator factors joined with * may appear in either order and must still parse to the
        // same unit.
        Unit u3 = Unit.getUnit("count/exabyte*second");
        Unit u4 = Unit.getUnit("count/second*exabyte");

        Assert.assertEquals(u, u2);
        Assert.assertEquals(u, u3);
        Assert.assertEquals(u, u4);
        // Inverting moves both denominator factors up, giving exabyte times second.
        Assert.assertEquals(u.getInverse(), Unit.EXABYTE.times(Unit.SECOND));
    }

    //=========================================
    // Transitive fun and games...

    public void testTransitive() {
        // Four routes to exabyte times second per day, one of them through inverting day/exabyte,
        // must give equal units and equal inverses.
        Unit u = Unit.getUnit("exabyte*second/day");
        Unit u2 = Unit.EXABYTE.times(Unit.SECOND).per(Unit.DAY);
        Unit u3 = Unit.EXABYTE.per(Unit.DAY).times(Unit.SECOND);
        Unit u4 = Unit.DAY.per(Unit.EXABYTE).getInverse().times(Unit.SECOND);

        Assert.assertEquals(u, u2);
        Assert.assertEquals(u, u3);
        Assert.assertEquals(u, u4);
        Assert.assertEquals(u.getInverse(), u2.getInverse());
        Assert.assertEquals(u.getInverse(), u3.getInverse());
        Assert.assertEquals(u.getInverse(), u4.getInverse());
    }

    //=========================================
    // Mass Simple Unit Tests
    // Tests the entire known "universe" of units in combinations with each other
    // to ensure that everything works out transitively, serialized, etc.

    private ArrayList getBigListOfUnits() {
        // Entries are appended in stages, and each loop reads only indices below a count taken
        // before the stage, so units appended by a stage are not expanded again.
        ArrayList result = new ArrayList();
        result.add(Unit.COUNT);
        // Position 0 holds count, followed by the factory's defined base units; baseCount marks
        // the end of this block.
        result.addAll(UnitFactory.getInstance().getDefinedBaseUnits());
        int baseCount = result.size();

        for (int i = 0; i < baseCount; i++) {
            Unit u = (Unit) result.get(i);
            // testAllScaledConversion requires a non-arbitrary unit to be in its own scaled set,
            // so each base unit also reappears in this block.
            result.addAll(u.getScaledUnits());
        }
        int scaledCount = result.size();

        // Add inversions for scaled
        for (int i = 0; i < scaledCount; i++) {
            Unit u = (Unit) result.get(i);
            // Inverses are appended after scaledCount, so they take no part in the product and
            // quotient stages.
            result.add(u.getInverse());
        }

        // Add all combinations for scaled multiplication
        for (int i = 0; i < scaledCount; i++) {
            Unit u = (Unit) result.get(i);
            // j starts at i because times is treated as commutative, so each unordered pair, a
            // unit with itself included, is added once, while division below takes every ordered
            // pair; with n entries before scaledCount this stage adds n(n+1)/2 units and the next
            // n*n.
            for (int j = i; j < scaledCount; j++) {
                Unit u2 = (Unit) result.get(j);
                result.add(u.times(u2));
            }
        }

        // Add all combinations for scaled division
        for (int i = 0; i < scaledCount; i++) {
            Unit u = (Unit) result.get(i);
            for (int j = 0; j < scaledCount; j++) {
                Unit u2 = (Unit) result.get(j);
                result.add(u.per(u2));
            }
        }

        // Add all combinations for 3 base unit expressions
        for (int i = 0; i < baseCount; i++) {
            Unit u = (Unit) result.get(i);
            // Over the first baseCount entries only, i <= j <= k picks each combination of three
            // base units once, with repeats allowed, and adds two expressions for it, a*b/c and
            // a/b/c.
            for (int j = i; j < baseCount; j++) {
                Unit u2 = (Unit) result.get(j);
                for (int k = j; k < baseCount; k++) {
                    Unit u3 = (Unit) result.get(k);

                    result.add(u.times(u2).per(u3));
                    result.add(u.per(u2).per(u3));
                }
            }
        }


        // The printed size depends on how many base and scaled units the factory defines.
        System.out.println("Created big giant list of units: " + result.size());
        return result;
    }

    /**
     * Only prints each unit's token, names and abbreviation; it fails only if one of these getters
     * throws.
     */
    public void testAllUnitStrings() {
        List units = getBigListOfUnits();


        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.get(i);

            System.out.println(u.getNameToken() + " ; " + u.getSingularName() + " ; " + u.getPluralName() + " ; "
                    + u.getAbbreviation());
        }
    }

    public void testAllNameTokenRoundTrip() throws Exception {
        List units = getBigListOfUnits();


        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.get(i);

            try {
                // Parsing each unit's name token must rebuild a unit equal to the original.
                Unit u2 = Unit.getUnit(u.getNameToken());
                Assert.assertEquals(u, u2);
            } catch (Throwable t) {
                // Wrap exception with info about failed unit here...
                throw new Exception("Failed for unit: " + u, t);
            }
        }
    }

    public void testAllSerialRoundTrip() throws Exception {
        List units = getBigListOfUnits();


        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.get(i);

            try {

                ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
                ObjectOutputStream outStr = new ObjectOutputStream(outBytes);
                // The unit is written to an in-memory buffer and read back, so the copy must match
                // the original by equals, not by identity.
                outStr.writeObject(u);
                outStr.flush();
                ByteArrayInputStream inBytes = new ByteArrayInputStream(outBytes.toByteArray());
                ObjectInputStream inStr = new ObjectInputStream(inBytes);
                Unit u2 = (Unit) inStr.readObject();


                Assert.assertEquals(u, u2);
            } catch (Throwable t) {
                // Wrap exception with info about failed unit here...
                throw new Exception("Failed for unit: " + u, t);
            }
        }
    }

    public void testAllInverse() throws Exception {
        List units = getBigListOfUnits();

        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.get(i);

            try {
                Unit inv = u.getInverse();
                // Inverse of inverse is not checked for arbitrary units
                if (!(u instanceof ArbitraryUnit)) {
                    Assert.assertEquals(u, inv.getInverse());
                }
                // A unit and its inverse have reciprocal scales, for example 1024 against 1/1024,
                // and their product must have scale 1, each within the tolerance Utils applies.
                Utils.assertWithinTolerance(u.getScale(), 1.0 / inv.getScale());
                Utils.assertWithinTolerance(u.times(inv).getScale(), 1.0);
            } catch (Throwable t) {
                // Wrap exception with info about failed unit here...
                throw new Exception("Failed for unit: " + u, t);
            }
        }
    }

    public void testAllTransitive() throws Exception {
        Unit u2 = Unit.KILOBYTE;
        List units = getBigListOfUnits();

        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.get(i);

            try {
                // Multiplication by kilobyte must commute, and dividing by kilobyte must equal
                // multiplying by its inverse.
                Assert.assertEquals(u.times(u2), u2.times(u));
                Assert.assertEquals(u.per(u2), u2.getInverse().times(u));
            } catch (Throwable t) {
                // Wrap exception with info about failed unit here...
                throw new Exception("Failed for units: " + u + ", " + u2, t);
            }
        }
    }

    public void testAllScaledConversion() throws Exception {
        List units = getBigListOfUnits();
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.get(i);

            // Verify unit is contained in its own scaled units
            SortedSet scaled;
            try {
                // scaled is assigned inside the try and the catch always rethrows, so it is set
                // whenever the loop below runs.
                scaled = u.getScaledUnits();
                if (u instanceof ArbitraryUnit) {
                    // The scaled units of an arbitrary unit list the base unit, not itself
                    Assert.assertTrue(scaled.contains(u.getBaseUnit()));
                } else {
                    Assert.assertTrue(scaled.contains(u));
                } 
            } catch (Throwable t) {
                // Wrap exception with info about failed unit here...
                throw new Exception("Unit not in own scaled list: " + u, t);
            }

            for (Iterator it = scaled.iterator(); it.hasNext();) {
                Unit u2 = (Unit) it.next();
                try {
                    Assert.assertTrue(u.canConvertTo(u2));

                    // Scale factors in the two directions must be reciprocal, as byte to kilobyte
                    // is 1/1024 and kilobyte to byte is 1024.
                    Utils.assertWithinTolerance(u.getScaleToUnit(u2), 1.0 / u2.getScaleToUnit(u));
                } catch (Throwable t) {
                    // Wrap exception with info about failed unit here...
                    throw new Exception("Conversion failed for units: " + u + ", " + u2, t);
                }
            }
        }
    }

    public void testCompoundUnits() throws Exception {
        List units = getBigListOfUnits();

        for (Iterator it = units.iterator(); it.hasNext();) {
            Unit u = (Unit) it.next();

            if (!(u instanceof CompoundUnit))
                continue;

            CompoundUnit cu = (CompoundUnit) u;
            // A compound unit and its base must convert in both directions, as megabyte/minute and
            // byte/second do.
            Unit cuBase = cu.getBaseUnit();

            // Make sure that the compound unit and it's base unit are transitive

            Assert.assertTrue(cuBase.canConvertTo(cu));
            Assert.assertTrue(cu.canConvertTo(cuBase));
        }
    }

    public void testHashEquals() {
        // only test small cross section
        Utils.testHashEquals(getBigListOfUnits().subList(0, 500).toArray());
    }

    /**
     * Caches the Unit class object so the lookup by name runs only while the field is still null.
     */
    static Class unitClass;

    public void testUniqueSerialUID() throws Exception {
        Utils.testUniqueSerialUID(unitClass != null ? unitClass : (unitClass = classForName("com.raldaro.common.unit.Unit")));
    }

    public void testOnlyScaleNumerators() throws Exception {
        // u1 and u2 share a denominator and differ only in their numerator scale, count against
        // thousand.
        Unit u1 = Unit.COUNT.per(Unit.KILOBYTE.times(Unit.MILLISECOND));
        Unit u2 = Unit.THOUSAND.per(Unit.KILOBYTE.times(Unit.MILLISECOND));

        SortedSet scaled = u1.getScaledUnits();
        System.out.println(u1 + " scaled: " + scaled);

        // u3 and u4 differ only in the denominator, millisecond against second.
        Unit u3 = Unit.KILOBYTE.per(Unit.MILLISECOND);
        Unit u4 = Unit.KILOBYTE.per(Unit.SECOND);

        SortedSet scaled3 = u3.getScaledUnits();
        System.out.println(u3 + " scaled: " + scaled3);

        Unit u5 = Unit.DAY.getInverse();
        Unit u6 = Unit.SECOND.getInverse();
        Unit u7 = Unit.THOUSAND.per(Unit.DAY);

        SortedSet scaled5 = u5.getScaledUnits();
        System.out.println(u5 + " scaled: " + scaled5);

        // The scaled family of a compound unit varies only its numerator:
        // thousand/(kilobyte*millisecond) is in the family of count/(kilobyte*millisecond),
        // kilobyte/second is not in that of kilobyte/millisecond, and 1/second is not in that of
        // 1/day while thousand/day is.
        Assert.assertTrue(scaled.contains(u2));
        Assert.assertFalse(scaled3.contains(u4));

        Assert.assertFalse(scaled5.contains(u6));
        Assert.assertTrue(scaled5.contains(u7));

        // Verify that none of the scaled sets contain arbitrary units
        for (Iterator it = scaled5.iterator(); it.hasNext();) {
            Unit unit = (Unit) it.next();
            Assert.assertFalse("Unexpected arbitrary unit: " + unit, unit instanceof ArbitraryUnit);
        }
        for (Iterator it = scaled.iterator(); it.hasNext();) {
            Unit unit = (Unit) it.next();
            Assert.assertFalse("Unexpected arbitrary unit: " + unit, unit instanceof ArbitraryUnit);
        }
        for (Iterator it = scaled3.iterator(); it.hasNext();) {
            Unit unit = (Unit) it.next();
            Assert.assertFalse("Unexpected arbitrary unit: " + unit, unit instanceof ArbitraryUnit);
        }
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so callers need
     * no checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
