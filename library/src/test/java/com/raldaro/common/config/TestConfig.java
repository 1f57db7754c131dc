/*
 * Exercises Config, which reads semicolon-terminated name=value entries and returns them through
 * typed getters, by way of a parse helper that builds each Config from a string. Most tests follow
 * one pattern: they parse a snippet and check the size and the getter results. They then set a
 * system property named by Config.getSystemPropertyName(name, key) and check that the getter
 * returns the override while unset keys keep their parsed values. The remaining tests check that
 * mixed-quote strings are rejected, that parse errors report a line, that AbstractConfigWrapper
 * validators reject bad units and longs beyond the int range, and how ClassList renders a
 * property-style string.
 */
package com.raldaro.common.config;

import com.raldaro.common.util.ClassList;
import com.raldaro.common.util.MethodList;
import com.raldaro.common.util.PatternList;
import com.raldaro.common.util.regexp.Regexp;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit tests for Config parsing, typed getters and system-property overrides. Overrides are set
 * with System.setProperty and never cleared, so they stay in the JVM for later tests; each test
 * therefore uses its own config name to keep property names apart.
 */
public class TestConfig extends TestCase
{
    /**
     * The name is passed to Config.getSystemPropertyName along with a key to form override
     * property names. Any Config parsed with the same name sees overrides set under that name.
     */
    private Config parse(
        String name,
        String config)
        throws InvalidConfigException
    {
        // Each call wraps the text in a fresh StringReader, so every parse reads the snippet from
        // the start and returns a new Config. Bad syntax surfaces here as InvalidConfigException
        // before any object is returned.
        return new Config(
                name,
                new StringReader(config),
                0L);
    }

    public void testGetNamesStartingWith() throws InvalidConfigException
    {
        // Entries end with semicolons and the newlines are only layout; testRegexpProperty puts
        // two entries on one line.
        Config config = this.parse(
                "testGetNamesStartingWith",
                "foo.bar=1;\n" +
                "foo.baz=2;\n" +
                "dongle.doodah=3;");

        Assert.assertEquals(3, config.size());

        // The match is on the literal prefix foo., dot included, so both foo entries come back and
        // dongle.doodah does not. The result holds names, not values.
        Set names = config.getNamesStartingWith("foo.");

        Assert.assertEquals(2, names.size());
        Assert.assertTrue(names.contains("foo.bar"));
        Assert.assertTrue(names.contains("foo.baz"));
        Assert.assertFalse(names.contains("dongle.doodah"));
    }

    /**
     * Test we can put a string value in the config file. And test that
     * we can override it with a system property.
     */

    public void testStringProperty() throws InvalidConfigException
    {
        // The Java source doubles each backslash, so the config text holds the escape sequences
        // backslash-n and backslash-u12ab. The parser must decode these into a real newline and
        // the single character U+12AB.
        Config config = this.parse(
                "testStringProperty",
                "value=\"foo\\nbar\\u12ab\";");

        Assert.assertEquals(1, config.size());
        Assert.assertEquals("foo\nbar\u12ab", config.getStringValue("value"));

        // Same name, new Config: the variable now points to the second parse, and escapes are
        // decoded the same way inside single quotes.
        config = this.parse(
                "testStringProperty",
                // Make sure that single-quoted strings work, as well as strings
                // with escaped characters
                "value='fooz\\nball\\u12ab';");

        Assert.assertEquals(1, config.size());
        Assert.assertEquals("fooz\nball\u12ab", config.getStringValue("value"));

        try
        {
            // Should this parse throw, the assignment never runs, which is why the catch below can
            // still read the earlier value through config.
            config = this.parse(
                "testStringProperty",
                "value='fuzzy\\nbear\\u12ab\";");
            // Assert.fail throws an Error, not an Exception, so the catch below does not swallow
            // it. A parse that wrongly succeeds still fails the test.
            Assert.fail("Mixed quotes (starting with single-quote, ending with double-quote) not allowed for StringLiteral values");
        }
        catch (Exception ex)
        {
            // Should bomb, can ignore and make assertion that previous
            // value was retained
            Assert.assertEquals("fooz\nball\u12ab", config.getStringValue("value"));
        }

        try
        {
            config = this.parse(
                "testStringProperty",
                "value=\"foxy\\nbrown\\u12ab';");
            Assert.fail("Mixed quotes (starting with double-quote, ending with single-quote)not allowed for StringLiteral values");
        }
        catch (Exception ex)
        {
            // Should bomb, can ignore and make assertion that previous
            // value was retained
            Assert.assertEquals("fooz\nball\u12ab", config.getStringValue("value"));
        }

        // The override is set after parsing and still takes effect, so overrides are read on each
        // get, not at parse time. An unquoted override such as dongle is accepted as a string.
        System.setProperty(
                Config.getSystemPropertyName("testStringProperty", "value"),
                "dongle");

        // An override changes the value but adds no entry, so size stays at 1.
        Assert.assertEquals(1, config.size());
        Assert.assertEquals("dongle", config.getStringValue("value"));
        // getObjectValue takes the wanted Class and must yield the same override as the typed
        // getter above.
        Assert.assertEquals(
                "dongle", 
                config.getObjectValue(
                    "value",
                    stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass));
    }

