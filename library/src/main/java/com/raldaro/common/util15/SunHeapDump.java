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
 * Programmatic heap dumps for Sun JVMs through the HotSpotDiagnosticMXBean.
 */
public class SunHeapDump {
  private static final LogCategory CAT =
      LogCategory.getInstance(SunHeapDump.class);

  private static final String HOTSPOT_BEAN_NAME =
      "com.sun.management:type=HotSpotDiagnostic";

  private static final Class<?> MXBEAN_CLASS;  // Sun class to perform dumps
      
  /**
   * The explanatory string for the error message constructed when
   * heap dumps aren't available.
   */
  private static final String ERR_MSG =
      "Programmatic heap dumps are not available in this VM";

  static {
    Class<?> beanclass;
    try {
      // Loaded by name so this class loads on JVMs without com.sun.management. A null result marks
      // dumps as unavailable.
      beanclass = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
    } catch (Exception e) {
      CAT.ignoreException("MXBean used for heap dumps cannot be found, " +
          "heap dumps not available", e);
      beanclass = null;
    }
    MXBEAN_CLASS = beanclass;
  }

  /**
   * Determines whether heap dumps are possible on this machine.
   * @return True if heap dumps are possible, false if they aren't
   */
  public static boolean isHeapDumpPossible() {
    if (MXBEAN_CLASS == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Call this method to cause the JVM to dump its heap to disk. Unlike with
   * the IBM JVM, we can dump directly to the correct file with Sun JVMs.
   *
   * @param filename The file into which to dump the heap
   * @param onlyLive If true, just dump the LIVE objects - basically collapse
   *          the heap before dumping, to remove unreachable objects
   * @throws UnsupportedOperationException If dumps aren't possible
   * @throws IOException If there was a problem dumping the heap
   */
  public static void dumpHeap(String filename, boolean onlyLive)
      throws IOException, UnsupportedOperationException {
    if (MXBEAN_CLASS == null) {
      throw new UnsupportedOperationException(ERR_MSG + ": no "
          + "HotSpotDiagnostic MXBean");
    }

    // A blank name is rejected before any file or directory is touched.
    if (filename == null || filename.trim().length() == 0) {
      throw new NullPointerException("Heap dump filename was null or empty");
    }

    // Heap dumps are never written over existing files
    File file = new File(filename);
    // Only an existing regular file blocks the dump. A directory with that name passes this check.
    if (file.exists() && file.isFile()) {
      throw new IOException("File " + file.getAbsolutePath() +
         " already exists. Heap dumps are not allowed to" +
         " overwrite existing files");
    }

    // Make sure the requested directory exists
    File parentDir = file.getParentFile();
    if (parentDir != null) {
      // A bare file name has no parent and resolves against the working directory, so nothing is
      // created.
      CommonFileUtil.mkdirsWithWarning(parentDir);
    }
    
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    Object bean = null;
    try {
      // Throws IllegalArgumentException when the HotSpotDiagnostic bean is not registered or does
      // not fit the interface.
      bean = ManagementFactory.newPlatformMXBeanProxy(server,
          HOTSPOT_BEAN_NAME, MXBEAN_CLASS);
    } catch (IllegalArgumentException e) {
      throw new UnsupportedOperationException(ERR_MSG +
          ": Required MX bean not registered", e);
    }

    // Reflection failures are reported as unsupported operations
    try {
      Method dumper = MXBEAN_CLASS.getMethod("dumpHeap",
          new Class[] {String.class, boolean.class});
      // onlyLive is boxed here and unboxed by reflection for the boolean parameter.
      Object[] args = new Object[] {filename, onlyLive};
      CAT.log("attemptingToFile",
          new Object[] {file.getAbsolutePath(), String.valueOf(onlyLive)});
      // An IOException raised by the dump reaches this code wrapped in InvocationTargetException,
      // and is thrown unwrapped.
      dumper.invoke(bean, args);
    } catch (NoSuchMethodException e) {
      throw new UnsupportedOperationException(ERR_MSG +
          ": no dumpHeap method in MXBean", e);
    } catch (IllegalAccessException e) {
      throw new UnsupportedOperationException(ERR_MSG +
          ": cannot access dumpHeap method in MXBean", e);
    } catch (IllegalArgumentException e) {
      throw new UnsupportedOperationException(ERR_MSG +
          ": incorrect arguments to dumpHeap method in MXBean", e);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw new UnsupportedOperationException(ERR_MSG +
          ": could not invoke dumpHeap method in MXBean", e);
    }
  }
}
