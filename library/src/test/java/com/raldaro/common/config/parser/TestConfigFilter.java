/*
 * JUnit tests that feed configuration text through ConfigLexer, ConfigFilter and ConfigParser and
 * check the map returned by properties(). Most tests register an anonymous VarLookupMethod that
 * answers one or two switch variable names with a NoCaseStringMatcher or VersionMatcher and
 * returns null for any other name. Each test then asserts which %switch% case bodies reach the
 * map. The registered lookup methods are static state on ConfigFilter. setUp saves and clears that
 * list, each test removes its own method in finally, and tearDown adds the saved list back.
 */
package com.raldaro.common.config.parser;

import com.obnero.pas.sandbox.antlr.RecognitionException;
import com.obnero.pas.sandbox.antlr.TokenStreamException;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * A JUnit test for the ConfigFilter class.
 */
public class TestConfigFilter extends TestCase {

  /**
   * Lookup methods registered before this test ran; captured in setUp and re-added in tearDown.
   */
  private List mOldVarLookupMethods;
  /**
   * Class of ConfigParserTokenTypes, loaded by the first ConfigFilter construction and reused by
   * every later test through this static field.
   */
  static Class tokenTypesClass;

  /**
   * Clearing first means a switch variable resolves only through methods the test adds itself.
   * Otherwise a lookup registered elsewhere could answer a variable and change which case is
   * chosen.
   */
  protected void setUp() throws Exception {
    super.setUp();
    mOldVarLookupMethods = ConfigFilter.getVarLookupMethods();
    ConfigFilter.clearVarLookupMethods();
  }

  /**
   * Puts back the methods removed by clearVarLookupMethods in setUp.
   */
  protected void tearDown() throws Exception {
    ConfigFilter.addVarLookupMethods(mOldVarLookupMethods);
    super.tearDown();
  }

  /**
   * With no %switch%, every property passes through: 123 becomes an Integer and false becomes
   * Boolean.FALSE.
   */
  public void testPassthrough() throws TokenStreamException, RecognitionException {

    // Test a simple, non-switched set of properties
    String configString = "foo=123; bar=false;";

    // The lexer feeds the filter and the filter feeds the parser, so switch handling happens
    // before the parser sees any token.
    ConfigLexer lexer = new ConfigLexer(new StringReader(configString));
    ConfigFilter filter = new ConfigFilter(lexer, tokenTypesClass == null ? (tokenTypesClass = loadClass("com.raldaro.common.config.parser.ConfigParserTokenTypes")) : tokenTypesClass);
    ConfigParser parser = new ConfigParser(filter);
    Map props = parser.properties();
    Set expectedKeys = new HashSet();

    expectedKeys.add("foo");
    expectedKeys.add("bar");

    Assert.assertEquals("Parsed properties", expectedKeys, props.keySet());
    Assert.assertEquals("Parsed property 'foo'", new Integer(123), props.get("foo"));
    Assert.assertEquals("Parsed property 'bar'", Boolean.FALSE, props.get("bar"));
  }

  /**
   * setUp cleared all lookups, so product has no matcher. The 'performasure' body is dropped and
   * bar and dongle are absent. foo and baz outside the switch remain, and the quoted 'stuff' comes
   * back as the String stuff without quotes.
   */
  public void testSingleConditionNoVars() throws TokenStreamException, RecognitionException {

    // Test a single-level switch on a variable with no associated entry
    // in the variable map
    String configString = "foo=123; %switch product% 'performasure' [ bar=false; dongle=456; ] %endswitch% baz='stuff';";

    ConfigLexer lexer = new ConfigLexer(new StringReader(configString));
    ConfigFilter filter = new ConfigFilter(lexer, tokenTypesClass == null ? (tokenTypesClass = loadClass("com.raldaro.common.config.parser.ConfigParserTokenTypes")) : tokenTypesClass);
    ConfigParser parser = new ConfigParser(filter);
    Map props = parser.properties();
    Set expectedKeys = new HashSet();

    expectedKeys.add("foo");
    expectedKeys.add("baz");

    Assert.assertEquals("Parsed properties", expectedKeys, props.keySet());
    Assert.assertEquals("Parsed property 'foo'", new Integer(123), props.get("foo"));
    Assert.assertEquals("Parsed property 'baz'", "stuff", props.get("baz"));
  }

