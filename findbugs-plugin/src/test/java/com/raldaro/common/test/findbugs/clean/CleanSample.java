/*
 * Holds a name and logs one fixed key with a boxed argument; equals and hashCode both use only the
 * name, so equal instances always hash alike.
 */
package com.raldaro.common.test.findbugs.clean;

import com.raldaro.common.log.LogCategory;

/**
 * Clean sample: breaks none of the plug-in's rules.
 */
public final class CleanSample {
    /**
     * Private, final and built for this class itself.
     */
    private static final LogCategory CAT = LogCategory.getInstance(CleanSample.class);
    private final String mName;

    public CleanSample(String name) {
        mName = name;
    }

    public void run() {
        CAT.log("started", Long.valueOf(42L));
    }

    public boolean equals(Object o) {
        return o instanceof CleanSample && mName.equals(((CleanSample) o).mName);
    }

    public int hashCode() {
        return mName.hashCode();
    }

    public String toString() {
        return "CleanSample " + mName;
    }
}
