package com.raldaro.common.util.regexp;

/**
 * Helpers for building regular expressions.
 */
public final class RegexpUtil
{
    private static final String SPECIAL_CHARACTERS = "\\^$.|?*+()[]{}";

    private RegexpUtil()
    {
    }

    /**
     * Puts a backslash before every character that has a meaning in a regular expression, so the
     * result matches the text literally: "a.b" gives "a\.b".
     */
    public static String escapeRegexpCharacters(String s)
    {
        StringBuffer sb = new StringBuffer(s.length() * 2);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (SPECIAL_CHARACTERS.indexOf(c) >= 0)
            {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
