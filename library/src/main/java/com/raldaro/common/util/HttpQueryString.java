package com.raldaro.common.util;

import com.raldaro.common.log.LogCategory;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A utility class to manipulate HTTP query strings.
 * 
 * A query string is a set of parameters received by the web server after a user
 * submits a form. Each parameter is assigned a name and a value. Multiple
 * values for the same parameter name are allowed. The parameters are separated
 * by a '&' character.
 */

public class HttpQueryString
{

    /**
     * An HTTP query string parameter. Includes its name and value.
     * 
     */

    public static class Parameter
    {
        private String mName;
        private String mValue;

        /**
         * Constructs a new Parameter instance.
         * 
         * @param aName the name of the new parameter
         * @param aValue the value of the new parameter
         */

        public Parameter(String aName, String aValue) {
          mName = aName;
          mValue = aValue;
        }

        /**
         * @return The current parameter's name.
         */

        public String getName() {
          return mName;
        }

        /**
         * @return The current parameter's value.
         */

        public String getValue() {
          return mValue;
        }

        /**
         * Cuts the value down to a specified maximum length.
         * 
         * @param aLength the maximum length for the param value
         */

        public void truncateValue(int aLength) {
          // The length is counted in chars; values already short enough are left unchanged.
          if (mValue.length() > aLength) {
            mValue = mValue.substring(0, aLength);
          }
        }
    }

    /**
     * This is created on the first encode() call and reused afterwards.
     */
    private static FastURLEncoder mEncoder;

    /** Category Instance */
    private static final LogCategory CAT = LogCategory.getInstance(HttpQueryString.class);

    /**
     * Protected constructor to disable instantiation.
     */

    protected HttpQueryString() {}

    /**
     * Parses a query string and returns a list with the representation as a
     * list of {@link Parameter} objects.
     * 
     * @param aQueryString the query string to parse
     * @return a list of HttpQueryString.Parameter objects from the query string
     * 
     * @see #make(List)
     */

    public static List parse(String aQueryString) {
      List params = new ArrayList();
      // StringTokenizer skips empty tokens, so "a=1&&b=2" yields two parameters.
      StringTokenizer st = new StringTokenizer(aQueryString, "&");
      while (st.hasMoreTokens()) {
        String tok = st.nextToken();
        int i = tok.indexOf('=');
        // Tokens without '=' or with an empty name, such as "flag" or "=x", are dropped. Only the
        // first '=' splits: "a=b=c" gives name "a" and value "b=c", and "a=" gives an empty value.
        if (i > 0) {
          String name = tok.substring(0, i);

          if (name == null) continue;

          // Name and value are decoded after splitting, so an encoded "%3D" cannot split a
          // parameter.
          name = decode(name);
          String value = decode(tok.substring(i + 1));
          params.add(new Parameter(name, value));
        }
      }
      return params;
    }

    /**
     * Make an HTTP query string from a list of parameters.
     * 
     * @param aParams A list of {@link Parameter}s to create a query string from.
     * @return the new HTTP query string
     * 
     * @see #parse(String)
     */

    public static String make(List aParams) {
      StringBuffer sb = new StringBuffer();
      // Parameter order is preserved, and an empty list gives "".
      for ( Iterator it = aParams.iterator(); it.hasNext(); ) {
        Parameter param = (Parameter) it.next();
        String name = encode(param.getName());
        String value = encode(param.getValue());
        sb.append(name);
        sb.append('=');
        sb.append(value);
        // Avoid adding trailing '&' character
        if ( it.hasNext() )
          sb.append('&');
      }

      return sb.toString();
    }

    /**
     * Decode a URL argument. Properly decode all URL elements, including
     * forms w/space (ie hi+my=value).
     * 
     * @param s a string to decode
     */
    public static String decode(String s) {
      try {
        // UTF-8, the charset encode uses. Malformed escapes throw IllegalArgumentException, and
        // the input is then returned undecoded.
        return URLDecoder.decode(s, "UTF-8");
      } catch (Exception e) {
        CAT.errorUnexpected("Could not decode string: "+ s, e);
        return s;
      }
    }

    /**
     * Encode a string as a URL argument, using the UTF8 charset if available.
     * 
     * @param s a string to encode.
     */
    public static String encode(String s) {
      if(mEncoder == null) {
        try {
            mEncoder = new FastURLEncoder("UTF8");
        } catch (UnsupportedEncodingException uee) {
          CAT.errorUnexpected("UTF8 charset not available for URL encoding, using the default", uee);
          mEncoder = new FastURLEncoder();
        }
      }
      try {
          return mEncoder.encode(s);
      } catch (IOException ioe) {
          CAT.errorUnexpected("Could not URL encode input '"+ s +"'", ioe);
          // On failure the raw, unencoded string is returned.
          return s;
      }
    }

    /**
     * A {@link java.util.Comparator} implementation to sort {@link Parameter}
     * objects by their names and values.
     * 
     * @see Comparator
     */

    public static class ParamComparator implements Comparator, Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Compare two {@link Parameter} objects by their names first. If the
         * names are equal, then compares the values.
         * 
         * @param o1 the first query parameter object
         * @param o2 the second query parameter objects
         */

        public int compare(Object o1, Object o2) {
          Parameter p1 = (Parameter) o1;
          Parameter p2 = (Parameter) o2;
          // String.compareTo orders by UTF-16 code unit and is case-sensitive, so "B" sorts before
          // "a". Values are compared only when the names are equal.
          int comparison = p1.getName().compareTo(p2.getName());
          if (comparison == 0) {
            comparison = p1.getValue().compareTo(p2.getValue());
          }

          return comparison;
        }
    }
}
