/*
 * Exercises WritableConfig end to end: each test parses config text from a StringReader, reads
 * typed values, changes or removes some of them through setters, then writes the config back and
 * often parses the written text again. The two helpers parse and saveResult carry every test's
 * data in and out, so the tests check three things: written text reproduces unchanged input
 * character for character; setters change both the in-memory value and the written text; and the
 * written text parses back to the same values. Tests share no instance state; testPropertiesOf
 * sets JVM-wide system properties that stay set afterwards.
 */
package com.raldaro.common.config;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.ClassList;
import com.raldaro.common.util.MethodList;
import com.raldaro.common.util.regexp.Regexp;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * A JUnit 3 TestCase, so each public void test method runs on its own instance; the only field is
 * the static log category.
 */
public class TestWritableConfig extends TestCase {

    /** The log category for this class */
    private static final LogCategory CAT = LogCategory.getInstance(TestWritableConfig.class);

    /**
     * The name is the config's name and also forms system property names (see testPropertiesOf),
     * so each test passes its own name; the current time is given as the third constructor
     * argument.
     */
    private WritableConfig parse(String name, String config) throws InvalidConfigException {
        return new WritableConfig(name, new StringReader(config), System.currentTimeMillis());
    }

    /**
     * Returns the whole config as text, comments and formatting included, so tests can compare it
     * with input strings or parse it again.
     */
    private String saveResult(WritableConfig config) throws IOException {
        StringWriter writer = new StringWriter();
        // The cast requires writeTo to return a StringWriter, as it does when it hands back the
        // writer it was given; any other Writer type would throw ClassCastException here.
        writer = (StringWriter)config.writeTo(writer);
        return writer.toString();
    }

    public void testPreserveComments() throws Exception {
        // The input mixes whitespace-only comment lines with tabs, blank lines, a commented-out
        // setting and an escaped quote inside a string, and nothing is changed, so the saved text
        // must equal it exactly.
        String originalConfig = "# \t\t\t\t\t \n" + "# This is a comment \n" + "#\t\t\t\t\t \n" + "\n" + "hello=7;\n" + "test1=\"ttt2\";\n" + "#this is also a test \n" + "\n" + "\n" + "test2=\"mmm\";\n" + "#test6=\"kkk\";\n" + "myList=(1,2,3,4,5);\n" + "myMap={\"a\":5,\"b\":60};\n" + "myString=\"This is a test \\\" string\";\n" + "aaa=\"bbb\";\n";
        WritableConfig config = parse("testPreserveComments", originalConfig);
        String savedResult = saveResult(config);
        Assert.assertEquals(originalConfig, savedResult);
    }

    /**
     * Builds the same layout from the values passed in, so testChangeValues can produce both the
     * input and the exact text expected after its edits; only the substituted values differ. The
     * regexp argument must already carry its slashes.
     */
    private String getConfigForTestChangeVaues(int helloValue, String test2Value, String myListValue, String myRegexpValue, boolean myBool) {
        String str =
                "# \t\t\t\t\t \n" + "# This is a comment \n" + "#\t\t\t\t\t \n" + "hello=" + String.valueOf(helloValue) + ";\n" +
                        "test1=\"ttt2\";\n" +
                        "#this is also a test \n" + "test2=\"" + test2Value + "\";\n" +
                        "#test6=\"kkk\";\n" +
                        "myList=" + myListValue + ";\n" +
                        "myMap={\"a\":5,\"b\":60};\n" +
                        "myString=\"This is a test \\\" string\";\n" +
                        "myRegex=" + myRegexpValue + ";\n" +
                        "aaa=\"bbb\";\n" +
                        "myBoolean=" + String.valueOf(myBool) + ";\n";
        return str;
    }

