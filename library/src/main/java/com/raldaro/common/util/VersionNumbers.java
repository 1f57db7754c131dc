package com.raldaro.common.util;

/**
 * Handles comparing of version numbers.
 *
 * Example version numbers: 1.5, 2.5.1, 3.4.1.8
 */
// TODO: Handle alpha, beta, etc. appended to end of version numbers
// TODO: Handle string versions 
public final class VersionNumbers
{
    /**
     * Compares two version numbers (as strings) to determine which one is
     * bigger, smaller or equal. Only the portions of the two version numbers
     * that overlap are compared. If one version number contains extra version
     * digits that the other does not, they are ignored.
     * 
     * <p>Extra version digits are ignored. In other words, "2.5" is the same
     * as "2.5.1".
     * 
     * @throws NumberFormatException Improperly formatted version numbers.
     */
    public static int compare(String v1, String v2) throws NumberFormatException
    {
        // Extra trailing components are ignored, so "2.5" and "2.5.1" compare as 0.
        return compare(v1, v2, true);
    }
    
    /**
     * Compares two version numbers (as strings) to determine which one is
     * bigger, smaller or equal. If compareShortestLength is true then only
     * the portions of the two version numbers that overlap are compared. If
     * compareShortestLength is false then the shorter one is padded with
     * trailing zeros.
     * 
     * @throws NumberFormatException Improperly formatted version numbers.
     */
    public static int compare(String v1, String v2, boolean compareShortestLength) throws NumberFormatException
    {
        int[] sv1 = splitString(v1);
        int[] sv2 = splitString(v2);
        return compare(sv1, sv2, compareShortestLength);
    }
    
    /**
     * Compares two version numbers (as arrays) to determine which one is
     * bigger, smaller or equal. If compareShortestLength is true then only
     * the portions of the two version numbers that overlap are compared. If
     * compareShortestLength is false then the shorter one is padded with
     * trailing zeros.
     */
    public static int compare(int[] v1, int[] v2, boolean compareShortestLength)
    {
        int len;
        // Example with [2,5] and [2,5,1]: comparing the shortest length gives 0, while padding
        // makes it [2,5,0] and gives -1.
        if (compareShortestLength)
        {
            len = Math.min(v1.length, v2.length);
        }
        else
        {
            len = Math.max(v1.length, v2.length);
        }
        for (int i = 0; i < len; i++)
        {
            int n1 = 0;
            if (i < v1.length)
            {
                n1 = v1[i];
            }
            int n2 = 0;
            if (i < v2.length)
            {
                n2 = v2[i];
            }
            // The first differing component decides the result, and only -1, 0 or 1 is ever
            // returned.
            if (n1 < n2)
            {
                return -1;
            }
            else if (n1 > n2)
            {
                return 1;
            }
        }
        return 0;
    }
    
    /**
     * Splits a string into it's version components.
     * 
     * @param s The string to split (for example, "2.5.8").
     * @return Array of version components and numbers.
     * @throws NumberFormatException If the string does not match required version number format.
     */
    public static int[] splitString(String s) throws NumberFormatException
    {
        // The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
        // "2.5." gives [2,5]. "2..5" or "" produces an empty part, and parseInt throws
        // NumberFormatException for it. parseInt also accepts a sign, as in "-1".
        String[] parts = s.split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }
}