    /**
     * Covers the four integer forms the parser reads: decimal, negative, 0x hexadecimal and
     * leading-zero octal.
     */
    public void testIntegerProperty() throws InvalidConfigException
    {
        Config config = this.parse(
                "testIntegerProperty", 
                "value=12345;\n" +
                "value2=-12345;\n" +
                "value3=0x12345678;\n" +
                "value4=012345;");

        Assert.assertEquals(4, config.size());
        Assert.assertEquals(12345, config.getIntValue("value"));
        Assert.assertEquals(-12345, config.getIntValue("value2"));
        // 0x12345678 is 305419896, which still fits in an int.
        Assert.assertEquals(0x12345678, config.getIntValue("value3"));
        // A leading zero means octal in both the config and Java, so 012345 is 5349, not 12345.
        Assert.assertEquals(012345, config.getIntValue("value4"));

        // Override strings use the same number syntax as the file, so the hex text 0x9876 below
        // reads as 39030.
        System.setProperty(
            Config.getSystemPropertyName("testIntegerProperty", "value"), 
            "9876");
        System.setProperty(
            Config.getSystemPropertyName("testIntegerProperty", "value2"), 
            "0x9876");

        Assert.assertEquals(9876, config.getIntValue("value"));
        Assert.assertEquals(0x9876, config.getIntValue("value2"));
        // value3 and value4 have no override, so they keep their parsed values.
        Assert.assertEquals(0x12345678, config.getIntValue("value3"));
        Assert.assertEquals(012345, config.getIntValue("value4"));
    }

    /**
     * 1099511627776 is 2 to the 40th, beyond the int range, and carries an l or L suffix as in
     * Java.
     */
    public void testLongProperty() throws InvalidConfigException
    {
        Config config = this.parse(
                "testLongProperty", 
                "value=1099511627776l;\n" +
                "value2=-1099511627776l;\n" +
                "value3=0x1234567890123456L;");

        Assert.assertEquals(3, config.size());
        Assert.assertEquals(1099511627776L, config.getLongValue("value"));
        Assert.assertEquals(-1099511627776L, config.getLongValue("value2"));
        Assert.assertEquals(0x1234567890123456L, config.getLongValue("value3"));

        // The override keeps the hex form and the L suffix. 0x1234567890ABCDEF has a top hex digit
        // of 1, so it stays positive in a signed long.
        System.setProperty(
            Config.getSystemPropertyName("testLongProperty", "value"), 
            "0x1234567890ABCDEFL");
        System.setProperty(
            Config.getSystemPropertyName("testLongProperty", "value2"), 
            "999888777666L");

        Assert.assertEquals(0x1234567890ABCDEFL, config.getLongValue("value"));
        Assert.assertEquals(999888777666L, config.getLongValue("value2"));
        // value3 has no override and keeps its parsed value.
        Assert.assertEquals(0x1234567890123456L, config.getLongValue("value3"));
    }