    /**
     * System properties named by Config.getSystemPropertyName(configName, key) take precedence
     * over the parsed values, while getPropertiesOf, given the original text, returns the values
     * as written in that text.
     */
    public void testPropertiesOf() throws Exception {
        String originalConfig = "# \t\t\t\t\t \n" + "# This is a comment \n" + "#\t\t\t\t\t \n" + "hello=7;\n" +
                "test1=\"ttt2\";\n" +
                "#this is also a test \n" + "test2=\"mmm\";\n" +
                "#test6=\"kkk\";\n" +
                "myList=(1,2,3,4,5);\n" +
                "myListWithNewline=(\n\n);\n" +
                "myListWithNewline2=(7,\n8,\n);\n" +
                "myMapWithNewline={\"a\":5,\n\"b\":60\n};\n" +
                "myString=\"This is a test \\\" string with \\n new line and unicode \u12ab\";\n" +
                "aaa=\"bbb\";\n" +
                "myBoolean=true;\n" +
                "myClassList = ClassList (\n" +
                "\tinclude /.+MergeRule$/,    include /.+MergeFilter$/," +
                " );\n" +
                "value=MethodList(\n" +
                "include \"com.foo.bar.SomeClass.doStuff(I)V\",\n" +
                "exclude \"com.foo.bar.SomeClass.doStuff(I)\",\n" +
                "include \"com.foo.bar.\",\n" +
                "exclude /com\\.acme\\.DongleBongle.*/);\n" +
                "value2=MethodList \"Foobar Stuff\" (include \"com.foo.bar.\");\n" +
                "myRegexp=/^([A-Z]+)[ \\n]+([^ \\t]+)[ \\t]+(HTTP\\/1\\\\.[01])$/;\n";
        // Override values are strings because system properties hold strings; the config converts
        // them to each key's type.
        String newHelloValue = "19";
        String newTest1Value = "lkll";
        String newListWithNewLine2Value = "(3,5,6,7,8)";
        String newMyBooleanValue = "false";
        // Set before parsing, so the overrides exist whenever the config reads them; the first
        // argument must match the name passed to parse.
        System.setProperty(Config.getSystemPropertyName("testPropertiesOf", "hello"), newHelloValue);
        System.setProperty(Config.getSystemPropertyName("testPropertiesOf", "test1"), newTest1Value);
        System.setProperty(Config.getSystemPropertyName("testPropertiesOf", "myListWithNewLine2"), newListWithNewLine2Value);
        System.setProperty(Config.getSystemPropertyName("testPropertiesOf", "myBoolean"), newMyBooleanValue);
        WritableConfig config = parse("testPropertiesOf", originalConfig);
        // Expects 19, parsed from the override, not the 7 written in the text.
        Assert.assertEquals(Integer.parseInt(newHelloValue), config.getIntValue("hello"));
        Assert.assertEquals(newTest1Value, config.getStringValue("test1"));
        // The override "(3,5,6,7,8)" supplies five elements.
        Assert.assertEquals(5, config.getList("myListWithNewLine2").size());
        // The override "false" wins over the written true.
        Assert.assertFalse(config.getBooleanValue("myBoolean"));

        // Parses the given reader again; the casts show values come back boxed as Integer, String,
        // List and Boolean.
        Map cMap = config.getPropertiesOf(new StringReader(originalConfig), true);
        Assert.assertEquals(7, ((Integer)cMap.get("hello")).intValue());
        Assert.assertEquals("ttt2", (String)cMap.get("test1"));
        // The written list (7,\n8,\n) yields 2 elements: the trailing comma adds no third one.
        Assert.assertEquals(2, ((List)cMap.get("myListWithNewline2")).size());
        Assert.assertTrue(((Boolean)cMap.get("myBoolean")).booleanValue());
    }

