package com.raldaro.common.util15;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Heap dumps through com.ibm.jvm.Dump, found by reflection so this class still loads on JVMs that
 * lack it.
 */
public class IBMHeapDump {

  private static final LogCategory CAT =
      LogCategory.getInstance(IBMHeapDump.class);

  private static final String HEAPDUMP_CLASS_NAME = "com.ibm.jvm.Dump";
  private static final String HEADPDUMP_METHOD_NAME = "HeapDump";

  /**
   * The explanatory string for the error message constructed when
   * heap dumps aren't available.
   */
  private static final String ERR_MSG =
      "Programmatic heap dumps are not available in this VM";

  private static final Class<?> HEAPDUMP_CLASS; // class used for dumps
  private static String sTempDir = System.getenv("IBM_HEAPDUMPDIR");

  static {
    Class<?> dumpClass = null;
    try {
      // Looked up once at class initialisation. Any failure leaves HEAPDUMP_CLASS null, which both
      // public methods check.
      dumpClass = Class.forName(HEAPDUMP_CLASS_NAME);
    } catch (Exception e) {
      CAT.ignoreException("Class used for heap dumps cannot be found, " +
          "heap dumps not available", e);
      dumpClass = null;
    }
    HEAPDUMP_CLASS = dumpClass;
  }

  /**
   * Determines whether heap dumps are possible on this machine.
   * @return True if heap dumps are possible, false if they aren't
   */
  public static boolean isHeapDumpPossible() {
    if (HEAPDUMP_CLASS == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Call this method to cause the JVM to dump its heap to disk.
   *
   * @param destDir directory in which to store the heap dump
   * @throws UnsupportedOperationException If dumps aren't possible
   * @throws IOException If there was a problem dumping the heap
   */
  public static void dumpHeap(String destDir) 
      throws UnsupportedOperationException, IOException {
    if (HEAPDUMP_CLASS == null) {
      throw new UnsupportedOperationException("IBM heap dumps are not " +
          "available on this machine: " + HEAPDUMP_CLASS_NAME + " class " +
          "not found");
    }
    File tempDir = null;
    // The temp directory is deleted only once the copy has finished, so a dump that could not be
    // copied stays on disk.
    boolean copied = false;

    try {
      // Load the correct method to trigger a heap dump
      Method dumper = HEAPDUMP_CLASS.getMethod(HEADPDUMP_METHOD_NAME);

      // The dump method takes no destination, so the dump has to be
      // copied manually

      // First, figure out where the heap dump will be created
      if (sTempDir != null) {
        tempDir = new File(sTempDir);
      } else {
        // With no sTempDir the dump is still taken, but it is neither copied nor deleted.
        CAT.log("noVMHeapDumpEnvVar", new Object[] {destDir});
      }

      // Attempt to call the dump function
      CAT.log("attemptingToDir",
          new Object[] {new File(destDir).getAbsolutePath()});
      CAT.debug("Attempting heap dump to temporary directory specified " +
              "by the IBM_HEAPDUMPDIR environment variable");
      // The dump method is static and takes no arguments, hence the null target.
      dumper.invoke(null);

      // If we made it here successfully, then the dump got made. Now comes the
      // tricky bit where we try to find where it was written, and copy it to
      // the final dest
      if (tempDir != null) {
        File[] tempFiles = tempDir.listFiles();
        // listFiles gives null for a missing or unreadable directory. That case and an empty
        // directory are only logged, not thrown.
        if (tempFiles == null || tempFiles.length <= 0) {
          CAT.log("couldNotFindHeapDumpFile",
              new Object[] {tempDir, destDir});
        } else {
          // Grab the first file in the directory and copy it. This is a filthy
          // hack assuming the file was just written and there are no others
          File tempFile = tempFiles[0];
          // The copy keeps the temp file's own name inside destDir.
          File destFile = new File(destDir, tempFile.getName());
          CAT.debug("Attempting to copy heap dump from " + tempFile + " to " +
              destFile);
          CAT.log("attemptingToFile",
              new Object[] {destFile.getAbsolutePath()});
          CommonFileUtil.copyFile(tempFile, destFile);
          copied = true;
        }
      }

    } catch (NoSuchMethodException nsme) {
      // Reflection failures become UnsupportedOperationException with the cause kept. An
      // IOException from the copy passes through unchanged.
      throw new UnsupportedOperationException(ERR_MSG +
          ": no " + HEADPDUMP_METHOD_NAME + " method in "
          + HEAPDUMP_CLASS_NAME, nsme);
    } catch (IllegalAccessException iae) {
      throw new UnsupportedOperationException(ERR_MSG +
          ": cannot access " + HEADPDUMP_METHOD_NAME + " method in "
          + HEAPDUMP_CLASS_NAME, iae);
    } catch (IllegalArgumentException ie) {
      throw new UnsupportedOperationException(ERR_MSG +
          ": incorrect arguments to " + HEADPDUMP_METHOD_NAME + " method in "
          + HEAPDUMP_CLASS_NAME, ie);
    } catch (InvocationTargetException ite) {
      throw new UnsupportedOperationException(ERR_MSG +
          ": could not invoke " + HEADPDUMP_METHOD_NAME + " method in "
          + HEAPDUMP_CLASS_NAME, ite);
    } finally {
      // If we copied the dump file off the temp dir, then delete the temp dir
      if (copied && tempDir != null) {
        // Deletes the whole temp directory, including any other files in it.
        CommonFileUtil.deleteDirectory(tempDir);
      }
    }
  }
}
