package com.raldaro.common.util;

import java.util.List;

import junit.framework.TestCase;

/**
 * Unit tests for {@link HttpQueryString}.
 *
 */
public class TestHttpQueryString extends TestCase {
	/**
	 * Ensures a simple string parses into individual parameters
	 * correctly.
	 */
	public void testBasicParse() {
		String input = "name=value&name2=value2";
		HttpQueryString.Parameter p;
		
		List params = HttpQueryString.parse(input);
		// Only the first parameter is checked here. name2 is parsed but not asserted.
		p = (HttpQueryString.Parameter)params.get(0);
		assertEquals("First param name must match", "name", p.getName());
		assertEquals("First param value must match", "value", p.getValue());
	}
	
	/** 
	 * Ensures that the correct list is returned if multiple
	 * parameters have the same name (and, they should be returned in
	 * the same order as in the string).
	 */
	public void testDuplicateNames() {
		String input = "name=value1&name=value2";
		HttpQueryString.Parameter p0;
		HttpQueryString.Parameter p1;
		List params;
		
		params = HttpQueryString.parse(input);
		// A repeated name gives two separate entries; they are not merged into one.
		assertTrue("List must have two elements", 2 == params.size());
		
		//The order should be the same
		p0 = (HttpQueryString.Parameter)params.get(0);
		p1 = (HttpQueryString.Parameter)params.get(1);
		assertEquals("Param 1 and 2 names should be the same", p0.getName(), p1.getName());
		// Differing values show the two entries are distinct, not one entry returned twice.
		assertFalse("Param 1 and 2 values should be different", p0.getValue().equals(p1.getValue()));
	}
	
	/**
	 * Ensures the list of entries maintain the same order.
	 */
	public void testEntryOrdering() {
		// name1 appears again after name2, so the list must keep string order rather than group by
		// name.
		String input = "name1=value1&name2=value2&name1=value3";
		HttpQueryString.Parameter p0;
		HttpQueryString.Parameter p1;
		HttpQueryString.Parameter p2;
		List params;
		
		params = HttpQueryString.parse(input);
		assertTrue("List must have three elements", 3 == params.size());
		
		//The order should be the same
		p0 = (HttpQueryString.Parameter)params.get(0);
		p1 = (HttpQueryString.Parameter)params.get(1);
		p2 = (HttpQueryString.Parameter)params.get(2);
		
		assertEquals("Param name must match expected", "name1", p0.getName());
		assertEquals("Param name must match expected", "name2", p1.getName());
		assertEquals("Param name must match expected", "name1", p2.getName());
		assertEquals("Param value must match expected", "value1", p0.getValue());
		assertEquals("Param value must match expected", "value2", p1.getValue());
		assertEquals("Param value must match expected", "value3", p2.getValue());
	}

	/**
	 * Ensures that the empty (eg '&&') parameters in a string
	 * are properly skipped.
	 */
	public void testEmptyParam() {
		String input = "name1=value1&&name2=value2";
		List params = HttpQueryString.parse(input);
		// The empty segment between "&&" produces no entry at all, not an entry with an empty
		// name.
		assertTrue("Empty paramaters should be skipped", 2 == params.size());
	}
	
	/**
	 * Ensures HTTP Parameters with an '=' at the end have empty
	 * string for values.  No-value parameters are still valid.
	 */
	public void testNoValueParam() {
		String input = "name1=";
		List params = HttpQueryString.parse(input);
		HttpQueryString.Parameter p0;
		
		assertTrue("Params without values are still valid", 1 == params.size());
		p0 = (HttpQueryString.Parameter)params.get(0);
		assertEquals("Param name must match expected", "name1", p0.getName());
		// A trailing '=' gives an empty string value, not null.
		assertEquals("Param string with no value should decode to empty string", "", p0.getValue());
		
		input = "name1=value1&&name2=&&name3=value3";
		params = HttpQueryString.parse(input);
		assertTrue("Params without values are still valid", 3 == params.size());
		//name1 and name3 already tested, check name2
		p0 = (HttpQueryString.Parameter)params.get(1);
		assertEquals("Param name must match expected", "name2", p0.getName());
		assertEquals("Param string with no value should decode to empty string", "", p0.getValue());
	}
	
	
	/**
	 * Tests that names and values are properly URL-decoded before being returned
	 * to a call.
	 */
	public void testURLDecode() {
		// Both the name and the value are decoded: "%20" in the name and '+' in the value each
		// become a space.
		String input = "name%20with%20space=value+with+space"; // '+' is the space literal, not a plus
		List params = HttpQueryString.parse(input);
		HttpQueryString.Parameter p0; 
		
		assertTrue("URL encoded name=value should decode to 1 param set", 1 == params.size());
		p0 = (HttpQueryString.Parameter)params.get(0);
		assertEquals("Param name must match expected after being decoded", "name with space", p0.getName());
		assertEquals("Param value must match expected after being decoded", "value with space", p0.getValue());
	}
}
