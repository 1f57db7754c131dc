/*
 * Smoke-tests SysInfo against the running machine. Each test calls one static query and asserts
 * only that the result is present and plausible, so the outcomes depend on the host rather than on
 * fixed values.
 */
package com.raldaro.common.util;

import java.util.Map;

import junit.framework.TestCase;

public class TestSysInfo extends TestCase
{
	public void testOSFamily()
	{
		final int family = SysInfo.getOSFamily();
		// 0 is the unknown OS family
		assertTrue( "OS Family must not be unknown", family != 0 );
	}
	
	public void testOSVersion()
	{
		final String version = SysInfo.getOSVersion();
		assertNotNull( "OS Version must not be null", version );
		// A blank version string counts as a failure, as does null.
		if ( version.trim().length() == 0 )
			fail( "getOSVersion() returned empty String" );
	}
	
	public void testCanonicalInfo()
	{
		final String info = SysInfo.getCanonicalSysInfo();
		assertNotNull( "OS info must not be null", info );
		if ( info.trim().length() == 0 )
			fail( "getSysInfo() returned empty String" );
		// TODO: more validation
	}
	
	public void testJavaVersion()
	{
		final int version = SysInfo.getJavaVersionNumber();
		// Versions come back as integers; the message ties the value 13 to Java 1.3.
		assertTrue( "Version of Java should be >= 1.3, but we could not determine that.", version >= 13 );
	}
	
	public void testEnvironment()
	{
		Map map = SysInfo.getEnvironmentMap();
		assertNotNull( "Environment variables map should not be null", map );
		assertTrue( "Environment variables map should not be empty", !map.isEmpty() );
	}
	
	public void testProcessors()
	{
		// Any positive count passes; the exact number depends on the host.
		assertTrue( "Must be able to get a decent CPU count", SysInfo.getCPUCount() > 0 );
	}
	
	public void testHostname()
	{
		final String hostname = SysInfo.getHostName();
		assertNotNull( "Must be able to determine a host name", hostname );
		// Repeated calls must return equal host names.
		assertTrue( "Must return the same host name with subsequent calls", hostname.equals( SysInfo.getHostName() ) );
	}
	
	public void testJVMDataModel()
	{
		final int mode = SysInfo.getJVMDataModel();
		// 1 is the unknown data model
		assertTrue( "Should be able to tell if this is a 32-bit or a 64-bit JVM", mode != 1 );
	}
}
