package com.raldaro.common.util;

/**
 * A range between two versions.
 */
public class VersionRange
{
    /**
     * Open-ended sentinel, recognised by identity in the constructor. Any version whose first
     * component is below Integer.MAX_VALUE compares as smaller than it.
     */
    private static final int INFINITY[] = new int[] { Integer.MAX_VALUE };
    private final int[] mStart;
    private final int[] mEnd;
    private final boolean mInclusive;
    
    /**
     * Constructs a version range.
     * 
     * @param start The starting version number of the range.
     * @param end The ending version number of the range.
     * @param inclusive If true, then the end version is included as part of the range.
     * @throws IllegalArgumentException If start is greater than end.
     */
    public VersionRange(int[] start, int[] end, boolean inclusive) throws IllegalArgumentException
    {
        // Null arguments throw NullPointerException, not the declared IllegalArgumentException.
        if (start == null)
        {
            throw new NullPointerException("start must not be null");
        }
        if (end == null)
        {
            throw new NullPointerException("end must not be null");
        }
        // Comparison pads with zeros, so "2.5" to "2.5.0" is accepted, and start equal to end is
        // allowed.
        if (VersionNumbers.compare(start, end, false) > 0)
        {
            throw new IllegalArgumentException("start version must be <= end version");
        }

        // The arrays are copied so that later changes to the caller's arrays cannot alter the
        // range.
        mStart = new int[start.length];
        System.arraycopy(start, 0, mStart, 0, mStart.length);
        // Only the INFINITY array itself skips the copy. An equal array passed in by a caller is
        // copied like any other.
        if (end != INFINITY)
        {
            mEnd = new int[end.length];
            System.arraycopy(end, 0, mEnd, 0, mEnd.length);
        }
        else
        {
            mEnd = INFINITY;
        }
        mInclusive = inclusive;
    }
        
    /**
     * Constructs a version range with a starting version and an open
     * ending version.
     * 
     * @param start The starting version for the range.
     */
    public VersionRange(int[] start)
    {
        // The end is inclusive here, so a version of exactly [Integer.MAX_VALUE] is also
        // contained.
        this(start, INFINITY, true);
    }
    
    /**
     * Constructs a version range.
     * 
     * @param start The starting version number of the range.
     * @param end The ending version number of the range.
     * @param inclusive If true, then the end version is included as part of the range.
     * @throws IllegalArgumentException If start is greater than end.
     * @throws NumberFormatException If start or end are in an invalid format.
     */
    public VersionRange(String start, String end, boolean inclusive) throws IllegalArgumentException
    {
        this(VersionNumbers.splitString(start), VersionNumbers.splitString(end), inclusive);
    }
        
    /**
     * Constructs a version range with a starting version and an open
     * ending version.
     * 
     * @param start The starting version for the range.
     * @throws NumberFormatException If start is in an invalid format.
     */
    public VersionRange(String start) throws NumberFormatException
    {
        this(VersionNumbers.splitString(start));
    }
    
    /**
     * Returns true if the specified version number is within the range.
     * 
     * @param version The version to check.
     */
    public boolean contains(int[] version)
    {
        // The start is always inclusive, and the end is inclusive only when mInclusive is set.
        // Both comparisons pad with zeros, so an exclusive range "1.0"–"2.0" contains "1.9.9" but
        // not "2" or "2.0.0".
        return VersionNumbers.compare(mStart, version, false) <= 0 &&
                ((mInclusive && VersionNumbers.compare(mEnd, version, false) >= 0) ||
                (!mInclusive && VersionNumbers.compare(mEnd, version, false) > 0));
    }
    
    /**
     * Returns true if the specified version number is within the range.
     * 
     * @param version The version to check.
     * @throws NumberFormatException If the string does not match required version number format.
     */
    public boolean contains(String version) throws NumberFormatException
    {
        return contains(VersionNumbers.splitString(version));
    }
}
