package com.raldaro.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Class used to check method parameters. Note that all
 * checks within this class are only performed
 * if {@link Debug#DEBUG} is <code>true</code>.
 */
public final class ParamChecker {
    // Enable state. If true, the parameter is error checked.
    // If false, the parameter is not error checked at all.

    private static final boolean ENABLED = Debug.DEBUG;

    /**
     * Asserts that <code>value > compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be greater than
     * <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void greaterThan(double value, double compareTo) {
        // When checks are disabled, every method returns at this point. Arguments such as fault
        // strings are still evaluated by the caller before the call is made.
        if (!ENABLED) {
            return;
        }

        // Comparisons with NaN are false, so a NaN value or bound passes this check; isReal
        // rejects NaN explicitly. For example, greaterThan(1.0, 2.0) throws "Expected value
        // greater than 2.0 but instead found 1.0."
        if (value <= compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value greater than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value > compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be greater than
     * <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void greaterThan(float value, float compareTo) {
        if (!ENABLED) {
            return;
        }

        // The same NaN rule applies as in the double overload. Float values print in float form,
        // e.g. 2.0 for 2f.
        if (value <= compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value greater than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value > compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be greater than
     * <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void greaterThan(int value, int compareTo) {
        if (!ENABLED) {
            return;
        }

        // Equal values fail: greaterThan(3, 3) throws "Expected value greater than 3 but instead
        // found 3."
        if (value <= compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value greater than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value > compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be greater than
     * <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void greaterThan(long value, long compareTo) {
        if (!ENABLED) {
            return;
        }

        if (value <= compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value greater than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value >= compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be greater than
     * or equal to <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void greaterThanEq(double value, double compareTo) {
        if (!ENABLED) {
            return;
        }

        // Equal values pass, and NaN on either side also passes because the comparison is false.
        if (value < compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value greater than or equal to ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value >= compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be greater than
     * or equal to <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void greaterThanEq(float value, float compareTo) {
        if (!ENABLED) {
            return;
        }

        if (value < compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value greater than or equal to ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value >= compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be greater than
     * or equal to <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void greaterThanEq(int value, int compareTo) {
        if (!ENABLED) {
            return;
        }

        // For example, greaterThanEq(-1, 0) throws "Expected value greater than or equal to 0 but
        // instead found -1."
        if (value < compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value greater than or equal to ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value >= compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be greater than
     * or equal to <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void greaterThanEq(long value, long compareTo) {
        if (!ENABLED) {
            return;
        }

        if (value < compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value greater than or equal to ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>b</code> is <code>false</code>.
     * Throws an instance of {@link ParamCheckerException} if
     * the parameter is <code>true</code>.
     *
     * @param b the general condition that must be false
     * @param fault the String to use for the exception
     *              instance if <code>b</code> is
     *              <code>true</code>
     */
    public static void isFalse(boolean b, String fault) {
        if (!ENABLED) {
            return;
        }

        // fault is used verbatim as the message. The caller builds it even when the check passes.
        if (b) {
            throw new ParamCheckerException(fault);
        }
    }

    /**
     * Asserts that <code>b</code> is <code>true</code>.
     * Throws an instance of {@link ParamCheckerException} if
     * the parameter is <code>false</code>.
     *
     * @param b the general condition that must be true
     * @param fault the String to use for the exception
     *              instance if <code>b</code> is
     *              <code>false</code>
     */
    public static void isTrue(boolean b, String fault) {
        if (!ENABLED) {
            return;
        }

        // As in isFalse, fault is built by the caller on every call and used only on failure.
        if (!b) {
            throw new ParamCheckerException(fault);
        }
    }

    /**
     * Asserts that <code>d1</code> is finite (neither infinite
     * nor equal to {@link java.lang.Double#NaN NaN}). Throws
     * an instance of {@link ParamCheckerException} if the
     * parameter is a non-finite value.
     *
     * @param d1 the test parameter
     */
    public static void isReal(double d1) {
        if (!ENABLED) {
            return;
        }

        // Rejects positive infinity, negative infinity and NaN; any finite value, including -0.0,
        // passes. For example, isReal(1.0 / 0) throws "Expected real double value, but instead
        // found Infinity."
        if (Double.isInfinite(d1) || Double.isNaN(d1)) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected real double value, but instead found ");
            sb.append(d1);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value < compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be less than
     * <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void lessThan(double value, double compareTo) {
        if (!ENABLED) {
            return;
        }

        // Equal values fail, and NaN passes since the comparison is false.
        if (value >= compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value less than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value < compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be less than
     * <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void lessThan(float value, float compareTo) {
        if (!ENABLED) {
            return;
        }

        if (value >= compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value less than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value < compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be less than
     * <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void lessThan(int value, int compareTo) {
        if (!ENABLED) {
            return;
        }

        // For example, lessThan(5, 5) throws "Expected value less than 5 but instead found 5."
        if (value >= compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value less than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value < compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be less than
     * <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void lessThan(long value, long compareTo) {
        if (!ENABLED) {
            return;
        }

        if (value >= compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value less than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value <= compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be less than
     * or equal to <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void lessThanEq(double value, double compareTo) {
        if (!ENABLED) {
            return;
        }

        // Equal values pass; only a strictly larger value throws.
        if (value > compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value less than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value <= compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be less than
     * or equal to <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void lessThanEq(float value, float compareTo) {
        if (!ENABLED) {
            return;
        }

        if (value > compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value less than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value <= compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be less than
     * or equal to <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void lessThanEq(int value, int compareTo) {
        if (!ENABLED) {
            return;
        }

        if (value > compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value less than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts that <code>value <= compareTo</code>, and throws
     * an instance of {@link ParamCheckerException} if
     * the parameter is found not to be less than
     * or equal to <code>compareTo</code>.
     *
     * @param value the test parameter
     * @param compareTo the comparison value
     */
    public static void lessThanEq(long value, long compareTo) {
        if (!ENABLED) {
            return;
        }

        if (value > compareTo) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected value less than ");
            sb.append(compareTo);
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts <code>value</code> is negative.
     *
     * @param value a double which is expected to
     *              be negative
     */
    public static void negative(double value) {
        if (!ENABLED) {
            return;
        }

        // Zero fails, and so does -0.0 since -0.0 >= 0 is true. NaN passes because the comparison
        // is false.
        if (value >= 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected negative value but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts <code>value</code> is negative.
     *
     * @param value a float which is expected to
     *              be negative
     */
    public static void negative(float value) {
        if (!ENABLED) {
            return;
        }

        if (value >= 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected negative value but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts <code>value</code> is negative.
     *
     * @param value a int which is expected to
     *              be negative
     */
    public static void negative(int value) {
        if (!ENABLED) {
            return;
        }

        // Zero is not negative: negative(0) throws "Expected negative value but instead found 0."
        if (value >= 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected negative value but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts <code>value</code> is negative.
     *
     * @param value a long which is expected to
     *              be negative
     */
    public static void negative(long value) {
        if (!ENABLED) {
            return;
        }

        if (value >= 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected negative value but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts passed <code>array</code> contains
     * no <code>null</code> elements.
     *
     * @param array an array of object references
     *              which should contain no <code>null</code>
     *              elements
     */
    public static void noNullElements(Object[] array) {
        if (!ENABLED) {
            return;
        }

        // A null array throws NullPointerException here rather than ParamCheckerException, and an
        // empty array passes. Checking stops at the first null element.
        for (int i = 0; i < array.length; i++) {
            notNull(array[i]);
        }
    }

    /**
     * Asserts String <code>str</code> is neither <code>null</code>
     * nor empty (0 length).
     *
     * @param str a String reference which is neither
     *            <code>null</code> nor empty (0 length)
     */
    public static void notEmptyOrNull(String str) {
        if (!ENABLED) {
            return;
        }

        // Null is tested first so the length check below never dereferences null.
        if (str == null) {
            throw new ParamCheckerException("Expected reference to " +
                "String but instead found null.");
        }

        // Only the length is checked, so a string of spaces passes.
        if (str.length() == 0) {
            throw new ParamCheckerException("Expected non-empty String " +
                "but instead found an empty String.");
        }
    }

    /**
     * Asserts <code>obj</code> is <b>not</b> <code>null</code>.
     *
     * @param obj an object reference which should <b>not</b>
     *            be <code>null</code>
     */
    public static void notNull(Object obj) {
        if (!ENABLED) {
            return;
        }

        // This message is also what noNullElements, the three-argument equals, contains and
        // containsKey report for a null reference.
        if (obj == null) {
            throw new ParamCheckerException("Expected reference to " +
                "Object but instead found null.");
        }
    }

    /**
     * Asserts <code>obj</code> <b>is</b> <code>null</code>.
     *
     * @param obj an object reference which should
     *            be <code>null</code>
     */
    public static void isNull(Object obj) {
        if (!ENABLED) {
            return;
        }

        if (obj != null) {
            throw new ParamCheckerException("Expected null but instead " +
                "found reference to Object.");
        }
    }

    /**
     * Asserts <code>value</code> is positive.
     * Zero values are allowed only if <code>allowZero</code>
     * is <code>true</code>.
     *
     * @param value the test parameter to check for
     *              positivity
     */
    public static void positive(double value, boolean allowZero) {
        if (!ENABLED) {
            return;
        }

        // In this branch the ternary always appends "", so the message reads "Expected a positive
        // value ...". Zero passes, and so does -0.0 because -0.0 < 0 is false. For example,
        // positive(-1.5, true) throws "Expected a positive value but instead found -1.5."
        if (allowZero) {
            if (value < 0.f) {
                StringBuffer sb = new StringBuffer();
                sb.append("Expected a positive");
                sb.append(allowZero ? "" : ", non-zero");
                sb.append(" value but instead found ");
                sb.append(value);
                sb.append(".");

                throw new ParamCheckerException(sb.toString());
            }
        } else {
            // Zero and -0.0 both fail here; NaN passes in both branches because every comparison
            // is false. For example, positive(0.0, false) throws "Expected a positive, non-zero
            // value but instead found 0.0."
            if (value <= 0.f) {
                StringBuffer sb = new StringBuffer();
                sb.append("Expected a positive");
                sb.append(allowZero ? "" : ", non-zero");
                sb.append(" value but instead found ");
                sb.append(value);
                sb.append(".");

                throw new ParamCheckerException(sb.toString());
            }
        }
    }

    /**
     * Asserts <code>value</code> is positive.
     * Zero values are allowed only if <code>allowZero</code>
     * is <code>true</code>.
     *
     * @param allowZero if <code>true</code>, zero values
     *                  will <b>not</b> cause an exception
     *                  to be thrown
     */
    public static void positive(float value, boolean allowZero) {
        if (!ENABLED) {
            return;
        }

        if (allowZero) {
            if (value < 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("Expected a positive");
                sb.append(allowZero ? "" : ", non-zero");
                sb.append(" value but instead found ");
                sb.append(value);
                sb.append(".");

                throw new ParamCheckerException(sb.toString());
            }
        } else {
            if (value <= 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("Expected a positive");
                sb.append(allowZero ? "" : ", non-zero");
                sb.append(" value but instead found ");
                sb.append(value);
                sb.append(".");

                throw new ParamCheckerException(sb.toString());
            }
        }
    }

    /**
     * Asserts <code>value</code> is positive.
     * Zero values are allowed only if <code>allowZero</code>
     * is <code>true</code>.
     *
     * @param value the test parameter to check for
     *              positivity
     */
    public static void positive(int value, boolean allowZero) {
        if (!ENABLED) {
            return;
        }

        if (allowZero) {
            // For example, positive(-2, true) throws "Expected a positive value but instead found
            // -2."
            if (value < 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("Expected a positive");
                sb.append(allowZero ? "" : ", non-zero");
                sb.append(" value but instead found ");
                sb.append(value);
                sb.append(".");

                throw new ParamCheckerException(sb.toString());
            }
        } else {
            // For example, positive(0, false) throws "Expected a positive, non-zero value but
            // instead found 0."
            if (value <= 0.f) {
                StringBuffer sb = new StringBuffer();
                sb.append("Expected a positive");
                sb.append(allowZero ? "" : ", non-zero");
                sb.append(" value but instead found ");
                sb.append(value);
                sb.append(".");

                throw new ParamCheckerException(sb.toString());
            }
        }
    }

    /**
     * Asserts <code>value</code> is positive.
     * Zero values are allowed only if <code>allowZero</code>
     * is <code>true</code>.
     *
     * @param value the test parameter to check for
     *              positivity
     */
    public static void positive(long value, boolean allowZero) {
        if (!ENABLED) {
            return;
        }

        if (allowZero) {
            if (value < 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("Expected a positive");
                sb.append(allowZero ? "" : ", non-zero");
                sb.append(" value but instead found ");
                sb.append(value);
                sb.append(".");

                throw new ParamCheckerException(sb.toString());
            }
        } else {
            if (value <= 0.f) {
                StringBuffer sb = new StringBuffer();
                sb.append("Expected a positive");
                sb.append(allowZero ? "" : ", non-zero");
                sb.append(" value but instead found ");
                sb.append(value);
                sb.append(".");

                throw new ParamCheckerException(sb.toString());
            }
        }
    }

    /**
     * Asserts <code>value</code> is in the range
     * <code>[minimum, maximum]</code>. This uses
     * <code>range(double, double, boolean,
     *             double, boolean)</code>.
     *
     * @param value double to check
     * @param minimum minimum value
     * @param maximum maximum value
     */
    public static void range(double value, double minimum, double maximum) {
        if (!ENABLED) {
            return;
        }

        // Both bounds are inclusive: range(v, 0.0, 10.0) accepts 0.0 and 10.0.
        range(value, minimum, false, maximum, false);
    }

    /**
     * Asserts <code>value</code> is in the range
     * <code>[minimum, maximum]</code>. This uses
     * <code>range(float, float, boolean,
     *             float, boolean)</code>.
     *
     * @param value float to check
     * @param minimum minimum value
     * @param maximum maximum value
     */
    public static void range(float value, float minimum, float maximum) {
        if (!ENABLED) {
            return;
        }

        range(value, minimum, false, maximum, false);
    }

    /**
     * Asserts <code>value</code> is in the range
     * <code>[minimum, maximum]</code>. This uses
     * <code>range(int, int, boolean,
     *             int, boolean)</code>.
     *
     * @param value int to check
     * @param minimum minimum value
     * @param maximum maximum value
     */
    public static void range(int value, int minimum, int maximum) {
        if (!ENABLED) {
            return;
        }

        range(value, minimum, false, maximum, false);
    }

    /**
     * Asserts <code>value</code> is in the range
     * <code>[minimum, maximum]</code>. This uses
     * <code>range(long, long, boolean,
     *             long, boolean)</code>.
     *
     * @param value long to check
     * @param minimum minimum value
     * @param maximum maximum value
     */
    public static void range(long value, long minimum, long maximum) {
        if (!ENABLED) {
            return;
        }

        range(value, minimum, false, maximum, false);
    }

    /**
     * Asserts <code>value</code> is in the range
     * <code>[minimum, maximum]</code>, where the
     * min and max <code>boolean</code> parameters
     * affect whether the comparisons are
     * exclusive. For example, if <code>minExclusive
     * </code> is <code>true</code>, then <code>value</code>
     * must be greater than <code>minimum</code>; if
     * <code>maxExclusive</code> is <code>false</code>, then
     * <code>value</code> must not be greater than (but
     * may be equal to) <code>maximum</code>.
     *
     * @param value double to check
     * @param minimum minimum value
     * @param minExclusive if <code>true</code>,
     *                  <code>value</code> must be greater
     *                  than <code>minimum</code>;
     *                  if <code>false</code>, then
     *                  <code>value</code> must not be less than
     *                  <code>minimum</code>
     * @param maximum maximum value
     * @param maxExclusive if <code>true</code>, then
     *                  <code>value</code> must be less than
     *                  <code>maximum</code>; if
     *                  <code>false</code>, then
     *                  <code>value</code> must not be greater
     *                  than (but may be equal to)
     *                  <code>maximum</code>
     */
    public static void range(double value, double minimum,
        boolean minExclusive,
        double maximum, boolean maxExclusive) {
        if (!ENABLED) {
            return;
        }

        // Any comparison with NaN is false, so NaN as the value or as either bound passes. If
        // minimum is greater than maximum, no value can pass. For example, range(1.5, 0.0, false,
        // 1.0, true) throws "Expected value in the range [0.0, 1.0) but instead found 1.5."
        if ((minExclusive ? (value <= minimum) : (value < minimum)) ||
            (maxExclusive ? (value >= maximum) : (value > maximum))) {

            StringBuffer sb = new StringBuffer();
            sb.append("Expected value in the range ");
            sb.append(minExclusive ? "(" : "[");
            sb.append(minimum);
            sb.append(", ");
            sb.append(maximum);
            sb.append(maxExclusive ? ")" : "]");
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts <code>value</code> is in the range
     * <code>[minimum, maximum]</code>, where the
     * min and max <code>boolean</code> parameters
     * affect whether the comparisons are
     * exclusive. For example, if <code>minExclusive
     * </code> is <code>true</code>, then <code>value</code>
     * must be greater than <code>minimum</code>; if
     * <code>maxExclusive</code> is <code>false</code>, then
     * <code>value</code> must not be greater than (but
     * may be equal to) <code>maximum</code>.
     *
     * @param value float to check
     * @param minimum minimum value
     * @param minExclusive if <code>true</code>,
     *                  <code>value</code> must be greater
     *                  than <code>minimum</code>;
     *                  if <code>false</code>, then
     *                  <code>value</code> must not be less than
     *                  <code>minimum</code>
     * @param maximum maximum value
     * @param maxExclusive if <code>true</code>, then
     *                  <code>value</code> must be less than
     *                  <code>maximum</code>; if
     *                  <code>false</code>, then
     *                  <code>value</code> must not be greater
     *                  than (but may be equal to)
     *                  <code>maximum</code>
     */
    public static void range(float value, float minimum, boolean minExclusive,
        float maximum, boolean maxExclusive) {
        if (!ENABLED) {
            return;
        }

        // The NaN and empty-range rules are the same as in the double overload; float bounds print
        // in float form, e.g. 1.0 for 1f.
        if ((minExclusive ? (value <= minimum) : (value < minimum)) ||
            (maxExclusive ? (value >= maximum) : (value > maximum))) {

            StringBuffer sb = new StringBuffer();
            sb.append("Expected value in the range ");
            sb.append(minExclusive ? "(" : "[");
            sb.append(minimum);
            sb.append(", ");
            sb.append(maximum);
            sb.append(maxExclusive ? ")" : "]");
            sb.append(" but instead found ");
            sb.append(value);
            sb.append(".");

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts <code>value</code> is in the range
     * <code>[minimum, maximum]</code>, where the
     * min and max <code>boolean</code> parameters
     * affect whether the comparisons are
     * exclusive. For example, if <code>minExclusive
     * </code> is <code>true</code>, then <code>value</code>
     * must be greater than <code>minimum</code>; if
     * <code>maxExclusive</code> is <code>false</code>, then
     * <code>value</code> must not be greater than (but
     * may be equal to) <code>maximum</code>.
     *
     * @param value int to check
     * @param minimum minimum value
     * @param minExclusive if <code>true</code>,
     *                  <code>value</code> must be greater
     *                  than <code>minimum</code>;
     *                  if <code>false</code>, then
     *                  <code>value</code> must not be less than
     *                  <code>minimum</code>
     * @param maximum maximum value
     * @param maxExclusive if <code>true</code>, then
     *                  <code>value</code> must be less than
     *                  <code>maximum</code>; if
     *                  <code>false</code>, then
     *                  <code>value</code> must not be greater
     *                  than (but may be equal to)
     *                  <code>maximum</code>
     */
    public static void range(int value, int minimum, boolean minExclusive,
        int maximum, boolean maxExclusive) {
        if (!ENABLED) {
            return;
        }

        // This is written as the passing condition, the negation of the test used by the double
        // and float overloads; for ints the result is the same. For example, range(5, 0, true, 5,
        // true) throws "Expected value in the range (0, 5) but instead found 5."
        if ((minExclusive ? (value > minimum) : (value >= minimum)) &&
            (maxExclusive ? (value < maximum) : (value <= maximum))) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("Expected value in the range ");
        sb.append(minExclusive ? "(" : "[");
        sb.append(minimum);
        sb.append(", ");
        sb.append(maximum);
        sb.append(maxExclusive ? ")" : "]");
        sb.append(" but instead found ");
        sb.append(value);
        sb.append(".");

        throw new ParamCheckerException(sb.toString());
    }

    /**
     * Asserts <code>value</code> is in the range
     * <code>[minimum, maximum]</code>, where the
     * min and max <code>boolean</code> parameters
     * affect whether the comparisons are
     * exclusive. For example, if <code>minExclusive
     * </code> is <code>true</code>, then <code>value</code>
     * must be greater than <code>minimum</code>; if
     * <code>maxExclusive</code> is <code>false</code>, then
     * <code>value</code> must not be greater than (but
     * may be equal to) <code>maximum</code>.
     *
     * @param value long to check
     * @param minimum minimum value
     * @param minExclusive if <code>true</code>,
     *                  <code>value</code> must be greater
     *                  than <code>minimum</code>;
     *                  if <code>false</code>, then
     *                  <code>value</code> must not be less than
     *                  <code>minimum</code>
     * @param maximum maximum value
     * @param maxExclusive if <code>true</code>, then
     *                  <code>value</code> must be less than
     *                  <code>maximum</code>; if
     *                  <code>false</code>, then
     *                  <code>value</code> must not be greater
     *                  than (but may be equal to)
     *                  <code>maximum</code>
     */
    public static void range(long value, long minimum, boolean minExclusive,
        long maximum, boolean maxExclusive) {
        if (!ENABLED) {
            return;
        }

        // This uses the same passing test as the int overload. For example, range(-1L, 0L, false,
        // 10L, false) throws "Expected value in the range [0, 10] but instead found -1."
        if ((minExclusive ? (value > minimum) : (value >= minimum)) &&
            (maxExclusive ? (value < maximum) : (value <= maximum))) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("Expected value in the range ");
        sb.append(minExclusive ? "(" : "[");
        sb.append(minimum);
        sb.append(", ");
        sb.append(maximum);
        sb.append(maxExclusive ? ")" : "]");
        sb.append(" but instead found ");
        sb.append(value);
        sb.append(".");

        throw new ParamCheckerException(sb.toString());
    }

    /**
     * Asserts <code>actual</code> <code>equals</code>
     * <code>expected</code>.
     *
     * @param expected instance of object
     * @param actual instance of object
     */
    public static void equals(Object expected, Object actual) {
        if (!ENABLED) {
            return;
        }

        // expected is passed as o1, so its equals method decides.
        equals(expected, actual, "Expected objects to be equal.");
    }

    /**
     * Asserts <code>o1</code> <code>equals</code>
     * <code>o2</code>. Both objects may be
     * <code>null</code>, but not only one of them.
     *
     * @param o1 instance of object
     * @param o2 instance of object
     * @param failMsg message used if the objects differ
     */
    public static void equals(Object o1, Object o2, String failMsg) {
        if (!ENABLED) {
            return;
        }

        // Two nulls count as equal. When only one is null, notNull below throws its generic
        // message rather than failMsg.
        if (o1 == null && o2 == null) {
            return;
        }

        notNull(o1);
        notNull(o2);

        // o1's equals method decides, so an asymmetric equals depends on argument order. The
        // message is failMsg followed by one tab-indented line per object showing its class and
        // toString. For "a" and "b" it reads "Expected objects to be equal.:\n\tclass
        // java.lang.String: a\n\tclass java.lang.String: b".
        if (!o1.equals(o2)) {
            StringBuffer sb = new StringBuffer();
            sb.append(failMsg);
            sb.append(":\n\t");
            sb.append(o1.getClass());
            sb.append(": ");
            sb.append(o1.toString());
            sb.append("\n\t");
            sb.append(o2.getClass());
            sb.append(": ");
            sb.append(o2.toString());

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts <code>o</code> is an instance of <code>c</code>.
     *
     * @param o instance to test
     * @param c expected class
     */
    public static void instanceOf(Object o, Class c) {
        if (!ENABLED) {
            return;
        }

        // The message is built on every enabled call before isTrue runs. For that reason o must
        // not be null, since o.getClass() is evaluated even when the check would pass.
        isTrue(c.isInstance(o),
            "Expected instance of " + c + "; got " + o.getClass());
    }

    /**
     * Asserts <code>c1</code> is greater than <code>c2</code>
     * according to <code>compareTo</code>.
     *
     * @param c1 instance of object
     * @param c2 instance of object
     */
    public static void greaterThan(Comparable c1, Comparable c2) {
        // There is no ENABLED test here, so compareTo runs on every call, enabled or not, and a
        // null c1 throws NullPointerException. Only the sign of the result matters, but the
        // message shows the raw value; for a result of -1 it reads "Expected value greater than 0
        // but instead found -1."
        greaterThan(c1.compareTo(c2), 0);
    }

    /**
     * Asserts <code>c1</code> is greater than or equal to
     * <code>c2</code> according to <code>compareTo</code>.
     *
     * @param c1 instance of object
     * @param c2 instance of object
     */
    public static void greaterThanEq(Comparable c1, Comparable c2) {
        // compareTo always runs here as well, and a result of 0 passes.
        greaterThanEq(c1.compareTo(c2), 0);
    }

    /**
     * Asserts <code>c1</code> is less than <code>c2</code>
     * according to <code>compareTo</code>.
     *
     * @param c1 instance of object
     * @param c2 instance of object
     */
    public static void lessThan(Comparable c1, Comparable c2) {
        // compareTo always runs here as well, and a result of 0 fails.
        lessThan(c1.compareTo(c2), 0);
    }

    /**
     * Asserts <code>c1</code> is less than or equal to
     * <code>c2</code> according to <code>compareTo</code>.
     *
     * @param c1 instance of object
     * @param c2 instance of object
     */
    public static void lessThanEq(Comparable c1, Comparable c2) {
        // compareTo always runs here as well; any result of 0 or below passes.
        lessThanEq(c1.compareTo(c2), 0);
    }

    /**
     * Asserts <code>c</code> contains <code>o</code>.
     *
     * @param c collection
     * @param o expected member
     */
    public static void contains(Collection c, Object o) {
        if (!ENABLED) {
            return;
        }

        // Null is rejected for both arguments, even for collections that can hold null. The
        // message is "Expected Collection to contain " plus o's toString, with no trailing period.
        notNull(c);
        notNull(o);

        if (!c.contains(o)) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected Collection to contain ");
            sb.append(o);

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * Asserts <code>m</code> contains <code>o</code> as a key.
     *
     * @param m map
     * @param o expected key
     */
    public static void containsKey(Map m, Object o) {
        if (!ENABLED) {
            return;
        }

        // A null map or null key is rejected before the lookup.
        notNull(m);
        notNull(o);

        if (!m.containsKey(o)) {
            StringBuffer sb = new StringBuffer();
            sb.append("Expected Map to contain key ");
            sb.append(o);

            throw new ParamCheckerException(sb.toString());
        }
    }

    /**
     * An exception thrown if a parameter tests
     * false.
     *
     * @see ParamChecker
     */
    public static class ParamCheckerException
        extends IllegalArgumentException {
        /**
         * Constructs an instance with the specified
         * <code>String</code>.
         *
         * @param msg the parameter or general error
         *            message
         */
        private ParamCheckerException(String msg) {
            // The constructor is private, so instances come only from ParamChecker. As an
            // IllegalArgumentException subclass it is unchecked and is caught by handlers for
            // IllegalArgumentException.
            super(msg);
        }
    }
}
