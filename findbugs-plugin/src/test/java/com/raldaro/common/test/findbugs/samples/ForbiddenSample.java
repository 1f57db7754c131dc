package com.raldaro.common.test.findbugs.samples;

/**
 * Flawed sample: a public static field that is not final, a call to System.exit and a reference
 * to a sun.* class.
 */
public class ForbiddenSample {
    public static int sCount;

    public void stop() {
        System.exit(1);
    }

    public Class<?> internal() {
        return sun.misc.Signal.class;
    }
}