    /**
     * Values here span lines or hold escapes: an empty list written over two lines, a map split
     * across lines, a string with an escaped quote, an escaped \n and a non-ASCII character, and a
     * regexp with an escaped slash.
     */
    public void testNewLine() throws Exception {
        String originalConfig = "# \t\t\t\t\t \n" + "# This is a comment \n" + "#\t\t\t\t\t \n" + "hello=7;\n" +
                "test1=\"ttt2\";\n" +
                "#this is also a test \n" + "test2=\"mmm\";\n" +
                "#test6=\"kkk\";\n" +
                "myList=(1,2,3,4,5);\n" +
                "myListWithNewline=(\n\n);\n" +
                "myListWithNewline2=(7,\n8,\n);\n" +
                "myMapWithNewline={\"a\":5,\n\"b\":60\n};\n" +
                "myString=\"This is a test \\\" string with \\n new line and unicode \u12ab\";\n" +
                "aaa=\"bbb\";\n" +
                "myBoolean=true;\n" +
                "myRegexp=/^([A-Z]+)[ \\n]+([^ \\t]+)[ \\t]+(HTTP\\/1\\\\.[01])$/;\n";
        WritableConfig config = parse("testNewLine", originalConfig);
        String savedResult = saveResult(config);
        // Unchanged input must still be written back exactly, multi-line values included.
        Assert.assertEquals(originalConfig, savedResult);
        // The new values come from the parsed ones ("!!!" appended to the string, "a" to the
        // pattern), so the edit also depends on those values having been read correctly.
        String newString = config.getStringValue("myString") + "!!!";
        Regexp newRegexp = new Regexp(config.getRegexpValue("myRegexp").getPattern() + "a");
        config.setString("myString", newString);
        config.setRegexp("myRegexp", newRegexp);
        List myNewList = new ArrayList();
        myNewList.add("6");
        myNewList.add("9");
        // Replaces the list written as "(\n\n)", which spans three lines, with one of two strings.
        config.setList("myListWithNewline", myNewList);

        Assert.assertEquals(newString, config.getStringValue("myString"));
        Assert.assertEquals(newRegexp.getPattern(), config.getRegexpValue("myRegexp").getPattern());
        List currentList = config.getList("myListWithNewline");
        Assert.assertEquals("6", (String)currentList.get(0));
        Assert.assertEquals("9", (String)currentList.get(1));

        // The edited text is parsed again under a new name, which shows the new values were
        // written in a form the parser reads back.
        savedResult = saveResult(config);
        WritableConfig newConfig = new WritableConfig("testNewLine2", new StringReader(savedResult), System.currentTimeMillis());
        Assert.assertEquals(newString, newConfig.getStringValue("myString"));
        Assert.assertEquals(newRegexp.getPattern(), newConfig.getRegexpValue("myRegexp").getPattern());
        currentList = newConfig.getList("myListWithNewline");
        Assert.assertEquals("6", (String)currentList.get(0));
        Assert.assertEquals("9", (String)currentList.get(1));

    }

    /**
     * The expected output comes from the same helper with the new values, so each edit must be
     * written in place, leaving comments, line order and the other lines as they were.
     */
    public void testChangeValues() throws Exception {
        // In Java source the regexp argument becomes /foo.*baz\.\/argh/ in the config text.
        String originalConfig =  getConfigForTestChangeVaues(7, "mmm", "(1,2,3,4,5)", "/foo.*baz\\.\\/argh/", true);
        WritableConfig config = parse("testChangeValues", originalConfig);
        int newHelloValue = 253;
        String newTest2Value = "abcde";
        // Each slash in this pattern is already preceded by a backslash, so the written form is
        // checked for an extra escaping step (see regexpEscaped).
        Regexp newRegexpValue = new Regexp("^(\\/console\\/fragment\\/)[^\\/]+\\/([^\\/]+\\/).*");
        // The list from getList is extended and passed back through setList; the expected text
        // "(1,2,3,4,5,8)" shows the Integer 8 is written as a bare number after the existing
        // elements.
        List myList = config.getList("myList");
        myList.add(new Integer(8));
        config.setInt("hello", newHelloValue);
        config.setString("test2", newTest2Value);
        config.setList("myList", myList);
        config.setRegexp("myRegex", newRegexpValue);
        config.setBoolean("myBoolean", false);

        Assert.assertEquals(newHelloValue, config.getIntValue("hello"));
        Assert.assertEquals(newTest2Value, config.getStringValue("test2"));
        Assert.assertEquals(myList.size(), config.getList("myList").size());
        Assert.assertEquals(newRegexpValue.getPattern(), config.getRegexpValue("myRegex").getPattern());
        Assert.assertFalse(config.getBooleanValue("myBoolean"));

        String  savedResult = saveResult(config);
        // regexpEscaped puts a backslash before every slash of the pattern: "^(\/console" is
        // expected in the text as "^(\\/console", and the whole is wrapped in slashes as the
        // helper requires.
        String savedConfig = getConfigForTestChangeVaues(newHelloValue, newTest2Value, "(1,2,3,4,5,8)", "/" + regexpEscaped(newRegexpValue.getPattern()) + "/", false);

        Assert.assertEquals(savedConfig, savedResult);
    }