  /**
   * The matcher value "performasure" equals the single case label, so bar and dongle from its body
   * join foo and baz, giving four keys.
   */
  public void testSingleConditionTrue() throws TokenStreamException, RecognitionException {

    // Test a single-level switch on a variable with a matching entry
    // in the variable map
    ConfigFilter.VarLookupMethod varLookupMethod = new ConfigFilter.VarLookupMethod() {

      public ConfigFilter.VarMatcher lookup(String name) {

        if ("nexustype".equals(name)) {
          return new ConfigFilter.NoCaseStringMatcher("performasure");
        } else {
          return null;
        }
      }
    };
    // Visible to every ConfigFilter created until it is removed in the finally block.
    ConfigFilter.addVarLookupMethod(varLookupMethod);

    try {
      String configString = "foo=123; %switch nexustype% 'performasure' [ bar=false; dongle=456; ] %endswitch% baz='stuff';";

      ConfigLexer lexer = new ConfigLexer(new StringReader(configString));
      ConfigFilter filter = new ConfigFilter(lexer, tokenTypesClass == null ? (tokenTypesClass = loadClass("com.raldaro.common.config.parser.ConfigParserTokenTypes")) : tokenTypesClass);
      ConfigParser parser = new ConfigParser(filter);
      Map props = parser.properties();
      Set expectedKeys = new HashSet();

      expectedKeys.add("foo");
      expectedKeys.add("bar");
      expectedKeys.add("dongle");
      expectedKeys.add("baz");

      Assert.assertEquals("Parsed properties", expectedKeys, props.keySet());
      Assert.assertEquals("Parsed property 'foo'", new Integer(123), props.get("foo"));
      Assert.assertEquals("Parsed property 'bar'", Boolean.FALSE, props.get("bar"));
      Assert.assertEquals("Parsed property 'dongle'", new Integer(456), props.get("dongle"));
      Assert.assertEquals("Parsed property 'baz'", "stuff", props.get("baz"));
    } finally {
      // Runs even when an assertion fails, so this test's method never stays in the static list.
      ConfigFilter.removeVarLookupMethod(varLookupMethod);
    }
  }

  /**
   * nexustype resolves to "javaeecartridge", which no case label matches. The result equals the
   * no-variable case: only foo and baz.
   */
  public void testSingleConditionFalse() throws TokenStreamException, RecognitionException {

    // Test a single-level switch on a variable whose value in the
    // variable map matches no case
    ConfigFilter.VarLookupMethod varLookupMethod = new ConfigFilter.VarLookupMethod() {

      public ConfigFilter.VarMatcher lookup(String name) {

        if ("nexustype".equals(name)) {
          return new ConfigFilter.NoCaseStringMatcher("javaeecartridge");
        } else {
          return null;
        }
      }
    };
    ConfigFilter.addVarLookupMethod(varLookupMethod);

    try {
      String configString = "foo=123; %switch nexustype% 'performasure' [ bar=false; dongle=456; ] %endswitch% baz='stuff';";

      ConfigLexer lexer = new ConfigLexer(new StringReader(configString));
      ConfigFilter filter = new ConfigFilter(lexer, tokenTypesClass == null ? (tokenTypesClass = loadClass("com.raldaro.common.config.parser.ConfigParserTokenTypes")) : tokenTypesClass);
      ConfigParser parser = new ConfigParser(filter);
      Map props = parser.properties();
      Set expectedKeys = new HashSet();

      expectedKeys.add("foo");
      expectedKeys.add("baz");

      Assert.assertEquals("Parsed properties", expectedKeys, props.keySet());
      Assert.assertEquals("Parsed property 'foo'", new Integer(123), props.get("foo"));
      Assert.assertEquals("Parsed property 'baz'", "stuff", props.get("baz"));
    } finally {
      ConfigFilter.removeVarLookupMethod(varLookupMethod);
    }
  }

  /**
   * Matcher value "javaeecartridge" matches the second case. bar=true and dongle=234 occur only in
   * that body, which shows the second body was used and not the first.
   */
  public void testChoice() throws TokenStreamException, RecognitionException {

    // Test a single-level switch with several cases, where a case other
    // than the first one matches
    ConfigFilter.VarLookupMethod varLookupMethod = new ConfigFilter.VarLookupMethod() {

      public ConfigFilter.VarMatcher lookup(String name) {

        if ("nexustype".equals(name)) {
          return new ConfigFilter.NoCaseStringMatcher("javaeecartridge");
        } else {
          return null;
        }
      }
    };
    ConfigFilter.addVarLookupMethod(varLookupMethod);

    try {
      String configString = "foo=123; %switch nexustype% 'performasure' [ bar=false; dongle=456; ] 'javaeecartridge' [ bar=true; dongle=234; ] %endswitch% baz='stuff';";

      ConfigLexer lexer = new ConfigLexer(new StringReader(configString));
      ConfigFilter filter = new ConfigFilter(lexer, tokenTypesClass == null ? (tokenTypesClass = loadClass("com.raldaro.common.config.parser.ConfigParserTokenTypes")) : tokenTypesClass);
      ConfigParser parser = new ConfigParser(filter);
      Map props = parser.properties();
      Set expectedKeys = new HashSet();

      expectedKeys.add("foo");
      expectedKeys.add("bar");
      expectedKeys.add("dongle");
      expectedKeys.add("baz");

      Assert.assertEquals("Parsed properties", expectedKeys, props.keySet());
      Assert.assertEquals("Parsed property 'foo'", new Integer(123), props.get("foo"));
      Assert.assertEquals("Parsed property 'bar'", Boolean.TRUE, props.get("bar"));
      Assert.assertEquals("Parsed property 'dongle'", new Integer(234), props.get("dongle"));
      Assert.assertEquals("Parsed property 'baz'", "stuff", props.get("baz"));
    } finally {
      ConfigFilter.removeVarLookupMethod(varLookupMethod);
    }
  }

