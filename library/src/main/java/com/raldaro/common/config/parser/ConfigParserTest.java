/*
 * Reads a configuration file named by the first command-line argument, runs it through
 * ConfigLexer, ConfigFilter and ConfigParser, and prints each resulting property with the runtime
 * class of its value. Before parsing, it registers a lookup method on ConfigFilter that answers
 * variable names from a fixed map. On any failure it logs fatally and returns without printing.
 */
package com.raldaro.common.config.parser;

import com.raldaro.common.test.LogTestCaseCategory;
import com.raldaro.common.util.CommonFileUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides a simple main driver for the configuration parser.
 * 
 */
public class ConfigParserTest {

  /**
   * Logger for this class; the class object comes from loadClass and is cached in
   * configParserTestClass by the ternary.
   */
  private static final LogTestCaseCategory CAT = LogTestCaseCategory
      .getTestInstance(ConfigParserTest.configParserTestClass == null ? (configParserTestClass = loadClass("com.raldaro.common.config.parser.ConfigParserTest")) : ConfigParserTest.configParserTestClass);

  /**
   * Class caches, each filled by the first ternary that finds it null.
   */
  static Class configParserTestClass;
  static Class tokenTypesClass;

  public static void main(String[] args) {

    // Create a map of variables and their values
    final Map vars = createVars();

    // Registered on ConfigFilter itself and not removed here. A name missing from vars gives null
    // from get, and that null is passed to the matcher.
    ConfigFilter.addVarLookupMethod(new ConfigFilter.VarLookupMethod() {

      public ConfigFilter.VarMatcher lookup(String name) {

        return new ConfigFilter.NoCaseStringMatcher((String) vars.get(name));
      }
    });

    Map config;
    InputStream input = null;

    try {
      // With no arguments, args[0] throws, and the catch below logs it as "Parsing failed".
      input = new FileInputStream(args[0]);

      ConfigLexer lexer = new ConfigLexer(input);
      ConfigFilter filter = new ConfigFilter(lexer, tokenTypesClass == null ? (tokenTypesClass = loadClass("com.raldaro.common.config.parser.ConfigParserTokenTypes")) : tokenTypesClass);
      ConfigParser parser = new ConfigParser(filter);
      config = parser.properties();
    } catch (Exception e) {
      CAT.fatal("Parsing failed", e);
      return;
    } finally {
      // Runs on success and failure alike; input is still null if FileInputStream threw.
      CommonFileUtil.close(input);
    }

    // Prints "key=value <class>", for example "foo=123 <java.lang.Integer>" for the entry foo=123.
    Iterator i = config.entrySet().iterator();

    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry) i.next();
      System.out.println(entry.getKey() + "=" + entry.getValue()
          + " <" + entry.getValue().getClass().getName() + ">");
    }
  }

  /**
   * Values the lookup method above matches switch cases against.
   */
  private static Map createVars() {

    Map vars = new HashMap();

    vars.put("appversion", "6.0");
    vars.put("product", "foglight");
    vars.put("stuff", "stuff");

    return vars;
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked Error, so the field initializers
   * and inline ternaries that call this need no try block.
   */
  static Class loadClass(String className) {

    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
