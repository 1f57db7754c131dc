package com.raldaro.common.util;

/**
 * Checks written for use in <code>assert</code> statements: each returns true when the check
 * holds.
 */
public final class Assertions
{
    private Assertions()
    {
    }

    /**
     * @return true if the text is neither null nor empty
     */
    public static boolean notEmptyOrNull(String text)
    {
        return text != null && text.length() > 0;
    }

    /**
     * @return true if both are null or the first equals the second
     */
    public static boolean equals(Object o1, Object o2)
    {
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}
