package com.raldaro.common.unit;

import java.util.List;

/**
 * A unit that stands as one elementary factor of a {@link CompoundUnit}: simple units and their
 * inverses.
 */
public abstract class AbstractCompoundableUnit extends Unit {
    private static final long serialVersionUID = -6547015124106451465L;

    /**
     * The unit is its own single factor, so it carries no extra scale.
     */
    protected double addToCompoundList(List list) {
        list.add(this);
        return 1.0;
    }

    /**
     * Whether a compound unit may swap this factor for one of its scaled units.
     */
    protected boolean canScaleInCompound() {
        return true;
    }

    /**
     * Inverse factors form the denominator of a compound unit.
     */
    abstract boolean isInverse();
}
