package com.raldaro.common.unit;

import com.raldaro.common.util.CompareUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.SortedSet;

/**
 * Base class representing units of measurement (seconds, kilobytes, bytes per second, etc.).
 * <p>
 * Units of measurement may be simple ({@link BasicUnit}, {@link ScaledUnit}, etc.)
 * or more complex ({@link CompoundUnit}, {@link ArbitraryUnit}). The convenience method {@link #getUnit}
 * accepts a name token and returns the associated {@link Unit} instance, supporting tokens for
 * simple and compound units.
 * <p>
 * Each collection of units of measurement shares a "base unit". A set of "scaled units" is associated
 * with a base unit; e.g. "Unit.BYTE" is the base unit associated with units like bit, kilobyte and
 * terabyte. The scale of each unit is defined with respect to its base unit, and the scaled units
 * can be suggested for presenting large or small values.
 * <p>
 * Storage units are scaled by powers of two: one kilobyte is 1024 bytes.
 * <p>
 * Common general-purpose units are defined within this class; additional units are defined and
 * registered through the {@link UnitFactory}.
 */
public abstract class Unit implements Serializable {
    private static final long serialVersionUID = 1228452322486296695L;

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.raldaro.common.unit.UnitResources");

    /**
     * A fundamental unit representing counting.
     */
    public static final CountUnit COUNT = UnitFactory.getInstance().defineCountUnit();

    /** powers of 10 scaling for COUNT units */
    public static final ScaledCountUnit TRILLIONTH = UnitFactory.getInstance().defineScaledCountUnit(-12, "trillionth");
    /**
     * Every count scale must follow COUNT, since each is added to the scaled set registered under
     * COUNT.
     */
    public static final ScaledCountUnit BILLIONTH = UnitFactory.getInstance().defineScaledCountUnit(-9, "billionth");
    public static final ScaledCountUnit MILLIONTH = UnitFactory.getInstance().defineScaledCountUnit(-6, "millionth");
    public static final ScaledCountUnit THOUSANDTH = UnitFactory.getInstance().defineScaledCountUnit(-3, "thousandth");
    public static final ScaledCountUnit THOUSAND = UnitFactory.getInstance().defineScaledCountUnit(3, "thousand");
    public static final ScaledCountUnit MILLION = UnitFactory.getInstance().defineScaledCountUnit(6, "million");
    public static final ScaledCountUnit BILLION = UnitFactory.getInstance().defineScaledCountUnit(9, "billion");
    public static final ScaledCountUnit TRILLION = UnitFactory.getInstance().defineScaledCountUnit(12, "trillion");

    /** a percentage value */
    public static final BasicUnit PERCENT = UnitFactory.getInstance().defineBasicUnit("percent");
    /** seconds */
    public static final BasicUnit SECOND = UnitFactory.getInstance().defineBasicUnit("second");
    // time units
    public static final ScaledUnit NANOSECOND = UnitFactory.getInstance().defineScaledUnit(SECOND, 1E-9, "nanosecond");
    /**
     * Each scaled unit must be defined after the unit it is based on; the factory asserts that the
     * base unit is already registered.
     */
    public static final ScaledUnit MICROSECOND = UnitFactory.getInstance().defineScaledUnit(SECOND, 1E-6, "microsecond");
    public static final ScaledUnit MILLISECOND = UnitFactory.getInstance().defineScaledUnit(SECOND, 1E-3, "millisecond");
    public static final ScaledUnit MINUTE = UnitFactory.getInstance().defineScaledUnit(SECOND, 60.0, "minute");
    /**
     * HOUR is 60 * 60 = 3600 seconds, and DAY is 3600 * 24 = 86400 seconds.
     */
    public static final ScaledUnit HOUR = UnitFactory.getInstance().defineScaledUnit(MINUTE, 60.0, "hour");
    public static final ScaledUnit DAY = UnitFactory.getInstance().defineScaledUnit(HOUR, 24.0, "day");
    /**
     * 365.24219 days is about 31,556,925.2 seconds.
     */
    public static final ScaledUnit YEAR = UnitFactory.getInstance().defineScaledUnit(DAY, 365.24219, "year");
    /**
     * A twelfth of YEAR is about 30.4368 days.
     */
    public static final ScaledUnit MONTH = UnitFactory.getInstance().defineScaledUnit(YEAR, 1.0 / 12.0, "month");

