package com.raldaro.common.test.findbugs.samples;

/**
 * Flawed sample: declares a main method.
 */
public class MainSample {
    public static void main(String[] args) {
    }
}
