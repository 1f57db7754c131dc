package com.raldaro.common.unit;

import com.raldaro.common.util.Assertions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * A factory that defines and registers units, tracks the scaled units belonging to each base unit,
 * and parses unit name tokens, including compound unit name tokens.
 */
class UnitFactory {
    /**
     * The holder class delays creation until the first call, and JVM class initialization makes
     * that creation thread-safe.
     */
    static UnitFactory getInstance() {
        return SingletonInstance.sInstance;
    }

    /**
     * Maps name token to simple unit; every defined simple unit is registered here.
     */
    private Map mRegisteredSimpleUnits = new HashMap();
    /**
     * Maps each base unit to the sorted set of all units scaled from it, including the base unit
     * itself.
     */
    private Map mScaledSimpleUnits = new HashMap();

    // ctor
    private UnitFactory() {
    }

    // define///////////////////////

    /**
     * Defines a simple basic unit.
     * The returned Unit is registered by its name token, so it can be looked up later, and a new
     * set of scaled units based on it is started. If a unit is defined twice within the factory,
     * an assertion will be triggered.
     */
    BasicUnit defineBasicUnit(String nameToken) {
        final BasicUnit unit = new BasicUnit(nameToken);
        defineSimpleUnitImpl(unit);

        // make the set of units scaled to this unit, and add the current unit
        final SortedSet scaledList = new TreeSet(new Unit.UnitScaleComparator());
        scaledList.add(unit);
        mScaledSimpleUnits.put(unit, scaledList);

        return unit;
    }

    /**
     * Defines a simple scaled unit.
     * The returned Unit is registered by its name token, so it can be looked up later, and added to
     * the scaled units of its base unit. If a unit is defined twice within the factory, an assertion
     * will be triggered. If the base unit upon which to base the scale was not defined within this
     * factory, an assertion will be triggered.
     */
    ScaledUnit defineScaledUnit(AbstractSimpleUnit basedOnUnit, double scale, String nameToken) {
        assert basedOnUnit != null;
        // Without assertions, an undefined base unit makes the set lookup below return null and
        // fail with a NullPointerException.
        assert mScaledSimpleUnits.containsKey(basedOnUnit.getBaseUnit()) :
               "'" + basedOnUnit.getBaseUnit() + "' base Unit is not defined";

        final ScaledUnit unit = new ScaledUnit(basedOnUnit, scale, nameToken);
        defineSimpleUnitImpl(unit);

        // add the current unit to the set of units scaled to its base unit
        ((SortedSet)mScaledSimpleUnits.get(unit.getBaseUnit())).add(unit);

        return unit;
    }

    /**
     * Defines the count unit.
     * The returned Unit is registered by its name token, so it can be looked up later, and a new
     * set of scaled units based on it is started. If a unit is defined twice within the factory,
     * an assertion will be triggered.
     */
    CountUnit defineCountUnit() {
        final CountUnit unit = new CountUnit();
        defineSimpleUnitImpl(unit);

        // make the set of units scaled to this unit, and add the current unit
        final SortedSet scaledList = new TreeSet(new Unit.UnitScaleComparator());
        scaledList.add(unit);
        mScaledSimpleUnits.put(unit, scaledList);

        return unit;
    }

    /**
     * Defines a simple scaled count unit.
     * The returned Unit is registered by its name token, so it can be looked up later, and added to
     * the scaled units of its base unit. If a unit is defined twice within the factory, an assertion
     * will be triggered.
     */
    ScaledCountUnit defineScaledCountUnit(int power, String nameToken) {
        final ScaledCountUnit unit = new ScaledCountUnit(power, nameToken);
        defineSimpleUnitImpl(unit);

        // add the current unit to the set of units scaled to its base unit
        ((SortedSet)mScaledSimpleUnits.get(unit.getBaseUnit())).add(unit);

        return unit;
    }

    private void defineSimpleUnitImpl(AbstractSimpleUnit unit) {
        final String nameToken = unit.getNameToken();

        assert Assertions.notEmptyOrNull(nameToken);
        // With assertions disabled, a duplicate token silently replaces the earlier registration.
        assert !mRegisteredSimpleUnits.containsKey(nameToken) :
                "Unit '" + nameToken + "' has already been registered";

        mRegisteredSimpleUnits.put(nameToken, unit);
    }