  /**
   * VersionMatcher "2.3.1" is checked against cases '3.0', '2.0' and '1.0'. The expected bar=true
   * with dongle=456 occurs only in the '2.0' body; '1.0' would give dongle=234 and '3.0' would
   * give bar=false. So 2.3.1 must select '2.0' and no other case.
   */
  public void testVersionMatch() throws TokenStreamException, RecognitionException {

    // Test a single-level switch on a variable that uses version matching
    ConfigFilter.VarLookupMethod varLookupMethod = new ConfigFilter.VarLookupMethod() {

      public ConfigFilter.VarMatcher lookup(String name) {

        if ("applicationversion".equals(name)) {
          return new ConfigFilter.VersionMatcher("2.3.1");
        } else {
          return null;
        }
      }
    };
    ConfigFilter.addVarLookupMethod(varLookupMethod);

    try {
      String configString = "foo=123; %switch applicationversion% '3.0' [ bar=false; dongle=456; ] '2.0' [ bar=true; dongle=456; ] " +
          "'1.0' [ bar=true; dongle=234; ] %endswitch% baz='stuff';";

      ConfigLexer lexer = new ConfigLexer(new StringReader(configString));
      ConfigFilter filter = new ConfigFilter(lexer, tokenTypesClass == null ? (tokenTypesClass = loadClass("com.raldaro.common.config.parser.ConfigParserTokenTypes")) : tokenTypesClass);
      ConfigParser parser = new ConfigParser(filter);
      Map props = parser.properties();
      Set expectedKeys = new HashSet();

      expectedKeys.add("foo");
      expectedKeys.add("bar");
      expectedKeys.add("dongle");
      expectedKeys.add("baz");

      Assert.assertEquals("Parsed properties", expectedKeys, props.keySet());
      Assert.assertEquals("Parsed property 'foo'", new Integer(123), props.get("foo"));
      Assert.assertEquals("Parsed property 'bar'", Boolean.TRUE, props.get("bar"));
      Assert.assertEquals("Parsed property 'dongle'", new Integer(456), props.get("dongle"));
      Assert.assertEquals("Parsed property 'baz'", "stuff", props.get("baz"));
    } finally {
      ConfigFilter.removeVarLookupMethod(varLookupMethod);
    }
  }

