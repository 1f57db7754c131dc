/*
 * Builds the argument list for a separate restarter process from the native restart arguments and
 * then launches that process. The public overloads all pass through to the three-argument
 * restartAtExit, where null or empty values keep the native entries. Indices 0 and 2 hold the
 * restarter and executable, and everything after index 2 can be replaced. The launch runs through
 * a RestartHook instance, preferring the launcher15 RestartHook15 class when it loads.
 * getRestartParameters and getRestarter read the same native array but throw IOException when it
 * is absent.
 */
package com.raldaro.common.launcher;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.ProcessExec;
import com.raldaro.common.util.SysInfo;
import com.raldaro.common.util.ThreadUtil;

import java.io.IOException;

public class RestartHook
{
  private static final LogCategory CAT = LogCategory.getInstance(RestartHook.class);

  public static boolean restartAtExit()
    throws UnsatisfiedLinkError
  {
    return restartAtExit(null, null);
  }

  public static boolean restartAtExit(String executable) throws UnsatisfiedLinkError
  {
    return restartAtExit(executable, null);
  }

  public static boolean restartAtExit(String[] replacementArgs) throws UnsatisfiedLinkError
  {
    return restartAtExit(null, replacementArgs);
  }

  public static boolean restartAtExit(String executable, String[] replacementArgs) throws UnsatisfiedLinkError
  {
    return restartAtExit(null, executable, replacementArgs);
  }

  public static boolean restartAtExit(String restarter, String executable, String[] replacementArgs) throws UnsatisfiedLinkError
  {
    String[] args = null;
    try
    {
      args = getRestartArgs();
    }
    catch (IOException ioe)
    {
      // Both a native IOException and a null array below make the call return false instead of
      // throwing.
      CAT.log("noArgsAvailable", ioe);
      return false;
    }

    if (args == null)
    {
      CAT.log("noArgsAvailable");
      return false;
    }

    // The first three restart arguments are fixed: the restarter at 0 and the executable at 2.
    if ((restarter != null) && (restarter.length() > 0))
    {
      // An empty string is treated like null and keeps the native value.
      args[0] = restarter;
    }
    if ((executable != null) && (executable.length() > 0))
    {
      args[2] = executable;
    }
    if (replacementArgs != null)
    {
      // The native array must have at least three entries, or the copy throws. For example, native
      // [r, x, e, a, b] with replacementArgs [c] gives [r, x, e, c]; index 1 is always kept, and
      // an empty replacement array drops every trailing argument.
      String[] newArgs = new String[replacementArgs.length + 3];
      System.arraycopy(args, 0, newArgs, 0, 3);
      System.arraycopy(replacementArgs, 0, newArgs, 3, replacementArgs.length);

      args = newArgs;
    }
    // The hook is looked up by reflection again on every call.
    return getRestartHook().restart(args);
  }

  /**
   * The restarter of launcher15 where that class loads, else this one.
   */
  private static RestartHook getRestartHook()
  {
    try
    {
      // A missing class or one that is not a RestartHook, which fails the cast with
      // ClassCastException, both land in the catch and fall back to this class.
      return (RestartHook) Class.forName("com.raldaro.common.launcher15.RestartHook15").getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      CAT.ignoreException("RestartHook15 is not available, using RestartHook", e);
      return new RestartHook();
    }
  }

  /**
   * Runs the restarter given by args, waiting for it outside Windows.
   */
  protected boolean restart(String[] args)
  {
    ProcessExec process = new ProcessExec("Application Restarter", args, false);
    Thread runner = ThreadUtil.createMainThread(process, "Application Restarter");
    // A daemon thread, so the runner does not keep the JVM alive on its own.
    runner.setDaemon(true);
    CAT.log("startingRestarter", new String[] { process.getArgsAsText() });
    runner.start();
    try {
      // Waits only until the fork has been attempted; isStarted then tells a failed fork apart
      // from a successful one.
      process.waitForStart();
    } catch (InterruptedException e) {
      CAT.log("couldNotWaitForRestarter", e);
      return false;
    }

    if (!process.isStarted()) {
      CAT.log("couldNotForkRestarter");
      return false;
    }

    // On Windows, success is reported as soon as the restarter starts; elsewhere the method also
    // waits for its exit code.
    if (!SysInfo.isWindows()) {
      int result = -1;
      try
      {
        result = process.waitFor();
      } catch (InterruptedException e) {
        CAT.log("couldNotWaitForRestarter", e);
        return false;
      }
      if (result != 0) {
        // A non-zero exit code is logged as text and counts as a failed restart.
        CAT.log("badExitCode", new Object[] { Integer.toString(result) });

        return false;
      }
    }
    CAT.log("restartedLaunched");
    return true;
  }

  public static String[] getRestartParameters() throws IOException
  {
    String[] restartArgs = getRequiredRestartArgs();
    // Drops the restarter, index 1 and the executable, so five native entries yield two
    // parameters; fewer than three entries makes the array size negative and throws.
    String[] restartParameters = new String[restartArgs.length - 3];
    System.arraycopy(restartArgs, 3, restartParameters, 0, restartParameters.length);
    return restartParameters;
  }

  public static String getRestarter()
    throws IOException
  {
    return getRequiredRestartArgs()[0];
  }

  private static String[] getRequiredRestartArgs() throws IOException
  {
    String[] restartArgs = getRestartArgs();
    if (restartArgs == null)
    {
      // Unlike restartAtExit, which returns false, this turns a missing array into an exception.
      throw new IOException("No restart arguments available");
    }
    return restartArgs;
  }

  private static native String[] getRestartArgs()
    throws IOException;

}