    public void testChangeDoubleLongValue() throws Exception {
        // Covers numeric literal forms: a negative decimal, a float with an f suffix, a hex long
        // with L and a decimal long with lowercase l.
        String originalConfig = "# \t\t\t\t\t \n" + "# This is a comment \n" + "#\t\t\t\t\t \n" +
                  "double1=-123.456;\n" +
                  "double2=789f;\n" +
                  "#this is also a test \n" +
                  "long1=0x1234567890123456L;\n" +
                  "long2=1099511627776l;\n";
        WritableConfig config = parse("testChangeDoubleLongValue", originalConfig);

        // double
        String doubleKey1 = "double1";
        String doubleKey2 = "double2";

        // long
        String longKey1 = "long1";
        String longKey2 = "long2";

        // A delta of 0.0 demands exact equality, so -123.456 and 789f (as 789.0) must parse to
        // exactly these doubles.
        Assert.assertEquals(-123.456, config.getDoubleValue(doubleKey1), 0.0);
        Assert.assertEquals(789.0, config.getDoubleValue(doubleKey2), 0.0);
        Assert.assertEquals(1311768467284833366L, config.getLongValue(longKey1));
        // 1099511627776 is 2^40, past the int range, so the value only fits when read as a long.
        Assert.assertEquals(1099511627776L, config.getLongValue(longKey2));

        // modify

        double doubleKey1NewValue = 456.909;
        double doubleKey2NewValue = 2343.0;
        // The new long1 value is -10 times 2^40: negative and beyond int range, so writing it back
        // must keep all its digits and the sign.
        long longKey1NewValue = -10995116277760L;
        long longKey2NewValue = 291L;

        config.setDouble(doubleKey1, doubleKey1NewValue);
        config.setDouble(doubleKey2, doubleKey2NewValue);
        config.setLong(longKey1, longKey1NewValue);
        config.setLong(longKey2, longKey2NewValue);

        Assert.assertEquals(doubleKey1NewValue, config.getDoubleValue(doubleKey1), 0.0);
        Assert.assertEquals(doubleKey2NewValue, config.getDoubleValue(doubleKey2), 0.0);
        Assert.assertEquals(longKey1NewValue, config.getLongValue(longKey1));
        Assert.assertEquals(longKey2NewValue, config.getLongValue(longKey2));

        // Only values are compared after the reparse, not the text, so the test does not fix how
        // doubles and longs are formatted when written.
        String  savedResult = saveResult(config);
        WritableConfig newConfig = new WritableConfig("testChangeDoubleLongValue2", new StringReader(savedResult), System.currentTimeMillis());
        Assert.assertEquals(doubleKey1NewValue, newConfig.getDoubleValue(doubleKey1), 0.0);
        Assert.assertEquals(doubleKey2NewValue, newConfig.getDoubleValue(doubleKey2), 0.0);
        Assert.assertEquals(longKey1NewValue, newConfig.getLongValue(longKey1));
        Assert.assertEquals(longKey2NewValue, newConfig.getLongValue(longKey2));
    }

