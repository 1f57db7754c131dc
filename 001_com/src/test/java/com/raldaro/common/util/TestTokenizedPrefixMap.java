package com.raldaro.common.util;

import com.raldaro.common.util.regexp.Regexp;

import java.util.List;

import junit.framework.TestCase;

/**
 * Exercises TokenizedPrefixMap with '.' as the token divider, as created in setUp.
 */
public class TestTokenizedPrefixMap extends TestCase {

    private TokenizedPrefixMap mFixture;

    /*
     * @see TestCase#setUp()
     */
    protected void setUp() throws Exception {
        super.setUp();
        mFixture = new TokenizedPrefixMap('.');
    }

    /*
     * @see TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        mFixture = null;
        super.tearDown();
    }

    /**
     * Tests that result list is correct when looking up and object that
     * refers to multiple valid entries.  Also test regexp string and key
     * regexp
     */
    // FIXME this test only tests 2 level deep look up and
    //       should be extended to 3 levels deep to ensure
    //       that recursive behavior is correct
    public void testRetrieve() {
        Object o1 = new Object();
        Object o2 = new Object();

        // perform initial setup
        mFixture.put("com.", null, o1);
        // A lookup returns the values of every stored key that is a whole-token prefix of the
        // query, shallowest key first.
        mFixture.put("com.raldaro.", null, o2);   // both added as key mattches

        // test invalid substring results in 0 elements
        assertEquals(0, mFixture.get("org.quest").size());
        assertEquals(0, mFixture.get("co").size());
        // The stored key "com." includes its divider, so a query must reach past the divider to
        // match it.
        assertEquals(0, mFixture.get("com").size()); // missing key divider
        List result = mFixture.get("com.");
        assertEquals(1, result.size());
        assertEquals(o1, result.get(0));
        // "com.raldaro" has no trailing divider, so only "com." matches and "com.raldaro." does not.
        result = mFixture.get("com.raldaro");
        assertEquals(1, result.size());
        assertEquals(o1, result.get(0));
        // make request that shoud find all elements
        result = mFixture.get("com.raldaro.pas");
        assertEquals(2, result.size());
        assertEquals(o1, result.get(0));
        assertEquals(o2, result.get(1));

        // reset state for second test
        mFixture.clear();
        // With a regexp, the token after the key must match it: "com.raldaro" matches, while
        // "com.que" and "com.raldaro." do not.
        mFixture.put("com.", new Regexp("^quest$"), o1);
        assertEquals(0, mFixture.get("com.que").size());
        assertEquals(0, mFixture.get("com.raldaro.").size());
        assertEquals(0, mFixture.get("com.raldaro.pas").size());
        result = mFixture.get("com.raldaro");
        assertEquals(1, result.size());
        assertEquals(o1, result.get(0));

        // reset state for third test
        mFixture.clear();
        // Duplicate puts are all kept in insertion order rather than collapsed, so four values
        // come back.
        mFixture.put("com.", null, o1);
        mFixture.put("com.", null, o1);
        mFixture.put("com.", null, o2);
        mFixture.put("com.", null, o2);   // both added as key mattches
        result = mFixture.get("com.");
        assertEquals(4, result.size());
        assertEquals(o1, result.get(0));
        assertEquals(o1, result.get(1));
        assertEquals(o2, result.get(2));
        assertEquals(o2, result.get(3));
    }

    /**
     * Verifies that content equality holds.
     */
    public void testEquals() {
        TokenizedPrefixMap tpm1 = new TokenizedPrefixMap('.');
        assertEquals(tpm1, tpm1);
        TokenizedPrefixMap tpm2 = new TokenizedPrefixMap('.');
        assertEquals(tpm1, tpm2);
        tpm1.put("com.raldaro.foo", "bar");
        assertFalse(tpm1.equals(tpm2));
        tpm2.put("com.raldaro.foo", "bar");
        assertEquals(tpm1, tpm2);
        tpm1.put("com.obnero.baz", "dongle");
        assertFalse(tpm1.equals(tpm2));
        tpm2.put("com.obnero.baz", "dongle");
        assertEquals(tpm1, tpm2);
    }

    public void testRemove() {
        String o1 = "o1", o2 = "o2", o3 = "o3";

        // verify you get back exactly what you put in
        mFixture.put("com.raldaro.common.util.", o3);
        mFixture.put("com.raldaro.common.", o2);
        mFixture.put("com.raldaro.", o1);
        // Each registered level on the query's path adds one value, so the deepest key yields
        // three.
        assertEquals(3, mFixture.get("com.raldaro.common.util.").size());
        assertEquals(2, mFixture.get("com.raldaro.common.").size());
        assertEquals(1, mFixture.get("com.raldaro.").size());
        assertEquals(0, mFixture.get("com.").size());

        // remove the final 'common' only
        mFixture.remove("com.raldaro.common.");
        // Remove drops only the exact key, so "com.raldaro.common." now matches just "com.raldaro.".
        assertEquals(1, mFixture.get("com.raldaro.common.").size());
        assertEquals(1, mFixture.get("com.raldaro.").size());
        assertEquals(0, mFixture.get("com.").size());
        assertEquals(o1, mFixture.get("com.raldaro.").get(0));
        
        // then remove an non-registered key
        mFixture.remove("org.");  // no "org."
        assertEquals(1, mFixture.get("com.raldaro.").size());
        assertEquals(o1, mFixture.get("com.raldaro.").get(0));
        assertEquals(0, mFixture.get("com.").size());

        // remove from the upper level with missing parents
        mFixture.remove("com.");
        // Removing a key with nothing stored at it leaves the deeper entries in place.
        assertEquals(1, mFixture.get("com.raldaro.").size());
        assertEquals(0, mFixture.get("com.").size());

        // remove the last from the upper level
        mFixture.remove("com.");
        assertEquals(1, mFixture.get("com.raldaro.").size());
        assertEquals(0, mFixture.get("com.").size());
    }

}