    /** bytes... the base unit for storage */
    public static final BasicUnit BYTE = UnitFactory.getInstance().defineBasicUnit("byte");
    /**
     * Represents a bit (binary digit); 8 of these make a byte.
     */
    public static final ScaledUnit BIT = UnitFactory.getInstance().defineScaledUnit(BYTE, 0.125, "bit");
    /** scaled according to 1024-byte powers of 2 */
    public static final ScaledUnit KILOBYTE = UnitFactory.getInstance().defineScaledUnit(BYTE, 1024.0, "kilobyte");
    /**
     * MEGABYTE is 1024 * 1024 = 1,048,576 bytes. EXABYTE reaches 2^60 bytes, which a double still
     * holds exactly.
     */
    public static final ScaledUnit MEGABYTE = UnitFactory.getInstance().defineScaledUnit(KILOBYTE, 1024.0, "megabyte");
    public static final ScaledUnit GIGABYTE = UnitFactory.getInstance().defineScaledUnit(MEGABYTE, 1024.0, "gigabyte");
    public static final ScaledUnit TERABYTE = UnitFactory.getInstance().defineScaledUnit(GIGABYTE, 1024.0, "terabyte");
    public static final ScaledUnit PETABYTE = UnitFactory.getInstance().defineScaledUnit(TERABYTE, 1024.0, "petabyte");
    public static final ScaledUnit EXABYTE = UnitFactory.getInstance().defineScaledUnit(PETABYTE, 1024.0, "exabyte");

    /** temperature in degrees celsius */
    public static final BasicUnit CELSIUS = UnitFactory.getInstance().defineBasicUnit("celsius");

    /** revolutions */
    public static final BasicUnit REVOLUTIONS = UnitFactory.getInstance().defineBasicUnit("revolutions");

    // index positions for name tokens
    protected static final int INDEX_NAME_TOKEN = 0;
    /**
     * These indices must match the cases in getIndexedString.
     */
    protected static final int INDEX_NAME_SINGULAR = 1;
    protected static final int INDEX_NAME_PLURAL = 2;
    protected static final int INDEX_NAME_ABBREVIATION = 3;

    /** "times" token, used in compound unit tokens. */
    static final String TOKEN_TIMES = "*";
    /** "per" token, used in compound unit tokens. */
    static final String TOKEN_PER = "/";

    // unit tokens for formatting
    /** translated "times", for formatting compound units */
    static final String TIMES = translate("times");
    /** translated "per", for formatting compound units */
    static final String PER = translate("per");

    /**
     * Only read and written inside the synchronized defineEasterEggUnits.
     */
    private static boolean sEasterEggDefined = false;

    /**
     * Defines a couple of joke units ("fortnight" and "gross-nibble"). These units are
     * not defined by default; this method must be called to register them. Calling it
     * more than once has no further effect.
     */
    public static synchronized void defineEasterEggUnits() {
        if (!sEasterEggDefined) {
            UnitFactory factory = UnitFactory.getInstance();

            // A fortnight is 14 * 86400 = 1,209,600 seconds.
            factory.defineScaledUnit(Unit.DAY, 14.0, "fortnight");

            factory.defineScaledUnit(Unit.BYTE, 72.0, "gross-nibble");

            // Set only after both definitions, so a repeat call never registers the same name
            // tokens twice.
            sEasterEggDefined = true;
        }
    }

    /**
     * Gets a Unit object from a name token.
     * Name tokens are used to uniquely identify base and scaled units. Compound units are specified through
     * simple name tokens, joined by a multiplication symbol ("*") or a division symbol ("/"), e.g.
     * "megabyte/day" or "byte*second".
     */
    public static Unit getUnit(String nameToken) {
        // look up by name token in the catalog. Note that this
        // will also parse and create compound units; invalid tokens
        // will throw an exception like you expect.
        return UnitFactory.getInstance().getUnit(nameToken);
    }