    /**
     * setMap replaces the whole map rather than merging: after the round trip the old keys "a" and
     * "b" are gone.
     */
    public void testChangeMapValue() throws Exception {
        String originalConfig = "# \t\t\t\t\t \n" + "# This is a comment \n" + "#\t\t\t\t\t \n" +
                "hello=7;\n" +
                "test1=\"ttt2\";\n" +
                "#this is also a test \n" +
                "myMap={\"a\":5,\"b\":60};\n";
        WritableConfig config = parse("testChangeMapValue", originalConfig);

        Map myNewMap = new HashMap(4);
        // The value holds double quotes, so the writer must escape them inside a map value for the
        // reparse at the end to return the same string.
        String dValue = "This is \"D\" !";
        String eValue = "E";
        myNewMap.put("d", dValue);
        myNewMap.put("e", eValue);

        config.setMap("myMap", myNewMap);

        Assert.assertEquals(dValue, config.getMappedValueByKey("myMap", "d"));
        Assert.assertEquals(eValue, config.getMappedValueByKey("myMap", "e"));

        String  savedResult = saveResult(config);
        WritableConfig newConfig = new WritableConfig("testChangeMapValues2", new StringReader(savedResult), System.currentTimeMillis());
        Assert.assertEquals(dValue, newConfig.getMappedValueByKey("myMap", "d"));
        Assert.assertEquals(eValue, newConfig.getMappedValueByKey("myMap", "e"));
        // A key missing from a map that exists yields null rather than an exception.
        Assert.assertNull(newConfig.getMappedValueByKey("myMap", "a"));
        Assert.assertNull(newConfig.getMappedValueByKey("myMap", "b"));
    }

