package com.raldaro.common.test.findbugs.samples;

import com.raldaro.common.log.LogCategory;

/**
 * Flawed sample: logs a key its LogResources lacks, which holds a key no call uses.
 */
public class LogSample {
    private static final LogCategory CAT = LogCategory.getInstance(LogSample.class);

    public void run() {
        CAT.log("missing");
    }
}
