package com.raldaro.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;

import junit.framework.TestCase;

public class TestHostUtils extends TestCase {
	/**
	 * JUnit 3 passes the test method name through this constructor.
	 */
	public TestHostUtils(String name) {
		super(name);
	}
	
	/**
	 * Ensures that {@link HostUtils#getBestHostName()} returns exactly
	 * the same value every time.
	 */
	public void testGetBestHostName() {
		//Ensure using it returns the same name each time
		String hostname = HostUtils.getBestHostName();
		// If this is null, the equals call below would throw instead of failing with a message.
		assertNotNull("Must be able to determine a host name", hostname);
		
		// equals is used, so the same value is required but not the same String instance.
		assertTrue("Must return the same host name with subsequent calls", hostname.equals(HostUtils.getBestHostName()));
	}
	
	/**
	 * Ensures that the {@link HostUtils#getValidHostNames()} does not
	 * return the empty Set.
	 */
	public void testGetValidHostNames() {
		Set hostnames = HostUtils.getValidHostNames();

		//Check there is at least one
		assertTrue("Must be able to get at least one hostname of this system",
			hostnames.size() > 0);
		
	}

	/**
	 * Ensures that {@link HostUtils#getValidHostNames()} does not
	 * return the empty Set when looking for addresses of this system.
	 */
	public void testGetValidIpAddresses() {
		Set ipAddresses = HostUtils.getValidHostNames();
		//Check there is at least one IP address
		assertTrue("Must be able to get at least one IP address for this system",
			ipAddresses.size() > 0);
	}

	/**
	 * Ensures that {@link HostUtils#getValidInetAddresses()} does 
	 * not return the empty Set.
	 */
	public void testGetValidInetAddresses() throws UnknownHostException {
		// The result depends on the network setup of the machine running the test.
		Set ipAddresses = HostUtils.getValidInetAddresses();
		assertTrue("Must be able to get at least one Java InetAddress address for this system",
			ipAddresses.size() > 0);
	}
	
	/**
	 * Ensures that {@link HostUtils#isThisHost(String)} always returns
	 * true for the host name returned from {@link HostUtils#getBestHostName()},
	 * all values returned by {@link HostUtils#getValidHostNames()} and the
	 * addresses of all values returned by {@link HostUtils#getValidInetAddresses()}.
	 */
	public void testIsThisHost() throws UnknownHostException {
		String hostname = HostUtils.getBestHostName();
		assertTrue("Check for isThisHost() must always work for detected host name.",
			HostUtils.isThisHost(hostname));
		
		//And all the valid host names
		Set hostNames = HostUtils.getValidHostNames();
		for (Iterator it = hostNames.iterator(); it.hasNext();) {
			String host = (String)it.next();
			assertTrue("Check for isThisHost() must always work for detected valid host name: " + host,
				HostUtils.isThisHost(host));
		}
		
		//And all the valid ip addresses
		Set ipAddresses = HostUtils.getValidInetAddresses();
		for (Iterator it = ipAddresses.iterator(); it.hasNext();) {
			InetAddress addr = (InetAddress)it.next();
			assertTrue("Check for isThisHost() must always work for detected valid host address: " + addr,
				HostUtils.isThisHost(addr.getHostAddress()));
		}
		
	}
	
}
