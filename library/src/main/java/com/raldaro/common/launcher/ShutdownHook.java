/*
 * Registers, at most once per JVM, a shutdown hook thread that runs the native shutdown routine. A
 * mutex guards the single hook thread, and a missing native method is only logged.
 */
package com.raldaro.common.launcher;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.ThreadUtil;

public final class ShutdownHook
{
  private static Thread sShutdownThread = null;
  private static final Object SHUTDOWN_HOOK_MUTEX = new Object();

  private static final LogCategory CAT = LogCategory.getInstance(ShutdownHook.class);

  public static void addShutdownHook()
  {
    synchronized (SHUTDOWN_HOOK_MUTEX)
    {
      // Repeated calls add nothing, since Runtime rejects registering the same hook thread twice.
      if (sShutdownThread == null) {
        sShutdownThread = ThreadUtil.createMainThread(new ShutdownRunner(), "Native shutdown hooks");

        Runtime.getRuntime().addShutdownHook(sShutdownThread);

        CAT.log("addedShutdownHook");
      }
    }
  }

  private static native void nativeShutdown();
  
  private static final class ShutdownRunner
    implements Runnable
  {
    public void run()
    {
      ShutdownHook.CAT.log("runningNativeShutdownHook");
      try {
        ShutdownHook.nativeShutdown();
      } catch (UnsatisfiedLinkError ule) {
        // Runs inside JVM shutdown, so the link error is logged rather than rethrown.
        ShutdownHook.CAT.log("shutdownHooksNotAvailable", ule);
      }
    }
  }

}