    public void testDoubleProperty() throws InvalidConfigException
    {
        // value3 is written with a float suffix but is still read back through getDoubleValue.
        Config config = this.parse(
                "testDoubleProperty", 
                "value=123.456;\n" +
                "value2=-123.456;\n" +
                "value3=789f;\n" +
                "value4=-112233.445566;");

        Assert.assertEquals(4, config.size());
        // A delta of 0.0 demands exact equality, so the parsed double must equal the Java literal
        // bit for bit.
        Assert.assertEquals(123.456, config.getDoubleValue("value"), 0.0);
        Assert.assertEquals(-123.456, config.getDoubleValue("value2"), 0.0);
        // 789 is exact as a float, so widening it to double still equals 789 under the 0.0 delta.
        Assert.assertEquals(789, config.getDoubleValue("value3"), 0.0);
        Assert.assertEquals(-112233.445566, config.getDoubleValue("value4"), 0.0);

        // These override strings must parse to exactly the doubles that Java reads from the
        // literals 99.99 and -99.99.
        System.setProperty(
            Config.getSystemPropertyName("testDoubleProperty", "value"), 
            "99.99");
        System.setProperty(
            Config.getSystemPropertyName("testDoubleProperty", "value2"), 
            "-99.99");

        Assert.assertEquals(99.99, config.getDoubleValue("value"), 0.0);
        Assert.assertEquals(-99.99, config.getDoubleValue("value2"), 0.0);
        // Keys without an override keep their parsed values.
        Assert.assertEquals(789, config.getDoubleValue("value3"), 0.0);
        Assert.assertEquals(-112233.445566, config.getDoubleValue("value4"), 0.0);
    }

    public void testBooleanProperty() throws InvalidConfigException
    {
        Config config = this.parse(
                "testBooleanProperty",
                "value=true;\n" +
                "value2=false;");

        Assert.assertEquals(2, config.size());
        Assert.assertEquals(true, config.getBooleanValue("value"));
        Assert.assertEquals(false, config.getBooleanValue("value2"));

        // Only value is overridden; value2 was already false, so both read false afterwards.
        System.setProperty(
                Config.getSystemPropertyName("testBooleanProperty", "value"),
                "false");

        Assert.assertEquals(false, config.getBooleanValue("value"));
        Assert.assertEquals(false, config.getBooleanValue("value2"));
    }

    public void testRegexpProperty() throws InvalidConfigException
    {
        // In the config text a regex sits between slashes. A slash inside it is written
        // backslash-slash, and backslash-dot escapes the dot for the regex itself. The Java source
        // doubles every backslash.
        Config config = this.parse(
                "testRegexpProperty", 
                "value=/foo.*baz\\.\\/argh/;" +
                " value2=/^(\\/console\\/fragment\\/)[^\\/]+\\/([^\\/]+\\/).*/;");

        Assert.assertEquals(2, config.size());

        Regexp regexp = config.getRegexpValue("value");
        // getPattern shows the backslash before the slash removed and backslash-dot kept; the
        // slash escape served only the delimiter.
        Assert.assertEquals("foo.*baz\\./argh", regexp.getPattern());
        // match returns non-null on a match and null otherwise. Here foo matches, then .* takes
        // bar, then baz, a literal dot and /argh.
        Assert.assertTrue(regexp.match("foobarbaz./argh") != null);
        Assert.assertTrue(regexp.match("doodad") == null);

        regexp = config.getRegexpValue("value2");
        // Each escaped slash comes back plain; the caret, groups and character classes are
        // unchanged.
        Assert.assertEquals("^(/console/fragment/)[^/]+/([^/]+/).*", regexp.getPattern());
        final String url = 
            "/console/fragment/cqdtyhzfty/system:javaee_applications.66/0/system:javaee_applications.66/1/0/2/w10191285";
        // Group 1 takes /console/fragment/ literally. The colon and dots in the later segments are
        // ordinary characters for [^/].
        Assert.assertTrue(regexp.match(url) != null);
        // [^/]+/ skips "cqdtyhzfty/", group 2 captures "system:javaee_applications.66/", and .*
        // consumes the rest. Because the whole URL matches, the result is just group 1 followed by
        // group 2.
        Assert.assertEquals("/console/fragment/system:javaee_applications.66/", regexp.sub(url, "\\1\\2"));
        Assert.assertTrue(regexp.match("doodad") == null);

        // The override uses the same slash-delimited form and replaces the pattern entirely.
        System.setProperty(
            Config.getSystemPropertyName("testRegexpProperty", "value"), 
            "/dongle.*/");

        regexp = config.getRegexpValue("value");
        Assert.assertEquals("dongle.*", regexp.getPattern());
        Assert.assertTrue(regexp.match("donglefoo") != null);
        Assert.assertTrue(regexp.match("doodad") == null);
    }