    /**
     * Removal happens two ways, removeProperty and a setter given null; both must make
     * containsName false, make getters throw ValueNotFoundException, and keep the name out of the
     * written text.
     */
    public void testRemoveProperty() throws Exception {
        String originalConfig =
                "# \t\t\t\t\t \n" + "# This is a comment \n" + "#\t\t\t\t\t \n" +
                        "hello=7;\n" +
                        "test1=\"ttt2\";\n" +
                        "#this is also a test \n" + "test2=\"mmm\";\n" +
                        "#test6=\"kkk\";\n" +
                        "myList=(1,2,3,4,5);\n" +
                        "myMap={\"a\":5,\"b\":60};\n" +
                        "myString=\"This is a test \\\" string\";\n" +
                        "aaa=\"bbb\";\n" +
                        "myBoolean=true;\n" +
                        "myRegexp=/foo.*baz\\.\\/argh/;\n" +
                        "value2=ClassList \"Foobar Stuff\" (include \"com.foo.bar.\");\n" +
                        "methodValue=MethodList(\n" +
                        "include \"com.foo.bar.SomeClass.doStuff(I)V\",\n" +
                        "exclude \"com.foo.bar.SomeClass.doStuff(I)\",\n" +
                        "include \"com.foo.bar.\",\n" +
                        "exclude /com\\.acme\\.DongleBongle.*/);\n";
        WritableConfig config = parse("testRemoveProperty", originalConfig);
        String regexKey = "myRegexp";
        String stringKey1 = "aaa";
        String stringKey2 = "test2";
        String listKey = "myList";
        String mapKey = "myMap";
        String classListKey = "value2";
        String methodListKey = "methodValue";

        // The text /foo.*baz\.\/argh/ yields the pattern foo.*baz\./argh: "\/" stands for a plain
        // slash, while "\." stays as written.
        Assert.assertEquals("foo.*baz\\./argh", config.getRegexpValue(regexKey).getPattern());
        Assert.assertEquals("bbb", config.getStringValue(stringKey1));
        Assert.assertEquals("mmm", config.getStringValue(stringKey2));
        // The results are discarded; these values are read before removal, so removal is tested on
        // values that were already accessed.
        config.getList(listKey);
        config.getMappedValueByKey("myMap", "a");
        // The include entry "com.foo.bar." matches "com.foo.bar.Test", so the list matches before
        // removal; the assertions at the end check that it no longer does.
        Assert.assertTrue(config.getClassList(classListKey, null, false).isClassInList("com.foo.bar.Test"));
        Assert.assertTrue(config.getMethodList(methodListKey, null, false).isMethodInList("com.foo.bar.SomeClass.doStuff(I)V"));

        config.removeProperty(regexKey);
        config.removeProperty(stringKey1);
        // A null value passed to a setter removes the name, the same as removeProperty.
        config.setString(stringKey2, null);
        config.setMap(mapKey, null);
        config.setList(listKey, null);
        config.setClassList(classListKey, null);
        config.setMethodList(methodListKey, null);
        Assert.assertFalse(config.containsName(regexKey));
        Assert.assertFalse(config.containsName(stringKey1));
        Assert.assertFalse(config.containsName(stringKey2));
        Assert.assertFalse(config.containsName(mapKey));
        Assert.assertFalse(config.containsName(listKey));
        Assert.assertFalse(config.containsName(classListKey));
        Assert.assertFalse(config.containsName(methodListKey));
        // Each removed name is read inside a try that catches only ValueNotFoundException; any
        // other exception propagates and fails the test.
        try {
            config.getRegexpValue(regexKey);
            Assert.fail("removed value " + regexKey + " had been retrieved");
        } catch (ValueNotFoundException e) {
            CAT.ignoreException("Expected", e);
        }
        try {
            config.getStringValue(stringKey1);
            Assert.fail("removed value " + stringKey1 + " had been retrieved");
        } catch (ValueNotFoundException e) {
            CAT.ignoreException("Expected", e);
        }
        try {
            config.getStringValue(stringKey2);
            Assert.fail("removed value " + stringKey2 + " had been retrieved");
        } catch (ValueNotFoundException e) {
            CAT.ignoreException("Expected", e);
        }

        try {
            // The map and list names are checked through getStringValue: once a name is gone the
            // lookup fails before any type is considered.
            config.getStringValue(mapKey);
            Assert.fail("removed value " + mapKey + " had been retrieved");
        } catch (ValueNotFoundException e) {
            CAT.ignoreException("Expected", e);
        }

        try {
            config.getStringValue(listKey);
            Assert.fail("removed value " + listKey + " had been retrieved");
        } catch (ValueNotFoundException e) {
            CAT.ignoreException("Expected", e);
        }
        // With a null second argument, getClassList and getMethodList for a removed name return a
        // list that matches nothing rather than throwing.
        Assert.assertFalse(config.getClassList(classListKey, null, false).isClassInList("com.foo.bar.Test"));
        Assert.assertFalse(config.getMethodList(methodListKey, null, false).isMethodInList("com.foo.bar.SomeClass.doStuff(I)V"));

        String savedResult = saveResult(config);
        WritableConfig newConfig = new WritableConfig("testRemoveProperty", new StringReader(savedResult), System.currentTimeMillis());
        // getNames on the reparsed text shows none of the seven removed names was written.
        Set names = newConfig.getNames();
        Assert.assertTrue(!names.contains(regexKey)
                          && !names.contains(stringKey1)
                          && !names.contains(stringKey2)
                          && !names.contains(mapKey)
                          && !names.contains(listKey)
                          && !names.contains(classListKey)
                          && !names.contains(methodListKey));
    }

