package com.raldaro.common.util.regexp;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled regular expression (java.util.regex syntax). Patterns in which a group is repeated
 * with '*' or '+' are refused, since they can take exponential time on repetitive input.
 */
public class Regexp
{
    private final String mPattern;
    private final Pattern mCompiled;

    /**
     * @throws IllegalArgumentException if the syntax is bad or a group is followed by '*' or '+'
     */
    public Regexp(String pattern)
    {
        checkNoRepeatedGroup(pattern);
        mPattern = pattern;
        mCompiled = Pattern.compile(pattern);
    }

    public String getPattern()
    {
        return mPattern;
    }

    /**
     * Returns the first match found anywhere in the string, or null if there is none.
     */
    public MatchResult match(String s)
    {
        Matcher m = mCompiled.matcher(s);
        return m.find() ? m.toMatchResult() : null;
    }

    /**
     * Replaces the first match in the input. In the replacement, "\N" stands for group N (empty if
     * the group did not take part); every other character is copied as it is. Without a match the
     * input is returned unchanged.
     */
    public String sub(String input, String replacement)
    {
        Matcher m = mCompiled.matcher(input);
        if (!m.find())
        {
            return input;
        }
        StringBuffer sb = new StringBuffer(input.substring(0, m.start()));
        for (int i = 0; i < replacement.length(); i++)
        {
            char c = replacement.charAt(i);
            if (c == '\\' && i + 1 < replacement.length() && Character.isDigit(replacement.charAt(i + 1)))
            {
                String group = m.group(Character.digit(replacement.charAt(++i), 10));
                if (group != null)
                {
                    sb.append(group);
                }
            }
            else
            {
                sb.append(c);
            }
        }
        sb.append(input.substring(m.end()));
        return sb.toString();
    }

    public boolean equals(Object obj)
    {
        return obj instanceof Regexp && mPattern.equals(((Regexp) obj).mPattern);
    }

    public int hashCode()
    {
        return mPattern.hashCode();
    }

    public String toString()
    {
        return "/" + mPattern + "/";
    }

    /**
     * Looks for an unescaped ')' outside a character class that is followed by '*' or '+'.
     */
    private static void checkNoRepeatedGroup(String pattern)
    {
        boolean inClass = false;
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (c == '\\')
            {
                i++;
            }
            else if (inClass)
            {
                inClass = c != ']';
            }
            else if (c == '[')
            {
                inClass = true;
            }
            else if (c == ')' && i + 1 < pattern.length() && (pattern.charAt(i + 1) == '*' || pattern.charAt(i + 1) == '+'))
            {
                throw new IllegalArgumentException("Repeated group at index " + i + " in regular expression: " + pattern);
            }
        }
    }
}
