/*
 * Converts between URL query strings and lists of name/value Parameter objects. parse splits the
 * text on '&', decodes each side of the first '=' with decode, and collects the Parameters in
 * input order. make walks such a list, runs each name and value through encode, and joins the
 * pairs with '=' and '&'. encode builds one FastURLEncoder on its first call, keeps it in a static
 * field, and reuses it for all later calls. ParamComparator gives lists of Parameters a sort
 * order.
 */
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

public class HttpQueryString
{
	private static FastURLEncoder mEncoder = null;

   private static final LogCategory CAT =
      LogCategory.getInstance(HttpQueryString.class);

	protected HttpQueryString() {}

	public static class ParamComparator
    implements Comparator, Serializable {

      private static final long serialVersionUID = 1L;

      /**
       * Orders by name and then by value, so "a=2" sorts before "b=1" and "a=1" before "a=2"; both
       * arguments must be Parameter objects or the casts throw.
       */
      public int compare(Object o1, Object o2)
      {
         Parameter p1 = (Parameter)o1;
         Parameter p2 = (Parameter)o2;
         int comparison = p1.getName().compareTo(p2.getName());
         if (comparison == 0) {
            comparison = p1.getValue().compareTo(p2.getValue());
         }
         return comparison;
      }
    }

	public static class Parameter
	{
		private String mName;
		private String mValue;

		public Parameter(String name, String value)
      {
			mName = name;
			mValue = value;
		}

		public String getName() { return mName; }
		public String getValue() { return mValue; }

		/**
		 * Keeps the first length characters, so "abcdef" truncated to 3 becomes "abc"; a value no
		 * longer than length is left as it is.
		 */
		public void truncateValue(int length) {
		    if (mValue.length() > length) {
		        mValue = mValue.substring(0, length);
		    }
		}
	}

	public static List parse( String queryString )
	{
		List params = new ArrayList();
		// The tokenizer never returns empty tokens, so "a=1&&b=2" and a leading '&' add nothing.
		StringTokenizer st = new StringTokenizer(queryString, "&");
		while ( st.hasMoreTokens() )
      {
			String tok = st.nextToken();
			int i = tok.indexOf('=');

			// Tokens with no '=' or with an empty name, such as "flag" or "=x", are dropped; only
			// the first '=' splits, so "k=a=b" yields the value "a=b".
			if ( i > 0 )
         {
				String name = tok.substring(0, i);
				if ( name == null ) continue;
				name = decode(name);

				String value = decode(tok.substring(i+1));
				params.add(new Parameter(name,value));
			}
		}
		return params;
	}

	/**
	 * Decodes as UTF-8, matching encode, and turns '+' into a space; on
	 * failure it logs and returns the input unchanged.
	 */
	public static String decode(String s)
	{
      try
      {
         return URLDecoder.decode( s, "UTF-8" );
      }
      catch (Exception e) {
          CAT.errorUnexpected("Could not decode string: " + s, e);
          return s;
      }
	}

	public static String encode(String s)
	{
	    // If the named charset fails, the no-argument constructor still prefers UTF-8 and
	    // otherwise uses the platform default.
	    if (mEncoder == null) {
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
	        CAT.errorUnexpected("Could not URL encode input '" + s + "'", ioe);
	        return s;
	    }
	}

	public static String make( List params )
	{
		StringBuffer sb = new StringBuffer();
		Iterator it = params.iterator();
		while ( it.hasNext() ) {
			Parameter param = (Parameter) it.next();
			String name = encode(param.getName());
			String value = encode(param.getValue());
			sb.append(name);
			sb.append('=');
			sb.append(value);
			// The separator goes only between pairs, so there is no trailing '&' and an empty list
			// gives "".
			if ( it.hasNext() )
				sb.append('&');
		}
		return sb.toString();
	}
}
