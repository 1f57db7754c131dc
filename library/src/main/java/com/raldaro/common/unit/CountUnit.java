package com.raldaro.common.unit;

/**
 * The unit of counting. Multiplying or dividing by a count changes nothing, so it is its own
 * inverse.
 */
public final class CountUnit extends BasicUnit {
    private static final long serialVersionUID = 7599407860632719581L;

    CountUnit() {
        super("count");
    }

    public Unit getInverse() {
        return this;
    }
}
