package com.raldaro.common.util.regexp;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestRegexp extends TestCase
{

	/**
	 * Test some potentially destructive regular expressions, i.e. expressions
	 * that would not run well against a highly repetitive string. These must
	 * be rejected with an IllegalArgumentException, while harmless ones are
	 * accepted.
	 */
	public void testDangerousRegexp()
	{
		try
		{
			new Regexp("(aa)*");
			Assert.fail("must throw");
		}
		catch (IllegalArgumentException ex)
		{
		}

		try
		{
			// An empty group under + can match endlessly without consuming input.
			new Regexp("abc()+");
			Assert.fail("must throw");
		}
		catch (IllegalArgumentException ex)
		{
		}

		try
		{
			// The backslashes make these parentheses literal, so the real group (a\)+) puts a +
			// inside a *.
			new Regexp("\\((a\\)+)*a");
			Assert.fail("must throw");
		}
		catch (IllegalArgumentException ex)
		{
		}

		new Regexp("a*");
		new Regexp("(ab|cd)a*");
		// Both parentheses are escaped literals here, so only one quantifier applies.
		new Regexp("\\(a\\)+");
	}
}
