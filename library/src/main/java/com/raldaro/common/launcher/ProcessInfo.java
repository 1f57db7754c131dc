/*
 * Reports details of the running process that only native code can supply, such as the launcher,
 * state location, name, system ID, pid, title, OS architecture and VM options, through public
 * static wrappers around private native methods. Each wrapper catches UnsatisfiedLinkError when
 * the native methods are not registered, logs it under the shared key
 * "nativeMethodsNotRegistered", and returns a fallback: null for strings, -1 for the pid, an empty
 * array for option lists, false for isLauncherRunning, and nothing for the void calls. The
 * running-mode flags and a name-to-value environment map are static state; in this class the map
 * is written only by addNativeEnvVar.
 */
package com.raldaro.common.launcher;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.PlatformName;

import java.util.HashMap;
import java.util.Map;

public class ProcessInfo
{
  private static final LogCategory CAT = LogCategory.getInstance(ProcessInfo.class);
  private static boolean sIsRunningInLauncher = false;
  private static boolean sIsRunningAsService = false;
  private static boolean sIsRunningAsDaemon = false;
  private static boolean sIsRunningAsRoot = false;

  /**
   * Holds environment entries as name to value; callers never receive this map itself, because
   * getEnvironment hands out a copy.
   */
  private static final Map sNativeEnvironment = new HashMap(1);

  private static String sUname = null;
  
  public static String getUname()
  {
    return sUname;
  }
  
  public static Map getEnvironment() {
    // A fresh copy on each call, so callers cannot change the shared map, and entries added later
    // do not show up in a copy taken earlier.
    return new HashMap(sNativeEnvironment);
  }
  
  // Adds a NAME=VALUE entry to the native environment; an entry without '=' gets an empty value.
  private static void addNativeEnvVar(String env) {
    String value;
    String name;
    
    // Splits at the first '=' only, so "A=b=c" gives name "A" and value "b=c", and "=x" gives an
    // empty name.
    int index = env.indexOf("=");
    if (index == -1)
    {
      name = env;
      value = "";
    } else {
      name = env.substring(0, index);
      value = env.substring(index + 1);
    }
    // A repeated name replaces the earlier value, so the last entry for a name wins.
    sNativeEnvironment.put(name, value);
  }

  public static boolean isRunningInLauncher()
  {
    return sIsRunningInLauncher;
  }

  public static boolean isRunningAsService() {
    return sIsRunningAsService;
  }

  public static boolean isRunninAsDaemon() {
    return sIsRunningAsDaemon;
  }

  public static String getLauncher() {
    try {
      return internalGetLauncher();
    } catch (UnsatisfiedLinkError ule) {
      // When the native method is not linked, the error is logged and the method falls through to
      // the null return below.
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }return null;
  }

  private static native String internalGetLauncher();

  public static String getStateLocation() {
    try {
      return internalGetStateLocation();
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }return null;
  }

  private static native String internalGetStateLocation();

  public static String getName() {
    try {
      return internalGetName();
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }return null;
  }

  private static native String internalGetName();

  public static String getSystemID() {
    try {
      return internalGetSystemID();
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }return null;
  }

  private static native String internalGetSystemID();

  public static long getPid() {
    try {
      return internalGetPid();
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }return -1L;
  }

  private static native long internalGetPid();

  public static String getProcessTitle() {
    try {
      return internalGetProcessTitle();
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }return null;
  }

  private static native String internalGetProcessTitle();

  public static void setProcessTitle(String title) {
    try {
      internalSetProcessTitle(title);
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }
  }

  private static native void internalSetProcessTitle(String title);

  public static String getOsArch()
  {
    try {
      // The raw native architecture string is normalized by PlatformName.getArchName; if the
      // native call fails, that method is never reached and null is returned.
      return PlatformName.getArchName(internalGetOsArch());
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }return null;
  }

  private static native String internalGetOsArch();

  public static String[] getVMOptions() {
    try {
      return internalGetVmOptions();
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }return new String[0];
  }

  private static native String[] internalGetVmOptions();

  public static String[] getUserVMOptions() {
    try {
      return internalGetUserVmOptions();
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }return new String[0];
  }

  private static native String[] internalGetUserVmOptions();

  public static boolean isRoot() {
    return sIsRunningAsRoot;
  }

  public static boolean isLauncherRunning(String name, String state_location)
  {
    // The null checks run before the native call, so they throw even when the native methods are
    // missing.
    if (name == null) {
      throw new NullPointerException("The application name cannot be null");
    }
    if (state_location == null) {
      throw new NullPointerException("The application state directory cannot be null");
    }
    try {
      return internalIsLauncherRunning(name, state_location);
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }return false;
  }

  private static native boolean internalIsLauncherRunning(String name, String stateLocation);

  public static void loggingShutDown(String absolutePath, int loglevel) {
    try {
      internalLoggingShutDown(absolutePath, loglevel);
    } catch (UnsatisfiedLinkError ule) {
      CAT.logOnce("nativeMethodsNotRegistered", ule);
    }
  }

  private static native void internalLoggingShutDown(String absolutePath, int loglevel);

}
