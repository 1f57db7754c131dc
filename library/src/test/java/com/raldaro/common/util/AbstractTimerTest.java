package com.raldaro.common.util;

import java.util.Iterator;

import junit.framework.TestCase;

/**
 * Base class of timer tests: asserts on threads found by name.
 */
public abstract class AbstractTimerTest extends TestCase
{
	/**
	 * Asserts that a live thread of the given name exists.
	 */
	protected void assertThreadIsAlive( String name )
	{
		assertTrue( "thread " + name + " must be alive", isThreadAlive( name ) );
	}

	/**
	 * Asserts that no live thread of the given name exists.
	 */
	protected void assertThreadIsDead( String name )
	{
		assertFalse( "thread " + name + " must be dead", isThreadAlive( name ) );
	}

	private static boolean isThreadAlive( String name )
	{
		for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();)
		{
			Thread t = (Thread) it.next();
			if ( name.equals( t.getName() ) && t.isAlive() )
				return true;
		}
		return false;
	}
}
