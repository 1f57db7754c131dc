package com.raldaro.common.test.findbugs.samples;

/**
 * Flawed sample: overrides equals without hashCode.
 */
public class HashSample {
    public boolean equals(Object o) {
        return o == this;
    }
}
