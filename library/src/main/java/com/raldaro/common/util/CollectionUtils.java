package com.raldaro.common.util;

import java.util.ArrayList;

/**
 * Factory methods that let the compiler infer collection type arguments.
 */
public final class CollectionUtils
{
    private CollectionUtils()
    {
    }

    public static <E> ArrayList<E> newArrayList()
    {
        return new ArrayList<E>();
    }
}
