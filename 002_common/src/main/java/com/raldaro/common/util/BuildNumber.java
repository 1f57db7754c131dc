package com.raldaro.common.util;

/** Defines a build number for a particular release.
 * Because of the way Java compiles constants (using byte code
 * values rather than a reference), it is usually necessary to
 * do a full build to ensure that constants are up to date.
 */
public final class BuildNumber
{
  /** Internal build number assigned by build. */
  public static final String BUILD_NUMBER = "560-20110609-1548";
}