    public void testListProperty() throws InvalidConfigException
    {
        // value and value3 end with a trailing comma, and value2 and value3 break elements over
        // newlines. Neither adds an element, so each list has three.
        Config config = this.parse(
                "testListProperty",
                "value=(\"abc\",\"def\",\"ghi\",);\n" +
                "value2=(\"jkl\",\n\"mno\",\n\"pqr\");\n" +
                "value3=(\"stu\",\n\"vwx\",\n\"yzz\",\n);");

        Assert.assertEquals(3, config.size());

        // getList returns the elements in written order, with their quotes removed.
        List values = config.getList("value");

        Assert.assertEquals(3, values.size());
        Assert.assertEquals("abc", values.get(0));
        Assert.assertEquals("def", values.get(1));
        Assert.assertEquals("ghi", values.get(2));

        values = config.getList("value2");

        Assert.assertEquals(3, values.size());
        Assert.assertEquals("jkl", values.get(0));
        Assert.assertEquals("mno", values.get(1));
        Assert.assertEquals("pqr", values.get(2));

        values = config.getList("value3");

        Assert.assertEquals(3, values.size());
        Assert.assertEquals("stu", values.get(0));
        Assert.assertEquals("vwx", values.get(1));
        Assert.assertEquals("yzz", values.get(2));

        // Single and double quotes may be mixed across elements, as long as each element opens and
        // closes with the same quote.
        config = this.parse(
                "testListProperty",
                "value=('abc',\"def\",\"ghi\",);\n" +
                "value2=(\"jkl\",'mno',\"pqr\");\n" +
                "value3=(\"stu\",\"vwx\",'yzz',);");

        Assert.assertEquals(3, config.size());

        values = config.getList("value");

        Assert.assertEquals(3, values.size());
        Assert.assertEquals("abc", values.get(0));
        Assert.assertEquals("def", values.get(1));
        Assert.assertEquals("ghi", values.get(2));

        values = config.getList("value2");

        Assert.assertEquals(3, values.size());
        Assert.assertEquals("jkl", values.get(0));
        Assert.assertEquals("mno", values.get(1));
        Assert.assertEquals("pqr", values.get(2));

        values = config.getList("value3");

        Assert.assertEquals(3, values.size());
        Assert.assertEquals("stu", values.get(0));
        Assert.assertEquals("vwx", values.get(1));
        Assert.assertEquals("yzz", values.get(2));

        // A list of bare numbers with spaces after the commas, replacing only value.
        System.setProperty(
                Config.getSystemPropertyName("testListProperty", "value"),
                "(1, 2, 3, 4, 5)");

        values = config.getList("value");

        Assert.assertEquals(5, values.size());
        // Bare numbers in a list come back as Integer objects; equals would fail against a Long or
        // a String.
        Assert.assertEquals(new Integer(1), values.get(0));
        Assert.assertEquals(new Integer(2), values.get(1));
        Assert.assertEquals(new Integer(3), values.get(2));
        Assert.assertEquals(new Integer(4), values.get(3));
        Assert.assertEquals(new Integer(5), values.get(4));

        // value2 and value3 have no override and keep the mixed-quote strings parsed above.
        values = config.getList("value2");

        Assert.assertEquals(3, values.size());
        Assert.assertEquals("jkl", values.get(0));
        Assert.assertEquals("mno", values.get(1));
        Assert.assertEquals("pqr", values.get(2));

        values = config.getList("value3");

        Assert.assertEquals(3, values.size());
        Assert.assertEquals("stu", values.get(0));
        Assert.assertEquals("vwx", values.get(1));
        Assert.assertEquals("yzz", values.get(2));
    }

