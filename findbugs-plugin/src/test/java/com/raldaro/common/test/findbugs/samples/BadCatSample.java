package com.raldaro.common.test.findbugs.samples;

import com.raldaro.common.log.LogCategory;

/**
 * Flawed sample: its category is neither private nor final and names another class.
 */
public class BadCatSample {
    static LogCategory CAT = LogCategory.getInstance(MainSample.class);
}
