package com.raldaro.common.util;

import java.util.Map;

/**
 * Static helpers for working with strings.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * Returns the part of a class name after its last '.', e.g. "StringUtil" for
     * "com.raldaro.common.util.StringUtil".
     */
    public static String stripPackage(String className)
    {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * Removes every occurrence of each of the given characters.
     *
     * @return null for a null text; the text itself for null chars
     */
    public static String removeChars(String text, char[] chars)
    {
        if (text == null || chars == null)
        {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (indexOf(chars, c) < 0)
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int indexOf(char[] chars, char c)
    {
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == c)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces each <code>open key close</code> in fmt by the value of the key in the map. An empty
     * key drops out; a doubled open delimiter stands for the delimiter itself.
     *
     * @throws IllegalArgumentException if a key has no closing delimiter
     */
    public static String substituteValues(Map values, String fmt, char open, char close)
    {
        StringBuffer sb = new StringBuffer(fmt.length());
        for (int i = 0; i < fmt.length(); i++)
        {
            char c = fmt.charAt(i);
            if (c != open)
            {
                sb.append(c);
            }
            else if (i + 1 < fmt.length() && fmt.charAt(i + 1) == open)
            {
                sb.append(open);
                i++;
            }
            else
            {
                int end = fmt.indexOf(close, i + 1);
                if (end < 0)
                {
                    throw new IllegalArgumentException("No closing '" + close + "' for the key at "
                            + i + " in: " + fmt);
                }
                String key = fmt.substring(i + 1, end);
                if (key.length() > 0)
                {
                    Object value = values.get(key);
                    if (value != null)
                    {
                        sb.append(value);
                    }
                }
                i = end;
            }
        }
        return sb.toString();
    }

    /**
     * Same as {@link #substituteValues(Map, String, char, char)} with one character that both opens
     * and closes a key.
     */
    public static String substituteValues(Map values, String fmt, char delim)
    {
        return substituteValues(values, fmt, delim, delim);
    }

    /**
     * @return true if the text is null or nothing but whitespace
     */
    public static boolean isEmpty(String text)
    {
        return text == null || text.trim().length() == 0;
    }

    /**
     * Replaces the characters that may not stand in a file name element (':', NUL, '/', '\', '"'
     * and '\'') with '_'.
     */
    public static String sanitizePathElement(String element)
    {
        StringBuffer sb = new StringBuffer(element);
        for (int i = 0; i < sb.length(); i++)
        {
            switch (sb.charAt(i))
            {
                case ':':
                case '\0':
                case '/':
                case '\\':
                case '"':
                case '\'':
                    sb.setCharAt(i, '_');
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * @return the trimmed text, or null for null
     */
    public static String safeTrim(String text)
    {
        return text == null ? null : text.trim();
    }

    /**
     * Joins the elements with the separator between them.
     */
    public static String joinArray(Object[] array, String separator)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++)
        {
            if (i > 0)
            {
                sb.append(separator);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * Joins the elements, each turned into a string (null gives "null"), with the separator
     * between them.
     */
    public static String coerceAndJoinArray(Object[] array, String separator)
    {
        String[] strings = new String[array.length];
        for (int i = 0; i < array.length; i++)
        {
            strings[i] = String.valueOf(array[i]);
        }
        return joinArray(strings, separator);
    }

    /**
     * Formats milliseconds as <code>h:mm:ss.SSS</code>.
     */
    public static String formatDuration(long millis)
    {
        StringBuffer sb = new StringBuffer();
        if (millis < 0)
        {
            sb.append('-');
            millis = -millis;
        }
        long seconds = millis / 1000;
        sb.append(seconds / 3600).append(':');
        appendPadded(sb, (seconds / 60) % 60, 2).append(':');
        appendPadded(sb, seconds % 60, 2).append('.');
        return appendPadded(sb, millis % 1000, 3).toString();
    }

    private static StringBuffer appendPadded(StringBuffer sb, long value, int width)
    {
        String text = String.valueOf(value);
        for (int i = text.length(); i < width; i++)
        {
            sb.append('0');
        }
        return sb.append(text);
    }
}
