package com.raldaro.common.unit;

import java.util.SortedSet;

/**
 * A base unit of its own type (e.g. byte, second), with a scale of 1. Its scaled units are
 * those registered under it in the {@link UnitFactory}.
 */
public class BasicUnit extends AbstractSimpleUnit {
    private static final long serialVersionUID = -6132601841069601945L;

    BasicUnit(String nameToken) {
        super(nameToken);
    }

    protected BasicUnit getBasicUnitType() {
        return this;
    }

    public double getScale() {
        return 1.0;
    }

    public SortedSet getScaledUnits() {
        return UnitFactory.getInstance().getScaledSimpleUnits(this);
    }
}
