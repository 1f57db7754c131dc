/*
 * Exercises the static string helpers in StringUtil, one test per helper. The cases pin down the
 * behaviour at the edges: null and empty input, null character arrays, doubled delimiters, unknown
 * placeholders and whitespace-only strings.
 */
package com.raldaro.common.util;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class TestStringUtil extends TestCase
{
	public void testStripPackage()
	{
		assertEquals( StringUtil.stripPackage( this.getClass().getName() ), "TestStringUtil" );
		assertEquals( StringUtil.stripPackage( "SampleName" ), "SampleName" );
	}
	
	public void testRemoveChars()
	{
		// Every occurrence of each listed character is removed, so "apple" without 'e' and 'p'
		// leaves "al".
		assertEquals( StringUtil.removeChars( "apple", new char[] { 'e', 'p' } ), "al" );
		assertEquals( StringUtil.removeChars( "apple", new char[] { 'z' } ), "apple" );
		assertEquals( StringUtil.removeChars( "", new char[] { 'z' } ), "" );
		// Null input comes back as null rather than as an empty string, and a null character array
		// at the next check leaves the input unchanged.
		assertSame( StringUtil.removeChars( null, new char[] { 'z' } ), null );
		
		assertEquals( StringUtil.removeChars( "apple", null ), "apple" );
	}
	
	public void testSubstituteValues()
	{
		final Map values = new HashMap();
		
		values.put( "key1", "value1" );
		values.put( "key2", "value2" );
		values.put( "key3", "value3" );
		
		// An empty "{}" is dropped, so "te{}st" becomes "test", and a doubled open brace escapes
		// itself, so "{{stuff}" becomes "{stuff}".
		assertEquals( StringUtil.substituteValues( values, "te{}st {key1}-{key2}-{key3} {{stuff}", '{', '}' ), "test value1-value2-value3 {stuff}" );
		// With a single delimiter character, "$key1$" is replaced by its value and "$$" stands for
		// one literal "$".
		assertEquals( StringUtil.substituteValues( values, "test $key1$-$key2$-$key3$ $$stuff$$", '$' ), "test value1-value2-value3 $stuff$" );
		
		try
		{
			// "$blah" has no closing "$" and names no key in the map; substitution must reject it
			// with an IllegalArgumentException.
			StringUtil.substituteValues( values, "$blah", '$' );
			fail( "Expected IllegalArgumentException" );
		}
		catch ( IllegalArgumentException expected )
		{
			// pass!
		}
	}
	
	public void testIsEmpty()
	{
		assertTrue( StringUtil.isEmpty( null ) );
		assertTrue( StringUtil.isEmpty( "" ) );
		assertTrue( StringUtil.isEmpty( "       " ) );
		// Control whitespace such as backspace, tab and newline counts as empty, just like spaces.
		assertTrue( StringUtil.isEmpty( "\b\t\n\f\r" ) );
		assertFalse( StringUtil.isEmpty( "a" ) );
		assertFalse( StringUtil.isEmpty( "   a   " ) );
	}
}
