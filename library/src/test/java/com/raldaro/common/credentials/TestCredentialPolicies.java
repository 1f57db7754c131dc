/*
 * Checks that RSA and DSA key credentials report their own types and attribute names, and that
 * each credential policy's validate() turns false once its limit is reached: a cache's age, a use
 * count, a failure count within a period, and a time window's flag. The timed cases sleep 100 ms
 * past a 200 ms limit to leave a margin.
 */
package com.raldaro.common.credentials;

import com.raldaro.common.credentials.policies.CachePolicy;
import com.raldaro.common.credentials.policies.FailureRatePolicy;
import com.raldaro.common.credentials.policies.UseCountPolicy;
import com.raldaro.common.credentials.policies.ValidityWindowPolicy;
import com.raldaro.common.credentials.types.CredentialType;
import com.raldaro.common.credentials.types.DSAKeyCredential;
import com.raldaro.common.credentials.types.RSAKeyCredential;

import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import junit.framework.TestCase;

/**
 * validate() answers whether the credential may be fetched now.
 */
public class TestCredentialPolicies extends TestCase {
	public void testKeyCredentialTypes() throws Exception {
		Map<String, Object> attrs = new HashMap<String, Object>();
		// These attribute names must be exactly the ones the RSA type declares, which the keySet
		// comparison below checks.
		attrs.put("username", "alice".toCharArray());
		attrs.put("key", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		Credential rsa = new RSAKeyCredential(UUID.randomUUID(), "rsa", attrs);
		assertEquals(CredentialType.RSA_KEY, rsa.getType());
		assertEquals(attrs.keySet(), rsa.getType().getAttrTypes().keySet());

		// The same map is reused with only the key replaced by a DSA one.
		attrs.put("key", KeyPairGenerator.getInstance("DSA").generateKeyPair().getPrivate());
		assertEquals(CredentialType.DSA_KEY, new DSAKeyCredential(UUID.randomUUID(), "dsa", attrs).getType());
	}

	public void testPolicies() throws Exception {
		// With 200 ms as the limit, validate() passes at once and fails after the 300 ms sleep
		// below.
		CachePolicy cache = new CachePolicy(UUID.randomUUID(), true, 200L);
		assertTrue("fresh cache", cache.validate());
		Thread.sleep(300);
		assertFalse("stale cache", cache.validate());

		// With a limit of 2, one counted use still validates; the second reaches the limit and
		// validate() turns false.
		UseCountPolicy uses = new UseCountPolicy(UUID.randomUUID(), true, 2L);
		uses.incrementCounters(true);
		assertTrue(uses.validate());
		uses.incrementCounters(true);
		assertFalse(uses.validate());

		// A limit of 1 failure in 60000 ms: one failure is allowed, the second goes over it.
		FailureRatePolicy failures = new FailureRatePolicy(UUID.randomUUID(), true, 1L, 60000L);
		failures.incrementCounters(false);
		assertTrue(failures.validate());
		failures.incrementCounters(false);
		assertFalse(failures.validate());

		long now = System.currentTimeMillis();
		// Only the fourth argument differs; with a window from a second ago to a minute ahead,
		// false alone makes validate() fail.
		assertTrue(new ValidityWindowPolicy(UUID.randomUUID(), true, true, now - 1000, now + 60000).validate());
		assertFalse(new ValidityWindowPolicy(UUID.randomUUID(), true, false, now - 1000, now + 60000).validate());
	}

	public void testFailureRateAfterPeriod() throws Exception {
		// The first failure falls outside the 200 ms period by the time of the next two, and those
		// two alone exceed the limit of 1.
		FailureRatePolicy failures = new FailureRatePolicy(UUID.randomUUID(), true, 1L, 200L);
		failures.incrementCounters(false);
		Thread.sleep(300);
		failures.incrementCounters(false);
		failures.incrementCounters(false);
		assertFalse(failures.validate());
	}
}
