/*
 * Unchecked exception carrying the config name and its file, raised when a configuration produced
 * a null Config.
 */
package com.raldaro.common.config;

import java.io.File;

/**
 * Thrown when a configuration resulted in a null Config.
 */
public class NullConfigException extends RuntimeException
{
    public NullConfigException(String name, File file)
    {
        // The message is only the name; the file, which may be reported separately, is reachable
        // through getFile.
        super(name);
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

    private static final long serialVersionUID = 6944395148451368283L;
}
