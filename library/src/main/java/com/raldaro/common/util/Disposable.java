package com.raldaro.common.util;

/**
 * An object that holds resources to release when it is no longer needed.
 */
public interface Disposable
{
    /**
     * Releases the resources held by this object.
     */
    void dispose();
}
