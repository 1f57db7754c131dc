/*
 * Checks that PlatformName maps raw OS and architecture strings to canonical names, and that the
 * "quest.platform.name" system property overrides what it reports. Each name test feeds a list of
 * raw names through the lookup and fails on the first one that comes back "unknown". The override
 * tests set the property, compare the lookup that honours it with the one that skips it, and then
 * clear the property again.
 */
package com.raldaro.common.util;

import java.util.List;

import junit.framework.TestCase;

public class TestPlatformName extends TestCase
{
	/**
	 * Clears the override after every test so that a test that fails before its own cleanup cannot
	 * leave a fake platform name for the tests that follow.
	 */
	protected void tearDown() throws Exception
	{
		super.tearDown();
		SystemProperties.remove( "quest.platform.name" );
	}

	public TestPlatformName( String arg0 )
	{
		super(arg0);
	}
	
	public void testThisOS()
	{
		String os = PlatformName.getOSName();
		assertNotSame( os, "unknown" );
	}
	
	public void testThisArch()
	{
		String arch = PlatformName.getArchName();
		assertNotSame( arch, "unknown" );
	}
	
	public void testMostArchitecureNames()
	{
		// Raw architecture strings in several spellings; every one must map to some canonical
		// name, whichever one it is.
		String[] NAMES = { "IA32", "x86", "i386", "i486", "i586", "i686", "IA64", "IA64N",
				   		 "IA64W", "PPC64", "PowerPC", "PPC", "PA_RISC", "PA_RISC2.0",
				   		 "SPARC", "s390", "s390x", "390" };
		
		for (int i = 0; i < NAMES.length; ++i)
		{
			String result = PlatformName.getArchName( NAMES[i] );
			assertFalse( "Could not determine the canonical arch name for " + NAMES[i], 
						 "unknown".equals( result ) );
		}
	}
	
	public void testMostOSNames()
	{
		// Raw OS names as the JVM can report them; only a result other than "unknown" is required.
		String[] NAMES = { "Windows", "Windows 2000", "Windows XP", "Windows 2003", "Windows Vista",
						   "Linux", "AIX", "HP-UX", "HP-UX", "Solaris", "SunOS", "Mac OS X" };
		
		for (int i = 0; i < NAMES.length; ++i)
		{
			String result = PlatformName.getOSName( NAMES[i] );
			assertFalse( "Could not determine the canonical OS name for " + NAMES[i], 
						 "unknown".equals( result ) );
		}
	}
	
	public void testGetAllOSNames()
	{
		List names = PlatformName.getCanonicalOSNames();
		assertTrue( names != null );
		assertTrue( names.size() > 0 );

		// Lower-case canonical OS names that must appear in the list; the list may hold more.
		String[] checks = { "windows", "linux", "aix", "solaris", "hpux" };

		for (int i = 0; i < checks.length; ++i)
		{
			if ( !names.contains( checks[i] ) )
				fail( "Canonical list of OS names must include " + checks[i] );
		}
	}
	
	public void testGetAllArchNames()
	{
		List names = PlatformName.getCanonicalArchNames();
		assertTrue( names != null );
		assertTrue( names.size() > 0 );

		// Lower-case canonical architecture names that must appear in the list; the list may hold
		// more.
		String[] checks = { "ia32", "ia64", "powerpc", "powerpc64",
				"sparc", "x86_64", "parisc", "s390" };

		for (int i = 0; i < checks.length; ++i)
		{
			if ( !names.contains( checks[i] ) )
				fail( "Canonical list of arch names must include " + checks[i] );
		}
	}

	public void testNameOverride()
	{
		// The override has the form "os-arch": the part before the hyphen replaces the OS name and
		// the part after it replaces the architecture, as testArchOverride shows with the same
		// value.
		SystemProperties.set( "quest.platform.name", "overridename-overridearch" );
		// Passing false asks for the name without the override, so it must differ from
		// "overridename" while the property is set.
		String realName = PlatformName.getOSName( SystemProperties.get( "os.name" ), false );
		String overrideName = PlatformName.getOSName( SystemProperties.get( "os.name" ) );
		assertTrue( "overridename".equals( overrideName ) );
		assertFalse( "overridename".equals( realName ) );
		SystemProperties.remove( "quest.platform.name" );
	}
	
	public void testArchOverride()
	{
		SystemProperties.set( "quest.platform.name", "overridename-overridearch" );
		// As in testNameOverride, false skips the override, so only the one-argument call should
		// yield "overridearch".
		String realName = PlatformName.getArchName( SystemProperties.get( "os.arch" ), false );
		String overrideName = PlatformName.getArchName( SystemProperties.get( "os.arch" ) );
		assertTrue( "overridearch".equals( overrideName ) );
		assertFalse( "overridearch".equals( realName ) );
		SystemProperties.remove( "quest.platform.name" );
	}
}