    /**
     * Gets the base unit for the unit type. This returns the abstract "base Unit" that is the common (unscaled)
     * root for all Units of this type.
     */
    public abstract Unit getBaseUnit();

    /**
     * Gets the numeric scale for the Unit.
     * The "scale" is the base for converting units. It is defined in terms of {@link #getBaseUnit}, which
     * can be thought of as "this unit equals scale * {base-unit}". For example, kilobyte = 1024 * bytes.
     */
    public abstract double getScale();

    /**
     * Gets the name token for this Unit. Name tokens are used to uniquely identify base and scaled units,
     * and can be passed into {@link #getUnit}.
     */
    public abstract String getNameToken();

    /** Gets the singular name for the Unit; e.g. "millisecond". */
    public abstract String getSingularName();

    /** Gets the plural name for the Unit; e.g. "milliseconds". */
    public abstract String getPluralName();

    /**
     * Gets the abbreviation for the Unit; e.g. "ms".
     */
    public abstract String getAbbreviation();

    /** Gets the specified indexed String for the unit (name token, singular name, etc.). */
    protected final String getIndexedString(int index) {
        switch (index) {
            case INDEX_NAME_TOKEN:
                return getNameToken();
            case INDEX_NAME_SINGULAR:
                return getSingularName();
            case INDEX_NAME_PLURAL:
                return getPluralName();
            case INDEX_NAME_ABBREVIATION:
                return getAbbreviation();
            default:
                // Any index outside 0..3 is rejected.
                throw new IllegalArgumentException("Invalid index: " + index);
        }
    }

    /**
     * Gets the defined scaled units to which the unit can be scaled.
     * This returns a sorted set of units of this type. For example,
     * a collection for "BYTE" would be {bit, byte, kilobyte, megabyte, gigabyte, ...} and so forth.
     * This establishes the collection of scaled units to choose from when formatting or displaying a unit.
     */
    public abstract SortedSet getScaledUnits();

    /**
     * Determines whether this unit can be converted to another unit.
     * The base units of this unit and the passed unit must be equal
     * in order for the two units to be comparable; e.g. second and minute are valid, but second and byte are not.
     */
    public boolean canConvertTo(Unit other) {
        // Two units convert only when they share a base unit: MINUTE and HOUR both reduce to
        // SECOND.
        return getBaseUnit().equals(other.getBaseUnit());
    }

    /**
     * Gets the scale to another Unit.
     * The unit parameter to this method must be convertible from this unit, which is checked
     * by an assertion. No other checking is done. Returns
     * <code>this.getScale() / other.getScale()</code>.
     */
    public double getScaleToUnit(Unit other) {
        assert canConvertTo(other) : "Cannot convert '" + this + "' to '" + other + "'";

        // Example: MINUTE to HOUR gives 60 / 3600 = 1/60, and KILOBYTE to BYTE gives 1024.
        return getScale() / other.getScale();
    }

    /**
     * Suggests an appropriate scaled unit for an array of values, chosen from the scaled units of
     * this unit's base unit. This uses {@link #suggestScaledUnitByLargestValue}; see also
     * {@link #suggestScaledUnitClosestToAverageValue}.
     * If no usable value is found (i.e. they are all +/- Infinity, NaN, or 0 values), the base unit is returned.
     */
    public Unit suggestScaledUnit(double[] values) {
        return suggestScaledUnitByLargestValue(values);
    }

