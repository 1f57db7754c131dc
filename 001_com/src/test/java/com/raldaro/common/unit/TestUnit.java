/*
 * Exercises the Unit API end to end: parsing name tokens with Unit.getUnit, conversion checks and
 * scale factors, scaled-unit suggestion, arbitrary, inverse and compound units, and algebraic
 * identities among them. getBigListOfUnits builds one large list from the factory's base units,
 * their scaled units, inverses, products and quotients, and each testAll method runs one check
 * over every entry. Those loops wrap any Throwable, assertion failures included, in an Exception
 * naming the unit, so a failure points to the entry that broke.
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

public class TestUnit extends TestCase {

    public void testGetUnit() {
        // Parsing a predefined unit's own name token must give back a unit equal to that constant.
        Unit u = Unit.getUnit(Unit.BYTE.getNameToken());
        Assert.assertNotNull("getUnit returned null for predefined unit", u);
        Assert.assertEquals("getUnit for predefined unit", Unit.BYTE, u);
    }

    public void testCanConvertTo() {
        // Conversion works only within one dimension: kilobytes and megabytes share one, bytes and
        // seconds do not.
        Assert.assertTrue("canConvertTo returned false for bytes and bytes",
                Unit.BYTE.canConvertTo(Unit.BYTE));
        Assert.assertTrue("canConvertTo returned false for kilobytes and megabytes",
                Unit.KILOBYTE.canConvertTo(Unit.MEGABYTE));
        Assert.assertTrue("canConvertTo returned true for bytes and seconds",
                !Unit.BYTE.canConvertTo(Unit.SECOND));
        Assert.assertTrue("canConvertTo returned true for kilobytes and hours",
                !Unit.KILOBYTE.canConvertTo(Unit.HOUR));
    }

    public void testGetScaleToUnit() {
        double scaleToUnit = Unit.BYTE.getScaleToUnit(Unit.KILOBYTE);
        // 0.0009765625 is 1/1024, the factor from byte to kilobyte; going from the larger unit,
        // day to hour, gives 24.0.
        Assert.assertEquals("getScaleToUnit for basic to scaled unit",
                0.0009765625, scaleToUnit, 0.0);
        scaleToUnit = Unit.DAY.getScaleToUnit(Unit.HOUR);
        Assert.assertEquals("getScaleToUnit for scaled to basic unit",
                24.0, scaleToUnit, 0.0);
    }

    public void testSuggestScaledUnit() {
        // All-zero values yield plain COUNT even when asked of MILLION, so the result does not
        // keep the receiver's own scale.
        Unit u = Unit.MILLION.suggestScaledUnit(
                    new double[] {0.0, 0.0, 0.0, 0.0});
        Assert.assertEquals("suggestScaledUnit for all zero count values",
                Unit.COUNT, u);
        u = Unit.BYTE.suggestScaledUnit(
                    new double[] {1.0, 2.0, 3.0, 4.0});
        Assert.assertEquals("suggestScaledUnit for small byte values",
                Unit.BYTE, u);
        u = Unit.BYTE.suggestScaledUnit(
                    new double[] {1024.0, 2048.0, 3072.0, 4096.0});
        Assert.assertEquals("suggestScaledUnit for byte values in kilobyte range",
                Unit.KILOBYTE, u);
        u = Unit.BYTE.suggestScaledUnit(
                    new double[] {512.0, 2048.0, 3072.0, 4096.0});
        // 512 is below one kilobyte yet KILOBYTE is still expected, so the choice is not driven by
        // the smallest value alone.
        Assert.assertEquals("suggestScaledUnit for mixed byte values",
                Unit.KILOBYTE, u);
        // Zeros mixed with values up to about 17.8 million bytes still lead to MEGABYTE.
        u = Unit.BYTE.suggestScaledUnit(
                    new double[] {2447143.0,17786179.0,0,259856.0,285256.0,
                        163873,2376048,16919024,0});
        Assert.assertEquals("suggestScaledUnit for very mixed byte values",
                Unit.MEGABYTE, u);
        // The same selection applies to time: 1000 to 4000 milliseconds give SECOND, 60000 to
        // 240000 give MINUTE.
        u = Unit.MILLISECOND.suggestScaledUnit(
                    new double[] {1000.0, 2000.0, 3000.0, 4000.0});
        Assert.assertEquals("suggestScaledUnit for milliseconds in seconds range",
                Unit.SECOND, u);
        u = Unit.MILLISECOND.suggestScaledUnit(
                    new double[] {60000.0, 120000.0, 180000.0, 240000});
        Assert.assertEquals("suggestScaledUnit for millseconds in minutes range",
                Unit.MINUTE, u);
    }

    public void testTranslate() {
        // The word per maps to the slash used in compound tokens such as byte/second.
        Assert.assertEquals("translate for per", "/", Unit.translate("per"));
    }
    
    public void testArbitrary() {
        //Arbitrary unit should scale units by the number inside []
        ArbitraryUnit u = (ArbitraryUnit)Unit.getUnit("[17.234 microsecond]");
        // A bracket token scales the named unit by its number, here 17.234 times MICROSECOND's
        // scale with an exact match required, and keeps that unit's base unit.
        Assert.assertEquals(17.234 * Unit.MICROSECOND.getScale(), u.getScale(), 0.000);
        Assert.assertEquals(u.getBaseUnit(), Unit.MICROSECOND.getBaseUnit());
    }
    
    public void testArbitraryCompound() {
        //Compound arbitrary
        Unit u = new ArbitraryUnit(Unit.KILOBYTE.per(Unit.DAY), 76.3);
        
        //Retrieve newly created unit via tokens
        Unit u2 = Unit.getUnit(u.getNameToken());
        //Should be the same units
        Assert.assertEquals(u, u2);
        
        //Now create unit in the reverse order (arbitrary rate, rather than arbitrary denomiator)
        Unit u3 = new ArbitraryUnit(Unit.KILOBYTE, 76.3).per(Unit.DAY);
        // Scaling the numerator by 76.3 first and then dividing by DAY must equal scaling the
        // whole kilobyte-per-day rate by 76.3.
        Assert.assertEquals(u, u3);
        //Check to see if we retrieve it again successfully
        Unit u4 = Unit.getUnit(u3.getNameToken());
        Assert.assertEquals(u, u4);
        
        //Yet another approach
        Unit u5 = Unit.KILOBYTE.per(new ArbitraryUnit(Unit.DAY, 1/76.3));
        // Dividing by DAY scaled by 1/76.3 multiplies the rate by 76.3: one kilobyte per
        // (day/76.3) is 76.3 kilobytes per day, so u5 must equal u.
        Assert.assertEquals(u, u5);
        //Test retrieval
        Unit u6 = Unit.getUnit(u5.getNameToken());
        // Each construction route's name token must also parse back to a unit equal to u.
        Assert.assertEquals(u, u6);
    }
    
    public void testInvalidSimpleUnit() {
        try{
            Unit.getUnit("made up unit");
            Assert.fail("'made up unit' is not a valid unit and should have generated an exception");
        } catch(IllegalArgumentException ile) { //expected
        }
    }
    
    public void testInvalidArbitrary() {
        try{
            // Text before the opening bracket makes the arbitrary token invalid.
            Unit.getUnit("x[17.234 microsecond]");
            Assert.fail("'x[17.234 microsecond]' is not a valid arbitrary unit and should have generated an exception");
        } catch(IllegalArgumentException ile) { //expected
        }        
    }
    
    public void testInverse() {
        // Get inverted unit and its token
        Unit u = Unit.EXABYTE.getInverse();
        Unit u2 = Unit.getUnit(u.getNameToken());
        // An inverse is written as count over the unit, so "count/exabyte" parses to the same unit
        // as EXABYTE.getInverse().
        Unit u3 = Unit.getUnit("count/exabyte");
        
        Assert.assertEquals(u, u2);
        Assert.assertEquals(u, u3);
        Assert.assertEquals(u.getInverse(), Unit.EXABYTE);
    }
    
    public void testInverseCompound() {
        Unit u = (Unit.EXABYTE.getInverse()).per(Unit.SECOND);
        Unit u2 = Unit.getUnit(u.getNameToken());
        Unit u3 = Unit.getUnit("count/exabyte*second");
        // Both factor orders in the denominator parse to one unit, and inverting
        // count/(exabyte*second) gives the product exabyte*second.
        Unit u4 = Unit.getUnit("count/second*exabyte");
        Assert.assertEquals(u, u2);
        Assert.assertEquals(u, u3);
        Assert.assertEquals(u, u4);
        Assert.assertEquals(u.getInverse(), Unit.EXABYTE.times(Unit.SECOND));
    }
    
    public void testTransitive() {
        // The parsed token must equal three construction orders, one of them inverting day per
        // exabyte, and all four inverses must match too.
        Unit u = Unit.getUnit("exabyte*second/day");
        Unit u2 = (Unit.EXABYTE.times(Unit.SECOND)).per(Unit.DAY);
        Unit u3 = (Unit.EXABYTE.per(Unit.DAY)).times(Unit.SECOND);
        Unit u4 = (Unit.DAY).per(Unit.EXABYTE).getInverse().times(Unit.SECOND);
        Assert.assertEquals(u, u2);
        Assert.assertEquals(u, u3);
        Assert.assertEquals(u, u4);
        Assert.assertEquals(u.getInverse(), u2.getInverse());
        Assert.assertEquals(u.getInverse(), u3.getInverse());
        Assert.assertEquals(u.getInverse(), u4.getInverse());
    }

    //Generate "all" possible units within group and across.
    private ArrayList getBigListOfUnits() {
        // Indices below baseCount hold COUNT followed by the factory's defined base units.
        ArrayList result = new ArrayList();
        
        //Set of base units + count
        result.add(Unit.COUNT);
        result.addAll(UnitFactory.getInstance().getDefinedBaseUnits());
        // baseCount and scaledCount are read before each loop appends, so every loop indexes only
        // the earlier prefix; a condition on result.size() would also walk entries added during
        // that same loop.
        final int baseCount = result.size();
        
        //Add all scaled units based on base units
        for(int i = 0; i < baseCount; i++) {
            Unit u = (Unit)result.get(i);
            result.addAll(u.getScaledUnits());
        }
        
        //Add inverse of each scaled unit
        final int scaledCount = result.size();
        
        // Inverses are made only for base and scaled units, and the pair loops below also stop at
        // scaledCount, so inverses are never combined further.
        for(int i = 0; i < scaledCount; i++) {
            Unit u = (Unit)result.get(i);
            result.add(u.getInverse());
        }
        
        //Add scaledunit*scaledunit for all unordered pairs of scaled units
        for(int i = 0; i < scaledCount; i++) {
            Unit u = (Unit)result.get(i);
            // j starts at i, so each unordered pair, squares included, is added once: with 10
            // scaled units this adds 55 products, while the quotient loop below, where order
            // matters, adds 100.
            for(int j = i; j < scaledCount; j++) {
                Unit u2 = (Unit)result.get(j);
                result.add(u.times(u2));
            }
        }
        
        //Add scaledunit/scaledunit for all x^2 combinations of scaled units
        for(int i = 0; i < scaledCount; i++) {
            Unit u = (Unit)result.get(i);
            for(int j = 0; j < scaledCount; j++) {
                Unit u2 = (Unit)result.get(j);
                result.add(u.per(u2));
            }
        }
        
        //Add (baseunit*baseunit)/baseunit and (baseunit/baseunit)/baseunit
        //for all ordered triples of baseunits
        for(int i = 0; i < baseCount; i++) {
            Unit u = (Unit)result.get(i);
            for(int j = i; j < baseCount; j++) {
                Unit u2 = (Unit)result.get(j);
                for(int k = j; k < baseCount; k++) {
                    Unit u3 = (Unit)result.get(k);
                    result.add((u.times(u2)).per(u3));
                    result.add((u.per(u2)).per(u3));
                }
            }
        }
        
        // The printed size is how many units each testAll method iterates.
        System.out.println("Created big giant list of units: " + result.size());
        return result;
    }
    
    public void testAllUnitStrings() {
        List units = getBigListOfUnits();

        // There are no assertions; the loop fails only if a name method throws, and it prints
        // every token with its singular, plural and abbreviation names.
        for(int i = 0; i < units.size(); i++) {
            Unit u = (Unit)units.get(i);
            System.out.println(u.getNameToken() + " ; "
                               + u.getSingularName() + " ; "
                               + u.getPluralName() + " ; "
                               + u.getAbbreviation());
        }
    }
    
    public void testAllNameTokenRoundTrip() throws Exception {
        List units = getBigListOfUnits();
        
        for(int i = 0; i < units.size(); i++) {
            Unit u = (Unit)units.get(i);
            try {
                // Every generated unit, compound and inverse forms included, must parse back from
                // its name token to an equal unit.
                Unit u2 = Unit.getUnit(u.getNameToken());
                Assert.assertEquals(u, u2);
            } catch(Throwable t) {
                throw new Exception("Failed for unit: " + u, t);
            }
        }
    }
    
    public void testAllSerialRoundTrip() throws Exception {
        List units = getBigListOfUnits();
        
        for(int i = 0; i < units.size(); i++) {
            Unit u = (Unit)units.get(i);
            try {
                ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
                ObjectOutputStream outStr = new ObjectOutputStream(outBytes);
                outStr.writeObject(u);
                // flush pushes the stream's buffered data into outBytes before toByteArray copies
                // it; without it the input side could read an incomplete record.
                outStr.flush();
            
                ByteArrayInputStream inBytes = new ByteArrayInputStream(outBytes.toByteArray());
                ObjectInputStream inStr = new ObjectInputStream(inBytes);
                Unit u2 = (Unit)inStr.readObject();
            
                Assert.assertEquals(u, u2);
            } catch(Throwable t) {
                throw new Exception("Failed for unit: " + u, t);
            }
        }
    }
    
    public void testAllInverse() throws Exception {
        List units = getBigListOfUnits();
        
        for(int i = 0; i < units.size(); i++) {
            Unit u = (Unit)units.get(i);
            try {
                Unit inv = u.getInverse();
                // ArbitraryUnit entries skip only the double-inverse equality; the scale checks
                // below still run for every unit.
                if(!(u instanceof ArbitraryUnit)) {
                    //TODO: Arbitrary == A/B * C --> 1/(1/A * B/C)
                    Assert.assertEquals(u, inv.getInverse());
                }
                // Inverse scales are reciprocals: a unit of scale 1024 needs an inverse of scale
                // 1/1024, and the unit times its inverse must have scale 1.0.
                Utils.assertWithinTolerance(u.getScale(), 1.0/inv.getScale());
                Utils.assertWithinTolerance(u.times(inv).getScale(), 1.0);
            } catch(Throwable t) {
                throw new Exception("Failed for unit: " + u, t);
            }
        }
    }
    
    public void testAllTransitive() throws Exception {
        Unit u2 = Unit.KILOBYTE;
        List units = getBigListOfUnits();
        
        for(int i = 0; i < units.size(); i++) {
            Unit u = (Unit)units.get(i);
            try {
                // Multiplying by KILOBYTE must commute, and dividing by KILOBYTE must equal
                // multiplying by its inverse.
                Assert.assertEquals(u.times(u2), u2.times(u));
                Assert.assertEquals(u.per(u2), (u2.getInverse()).times(u));
            } catch(Throwable t) {
                throw new Exception("Failed for units: " + u + ", " + u2, t);
            }
        }
    }
    
    public void testAllScaledConversion() throws Exception {
        List units = getBigListOfUnits();
        
        for(int i = 0; i < units.size(); i++) {
            Unit u = (Unit)units.get(i);
            SortedSet scaled;
            try {
                scaled = u.getScaledUnits();
                //Arbitrary is a unique unit with isEqual == does not necessarily create same results
                if(u instanceof ArbitraryUnit) {
                    Assert.assertTrue(scaled.contains(u.getBaseUnit()));
                } else {
                    Assert.assertTrue(scaled.contains(u));
                }
            } catch(Throwable t) {
                throw new Exception("Unit not in own scaled list: " + u, t);
            }
            
            Iterator it = scaled.iterator();
            while(it.hasNext()) {
                Unit u2 = (Unit)it.next();
                try {
                    Assert.assertTrue(u.canConvertTo(u2));
                    // Factors in the two directions must be reciprocals, as byte to kilobyte gives
                    // 1/1024 and kilobyte to byte gives 1024.
                    Utils.assertWithinTolerance(u.getScaleToUnit(u2), 1.0/u2.getScaleToUnit(u));
                } catch(Throwable t) {
                    throw new Exception("Conversion failed for units: " + u + ", " + u2, t);
                }
            }
        }
    }
    
    public void testCompoundUnits() throws Exception {
        List units = getBigListOfUnits();
        
        Iterator it = units.iterator();
        while(it.hasNext()) {
            Unit u = (Unit)it.next();
            // Only CompoundUnit entries are checked; each must convert both to and from its base
            // unit.
            if(u instanceof CompoundUnit) {
                CompoundUnit cu = (CompoundUnit)u;
                Unit cuBase = cu.getBaseUnit();
                Assert.assertTrue(cuBase.canConvertTo(cu));
                Assert.assertTrue(cu.canConvertTo(cuBase));
            }
        }
    }
    
    public void testHashEquals() {
        // subList(0,500) throws IndexOutOfBoundsException if fewer than 500 units were generated;
        // only these first 500 entries are checked.
        List units = getBigListOfUnits().subList(0,500);
        
        Utils.testHashEquals(units.toArray());
    }

    public void testUniqueSerialUID() throws Exception {
        Utils.testUniqueSerialUID(Unit.class);
    }

    public void testOnlyScaleNumerators() throws Exception {
        // The scaled set of count/(kilobyte*millisecond) must include
        // thousand/(kilobyte*millisecond), showing the numerator is scaled.
        Unit u1 = Unit.COUNT.per(
                        (Unit.KILOBYTE.times(Unit.MILLISECOND)) 
                  );
        Unit u2 = Unit.THOUSAND.per(
                        (Unit.KILOBYTE.times(Unit.MILLISECOND)) 
                  );
        SortedSet scaled1 = u1.getScaledUnits();
        System.out.println(u1 + " scaled: " + scaled1);
        
        Unit u3 = Unit.KILOBYTE.per(Unit.MILLISECOND);
        Unit u4 = Unit.KILOBYTE.per(Unit.SECOND);
        SortedSet scaled3 = u3.getScaledUnits();
        System.out.println(u3 + " scaled: " + scaled3);
        
        Unit u5 = Unit.DAY.getInverse();
        Unit u6 = Unit.SECOND.getInverse();
        Unit u7 = Unit.THOUSAND.per(Unit.DAY);
        SortedSet scaled5 = u5.getScaledUnits();
        System.out.println(u5 + " scaled: " + scaled5);
        
        Assert.assertTrue(scaled1.contains(u2));
        // The denominator stays fixed: kilobyte/millisecond must not offer kilobyte/second, and
        // 1/day must offer thousand/day but not 1/second.
        Assert.assertFalse(scaled3.contains(u4));
        Assert.assertFalse(scaled5.contains(u6));
        Assert.assertTrue(scaled5.contains(u7));
        
        // None of the three scaled sets may hold an ArbitraryUnit, so scaling offers only
        // predefined-style units.
        Iterator it = scaled5.iterator();
        while(it.hasNext()) {
            Unit u = (Unit)it.next();
            Assert.assertFalse("Unexpected arbitrary unit: " + u, u instanceof ArbitraryUnit);
        }
        
        it = scaled1.iterator();
        while(it.hasNext()) {
            Unit u = (Unit)it.next();
            Assert.assertFalse("Unexpected arbitrary unit: " + u, u instanceof ArbitraryUnit);
        }
        
        it = scaled3.iterator();
        while(it.hasNext()) {
            Unit u = (Unit)it.next();
            Assert.assertFalse("Unexpected arbitrary unit: " + u, u instanceof ArbitraryUnit);
        }
    }

}
