/*
 * Defines octal UNIX permission modes; the secure ones give group and others no access.
 */
package com.raldaro.common.util;

/**
 * Permissions symbols.
 */

public class FilePermissions
{
    /**
     * 0644 lets the owner read and write, while group and others only read.
     */
    public static final int REGULAR_FILE        = 0644;
    public static final int REGULAR_DIRECTORY   = 0755;

    public static final int SECURE_FILE         = 0600;
    public static final int SECURE_DIRECTORY    = 0700;
}
