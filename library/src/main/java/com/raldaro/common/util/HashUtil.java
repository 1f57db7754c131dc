package com.raldaro.common.util;

import java.util.Arrays;

/**
 * Hash code helpers.
 */
public final class HashUtil
{
    private HashUtil()
    {
    }

    /**
     * @return the hash code of the value as {@link Double#hashCode()} computes it
     */
    public static int hashDouble(double value)
    {
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * @return a hash code of the elements, equal for arrays with equal elements
     */
    public static int hashArray(Object[] array)
    {
        return Arrays.hashCode(array);
    }
}
