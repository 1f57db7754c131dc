/*
 * Unchecked exception carrying the config name and the target file, with the file's absolute path
 * as its message.
 */
package com.raldaro.common.config;

import java.io.File;

/**
 * Thrown when a configuration could not be written to its file.
 */
public class ConfigNotWritableException extends RuntimeException
{
    public ConfigNotWritableException(String name, File file)
    {
        // getMessage therefore shows where the write was attempted; the name is only reachable
        // through getName.
        super(file.getAbsolutePath());
        mName = name;
        mFile = file;
    }

    public String getName()
    {
        return mName;
    }

    public File getFile()
    {
        return mFile;
    }

    private final String mName;
    private final File mFile;

    private static final long serialVersionUID = 6944395148451366283L;
}
