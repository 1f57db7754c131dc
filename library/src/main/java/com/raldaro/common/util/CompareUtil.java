/*
 * Null-tolerant equality checks and three-way comparisons for objects and for each primitive type.
 * Each three-argument overload takes the result of an earlier comparison and compares its own pair
 * only when that result is 0. This lets fields be chained, as in compare(lastA, lastB,
 * compare(firstA, firstB)), where the second field matters only on a tie in the first.
 */
package com.raldaro.common.util;

import com.raldaro.common.util.regexp.Regexp;

/**
 * Utility class that provide some useful functions to compare objects.
 */
public class CompareUtil {

	public static boolean objectEqual( Object o1, Object o2 ){
		// Two nulls count as equal; a null and a non-null never do.
		return o1 == null ? o2 == null : o1.equals( o2 );
	}

    public static boolean regexpEqual( Regexp o1, Regexp o2 ){
        // Two Regexps are equal when their pattern strings are equal, even if the objects differ.
        return o1 == null ? o2 == null : o2 != null && o1.getPattern().equals( o2.getPattern() );
    }

    public static int compare( Comparable a, Comparable b, int chainCompare ){
        return chainCompare == 0 ? compare( a, b ) : chainCompare;
    }

    public static int compare( Comparable a, Comparable b ){
        // The identity test also covers both being null, which returns 0.
        if( a == b ){
            return 0;
        }
        // A null sorts before any non-null value.
        if( a == null ){
            return -1;
        }
        if( b == null ){
            return 1;
        }
        return a.compareTo( b );
    }

	public static int compare( long a, long b, int chainCompare ){
		return chainCompare == 0 ? compare( a, b ) : chainCompare;
	}

	public static int compare( long a, long b ){
		return a == b ? 0 : a > b ? 1 : -1;
	}

	public static int compare( int a, int b, int chainCompare ){
		return chainCompare == 0 ? compare( a, b ) : chainCompare;
	}

	/**
	 * The explicit test avoids subtraction, which can overflow: Integer.MIN_VALUE - 1 wraps to a
	 * positive number, while this returns -1.
	 */
	public static int compare( int a, int b ){
		return a == b ? 0 : a > b ? 1 : -1;
	}

	public static int compare( short a, short b, int chainCompare ){
		return chainCompare == 0 ? compare( a, b ) : chainCompare;
	}

	public static int compare( short a, short b ){
		return a == b ? 0 : a > b ? 1 : -1;
	}

	public static int compare( byte a, byte b, int chainCompare ){
		return chainCompare == 0 ? compare( a, b ) : chainCompare;
	}

	public static int compare( byte a, byte b ){
		return a == b ? 0 : a > b ? 1 : -1;
	}

	public static int compare( char a, char b, int chainCompare ){
		return chainCompare == 0 ? compare( a, b ) : chainCompare;
	}

	public static int compare( char a, char b ){
		return a == b ? 0 : a > b ? 1 : -1;
	}

	public static int compare( double a, double b, int chainCompare ){
		return chainCompare == 0 ? compare( a, b ) : chainCompare;
	}

	/**
	 * Double.compare puts NaN above every other value and -0.0 below 0.0.
	 */
	public static int compare( double a, double b ){
		return Double.compare( a, b );
	}

	public static int compare( float a, float b, int chainCompare ){
		return chainCompare == 0 ? compare( a, b ) : chainCompare;
	}

	public static int compare( float a, float b ){
		return Float.compare( a, b );
	}

	public static int compare( boolean a, boolean b, int chainCompare ){
		return chainCompare == 0 ? compare( a, b ) : chainCompare;
	}

	/**
	 * false sorts before true.
	 */
	public static int compare( boolean a, boolean b ){
		return a == b ? 0 : a ? 1 : -1;
	}
}
