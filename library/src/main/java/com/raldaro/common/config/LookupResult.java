package com.raldaro.common.config;

import java.io.InputStream;

/**
 * A file found by a ConfigLookupMethod: its open stream and its last modified time.
 */
public class LookupResult
{
    public LookupResult(InputStream stream, long lastModified)
    {
        mStream = stream;
        mLastModified = lastModified;
    }

    public InputStream getStream()
    {
        return mStream;
    }

    public long getLastModified()
    {
        return mLastModified;
    }

    private final InputStream mStream;
    private final long mLastModified;
}