  /**
   * Outer nexustype resolves to "performasure", which keeps bar=false and dood and discards the
   * 'javaeecartridge' body with bar=true. Inside the kept body, applicationversion "1.5" picks the
   * '1.5' case, which supplies dongle.
   */
  public void testNestedSwitch() throws TokenStreamException, RecognitionException {

    // Test a nested switch construct
    ConfigFilter.VarLookupMethod varLookupMethod = new ConfigFilter.VarLookupMethod() {

      public ConfigFilter.VarMatcher lookup(String name) {

        if ("nexustype".equals(name)) {
          return new ConfigFilter.NoCaseStringMatcher("performasure");
        } else if ("applicationversion".equals(name)) {
          // Only the nested switches ask for this variable, so it is looked up only inside
          // whichever outer body is kept.
          return new ConfigFilter.VersionMatcher("1.5");
        } else {
          return null;
        }
      }
    };
    ConfigFilter.addVarLookupMethod(varLookupMethod);

    try {
      // Newlines and tabs only lay out the text; the expected keys match what the same tokens on
      // one line would produce.
      String configString = "foo=123;\n" +
          "%switch nexustype%\n" +
              "\t'performasure' [\n" +
                  "\t\tbar=false;\n" +
                  "\t\t%switch applicationversion%\n" +
                      "\t\t\t'1.5' [\n" +
                        "\t\t\t\tdongle=456;\n" +
                      "\t\t\t]\n" +
                      "\t\t\t'1.0' [\n" +
                        "\t\t\t\tdongle=456;\n" +
                      "\t\t\t]\n" +
                  "\t\t%endswitch%\n" +
                  "\t\tdood='noway!';\n" +
              "\t]\n" +
              "\t'javaeecartridge' [\n" +
              "\t\tbar=true;\n" +
              "\t\t%switch applicationversion%\n" +
                  "\t\t\t'1.5' [\n" +
                      "\t\t\t\tdongle=456;\n" +
                  "\t\t\t]\n" +
                  "\t\t\t'1.0' [\n" +
                      "\t\t\t\tdongle=456;\n" +
                  "\t\t\t]\n" +
              "\t\t%endswitch%\n" +
              "\t]\n" +
          "%endswitch%\n" +
          "baz='stuff';\n";

      ConfigLexer lexer = new ConfigLexer(new StringReader(configString));
      ConfigFilter filter = new ConfigFilter(lexer, tokenTypesClass == null ? (tokenTypesClass = loadClass("com.raldaro.common.config.parser.ConfigParserTokenTypes")) : tokenTypesClass);
      ConfigParser parser = new ConfigParser(filter);
      Map props = parser.properties();
      Set expectedKeys = new HashSet();

      expectedKeys.add("foo");
      expectedKeys.add("bar");
      expectedKeys.add("dongle");
      expectedKeys.add("dood");
      expectedKeys.add("baz");

      Assert.assertEquals("Parsed properties", expectedKeys, props.keySet());
      Assert.assertEquals("Parsed property 'foo'", new Integer(123), props.get("foo"));
      Assert.assertEquals("Parsed property 'bar'", Boolean.FALSE, props.get("bar"));
      Assert.assertEquals("Parsed property 'dongle'", new Integer(456), props.get("dongle"));
      Assert.assertEquals("Parsed property 'dood'", "noway!", props.get("dood"));
      Assert.assertEquals("Parsed property 'baz'", "stuff", props.get("baz"));
    } finally {
      ConfigFilter.removeVarLookupMethod(varLookupMethod);
    }
  }

  /**
   * No lookup is registered, so nexustype matches nothing. Both outer bodies, including their
   * nested switches, are dropped, and only foo and baz remain.
   */
  public void testNestedSwitchNoMatch() throws TokenStreamException, RecognitionException {

    // Test a nested switch construct that fails to match any case
    String configString = "foo=123;\n" +
        "%switch nexustype%\n" +
            "\t'performasure' [\n" +
                "\t\tbar=false;\n" +
                "\t\t%switch applicationversion%\n" +
                    "\t\t\t'1.5' [\n" +
                      "\t\t\t\tdongle=456;\n" +
                    "\t\t\t]\n" +
                    "\t\t\t'1.0' [\n" +
                      "\t\t\t\tdongle=456;\n" +
                    "\t\t\t]\n" +
                "\t\t%endswitch%\n" +
                "\t\tdood='noway!';\n" +
            "\t]\n" +
            "\t'javaeecartridge' [\n" +
            "\t\tbar=true;\n" +
            "\t\t%switch applicationversion%\n" +
                "\t\t\t'1.5' [\n" +
                    "\t\t\t\tdongle=456;\n" +
                "\t\t\t]\n" +
                "\t\t\t'1.0' [\n" +
                    "\t\t\t\tdongle=456;\n" +
                "\t\t\t]\n" +
            "\t\t%endswitch%\n" +
            "\t]\n" +
        "%endswitch%\n" +
        "baz='stuff';\n";

    ConfigLexer lexer = new ConfigLexer(new StringReader(configString));
    ConfigFilter filter = new ConfigFilter(lexer, tokenTypesClass == null ? (tokenTypesClass = loadClass("com.raldaro.common.config.parser.ConfigParserTokenTypes")) : tokenTypesClass);
    ConfigParser parser = new ConfigParser(filter);
    Map props = parser.properties();
    Set expectedKeys = new HashSet();

    expectedKeys.add("foo");
    expectedKeys.add("baz");

    Assert.assertEquals("Parsed properties", expectedKeys, props.keySet());
    Assert.assertEquals("Parsed property 'foo'", new Integer(123), props.get("foo"));
    Assert.assertEquals("Parsed property 'baz'", "stuff", props.get("baz"));
  }

  /**
   * The parser reads straight from the lexer with no ConfigFilter, and the L suffix makes 0L parse
   * as a Long, not an Integer.
   */
  public void testZeroLong() throws TokenStreamException, RecognitionException {
    Map props = new ConfigParser(new ConfigLexer(new StringReader("a=0L;"))).properties();
    Assert.assertEquals(Long.valueOf(0), props.get("a"));
  }

  /**
   * Same as ConfigParserTest.loadClass: a missing class surfaces as NoClassDefFoundError, so
   * callers need no checked-exception handling.
   */
  static Class loadClass(String className) {

    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
