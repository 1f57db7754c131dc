/*
 * Resolves config file names against one root directory and opens the matching file. Names that
 * normalize to a location outside the root, files that do not exist, and files the security
 * manager forbids checking all yield null, so a caller can move on to its next lookup method. A
 * found file is returned as an open stream together with its last-modified time.
 */
package com.raldaro.common.config;

import com.raldaro.common.log.LogCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileLookupMethod implements ConfigLookupMethod
{
    public FileLookupMethod(File rootDirectory)
    {
        // Normalizing the absolute URI removes "." and ".." segments, so the stored root is in the
        // same form as the files compared against it.
        mRootDirectory = new File(rootDirectory.getAbsoluteFile().toURI().normalize());
    }

    public String getName()
    {
        return mRootDirectory.getPath();
    }

    public LookupResult lookup(String fileName) throws IOException
    {
        // With root "/etc/app", the name "../other/x.config" normalizes to "/etc/other/x.config",
        // which fails the check below.
        File file = new File(new File(mRootDirectory, fileName).getAbsoluteFile().toURI().normalize());
        if (!isFileBelowRoot(file))
        {
            CAT.log("nameResolvesAboveRoot", new Object[] {fileName, file});
            return null;
        }
        CAT.debug("Checking if config file exists: " + file);
        try
        {
            if (!file.exists())
            {
                return null;
            }
        }
        catch (SecurityException e)
        {
            CAT.log("securityError", new Object[] {file, e.getLocalizedMessage()}, e);
            return null;
        }
        // The stream is opened only after the existence check; an IOException from opening it goes
        // to the caller.
        return new LookupResult(new FileInputStream(file), file.lastModified());
    }

    /**
     * Walks up the parents of file and is true only when some ancestor equals the root. The root
     * itself is not "below" it, because the walk starts at the parent.
     */
    private boolean isFileBelowRoot(File file)
    {
        do
        {
            file = file.getParentFile();
            if (file != null && file.equals(mRootDirectory))
            {
                return true;
            }
        }
        while (file != null);
        return false;
    }

    private static final LogCategory CAT = LogCategory.getInstance(FileLookupMethod.cachedFileLookupMethodClass == null ? (FileLookupMethod.cachedFileLookupMethodClass = loadClass("com.raldaro.common.config.FileLookupMethod")) : FileLookupMethod.cachedFileLookupMethodClass);

    private File mRootDirectory;

    static Class cachedFileLookupMethodClass;

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
