/*
 * Pins down the behaviour of StringUtil's string helpers with fixed inputs and outputs. The
 * helpers covered are package stripping, character removal, delimiter-based substitution, blank
 * checks, path-element sanitizing and null-tolerant trimming. Each test calls static methods
 * directly and shares no state with the others.
 */
package com.raldaro.common.util;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class TestStringUtil extends TestCase {

	public void testStripPackage() {
		// The fully qualified test class name loses everything up to the last dot. A name with no
		// dot comes back unchanged.
		assertEquals(StringUtil.stripPackage(this.getClass().getName()),"TestStringUtil");
		assertEquals(StringUtil.stripPackage("SampleName"),"SampleName");
	}
	
	public void testRemoveChars() {
		// Every occurrence of each listed character is removed: "apple" without 'e' and 'p' leaves
		// "al".
		assertEquals(StringUtil.removeChars("apple", new char[] {'e', 'p'}), "al");
		assertEquals(StringUtil.removeChars("apple", new char[] {'z'}), "apple");
		assertEquals(StringUtil.removeChars("", new char[] {'z'}), "");
		// A null input string gives null back, while a null character array leaves the input as it
		// is.
		assertSame(StringUtil.removeChars(null, new char[] {'z'}), null);
		assertEquals(StringUtil.removeChars("apple", null), "apple");
	}
	
	public void testSubstituteValues() {
		Map values = new HashMap();
		values.put("key1", "value1");
		values.put("key2", "value2");
		values.put("key3", "value3");
        
        // Here "{}" is an empty key and becomes nothing, so "te{}st" turns into "test". A doubled
        // "{{" yields a literal "{", so "{{stuff}" turns into "{stuff}".
        String fmt = "te{}st {key1}-{key2}-{key3} {{stuff}";
        char open_delim = '{';
        char close_delim = '}';
        String expected = "test value1-value2-value3 {stuff}";
        
		assertEquals (StringUtil.substituteValues(values, fmt, open_delim, close_delim), expected);
		// With a single delimiter character, "$$" stands for a literal "$". So "$$stuff$$" becomes
		// "$stuff$".
		assertEquals (StringUtil.substituteValues(values, "test $key1$-$key2$-$key3$ $$stuff$$", '$'), "test value1-value2-value3 $stuff$");		
		
		try {
			// A delimiter that is opened but never closed, as in "$blah", must be rejected with an
			// IllegalArgumentException.
			StringUtil.substituteValues(values, "$blah", '$');
			fail("Expected IllegalArgumentException");
		} catch (IllegalArgumentException e) {
			// success return
		}
	}
    
    /**
     * A simple test for empty string.
     */
    public void testIsEmpty()  {
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(""));
        assertTrue(StringUtil.isEmpty("       "));
        // Control characters such as backspace and form feed count as blank here, just like
        // spaces.
        assertTrue(StringUtil.isEmpty("\b\t\n\f\r"));
        assertFalse(StringUtil.isEmpty("a"));
        assertFalse(StringUtil.isEmpty("   a   "));
        assertFalse(StringUtil.isEmpty("a   "));
        assertFalse(StringUtil.isEmpty("   a"));
    }
    
    public void testSanitizePathElement() {
        // Letters, digits, brackets, braces, underscore and the symbols % # @ ! must pass through
        // unchanged.
        String input = "12345abcdeABCDE[]{}_%#@!";
        assertEquals(input, StringUtil.sanitizePathElement(input));
        
        input = "before:after";
        // Colon, NUL, forward slash, backslash and both quote characters are each replaced by a
        // single underscore.
        assertEquals("before_after", StringUtil.sanitizePathElement(input));
        
        input = "before\0after";
        assertEquals("before_after", StringUtil.sanitizePathElement(input));
        
        input = "before/after";
        assertEquals("before_after", StringUtil.sanitizePathElement(input));
        
        input = "before\\after";
        assertEquals("before_after", StringUtil.sanitizePathElement(input));
        
        input = "some \"quoted\" 'value'";
        assertEquals("some _quoted_ _value_", StringUtil.sanitizePathElement(input));
    }
    
    public void testTrim() {
    	// Unlike String.trim, a null input gives null instead of throwing.
    	String result = StringUtil.safeTrim(null);
    	assertNull(result);
    	
    	result = StringUtil.safeTrim("  sample");
    	assertEquals("sample", result);
    	
    	result = StringUtil.safeTrim("sample\t  ");
    	assertEquals("sample", result);
    	
    	result = StringUtil.safeTrim("  \t  sample\t  ");
    	assertEquals("sample", result);
    }
}