    /**
     * A setter may target a name holding another type, or no value at all; the new type replaces
     * the old one and is what gets written.
     */
    public void testChangeType() throws Exception {
        String originalConfig =
                "# \t\t\t\t\t \n" + "# This is a comment \n" + "#\t\t\t\t\t \n" +
                "hello=7;\n" +
                "test1=\"ttt2\";\n" +
                "#this is also a test \n" + "test2=\"mmm\";\n" +
                "#test6=\"kkk\";\n" +
                "myList=(1,2,3,4,5);\n" +
                "myMap={\"a\":5,\"b\":60};\n" +
                "myString=\"This is a test \\\" string\";\n" +
                "aaa=\"bbb\";\n" +
                "myBoolean=true;\n" +
                "myRegexp=/foo.*baz\\.\\/argh/;\n";
        WritableConfig config = parse("testChangeType", originalConfig);
        // "aaa" held a string and now holds a long.
        config.setLong("aaa", 1311768467284833366L);
        config.setString("myMap", "Map is gone!");
        // "newBooleanValue" is absent from the text, so this setter adds it; it is later changed
        // to a double and the reparse reads 43.24, so the last setter decides the written type.
        config.setBoolean("newBooleanValue", false);
        Map m = new HashMap(4);
        m.put("r", new Integer(5));
        m.put("k", new Integer(10));
        m.put("ttt", new Integer(-20));
        config.setMap("myBoolean", m);
        // These "\t" are real tab characters inside the pattern, unlike the escaped forms parsed
        // in testNewLine.
        Regexp rexp = new Regexp("^([A-Z]+)[ \t]+([^ \t]+)[ \t]+(HTTP/1\\.[01])$");
        config.setRegexp("myString", rexp);

        Assert.assertEquals(1311768467284833366L, config.getLongValue("aaa"));
        Assert.assertEquals("Map is gone!", config.getStringValue("myMap"));
        Assert.assertFalse(config.getBooleanValue("newBooleanValue"));
        Assert.assertEquals(5, ((Integer)config.getMappedValueByKey("myBoolean", "r")).intValue());
        Assert.assertEquals(10, ((Integer)config.getMappedValueByKey("myBoolean", "k")).intValue());
        Assert.assertEquals(-20, ((Integer)config.getMappedValueByKey("myBoolean", "ttt")).intValue());
        Assert.assertEquals(rexp.getPattern(), config.getRegexpValue("myString").getPattern());
        config.setDouble("newBooleanValue", 43.24);
        Assert.assertEquals(43.24, config.getDoubleValue("newBooleanValue"), 0.0);


        String savedResult = saveResult(config);
        WritableConfig newConfig = new WritableConfig("testChangeType2", new StringReader(savedResult), System.currentTimeMillis());
        Assert.assertEquals(1311768467284833366L, newConfig.getLongValue("aaa"));
        Assert.assertEquals("Map is gone!", newConfig.getStringValue("myMap"));
        Assert.assertEquals(43.24, newConfig.getDoubleValue("newBooleanValue"), 0.0);
        Assert.assertEquals(5, ((Integer)newConfig.getMappedValueByKey("myBoolean", "r")).intValue());
        Assert.assertEquals(10, ((Integer)newConfig.getMappedValueByKey("myBoolean", "k")).intValue());
        Assert.assertEquals(-20, ((Integer)newConfig.getMappedValueByKey("myBoolean", "ttt")).intValue());
        Assert.assertEquals(rexp.getPattern(), newConfig.getRegexpValue("myString").getPattern());
    }


    /**
     * MethodList values are compared through toString, before and after a round trip, then after
     * being replaced by a list built in code.
     */
    public void testMethodList() throws Exception {
        String originalConfig =
                "# \t\t\t\t\t \n" + "# This is a comment \n" + "#\t\t\t\t\t \n" +
                "value=MethodList(\n" +
                "include \"com.foo.bar.SomeClass.doStuff(I)V\",\n" +
                "exclude \"com.foo.bar.SomeClass.doStuff(I)\",\n" +
                "include \"com.foo.bar.\",\n" +
                "exclude /com\\.acme\\.DongleBongle.*/);\n" +
                "value2=MethodList \"Foobar Stuff\" (include \"com.foo.bar.\");\n";
        WritableConfig config = parse("testMethodList", originalConfig);
        // "value" holds entries on several lines, string and slash-delimited forms mixed; "value2"
        // also has a quoted string between the type and the parentheses.
        MethodList mlist1 = config.getMethodList("value", null, false);
        MethodList mlist2 = config.getMethodList("value2", null, false);

        String savedResult = saveResult(config);
        WritableConfig savedConfig = new WritableConfig("testMethodList2", new StringReader(savedResult), System.currentTimeMillis());
        MethodList savedMList1 = savedConfig.getMethodList("value", null, false);
        MethodList savedMList2 = savedConfig.getMethodList("value2", null, false);
        Assert.assertEquals(mlist1.toString(), savedMList1.toString());
        Assert.assertEquals(mlist2.toString(), savedMList2.toString());

        MethodList.Builder builder = new MethodList.Builder();
        builder.appendPattern("com.foo.bar.SomeClass2.doOtherStuff(I)V", true, true);
        builder.appendPattern("com\\.acme\\.Dongle.*", false, false);
        // The list is built under the name "myMethodList" but stored under "value2"; the
        // assertions compare only toString output.
        MethodList newMethodList = new MethodList("myMethodList", builder);
        config.setMethodList("value2", newMethodList);
        Assert.assertEquals(newMethodList.toString(), config.getMethodList("value2", null, false).toString());

        savedResult = saveResult(config);
        savedConfig = new WritableConfig("testMethodList3", new StringReader(savedResult), System.currentTimeMillis());
        Assert.assertEquals(newMethodList.toString(), savedConfig.getMethodList("value2", null, false).toString());
    }

