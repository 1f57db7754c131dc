package com.raldaro.common.util15;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection to programatically invoke IBM JVM specific calls.
 */
public class IBMHeapDump
{
    private static final LogCategory CAT = LogCategory.getInstance(IBMHeapDump.class);
    private static final String HEAPDUMP_CLASS_NAME = "com.ibm.jvm.Dump";
    private static final String HEADPDUMP_METHOD_NAME = "HeapDump";
    private static final String ERR_MSG = "Programmatic heap dumps are not available in this VM";
    private static final Class<?> HEAPDUMP_CLASS;
    private static String sTempDir = System.getenv("IBM_HEAPDUMPDIR");

    /*
     * Cache the IBM Dump class
     */
    static {
        // Looked up once. If the class is absent, every later call sees null and dumps are
        // reported as unavailable.
        Class<?> dumpClass = null;

        try {
            // JVM specific Dump class
            dumpClass = Class.forName(HEAPDUMP_CLASS_NAME);
        }
        catch (Exception e) {
            CAT.ignoreException("Class used for heap dumps cannot be found, heap dumps not available", e);
            dumpClass = null;
        }

        HEAPDUMP_CLASS = dumpClass;
    }

    /**
     * return true if the IBM Dump class is available in this JVM
     * 
     * @return true if the IBM Dump class could be loaded.  False if not.
     */
    public static boolean isHeapDumpPossible()
    {
        if (HEAPDUMP_CLASS == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Creates a heap dump.
     * Note: the IBM heap dump is written to a temporary directory; if that
     * directory is known, the dump is copied from there to the destination
     * directory and the temporary directory is deleted.
     * 
     * @param  destDir Destination directory of the heap dump.
     * 
     * @throws UnsupportedOperationException
     *             if the current JVM does not support this functionality.
     * @throws IOException
     *             if the heap dump cannot be copied to the destination.
     */
    public static void dumpHeap(String destDir) throws UnsupportedOperationException, IOException
    {
        if (HEAPDUMP_CLASS == null)
        {
            throw new UnsupportedOperationException(
                            "IBM heap dumps are not available on this machine: com.ibm.jvm.Dump class not found");
        }

        File tempDir = null;
        boolean copied = false;
        try
        {
            // fetch the dump method
            Method dumper = HEAPDUMP_CLASS.getMethod(HEADPDUMP_METHOD_NAME);

            // Without a temporary directory, the dump is still taken but left wherever the JVM
            // wrote it; nothing is copied or deleted.
            if (sTempDir != null)
            {
                tempDir = new File(sTempDir);
            }
            else
            {
                // The temporary directory is unknown and yet the user wanted
                // a heap dump, just throw a log message and let it go
                CAT.log("noVMHeapDumpEnvVar",
                          new Object[] {destDir});
            }

            // invoke dump method
            CAT.debug("Attempting heap dump to temporary directory specified by the IBM_HEAPDUMPDIR environment variable");
            // A static, no-argument method, so the target is null.
            dumper.invoke(null);
            
            // copy it to our dump dir and delete it
            if (tempDir != null)
            {
                CAT.log("createdHeapDump", new Object[] {sTempDir});
                File[] tempFiles = tempDir.listFiles();
                
                if (tempFiles != null && tempFiles.length > 0) {
                    // Only the first listed file is copied, and listFiles gives no ordering
                    // guarantee, so the temporary directory should hold only the dump.
                    File tempFile = tempFiles[0];
                    File destFile = new File(destDir, tempFile.getName());
                    CAT.debug("Attempting top copy heap dump from " + tempFile + " to " + destFile);
                    CommonFileUtil.copyFile(tempFile, destFile);
                    copied = true;
                }
                else
                {
                    CAT.log("couldNotFindHeapDumpFile", new Object[] {tempDir, destDir});
                }
            }
        }
        catch (NoSuchMethodException e)
        {
            // All reflection failures surface as UnsupportedOperationException; IOException comes
            // only from copying.
            throw new UnsupportedOperationException(
                            ERR_MSG + ": no " + HEADPDUMP_METHOD_NAME + " method in " + HEAPDUMP_CLASS_NAME, e);
        }
        catch (IllegalAccessException e)
        {
            throw new UnsupportedOperationException(
                            ERR_MSG + ": cannot access " + HEADPDUMP_METHOD_NAME + " method in " + HEAPDUMP_CLASS_NAME, e);
        }
        catch (IllegalArgumentException e)
        {
            throw new UnsupportedOperationException(
                            ERR_MSG + ": incorrect arguments to " + HEADPDUMP_METHOD_NAME + " method in "
                                            + HEAPDUMP_CLASS_NAME,
                            e);
        }
        catch (InvocationTargetException e)
        {
            throw new UnsupportedOperationException(
                            ERR_MSG + ": could not invoke " + HEADPDUMP_METHOD_NAME + " method in " + HEAPDUMP_CLASS_NAME, e);
        } finally {
            // The temporary directory is removed only after a successful copy, so a failed copy
            // leaves the dump in place.
            if (copied && tempDir != null)
            {
                CommonFileUtil.deleteDirectory(tempDir);
            }
        }
    }
}