    public void testClassListProperty() throws InvalidConfigException
    {
        // Defaults use the override syntax, where a leading plus marks an include.
        List defaults = Arrays.asList( new String[] { "+com.foo.defaults." } );

        // ClassList(...) holds include entries with quoted prefixes and exclude entries with
        // slash-delimited regexes. value2 places a quoted name between the keyword and the
        // parentheses.
        Config config = this.parse(
                "testClassListProperty",
                "value=ClassList(include \"com.foo.bar.\",\n" +
                "exclude /com\\.acme\\.Dongle.*/);\n" +
                "value2=ClassList \"Foobar Stuff\" (include \"com.foo.bar.\");");

        Assert.assertEquals(2, config.size());

        // The third argument is true here and false for value2; the checks on both expect the same
        // answers.
        ClassList classList = config.getClassList("value", defaults, true);

        // The defaults passed to getClassList also match, alongside the parsed entries.
        Assert.assertTrue(classList.isClassInList("com.foo.defaults.AClass"));
        Assert.assertTrue(classList.isClassInList("com.foo.bar.SomeClass"));
        // Rejected by the exclude regex in value. In value2 below it is simply never included.
        Assert.assertFalse(classList.isClassInList("com.acme.DongleBongle"));

        classList = config.getClassList("value2", defaults, false);

        // The name comes from the quoted label in value2 and is read through PatternList, so the
        // returned ClassList must be castable to it.
        Assert.assertEquals("Foobar Stuff", ((PatternList)classList).getName());
        Assert.assertTrue(classList.isClassInList("com.foo.defaults.AClass"));
        Assert.assertTrue(classList.isClassInList("com.foo.bar.SomeClass"));
        Assert.assertFalse(classList.isClassInList("com.acme.DongleBongle"));

        // Override syntax: entries split by semicolons, with plus for include and minus for
        // exclude, each matched as a prefix.
        System.setProperty(
            Config.getSystemPropertyName("testClassListProperty", "value"),
            "+org.bob.smith.;-com.foo.bar.");

        classList = config.getClassList("value", defaults, true);

        // The defaults still apply on top of the override, while com.foo.bar. is now excluded.
        Assert.assertTrue(classList.isClassInList("com.foo.defaults.AClass"));
        // The parsed include of com.foo.bar. is gone, and the minus entry now rejects it.
        Assert.assertFalse(classList.isClassInList("com.foo.bar.SomeClass"));
        // The parsed exclude regex is gone too, but nothing in the override or the defaults
        // includes this class, so it stays out.
        Assert.assertFalse(classList.isClassInList("com.acme.DongleBongle"));
        // Included by the override's plus entry.
        Assert.assertTrue(classList.isClassInList("org.bob.smith.Stuff"));

        // The getObjectValue path takes no defaults argument, so only the override entries are
        // checked here.
        classList = (ClassList)config.getObjectValue(
                "value", 
                classListClass == null ? 
                    (classListClass = classForName(
                        "com.raldaro.common.util.ClassList")) : 
                    classListClass);

        Assert.assertFalse(classList.isClassInList("com.foo.bar.SomeClass"));
        Assert.assertFalse(classList.isClassInList("com.acme.DongleBongle"));
        Assert.assertTrue(classList.isClassInList("org.bob.smith.Stuff"));

        // value2 has no override, so it still yields its parsed entries.
        classList = config.getClassList("value2", defaults, false);

        Assert.assertEquals("Foobar Stuff", ((PatternList)classList).getName());
        Assert.assertTrue(classList.isClassInList("com.foo.defaults.AClass"));
        Assert.assertTrue(classList.isClassInList("com.foo.bar.SomeClass"));
        Assert.assertFalse(classList.isClassInList("com.acme.DongleBongle"));
    }

