/*
 * Represents a unit defined as a multiple of another simple unit, flattened onto that unit's basic
 * type. The constructor multiplies the source unit's scale by the factor, and lookups of scaled
 * units go through the base unit.
 */
package com.raldaro.common.unit;

import java.util.SortedSet;

/**
 * Represents scaling of any {@link BasicUnit} type.
 */
public class ScaledUnit extends AbstractSimpleUnit {
    private static final long serialVersionUID = -3704097148200516895L;

    private final transient BasicUnit mUnitType;
    private final transient double mScale;

    ScaledUnit(AbstractSimpleUnit basedOnUnit, double scale, String nameToken) {
        super(nameToken);

        assert scale > 0.0;

        mUnitType = basedOnUnit.getBasicUnitType();
        // Chained scales compound, e.g. HOUR = MINUTE's 60 × 60 = 3600 seconds.
        mScale = basedOnUnit.getScale() * scale;
    }

    protected BasicUnit getBasicUnitType() {
        return mUnitType;
    }

    public double getScale() {
        return mScale;
    }

    public SortedSet getScaledUnits() {
        return getBaseUnit().getScaledUnits();
    }

    public int hashCode() {
        return super.hashCode() ^ mUnitType.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ScaledUnit)) {
            return false;
        }
        ScaledUnit u = (ScaledUnit)obj;

        // Scales are compared by ratio within 1e-7, so a scale reached through different chains of
        // floating-point products still matches.
        return super.equals(obj) && mUnitType.equals(u.mUnitType) &&
               Math.abs((mScale / u.mScale) - 1.0) < 0.0000001;
    }

}
