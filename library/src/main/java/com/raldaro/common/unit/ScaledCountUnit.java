package com.raldaro.common.unit;

import java.util.Iterator;

/**
 * A power of ten of {@link Unit#COUNT} (thousand, millionth, ...). Its inverse is the count scale
 * with the opposite power, so thousand and thousandth cancel in a compound unit.
 */
public final class ScaledCountUnit extends ScaledUnit {
    private static final long serialVersionUID = 4714313945261857510L;

    private final transient int mPower;

    ScaledCountUnit(int power, String nameToken) {
        super(Unit.COUNT, Math.pow(10.0, power), nameToken);
        mPower = power;
    }

    public Unit getInverse() {
        for (Iterator i = getScaledUnits().iterator(); i.hasNext(); ) {
            Unit u = (Unit)i.next();
            if (u instanceof ScaledCountUnit && ((ScaledCountUnit)u).mPower == -mPower) {
                return u;
            }
        }
        return super.getInverse();
    }
}