    public void testMethodListProperty() throws InvalidConfigException
    {
        List defaults = Arrays.asList( new String[] { "+com.foo.defaults." } );

        // Methods are written as class, dot, method name and a JVM descriptor such as (I)V.
        // Include strings act as prefixes, so doStuff(I) covers any doStuff whose only parameter
        // is an int.
        Config config = this.parse(
                "testMethodListProperty",
                "value=MethodList(\n" +
                "include \"com.foo.bar.SomeClass.doStuff(I)V\",\n" +
                "exclude \"com.foo.bar.SomeClass.doStuff(I)\",\n" +
                "include \"com.foo.bar.\",\n" +
                "exclude /com\\.acme\\.DongleBongle.*/);\n" +
                "value2=MethodList \"Foobar Stuff\" (include \"com.foo.bar.\");");

        Assert.assertEquals(2, config.size());

        MethodList methodList = config.getMethodList("value", defaults, true);

        // Matched only through the defaults, which are not in the parsed list.
        Assert.assertTrue(methodList.isMethodInList("com.foo.defaults.AClass.doodah()V"));
        // (IJZ) does not start with doStuff(I) because J follows the I. The exclude misses it, and
        // the com.foo.bar. include takes it.
        Assert.assertTrue(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(IJZ)Ljava/lang/String;"));
        // This case and the next expect entries to be tried in written order. (I)V meets the exact
        // include before the exclude, while (I)Z meets the exclude first.
        Assert.assertTrue(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(I)V"));
        Assert.assertFalse(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(I)Z"));
        // Excluded by the regex.
        Assert.assertFalse(methodList.isMethodInList("com.acme.DongleBongle.moreStuff()V"));

        methodList = config.getMethodList("value2", defaults, false);

        Assert.assertEquals("Foobar Stuff", ((PatternList)methodList).getName());
        Assert.assertTrue(methodList.isMethodInList("com.foo.defaults.AClass.doodah()V"));
        Assert.assertTrue(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(IJZ)Ljava/lang/String;"));
        Assert.assertFalse(methodList.isMethodInList("com.acme.DongleBongle.moreStuff()V"));

        // Same override text as in the ClassList test; the minus entry now covers every
        // com.foo.bar method.
        System.setProperty(
            Config.getSystemPropertyName("testMethodListProperty", "value"),
            "+org.bob.smith.;-com.foo.bar.");

        methodList = config.getMethodList("value", defaults, true);

        Assert.assertTrue(methodList.isMethodInList("com.foo.defaults.AClass.doodah()V"));
        Assert.assertFalse(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(IJZ)Ljava/lang/String;"));
        // Even the exact (I)V include from the parse is gone, replaced by the override entries.
        Assert.assertFalse(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(I)V"));
        Assert.assertFalse(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(I)Z"));
        Assert.assertFalse(methodList.isMethodInList("com.acme.DongleBongle.moreStuff()V"));
        // A descriptor with an object parameter is matched by the plus prefix alone.
        Assert.assertTrue(methodList.isMethodInList("org.bob.smith.Stuff.superDuper(Ljava/lang/Object;)V"));

        // The Class-based path must give the same override answers as getMethodList for these
        // methods.
        methodList = (MethodList)config.getObjectValue(
                "value", 
                methodListClass == null ? 
                    (methodListClass = classForName(
                        "com.raldaro.common.util.MethodList")) : 
                    methodListClass);

        Assert.assertFalse(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(IJZ)Ljava/lang/String;"));
        Assert.assertFalse(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(I)V"));
        Assert.assertFalse(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(I)Z"));
        Assert.assertFalse(methodList.isMethodInList("com.acme.DongleBongle.moreStuff()V"));
        Assert.assertTrue(methodList.isMethodInList("org.bob.smith.Stuff.superDuper(Ljava/lang/Object;)V"));

        // value2 has no override and keeps both its parsed entries and its name.
        methodList = config.getMethodList("value2", defaults, false);

        Assert.assertEquals("Foobar Stuff", ((PatternList)methodList).getName());
        Assert.assertTrue(methodList.isMethodInList("com.foo.defaults.AClass.doodah()V"));
        Assert.assertTrue(methodList.isMethodInList("com.foo.bar.SomeClass.doStuff(IJZ)Ljava/lang/String;"));
        Assert.assertFalse(methodList.isMethodInList("com.acme.DongleBongle.moreStuff()V"));
    }

    public void testMapProperty() throws InvalidConfigException
    {
        Config config = this.parse(
                "testMapProperty",
                // Make sure that single-quoted strings work
                "value={\"abc\":\"def\",\"foo 123\":/blah/,'ghi':'jkl'};");

        Assert.assertEquals(1, config.size());

        // Map values keep their parsed types: strings come back as String and the slash-delimited
        // value as a Regexp, hence the casts.
        Map map = config.getMapValue("value");

        Assert.assertEquals(3, map.size());
        Assert.assertEquals("def", (String)map.get("abc"));
        // A quoted key may contain a space.
        Assert.assertEquals("blah", ((Regexp)map.get("foo 123")).getPattern());
        Assert.assertEquals("jkl", (String)map.get("ghi"));

        // The override replaces the whole map rather than merging into it, so the three parsed
        // keys are gone.
        System.setProperty(
                Config.getSystemPropertyName("testMapProperty", "value"),
                "{\"xxx\":\"123\",'super':'duper'}");

        map = config.getMapValue("value");

        Assert.assertEquals(2, map.size());
        // Quoted, so 123 comes back as the String "123", not as a number.
        Assert.assertEquals("123", (String)map.get("xxx"));
        Assert.assertEquals("duper", (String)map.get("super"));
    }


    public void testFileProperty() throws InvalidConfigException
    {
        Config config = this.parse(
                "testFileProperty",
                "value=\"logs\";\n" +
                "value2=\"logs/sample\";");

        Assert.assertEquals(2, config.size());

        // Relative paths come back as absolute File objects.
        File file = config.getFileValue("value");
        Assert.assertNotNull(file);
        Assert.assertTrue(file.isAbsolute());

        // A relative path with a separator is also returned as an absolute File.
        File file2 = config.getFileValue("value2");
        Assert.assertNotNull(file2);
        Assert.assertTrue(file2.isAbsolute());
    }

    /**
     * Catches only InvalidConfigException, so any other exception type from a malformed input
     * fails the test.
     */
    public void testCatchMixedQuotesStrings()
    {
        // Every string with mixed quotes must be rejected by the parser
        try
        {
            // This parse fails before a Config is built, so reusing the testStringProperty name
            // sets no overrides.
            this.parse(
                "testStringProperty",
                "value='fuzzy\\nbear\\u12ab\";");
            Assert.fail("Mixed quotes (starting with single-quote, ending with double-quote) not allowed for StringLiteral values");
       }
        catch (InvalidConfigException ex)
        {}

        try
        {
            this.parse(
                "testStringProperty",
                "value=\"foxy\\nbrown\\u12ab';");
            Assert.fail("Mixed quotes (starting with double-quote, ending with single-quote)not allowed for StringLiteral values");
        }
        catch (InvalidConfigException ex)
        {}

        try
        {
			// The list element 'vwx" opens with a single quote and closes with a double quote.
			this.parse(
					"testListPropertyStrings",
					"value3=(\"stu\",'vwx\",'yzz',);");
			Assert.fail("Mixed quotes (starting with double-quote, ending with single-quote)not allowed for StringLiteral values");
		}
		catch (InvalidConfigException ex)
		{}

		try
		{
			// The value "duper' is mixed; the unquoted 123 is valid on its own.
			this.parse(
					"testMapProperty",
					"value={\"xxx\":123,'super':\"duper'}");
			Assert.fail("Demarcating strings in Map values using mixed quotes is not allowed");
		}
		catch (InvalidConfigException ex)
		{}

		try
		{
			// Here the mixed quotes are on a key, 'xxx", not on a value.
			this.parse(
					"testMapProperty",
					"value={'xxx\":\"123\",'super':\"duper\"}");
			Assert.fail("Demarcating strings in Map values using mixed quotes is not allowed");
		}
		catch (InvalidConfigException ex)
		{}

    }

    /**
     * The third line has two equals signs in a row. The message must name that line, counting
     * lines from 1.
     */
    public void testParseErrorHasPosition()
    {
        try
        {
            this.parse("testParseErrorHasPosition", "a = 1;\nb = 2;\nc = = 3;");
            Assert.fail("parsed");
        }
        catch (InvalidConfigException ex)
        {
            // The message is also the assertion text, so a failure shows which position was
            // reported.
            Assert.assertTrue(ex.getMessage(), ex.getMessage().indexOf("line 3") != -1);
        }
    }

    public void testValidateUnknownUnit() throws InvalidConfigException
    {
        // furlong is a quoted string that is not an accepted unit name.
        final Config config = this.parse("testValidateUnknownUnit", "size = \"furlong\";");
        try
        {
            // An anonymous subclass with an instance initializer calls the validator during
            // construction, so its InvalidValueException escapes from new.
            new AbstractConfigWrapper(config) {{ validateIsUnit("size"); }};
            Assert.fail("furlong accepted");
        }
        catch (InvalidValueException ex)
        {
            // The token identifies the kind of failure; this test expects unknownUnit.
            Assert.assertEquals("unknownUnit", ex.getToken());
        }
    }

    public void testValidateIntRangeBeyondInt() throws InvalidConfigException
    {
        // 4294967304 is 2 to the 32nd plus 8. Cut to an int it would read as 8, inside 1 to 64, so
        // the check must see the full long to reject it.
        final Config config = this.parse("testValidateIntRangeBeyondInt", "threads = 4294967304L;");
        try
        {
            new AbstractConfigWrapper(config) {{ validateIntRange("threads", 1, 64); }};
            Assert.fail("threads accepted");
        }
        catch (InvalidValueException ex)
        {
        }
    }

    public void testValidateMapHasIntInRangeBeyondInt() throws InvalidConfigException
    {
        // 4294967297 is 2 to the 32nd plus 1; its low 32 bits give 1, which is again inside 1 to
        // 64.
        final Config config = this.parse("testValidateMapHasIntInRangeBeyondInt", "m = {\"size\": 4294967297L};");
        try
        {
            // config is final so the anonymous class can capture it; the map is read first and
            // handed to the validator.
            new AbstractConfigWrapper(config) {{ validateMapHasIntInRange(config.getMapValue("m"), "size", 1, 64); }};
            Assert.fail("size accepted");
        }
        catch (InvalidValueException ex)
        {
        }
    }

    public void testClassListBadSystemPropertyToken()
    {
        // The string uses override syntax. com.ok has no sign and is listed as an include, and
        // -/Test$ becomes the exclude regex /Test$/. The middle token is absent from the result
        // while both of its neighbours remain.
        Assert.assertEquals("ClassList(include \"com.ok\", exclude /Test$/)",
            new ClassList(false, "com.ok;-/[a-;-/Test$", null, null).toString());
    }

    /**
     * Cached across all tests and filled on first use by the ternaries above.
     */
    static Class stringClass;
    static Class classListClass;
    static Class methodListClass;

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, an unchecked Error, so
     * callers need no throws clause.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            // Only the message of the ClassNotFoundException is carried into the Error.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
