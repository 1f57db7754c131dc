package com.raldaro.common.util;

import com.raldaro.common.util.regexp.Regexp;

import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestTokenizedPrefixMap extends TestCase {

    private TokenizedPrefixMap mFixture;

    protected void setUp() throws Exception {
        super.setUp();
        // '.' is the token separator, so prefixes match whole tokens only, each ending in the
        // separator.
        mFixture = new TokenizedPrefixMap('.');
    }

    protected void tearDown() throws Exception {
        mFixture = null;
        super.tearDown();
    }
    
    public void testRetrieve() {
        // Create the common data among tests.
        Object o1 = new Object();
        Object o2 = new Object();
    
        // Fill the map with two nested prefixes.
        mFixture.put("com.", null, o1);
        mFixture.put("com.raldaro.", null, o2);
    
        // Make sure lookups that match no prefix return nothing.
        Assert.assertEquals(0, mFixture.get("org.quest").size());
        Assert.assertEquals(0, mFixture.get("co").size());
        // "com" lacks the trailing separator, so it does not reach the "com." prefix.
        Assert.assertEquals(0, mFixture.get("com").size());
    
        // A simple single-element lookup. If the tree failed to put
        // down the first element, this test should fail.
        List result = mFixture.get("com.");
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(o1, result.get(0));
    
        // A lookup below the first prefix that does not reach the second one.
        result = mFixture.get("com.raldaro");
        // "com.raldaro" passes "com." but stops before "com.raldaro.", because the second prefix needs
        // its trailing '.'.
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(o1, result.get(0));
    
        // A multi-element lookup; the values come back in prefix order.
        result = mFixture.get("com.raldaro.pas"); // shd match com. & com.raldaro.
        // Values come back from the shortest prefix to the longest.
        Assert.assertEquals(2, result.size());
        Assert.assertEquals(o1, result.get(0));
        Assert.assertEquals(o2, result.get(1));
    
        // Clear the prefix map and test again using a Regexp validator
        // applied to the remainder after the prefix.
        mFixture.clear();
    
        // The Regexp is checked against the remainder after "com.". It is anchored at both ends,
        // so only the exact remainder "raldaro" passes, and "raldaro." or "que" do not.
        mFixture.put("com.", new Regexp("^raldaro$"), o1);
        Assert.assertEquals(0, mFixture.get("com.que").size());
        Assert.assertEquals(0, mFixture.get("com.raldaro.").size());
        Assert.assertEquals(0, mFixture.get("com.raldaro.pas").size());
        result = mFixture.get("com.raldaro");
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(o1, result.get(0));
    
        // Now, we do a multiply-augmented test. If we don't correctly
        // augment the leaf-node, this test will fail.
        mFixture.clear();
    
        mFixture.put("com.", null, o1);
        // A repeated put under the same prefix adds another value rather than replacing, even when
        // the value is the same object. Insertion order is kept.
        mFixture.put("com.", null, o1);
        mFixture.put("com.", null, o2);
        mFixture.put("com.", null, o2);
    
        result = mFixture.get("com.");
        Assert.assertEquals(4, result.size());
        Assert.assertEquals(o1, result.get(0));
        Assert.assertEquals(o1, result.get(1));
        Assert.assertEquals(o2, result.get(2));
        Assert.assertEquals(o2, result.get(3));
    }

    public void testEquals() {
        TokenizedPrefixMap map1 = new TokenizedPrefixMap('.');
        Assert.assertEquals(map1, map1);

        TokenizedPrefixMap map2 = new TokenizedPrefixMap('.');
        Assert.assertEquals(map1, map2);

        // Add 1 element to the first map.
        map1.put("com.raldaro.foo", "bar");
        Assert.assertFalse(map1.equals(map2));

        // Add the 1 element to the second map.
        map2.put("com.raldaro.foo", "bar");
        Assert.assertEquals(map1, map2);

        // Add a second element to the first map.
        map1.put("com.obnero.baz", "dongle");
        Assert.assertFalse(map1.equals(map2));

        // Add the second element to the second map.
        map2.put("com.obnero.baz", "dongle");
        Assert.assertEquals(map1, map2);
    }

    public void testRemove() {
        // Create the data.
        String o1 = "o1";
        String o2 = "o2";
        String o3 = "o3";

        // Fill an empty map.
        mFixture.put("com.raldaro.common.util.", o3);
        mFixture.put("com.raldaro.common.", o2);
        mFixture.put("com.raldaro.", o1);

        // Make sure they're existent.
        Assert.assertEquals(3, mFixture.get("com.raldaro.common.util.").size());
        Assert.assertEquals(2, mFixture.get("com.raldaro.common.").size());
        Assert.assertEquals(1, mFixture.get("com.raldaro.").size());
        Assert.assertEquals(0, mFixture.get("com.").size());

        // Remove one of the 3 elements.
        mFixture.remove("com.raldaro.common.");

        // Establish that the removed prefix no longer matches.
        Assert.assertEquals(1, mFixture.get("com.raldaro.common.").size());
        Assert.assertEquals(1, mFixture.get("com.raldaro.").size());
        Assert.assertEquals(0, mFixture.get("com.").size());
        Assert.assertEquals("o1", mFixture.get("com.raldaro.").get(0));

        // Remove a non-existent element.
        mFixture.remove("org.");

        // Make sure nothing got removed.
        Assert.assertEquals(1, mFixture.get("com.raldaro.").size());
        Assert.assertEquals("o1", mFixture.get("com.raldaro.").get(0));
        Assert.assertEquals(0, mFixture.get("com.").size());

        // Remove a prefix that holds no value; nothing should change.
        mFixture.remove("com.");
        Assert.assertEquals(1, mFixture.get("com.raldaro.").size());
        Assert.assertEquals(0, mFixture.get("com.").size());

        // Removing it again should do nothing.
        mFixture.remove("com.");
        Assert.assertEquals(1, mFixture.get("com.raldaro.").size());
        Assert.assertEquals(0, mFixture.get("com.").size());
    }
}
