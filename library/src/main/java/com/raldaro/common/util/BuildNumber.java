package com.raldaro.common.util;

/**
 * Stores the release build number.
 */
public final class BuildNumber {
   /**
    * A compile-time constant: referencing classes inline it, so recompile them after a change.
    */
   public static final String BUILD_NUMBER = "5.6.10-201308061701-307420-62";
}