    /**
     * Gets (or creates) a Unit according to a passed name token.
     * Arbitrary unit tokens are handled by {@link ArbitraryUnit}; compound unit tokens separate
     * simple unit tokens with "*" and "/" (e.g. "megabyte/day"); any other token is looked up
     * among the registered simple units.
     *
     * @throws IllegalArgumentException if the token is not a valid or recognized unit
     */
    Unit getUnit(String nameToken) throws IllegalArgumentException {
        assert Assertions.notEmptyOrNull(nameToken);

        Unit unit;
        // The arbitrary check runs first, so a token that also contains "*" or "/" is parsed as
        // arbitrary.
        if (ArbitraryUnit.isAribtraryUnitNameToken(nameToken)) {
            unit = ArbitraryUnit.createFromNameToken(nameToken);
        } else if (isCompoundUnitNameToken(nameToken)) {
            unit = createFromCompoundNameToken(nameToken);
        } else {
            unit = getSimpleUnit(nameToken);
        }

        // An unknown simple token yields null from getSimpleUnit and is reported here.
        if (unit == null) {
            throw new IllegalArgumentException("Unit '" + nameToken + "' is not a valid or recognized unit");
        }

        return unit;
    }

    private boolean isCompoundUnitNameToken(String token) {
        return token.indexOf(Unit.TOKEN_TIMES) != -1 ||
               token.indexOf(Unit.TOKEN_PER) != -1;
    }

    private Unit createFromCompoundNameToken(String nameToken) {
        // split at the first "/" into numerator and denominator; the factors
        // within each part are separated by "*". Denominator factors are inverted.
        String numerator;
        String denominator;

        // Every factor after the first "/" is in the denominator: "a/b/c" is a/(b*c).
        int slashIndex = nameToken.indexOf(Unit.TOKEN_PER);
        if (slashIndex == -1) {
            numerator = nameToken;
            denominator = "";
        } else {
            numerator = nameToken.substring(0, slashIndex);
            denominator = nameToken.substring(slashIndex + 1);
        }

        final ArrayList units = new ArrayList();
        // StringTokenizer skips empty tokens, so "/second" yields an empty numerator and just the
        // inverse of second.
        StringTokenizer tok = new StringTokenizer(numerator, Unit.TOKEN_TIMES);
        String token;
        Unit tokenUnit;
        while (tok.hasMoreTokens()) {
            token = tok.nextToken();
            // Numerator tokens contain neither "*" nor "/", so this resolves as a simple or
            // arbitrary unit.
            tokenUnit = Unit.getUnit(token); // recursive, but not for long
            tokenUnit.addToCompoundList(units);
        }

        tok = new StringTokenizer(denominator, Unit.TOKEN_TIMES + Unit.TOKEN_PER);
        while (tok.hasMoreTokens()) {
            token = tok.nextToken();
            tokenUnit = Unit.getUnit(token).getInverse();
            tokenUnit.addToCompoundList(units);
        }

        return createCompoundUnitFromList(units);
    }

    /**
     * Creates a Unit from a List of units, after simplifying the List.
     */
    Unit createCompoundUnitFromList(List list) {
        // Simplifying first lets cancelling pairs collapse before the result type is chosen.
        Unit.simplifyList(list); // make sure we're simplified before we do anything else!

        Unit result;
        switch (list.size()) {
            case 0:
                // For example, "byte/byte" cancels to nothing and becomes COUNT.
                result = Unit.COUNT; // all units cancelled out
                break;

            case 1:
                result = (Unit)list.get(0); // compound of 1 item
                break;

            default:
                result = new CompoundUnit(list);
                break;
        }

        return result;
    }

    AbstractSimpleUnit getSimpleUnit(String name) {
        return (AbstractSimpleUnit)mRegisteredSimpleUnits.get(name);
    }

    // (unmodifiable) list of Unit objects: this is ordered from least to greatest scale.
    // note that to ensure easy scaling, only units of the same BasicUnit can appear
    // in the same set!
    SortedSet getScaledSimpleUnits(BasicUnit baseUnit) {
        final SortedSet units = (SortedSet)mScaledSimpleUnits.get(baseUnit);

        // This is a read-only view, so units defined later still appear in it. A base unit with no
        // set gives null here, and unmodifiableSortedSet rejects null.
        return Collections.unmodifiableSortedSet(units);
    }

    Collection getDefinedBaseUnits() {
        return Collections.unmodifiableSet(mScaledSimpleUnits.keySet());
    }

    /**
     * Static holder for the factory instance, created on first use.
     */
    private static class SingletonInstance {
        public static final UnitFactory sInstance = new UnitFactory();
    }


}
