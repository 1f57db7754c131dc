package com.raldaro.common.util;

/**
 * Compile-time debug switch.
 */
public final class Debug
{
    /** Enables the checks of {@link ParamChecker}. */
    public static final boolean DEBUG = false;

    private Debug()
    {
    }
}