    /**
     * Follows testMethodList for ClassList, and its input includes two entries on one line after a
     * tab and a trailing comma before the closing parenthesis.
     */
    public void testClassList() throws Exception {
        String originalConfig =
                "# \t\t\t\t\t \n" + "# This is a comment \n" + "#\t\t\t\t\t \n" +
                "hello=7;\n" +
                "test1=\"ttt2\";\n" +
                "#this is also a test \n" + "test2=\"mmm\";\n" +
                "#test6=\"kkk\";\n" +
                "myList=(1,2,3,4,5);\n" +
                "myClassList = ClassList (\n" +
                "\tinclude /.+MergeRule$/,    include /.+MergeFilter$/," +
                " );\n" +
                "myString=\"This is a test \\\" string\";\n" +
                "aaa=\"bbb\";\n" +
                "myBoolean=true;\n" +
                "myRegexp=/foo.*baz\\.\\/argh/;\n" +
                "myClassList2=ClassList \"Foobar Stuff\" (include \"com.foo.bar.\");\n";
        WritableConfig config = parse("testClassList", originalConfig);
        ClassList currentList = config.getClassList("myClassList", null, false);
        ClassList currentList2 = config.getClassList("myClassList2", null, false);

        String savedResult = saveResult(config);
        WritableConfig savedConfig = new WritableConfig("testClassList2", new StringReader(savedResult), System.currentTimeMillis());
        ClassList savedList = savedConfig.getClassList("myClassList", null, false);
        ClassList savedList2 = savedConfig.getClassList("myClassList2", null, false);
        Assert.assertEquals(currentList.toString(), savedList.toString());
        Assert.assertEquals(currentList2.toString(), savedList2.toString());

        ClassList.Builder builder = new ClassList.Builder();
        builder.appendPattern("com.foo.bar.", true, true);
        builder.appendPattern("com\\.acme\\.Dongle.*", false, false);
        ClassList newClassList = new ClassList("myClassList", builder);
        // Replaces the list parsed from the multi-line form, so the written text must replace all
        // of its lines.
        config.setClassList("myClassList", newClassList);
        ClassList modifiedClassList = config.getClassList("myClassList", null, false);
        Assert.assertEquals(newClassList.toString(), modifiedClassList.toString());

        savedResult = saveResult(config);
        savedConfig = new WritableConfig("testClassList3", new StringReader(savedResult), System.currentTimeMillis());
        savedList = savedConfig.getClassList("myClassList", null, false);
        Assert.assertEquals(newClassList.toString(), savedList.toString());
    }

    /**
     * Puts a backslash before every slash, recursing on the rest after each one; for example
     * "a/b/c" becomes "a\/b\/c". Input with no slash comes back unchanged, and the recursion depth
     * equals the number of slashes.
     */
    private String regexpEscaped(String org) {
      int index = org.indexOf("/");
      if (index == -1) {
          return org;
      }
      return org.substring(0, index) + "\\/" + regexpEscaped(org.substring(index + 1));
    }
}
