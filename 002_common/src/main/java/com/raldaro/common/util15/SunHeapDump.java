package com.raldaro.common.util15;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.MBeanServer;

/**
 * Reflection-based functions to determine if Sun's HotspotDiagnostics MBean is available
 * and to create a heap dump, if so.
 */
public class SunHeapDump 
{
    private static final LogCategory CAT = LogCategory.getInstance(SunHeapDump.class);
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
    private static final Class<?> MXBEAN_CLASS;
    private static final String ERR_MSG = "Programmatic heap dumps are not available in this VM";
    
    /*
     * Cache the MXBean class
     */
    static
    {
        // Looked up by name so this class loads on JVMs without com.sun.management; null marks
        // dumps as unavailable.
        Class<?> beanclass = null;
            
        try
        {
            // Sun specific management classes
            beanclass = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
        }
        catch (Exception e)
        {
            CAT.ignoreException("MXBean used for heap dumps cannot be found, heap dumps not available", e);
            beanclass = null;
        }
        
        MXBEAN_CLASS = beanclass;
    }
    
    /**
     * return true if Sun's HotSpotDiagnostic MXBean class is available
     * 
     * @return true if Sun's heap dump MXBean class could be loaded in this JVM.  False if not.
     */
    public static boolean isHeapDumpPossible()
    {
        if ((MXBEAN_CLASS == null)) 
        {
            return false;
        }
        return true;
    }

    /**
     * Creates a heap dump in a hprof format.
     * 
     * @param  filename  base absolute file name to dump to. Advised suffix is .hprof.
     * @param  onlyLive  if true only live objects are dumped. If false all objects are dumped. 
     * 
     * @throws UnsupportedOperationException 
     *             if the current JVM does not support this functionality.
     * @throws IOException
     *             if the file already exists.
     */
    public static void dumpHeap(String filename, boolean onlyLive) throws IOException, UnsupportedOperationException
    {
        if ((MXBEAN_CLASS == null)) 
        {
            throw new UnsupportedOperationException(ERR_MSG 
                        + ": no HotSpotDiagnostic MXBean");
        }
        
        // A blank name is treated like null.
        if (filename == null || filename.trim().length() == 0)
        {
            throw new NullPointerException("Heap dump filename was null or empty");
        }
        
        // check to see if the file exists
        File file = new File(filename);
        // Only an existing regular file is rejected here; an existing directory of that name
        // passes this check.
        if (file.exists() && file.isFile())
        {
            throw new IOException("File " + file.getAbsolutePath() + " already exists. " +
                            "Heap dumps are not allowed to" +
                            " overwrite existing files");
        }
        
        // make sure the destination directory exists
        File parentDir = file.getParentFile();
        CommonFileUtil.mkdirsWithWarning(parentDir);

        // check to see if the dump bean is available
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        Object bean = null;
        try
        {
            // newPlatformMXBeanProxy throws IllegalArgumentException when no MXBean of that name
            // and interface is registered.
            bean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, MXBEAN_CLASS);
        }
        catch (IllegalArgumentException e) 
        {
            throw new UnsupportedOperationException(ERR_MSG
                            + ": Required MX bean not registered", e);
        }

        try 
        {
            // Looked up on the interface and invoked on the proxy, since the type is only known at
            // run time.
            Method dumper = MXBEAN_CLASS.getMethod("dumpHeap", 
                            new Class[] {String.class, boolean.class});
            
            CAT.debug(
                            "Attemting heap dump to '" + filename 
                            + "', live objects only=" + onlyLive);
            // onlyLive is boxed to Boolean here and unboxed by invoke for the boolean parameter.
            dumper.invoke(bean, new Object[] {filename, onlyLive});
        }
        catch (NoSuchMethodException e)
        {
            throw new UnsupportedOperationException(ERR_MSG + ": no dumpHeap method in MXBean", e);
        }
        catch (IllegalAccessException e)
        {
            throw new UnsupportedOperationException(ERR_MSG + ": cannot access dumpHeap method in MXBean", e);
        }
        catch (IllegalArgumentException e)
        {
            throw new UnsupportedOperationException(ERR_MSG + ": incorrect arguments to dumpHeap method in MXBean", e);
        }
        catch (InvocationTargetException e)
        {
            // Failures inside dumpHeap arrive wrapped here; its IOException is rethrown as is,
            // anything else is reported as UnsupportedOperationException.
            if (e.getCause() instanceof IOException)
            {
                throw (IOException) e.getCause();
            }
            throw new UnsupportedOperationException(ERR_MSG + ": could not invoke dumpHeap method in MXBean", e);
        }
    }
}