    /**
     * Suggests an appropriate scaled unit for an array of values using "average size". The logarithms
     * of the absolute values (ignoring zero, infinite and NaN values) are averaged, and the scaled unit
     * matching this geometric mean is returned. If no usable value is found, the base unit is returned.
     */
    public Unit suggestScaledUnitClosestToAverageValue(double[] values) {
        double sumLn = 0.0;
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            final double value = values[i];
            // Zero would give a log of negative infinity. Infinite and NaN values would poison the
            // sum.
            if (value == 0.0 || Double.isInfinite(value) || Double.isNaN(value)) {
                continue;
            }
            // Values are first converted to base-unit terms so they can be compared with the
            // scales of the scaled units. Example: 2048 KILOBYTE becomes 2,097,152 bytes, which
            // selects MEGABYTE.
            sumLn += Math.log(Math.abs(values[i]) * getScale());
            count++;
        }

        if (count == 0) {
            return getBaseUnit(); // OK - values could all be Infinity or something like that.
        }

        // The mean of the logs is the log of the geometric mean. Values of 1 and 1,000,000 bytes
        // average to 1000 bytes, below 1024, so BYTE is chosen.
        double optimalLn = sumLn / count;
        return findScaledUnitByClosestLogn(optimalLn);
    }

    /**
     * Suggests an appropriate scaled unit for an array of values using "largest value". The largest
     * finite value in the array is found, and the scaled unit matching its absolute value is returned.
     * If that value is 0 or no finite value exists, the base unit is returned.
     */
    public Unit suggestScaledUnitByLargestValue(double[] values) {
        double highest = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < values.length; i++) {
            final double value = values[i];
            // This keeps the greatest signed value, not the greatest magnitude. If all values are
            // negative, the one nearest zero is used, and its absolute value is taken below.
            if (!Double.isInfinite(value) && !Double.isNaN(value) && value > highest) {
                highest = value;
            }
        }

        // Still NEGATIVE_INFINITY means no finite value was found, including an empty array. Zero
        // is excluded because its log would be negative infinity.
        if (highest == 0.0 || highest == Double.NEGATIVE_INFINITY) {
            return getBaseUnit(); // OK - values could all be Infinity or something like that.
        }

        double optimalLn = Math.log(Math.abs(highest) * getScale());

        return findScaledUnitByClosestLogn(optimalLn);
    }

    /**
     * Suggests the most appropriate scaled unit for a value.
     * This returns the scaled unit with the largest scale that does not exceed the absolute value
     * (expressed in this unit); if none does, the smallest scaled unit is returned. A value of 0
     * returns the base unit.
     */
    public Unit suggestScaledUnit(double value) {
        // Only zero is special-cased. An infinite value selects the largest scaled unit, and NaN
        // fails every comparison and falls back to the smallest.
        if (value != 0.0) {
            double optimalLn = Math.log(Math.abs(value) * getScale());

            return findScaledUnitByClosestLogn(optimalLn);
        }

        return getBaseUnit(); // value =  0.0
    }

    /**
     * Returns the largest-scale unit whose scale does not exceed e^optimalLn. Comparing logs gives
     * the same result as comparing the values, since log is increasing.
     */
    private Unit findScaledUnitByClosestLogn(double optimalLn) {
        // sort from lowest to highest scale, then search from the highest down
        List sortedUnits = new ArrayList(getScaledUnits());
        // Sorting here fixes the order no matter what comparator the returned set uses.
        Collections.sort(sortedUnits, new UnitScaleComparator());

        Unit checkUnit;
        for (int i = sortedUnits.size() - 1; i >= 0; i--) {
            checkUnit = (Unit)sortedUnits.get(i);
            if (optimalLn >= Math.log(checkUnit.getScale())) {
                return checkUnit;
            }
        }

        // Nothing fits because the value is below every scale, so the smallest unit is used. This
        // requires a non-empty set, and factory-defined sets always hold at least their base unit.
        return (Unit)sortedUnits.get(0);
    }

    /**
     * Divides this Unit by <code>denominator</code>, creating a new Unit of the appropriate type.
     * Equivalent to <code>this * (denominator^-1)</code>.
     * @see Unit#times
     */
    public final Unit per(Unit denominator) {
        return times(denominator.getInverse());
    }

    /**
     * Multiplies this Unit by <code>other</code>, creating a new Unit of the appropriate type.
     * If the factors carry a scale other than 1, an {@link ArbitraryUnit} scaling the resulting
     * compound unit is returned.
     */
    public final Unit times(Unit other) {
        List list = new ArrayList();
        // Each operand appends its elementary units and returns its own scale factor. The product
        // of these is the scale the compound unit alone cannot carry.
        double arbitraryScale = addToCompoundList(list);
        arbitraryScale *= other.addToCompoundList(list);

        Unit result = UnitFactory.getInstance().createCompoundUnitFromList(list);

        // An exact comparison; any residual scale, however close to 1, yields an ArbitraryUnit.
        if (arbitraryScale == 1.0) {
            return result;
        }
        return new ArbitraryUnit(result, arbitraryScale);
    }

    /**
     * Is this unit factorable by a passed unit?
     * This is true when every elementary factor of <code>factor</code> is contained
     * in the elementary factors of this unit.
     */
    public final boolean isFactorableBy(Unit factor) {
        ArrayList ourFactors = new ArrayList();
        addToCompoundList(ourFactors);

        ArrayList testFactors = new ArrayList();
        factor.addToCompoundList(testFactors);

        for (int i = 0; i < testFactors.size(); i++) {
            // Removing each matched factor makes this a multiset test. second*second is factorable
            // by second, but second is not factorable by second*second.
            if (!ourFactors.remove(testFactors.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Appends the elementary units that represent this unit to a List,
     * and returns the accompanying scale factor.
     */
    protected abstract double addToCompoundList(List list);

    /**
     * Gets the inverse of this unit.
     * If this Unit is (base unit)^x, the inverse is (base unit)^-x.
     */
    public abstract Unit getInverse();

    /**
     * Simplifies a List of compound unit terms.
     * Simplification of a List of units is done by removing each element together with a subsequent element
     * that is its inverse, and by removing {@link #COUNT} units.
     */
    public static void simplifyList(List list) {
        AbstractCompoundableUnit u;
        Unit uInv;
        AbstractCompoundableUnit u2;

        int i;
        int j;

        for (i = 0; i < list.size(); i++) {
            u = (AbstractCompoundableUnit)list.get(i);
            uInv = u.getInverse();

            // COUNT is dropped outright, since multiplying by it changes nothing.
            if (!u.equals(Unit.COUNT)) {
                for (j = i + 1; j < list.size(); j++) {
                    u2 = (AbstractCompoundableUnit)list.get(j);
                    if (uInv.equals(u2)) {
                        // Index j is removed before i. Because j > i, removing i first would shift
                        // the partner to j - 1.
                        list.remove(j);
                        // Decrementing i makes the loop re-examine the element that moved into
                        // slot i. Each element cancels at most one later inverse.
                        list.remove(i--);
                        break;
                    }
                }
            } else {
                list.remove(i--);
            }
        }
    }

    /**
     * @return
     * the unit's plural name
     */
    public String toString() {
        return getPluralName();
    }

    protected static String translate(String key) {
        // ResourceBundle.getString throws MissingResourceException for an absent key, so
        // translation failures surface during class initialization.
        String t = BUNDLE.getString(key);
        assert t != null;
        return t;
    }

    /**
     * A simple comparator which orders units by the ascending size of
     * their associated scale factor, then by name token.
     */
    protected static class UnitScaleComparator implements Comparator, Serializable {
        /**
         * Compares two units by scale.
         * All units passed into this method <b>must</b> be of subclass {@link Unit},
         * or a ClassCastException will be thrown.
         */
        public int compare(Object o1, Object o2) {
            final Unit u1 = (Unit)o1;
            final Unit u2 = (Unit)o2;

            int result = CompareUtil.compare(u1.getScale(), u2.getScale());

            // The name-token tie-break matters because a TreeSet treats a comparison of 0 as a
            // duplicate and would drop a distinct unit with an equal scale.
            if (result == 0) { // equal scales: order by name token
                result = CompareUtil.compare(u1.getNameToken(), u2.getNameToken());
            }
            return result;
        }
    }


}
