/*
 * Wraps the native calls that check, install and remove a Windows service and read the service's
 * command line. Each wrapper turns an UnsatisfiedLinkError into an IOException carrying the link
 * error as its cause. Callers therefore handle one exception type both when the native code is
 * missing and when the native call itself fails.
 */
package com.raldaro.common.launcher;

import java.io.IOException;

public class WindowsService
{
  public static boolean isServiceInstalled()
    throws IOException
  {
    try
    {
      return internalIsServiceInstalled();
    } catch (UnsatisfiedLinkError err) {
      IOException wrapper = new IOException("The native methods required to determine whether this has been installed as a service are not available");

      // Keeps the original link error as the cause, so the log shows which native method failed to
      // link.
      wrapper.initCause(err);
      throw wrapper;
    }
  }

  private static native boolean internalIsServiceInstalled()
    throws IOException;

  public static void installService(String pathToExe, String[] args)
    throws IOException
  {
    // Installs without an account, passing null for both the user and the password.
    installService(pathToExe, args, null, null);
  }

  public static void installService(String pathToExe, String[] args, String user, byte[] pass) throws IOException
  {
    try {
      // The password goes to native code as a byte array, unchanged.
      internalInstallService(pathToExe, args, user, pass);
    } catch (UnsatisfiedLinkError err) {
      IOException wrapper = new IOException("The native methods required to install this as a service are not available.");

      wrapper.initCause(err);
      throw wrapper;
    }
  }

  private static native void internalInstallService(String pathToExe, String[] args, String user, byte[] pass)
    throws IOException;

  public static void removeService(String[] args)
    throws IOException
  {
    try
    {
      // Like the other wrappers, a link failure becomes an IOException and native failures pass
      // through unchanged.
      internalRemoveService(args);
    } catch (UnsatisfiedLinkError err) {
      IOException wrapper = new IOException("The native methods required to remove this service are not available.");

      wrapper.initCause(err);
      throw wrapper;
    }
  }
  private static native void internalRemoveService(String[] args)
    throws IOException;

  public static String getCommandLine() throws IOException {
    try {
      return internalGetCommandLine();
    } catch (UnsatisfiedLinkError err) {
      IOException wrapper = new IOException("The native methods required to get the current service's command line are not available.");

      wrapper.initCause(err);
      throw wrapper;
    }
  }

  private static native String internalGetCommandLine()
    throws IOException;
}
