/*
 * JUnit 3 tests for WritableConfig, which parses config text, returns typed values, accepts
 * changes through setters and writes itself back out. Most tests follow one path: parse builds a
 * config from a StringReader, getters and setters read and change values, and saveResult captures
 * writeTo output. The tests then either compare that output to the exact expected text or parse it
 * again and check the values. One test sets JVM-wide system properties keyed by the config name
 * "testPropertiesOf" and never clears them. Another writes a real file in a temporary directory.
 */
package com.raldaro.common.config;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.ClassList;
import com.raldaro.common.util.MethodList;
import com.raldaro.common.util.regexp.Regexp;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

/**
 * Each public test method starting with "test" is found and run by the JUnit 3 TestCase runner;
 * the methods share no instance state.
 */
public class TestWritableConfig extends TestCase {
  /**
   * Used only to log the ValueNotFoundException that testRemoveProperty expects, so an expected
   * failure is still recorded.
   */
  private static final LogCategory CAT = LogCategory.getInstance(TestWritableConfig.class);
  
  /**
   * The name argument is the config's name; testPropertiesOf depends on it matching the name used
   * to build its system property keys. The third argument is the current time in milliseconds.
   */
  private WritableConfig parse(String name, String config)
      throws InvalidConfigException {
    return new WritableConfig(name, new StringReader(config), System.currentTimeMillis());
  }
  
  /**
   * writeTo returns a Writer that is cast back to StringWriter; if it returned any other kind of
   * writer, the cast would throw ClassCastException before the text could be read.
   */
  private String saveResult(WritableConfig config) throws IOException {
    StringWriter writer = new StringWriter();
    writer = (StringWriter)config.writeTo(writer);
    return writer.toString();
  }
  
  /**
   * Checks that parsing and writing reproduce the input exactly: tab-only comment lines, runs of
   * blank lines, a commented-out assignment and an escaped quote inside a string all survive.
   */
  public void testPreserveComments() throws Exception {
    // The Java literal \\\" places a backslash and a quote in the config text, so the written
    // string must keep that escape exactly as it was read.
    String originalConfig =
      "# \t\t\t\t\t \n" +
      "# This is a comment \n" +
      "#\t\t\t\t\t \n" +
      "\n" +
      "hello=7;\n" +
      "test1=\"ttt2\";\n" +
      "#this is also a test \n" +
      "\n" +
      "\n" +
      "test2=\"mmm\";\n" +
      "#test6=\"kkk\";\n" +
      "myList=(1,2,3,4,5);\n" +
      "myMap={\"a\":5,\"b\":60};\n" +
      "myString=\"This is a test \\\" string\";\n" +
      "aaa=\"bbb\";\n";
    
    WritableConfig config = parse("testPreserveComments", originalConfig);
    String savedResult = saveResult(config);
    assertEquals(originalConfig, savedResult);
  }
  
  /**
   * Builds the same layout with five values slotted in. testChangeValues calls it once for the
   * input and once for the expected output, so the two texts can differ only in those values; for
   * example, hello=7 becomes hello=253.
   */
  private String getConfigForTestChangeVaues(int helloValue, String test2Value, String myListValue,
      String myRegexpValue, boolean myBool) {
    String str =
      "# \t\t\t\t\t \n" +
      "# This is a comment \n" +
      "#\t\t\t\t\t \n" +
      "hello=" + String.valueOf(helloValue) + ";\n" +
      "test1=\"ttt2\";\n" +
      "#this is also a test \n" +
      "test2=\"" + test2Value + "\";\n" +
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
   * Checks two separate reads. Parsing applies system property overrides for the config's name,
   * while getPropertiesOf reads raw text and returns the file's own values.
   */
  public void testPropertiesOf() throws Exception {
    String originalConfig = 
      "# \t\t\t\t\t \n" +
      "# This is a comment \n" +
      "#\t\t\t\t\t \n" +
      "hello=7;\n" +
      "test1=\"ttt2\";\n" +
      "#this is also a test \n" +
      "test2=\"mmm\";\n" +
      "#test6=\"kkk\";\n" +
      "myList=(1,2,3,4,5);\n" +
      "myListWithNewline=(\n\n);\n" +
      "myListWithNewline2=(7,\n8,\n);\n" +
      "myMapWithNewline={\"a\":5,\n\"b\":60\n};\n" +
      "myString=\"This is a test \\\" string with \\n new line and unicode \u12ab\";\n" +
      "aaa=\"bbb\";\n" +
      "myBoolean=true;\n" +
      "myClassList = ClassList (\n" +
      "\tinclude /.+MergeRule$/,    include /.+MergeFilter$/, );\n" +
      "value=MethodList(\n" +
      "include \"com.foo.bar.SomeClass.doStuff(I)V\",\n" +
      "exclude \"com.foo.bar.SomeClass.doStuff(I)\",\n" +
      "include \"com.foo.bar.\",\n" +
      "exclude /com\\.acme\\.DongleBongle.*/);\n" +
      "value2=MethodList \"Foobar Stuff\" (include \"com.foo.bar.\");\n" +
      "myRegexp=/^([A-Z]+)[ \\n]+([^ \\t]+)[ \\t]+(HTTP\\/1\\\\.[01])$/;\n";

    
    // The override values are strings because system properties hold only strings; the list
    // override uses the config's own parenthesised list syntax.
    String newHelloValue = "19";
    String newTest1Value = "lkll";
    String newListWithNewLine2Value = "(3,5,6,7,8)";
    String newMyBooleanValue = "false";
    
    // The first argument matches the name passed to parse below. System.setProperty is global to
    // the JVM, so these values stay set after this test.
    System.setProperty(Config.getSystemPropertyName("testPropertiesOf", "hello"), newHelloValue);
    System.setProperty(Config.getSystemPropertyName("testPropertiesOf", "test1"), newTest1Value);
    // The key is spelled myListWithNewLine2 with a capital L, while the text uses
    // myListWithNewline2. The five-element list read at 124 can therefore only come from this
    // property, and the text's own two-element list is checked under its own spelling at 130.
    System.setProperty(Config.getSystemPropertyName("testPropertiesOf", "myListWithNewLine2"),
                                                  newListWithNewLine2Value);
    System.setProperty(Config.getSystemPropertyName("testPropertiesOf", "myBoolean"), newMyBooleanValue);
    
    WritableConfig config = parse("testPropertiesOf", originalConfig);
    
    // The text says hello=7, but the property override makes the parsed value 19.
    assertEquals(Integer.parseInt(newHelloValue), config.getIntValue("hello"));
    assertEquals(newTest1Value, config.getStringValue("test1"));
    assertEquals(5, config.getList("myListWithNewLine2").size());
    assertFalse(config.getBooleanValue("myBoolean"));
    
    // getPropertiesOf parses the reader again into a raw Map of boxed values (Integer, String,
    // List, Boolean). The assertions below show that this map holds the text's values, not the
    // overrides.
    Map cMap = config.getPropertiesOf(new StringReader(originalConfig), true);
    assertEquals(7,((Integer)cMap.get("hello")).intValue());
    assertEquals("ttt2", (String)cMap.get("test1"));
    // "(7,\n8,\n)" ends with a trailing comma, yet it yields two elements, not three, so an empty
    // entry after the last comma is dropped.
    assertEquals(2,((List)cMap.get("myListWithNewline2")).size());
    assertTrue(((Boolean)cMap.get("myBoolean")).booleanValue());
  }

  /**
   * A comment after a value on the same line ("# one") must end at the newline; otherwise the
   * count assignment on the next line would be lost and this lookup would not find 2.
   */
  public void testPropertiesOfAfterComment() throws Exception {
    String text = "a = 1; # one\ncount = 2;\n";
    Map map = parse("testPropertiesOfAfterComment", text).getPropertiesOf(new StringReader(text), true);
    assertEquals(Integer.valueOf(2), map.get("count"));
  }

  /**
   * A zero written with an L suffix must still parse and be returned as long 0.
   */
  public void testZeroLong() throws Exception {
    assertEquals(0L, parse("testZeroLong", "a = 0L;\n").getLongValue("a"));
  }
  
  /**
   * First checks an exact round trip of multi-line lists and maps, a unicode string and a regexp
   * with escaped slashes. It then changes three values and checks them both in memory and after
   * writing and parsing again.
   */
  public void testNewLine() throws Exception {
    String originalConfig = 
      "# \t\t\t\t\t \n" +
      "# This is a comment \n" +
      "#\t\t\t\t\t \n" +
      "hello=7;\n" +
      "test1=\"ttt2\";\n" +
      "#this is also a test \n" +
      "test2=\"mmm\";\n" +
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
    assertEquals(originalConfig, savedResult);

    String newString = config.getStringValue("myString") + "!!!";
    // Appending "a" to the parsed pattern gives a regexp that differs from the original, so the
    // later checks can tell the new value from the old one.
    Regexp newRegexp = new Regexp(config.getRegexpValue("myRegexp").getPattern() + "a");
    config.setString("myString", newString);
    config.setRegexp("myRegexp", newRegexp);
    // This two-element list replaces "(\n\n)", a list written across several lines, so the writer
    // must replace the whole multi-line span.
    List myNewList = new ArrayList();
    myNewList.add("6");
    myNewList.add("9");
    config.setList("myListWithNewline", myNewList);
    
    assertEquals(newString, config.getStringValue("myString"));
    assertEquals(newRegexp.getPattern(), config.getRegexpValue("myRegexp").getPattern());
    List currentList = config.getList("myListWithNewline");
    assertEquals("6", (String)currentList.get(0));
    assertEquals("9", (String)currentList.get(1));

    // The edited text is parsed again under a new name; the values can only match if the writer
    // escaped the string and regexp correctly.
    savedResult = saveResult(config);
    WritableConfig newConfig = new WritableConfig("testNewLine2",
                                                  new StringReader(savedResult),
                                                  System.currentTimeMillis());
    assertEquals(newString, newConfig.getStringValue("myString"));
    assertEquals(newRegexp.getPattern(), newConfig.getRegexpValue("myRegexp").getPattern());
    currentList = newConfig.getList("myListWithNewline");
    assertEquals("6", (String)currentList.get(0));
    assertEquals("9", (String)currentList.get(1));
  }
  
  public void testChangeValues() throws Exception {
    // In the config text, the regexp argument reads /foo.*baz\.\/argh/, with the slash inside the
    // pattern escaped.
    String originalConfig = getConfigForTestChangeVaues(7, "mmm", "(1,2,3,4,5)", "/foo.*baz\\.\\/argh/", true);
    
    WritableConfig config = parse("testChangeValues", originalConfig);
    int newHelloValue = 253;
    String newTest2Value = "abcde";
    // The Java escapes leave the pattern with backslash-slash pairs. regexpEscaped later turns
    // each slash into backslash-slash to build the expected output, so each "\/" in the pattern
    // becomes "\\/" in the expected text.
    Regexp newRegexpValue = new Regexp("^(\\/console\\/fragment\\/)[^\\/]+\\/([^\\/]+\\/).*");

    // The list returned by getList is changed here and passed back through setList; adding Integer
    // 8 is why the expected text reads (1,2,3,4,5,8).
    List myList = config.getList("myList");
    myList.add(new Integer(8));
    
    config.setInt("hello", newHelloValue);
    config.setString("test2", newTest2Value);
    config.setList("myList", myList);
    config.setRegexp("myRegex", newRegexpValue);
    config.setBoolean("myBoolean", false);
    
    assertEquals(newHelloValue, config.getIntValue("hello"));
    assertEquals(newTest2Value, config.getStringValue("test2"));
    // Only the sizes are compared here; the exact element text is checked through the saved output
    // at 222.
    assertEquals(myList.size(), config.getList("myList").size());
    assertEquals(newRegexpValue.getPattern(), config.getRegexpValue("myRegex").getPattern());
    assertFalse(config.getBooleanValue("myBoolean"));
    
    String savedResult = saveResult(config);
    
    // The expected text comes from the same template with the new values. The regexp is wrapped in
    // slash delimiters, with its inner slashes escaped by regexpEscaped.
    String savedConfig =
      getConfigForTestChangeVaues(newHelloValue, newTest2Value, "(1,2,3,4,5,8)",
          "/" + regexpEscaped(newRegexpValue.getPattern()) + "/", false);
    
    // Exact equality means each setter replaced only its value's text in place, keeping the
    // comments, the order and the other lines. For example, myBoolean=true; must become
    // myBoolean=false;.
    assertEquals(savedConfig, savedResult);
  }
  
  public void testChangeDoubleLongValue() throws Exception {
    // The inputs cover a negative decimal, a float written with an f suffix (read back as 789.0),
    // a hex long with an L suffix and a decimal long with a lowercase l suffix.
    String originalConfig =
      "# \t\t\t\t\t \n" +
      "# This is a comment \n" +
      "#\t\t\t\t\t \n" +
      "double1=-123.456;\n" +
      "double2=789f;\n" +
      "#this is also a test \n" +
      "long1=0x1234567890123456L;\n" +
      "long2=1099511627776l;\n";
    WritableConfig config = parse("testChangeDoubleLongValue", originalConfig);
    
    String doubleKey1 = "double1";
    String doubleKey2 = "double2";
    String longKey1 = "long1";
    String longKey2 = "long2";

    // A delta of 0.0 makes the double comparisons exact, so any rounding in parsing or writing
    // would fail the test.
    assertEquals(-123.456, config.getDoubleValue(doubleKey1), 0.0);
    assertEquals(789.0, config.getDoubleValue(doubleKey2), 0.0);
    assertEquals(0x1234567890123456L, config.getLongValue(longKey1));
    assertEquals(1099511627776L, config.getLongValue(longKey2));
    
    double doubleKey1NewValue = 456.909;
    double doubleKey2NewValue = 2343.0;
    // A negative long replaces the hex value, so the writer must produce a form that parses back
    // to the same negative number.
    long longKey1NewValue = -10995116277760L;
    long longKey2NewValue = 291L;
    
    config.setDouble(doubleKey1, doubleKey1NewValue);
    config.setDouble(doubleKey2, doubleKey2NewValue);
    config.setLong(longKey1, longKey1NewValue);
    config.setLong(longKey2, longKey2NewValue);

    assertEquals(doubleKey1NewValue, config.getDoubleValue(doubleKey1), 0.0);
    assertEquals(doubleKey2NewValue, config.getDoubleValue(doubleKey2), 0.0);
    assertEquals(longKey1NewValue, config.getLongValue(longKey1));
    assertEquals(longKey2NewValue, config.getLongValue(longKey2));

    String savedResult = saveResult(config);
    WritableConfig newConfig = new WritableConfig("testChangeDoubleLongValue2", 
        new StringReader(savedResult), System.currentTimeMillis());

    assertEquals(doubleKey1NewValue, newConfig.getDoubleValue(doubleKey1), 0.0);
    assertEquals(doubleKey2NewValue, newConfig.getDoubleValue(doubleKey2), 0.0);
    assertEquals(longKey1NewValue, newConfig.getLongValue(longKey1));
    assertEquals(longKey2NewValue, newConfig.getLongValue(longKey2));
  }
  
  public void testChangeMapValue() throws Exception {
    String originalConfig =
      "# \t\t\t\t\t \n" +
      "# This is a comment \n" +
      "#\t\t\t\t\t \n" +
      "hello=7;\n" +
      "test1=\"ttt2\";\n" +
      "#this is also a test \n" +
      "myMap={\"a\":5,\"b\":60};\n";
    WritableConfig config = parse("testChangeMapValue", originalConfig);
    
    // The whole map is replaced. After writing and parsing again, the old keys a and b must be
    // gone (297-298), not merged with the new ones.
    Map myNewMap = new HashMap(4);
    // The embedded quotes must be escaped when the map is written, or the parse at 293 would read
    // a different string.
    String dValue = "This is \"D\" !";
    String eValue = "E";
    myNewMap.put("d", dValue);
    myNewMap.put("e", eValue);
    config.setMap("myMap", myNewMap);
    // The cast selects assertEquals(Object, Object), so the mapped value is compared with equals.
    assertEquals((Object)dValue, config.getMappedValueByKey("myMap", "d"));
    assertEquals((Object)eValue, config.getMappedValueByKey("myMap", "e"));
    
    String savedResult = saveResult(config);
    WritableConfig newConfig = new WritableConfig("testChangeMapValues2",new StringReader(savedResult),
                                    System.currentTimeMillis());
    assertEquals((Object)dValue, newConfig.getMappedValueByKey("myMap", "d"));
    assertEquals((Object)eValue, newConfig.getMappedValueByKey("myMap", "e"));
    assertNull(newConfig.getMappedValueByKey("myMap", "a"));
    assertNull(newConfig.getMappedValueByKey("myMap", "b"));
  }

  /**
   * The nested value holds a list and a map containing a list. Replacing it with a flat list must
   * overwrite the whole nested text; otherwise leftover brackets would break parsing of x=1 on the
   * next line.
   */
  public void testChangeNestedValue() throws Exception {
    WritableConfig config = parse("testChangeNestedValue", "nested = ((\"a\"),{\"k\":(\"c\")});\nx=1;\n");
    List newList = new ArrayList();
    newList.add("n1");
    config.setList("nested", newList);
    WritableConfig newConfig = parse("testChangeNestedValue2", saveResult(config));
    assertEquals(newList, newConfig.getList("nested"));
    assertEquals(1, newConfig.getIntValue("x"));
  }

  /**
   * Setting a string over a list key changes the value's type and text but nothing else:
   * "a=(1,2);" becomes "a=\"s\";" and the x line stays as it was.
   */
  public void testReplaceListWithString() throws Exception {
    WritableConfig config = parse("testReplaceListWithString", "a=(1,2);\nx=1;\n");
    config.setString("a", "s");
    assertEquals("a=\"s\";\nx=1;\n", saveResult(config));
  }

  public void testWriteWhenBackupFails() throws Exception {
    // The name leaves no room for the backup's millisecond suffix, so the rename fails.
    File dir = Files.createTempDirectory("testWriteWhenBackupFails").toFile();
    File file = new File(dir, "x".repeat(250));
    try {
      Files.writeString(file.toPath(), "a=1;\n");
      // This config is built from a File, so writeToFile below has a real path to back up and
      // rewrite.
      WritableConfig config = new WritableConfig("testWriteWhenBackupFails", file);
      config.setInt("a", 2);
      // writeToFile reports the failed backup by returning false instead of throwing, and the
      // value set in memory stays 2.
      assertFalse(config.writeToFile(true, false));
      assertEquals(2, config.getIntValue("a"));
    } finally {
      // The file is deleted before the directory because File.delete does not remove a directory
      // that still has entries.
      file.delete();
      dir.delete();
    }
  }

  /**
   * Removing a key with removeProperty and passing null to a typed setter have the same effect:
   * the name is gone in memory and from the written text.
   */
  public void testRemoveProperty() throws Exception {
    String originalConfig =
      "# \t\t\t\t\t \n" +
      "# This is a comment \n" +
      "#\t\t\t\t\t \n" +
      "hello=7;\n" +
      "test1=\"ttt2\";\n" +
      "#this is also a test \n" +
      "test2=\"mmm\";\n" +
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
    
    String regexKey = "myRegexp"; // regex
    String stringKey1 = "aaa"; // string
    String stringKey2 = "test2"; // string
    String listKey = "myList";
    String mapKey = "myMap";
    String classListKey = "value2";
    String methodListKey = "methodValue";
    
    // The getter returns the pattern without its slash delimiters and with the escaped slash
    // unescaped: the text /foo.*baz\.\/argh/ gives foo.*baz\./argh.
    assertEquals("foo.*baz\\./argh", config.getRegexpValue(regexKey).getPattern());
    assertEquals("bbb", config.getStringValue(stringKey1));
    assertEquals("mmm", config.getStringValue(stringKey2));
    // The results of these two calls are discarded; they only show that the list and map can be
    // read before removal, since a missing value would throw.
    config.getList(listKey);
    config.getMappedValueByKey("myMap", "a");
    // The include entry "com.foo.bar." matches com.foo.bar.Test, so the list matches before it is
    // removed and must not match afterwards (425).
    assertTrue(config.getClassList(classListKey, null, false).isClassInList("com.foo.bar.Test"));
    assertTrue(config.getMethodList(methodListKey, null, false).
               isMethodInList("com.foo.bar.SomeClass.doStuff(I)V"));

    config.removeProperty(regexKey);
    config.removeProperty(stringKey1);
    config.setString(stringKey2, null); // the same as removing property
    config.setMap(mapKey, null); // the same as removing property
    config.setList(listKey, null); // the same as removing property
    config.setClassList(classListKey, null); // the same as removing property
    config.setMethodList(methodListKey, null); // the same as removing property

    assertFalse(config.containsName(regexKey));
    assertFalse(config.containsName(stringKey1));
    assertFalse(config.containsName(stringKey2));
    assertFalse(config.containsName(mapKey));
    assertFalse(config.containsName(listKey));
    assertFalse(config.containsName(classListKey));
    assertFalse(config.containsName(methodListKey));

    
    // Each block passes only if the getter throws ValueNotFoundException; if a removed value is
    // returned, fail ends the test.
    try {
      config.getRegexpValue(regexKey);
      fail("removed value " + regexKey + " had been retrieved");
    } catch (ValueNotFoundException e) {
      CAT.ignoreException("Expected", e);
    }

    try {
      config.getStringValue(stringKey1);
      fail("removed value " + stringKey1 + " had been retrieved");
    } catch (ValueNotFoundException e) {
      CAT.ignoreException("Expected", e);
    }
    
    try {
      config.getStringValue(stringKey2);
      fail("removed value " + stringKey2 + " had been retrieved");
    } catch (ValueNotFoundException e) {
      CAT.ignoreException("Expected", e);
    }
    
    try {
      // Map and list keys are read here with getStringValue; a removed name must throw whatever
      // getter is used.
      config.getStringValue(mapKey);
      fail("removed value " + mapKey + " had been retrieved");
    } catch (ValueNotFoundException e) {
      CAT.ignoreException("Expected", e);
    }

    try {
      config.getStringValue(listKey);
      fail("removed value " + listKey + " had been retrieved");
    } catch (ValueNotFoundException e) {
      CAT.ignoreException("Expected", e);
    }
    // After removal, getClassList still returns a ClassList, which now matches nothing, so the
    // call does not throw here.
    assertFalse(config.getClassList(classListKey, null, false).isClassInList("com.foo.bar.Test"));
    assertFalse(config.getMethodList(methodListKey, null, false).
        isMethodInList("com.foo.bar.SomeClass.doStuff(I)V"));
    
    String savedResult = saveResult(config);
    WritableConfig newConfig = new WritableConfig("testRemoveProperty",new StringReader(savedResult),
                                    System.currentTimeMillis());

    // Parsing the saved text again shows that the removals reached the written output, not only
    // the in-memory state.
    Set names = newConfig.getNames();
    assertTrue(!names.contains(regexKey) && !names.contains(stringKey1) &&
               !names.contains(stringKey2) && !names.contains(mapKey) && 
               !names.contains(listKey) && !names.contains(classListKey) &&
               !names.contains(methodListKey));
  }

  /**
   * Setters given a different type replace both the type and the value. A setter on an absent key
   * (newBooleanValue) adds it. Every change must survive writing and parsing again.
   */
  public void testChangeType() throws Exception {
    String originalConfig =
      "# \t\t\t\t\t \n" +
      "# This is a comment \n" +
      "#\t\t\t\t\t \n" +
      "hello=7;\n" +
      "test1=\"ttt2\";\n" +
      "#this is also a test \n" +
      "test2=\"mmm\";\n" +
      "#test6=\"kkk\";\n" +
      "myList=(1,2,3,4,5);\n" +
      "myMap={\"a\":5,\"b\":60};\n" +
      "myString=\"This is a test \\\" string\";\n" +
      "aaa=\"bbb\";\n" +
      "myBoolean=true;\n" +
      "myRegexp=/foo.*baz\\.\\/argh/;\n";
    WritableConfig config = parse("testChangeType", originalConfig);
    
    config.setLong("aaa", 1311768467284833366L);
    config.setString("myMap", "Map is gone!");
    config.setBoolean("newBooleanValue", false);
    
    Map m = new HashMap(4);
    m.put("r", new Integer(5));
    m.put("k", new Integer(10));
    m.put("ttt", new Integer(-20));
    config.setMap("myBoolean", m);
    
    // The Java escapes put real tab characters in the pattern, and its slash is unescaped, so the
    // writer must escape it before placing it between the regexp delimiters.
    Regexp rexp = new Regexp("^([A-Z]+)[ \t]+([^ \t]+)[ \t]+(HTTP/1\\.[01])$");
    config.setRegexp("myString", rexp);

    assertEquals(1311768467284833366L, config.getLongValue("aaa"));
    assertEquals("Map is gone!", config.getStringValue("myMap"));
    assertFalse(config.getBooleanValue("newBooleanValue"));
    assertEquals(5, ((Integer)config.getMappedValueByKey("myBoolean", "r")).intValue());
    assertEquals(10, ((Integer)config.getMappedValueByKey("myBoolean", "k")).intValue());
    assertEquals(-20, ((Integer)config.getMappedValueByKey("myBoolean", "ttt")).intValue());
    assertEquals(rexp.getPattern(), config.getRegexpValue("myString").getPattern());
    
    // A second type change on the same key: the boolean set at 460 is replaced by a double, and
    // only the double must appear after the round trip (488).
    config.setDouble("newBooleanValue", 43.24);
    assertEquals(43.24, config.getDoubleValue("newBooleanValue"), 0.0);
    
    String savedResult = saveResult(config);
    WritableConfig newConfig = new WritableConfig("testChangeType2",new StringReader(savedResult), 
                                                  System.currentTimeMillis());
    
    assertEquals(1311768467284833366L, newConfig.getLongValue("aaa"));
    assertEquals("Map is gone!", newConfig.getStringValue("myMap"));
    assertEquals(43.24, newConfig.getDoubleValue("newBooleanValue"), 0.0);
    assertEquals(5, ((Integer)newConfig.getMappedValueByKey("myBoolean", "r")).intValue());
    assertEquals(10, ((Integer)newConfig.getMappedValueByKey("myBoolean", "k")).intValue());
    assertEquals(-20, ((Integer)newConfig.getMappedValueByKey("myBoolean", "ttt")).intValue());
    
    assertEquals(rexp.getPattern(), newConfig.getRegexpValue("myString").getPattern());
  }

  /**
   * MethodList values, in both the plain form and the quoted-name form, are compared through
   * toString before and after a round trip. A replacement list built in code is then written and
   * read back.
   */
  public void testMethodList() throws Exception {
    String originalConfig =
      "# \t\t\t\t\t \n" +
      "# This is a comment \n" +
      "#\t\t\t\t\t \n" +
      "value=MethodList(\n" +
      "include \"com.foo.bar.SomeClass.doStuff(I)V\",\n" +
      "exclude \"com.foo.bar.SomeClass.doStuff(I)\",\n" +
      "include \"com.foo.bar.\",\n" +
      "exclude /com\\.acme\\.DongleBongle.*/);\n" + 
      "value2=MethodList \"Foobar Stuff\" (include \"com.foo.bar.\");\n";
    WritableConfig config = parse("testMethodList", originalConfig);
    
    MethodList mlist1 = config.getMethodList("value", null, false);
    MethodList mlist2 = config.getMethodList("value2", null, false);
    
    String savedResult = saveResult(config);
    WritableConfig savedConfig = new WritableConfig("testMethodList2",
                                     new StringReader(savedResult),
                                     System.currentTimeMillis());
    
    MethodList savedMList1 = savedConfig.getMethodList("value", null, false);
    MethodList savedMList2 = savedConfig.getMethodList("value2", null, false);
    // The toString forms are compared because they hold each list's full content.
    assertEquals(mlist1.toString(), savedMList1.toString());
    assertEquals(mlist2.toString(), savedMList2.toString());
    
    MethodList.Builder builder = new MethodList.Builder();
    builder.appendPattern("com.foo.bar.SomeClass2.doOtherStuff(I)V", true, true);
    builder.appendPattern("com\\.acme\\.Dongle.*", false, false);
    // The list is built with its own name but stored under the key value2; the checks compare
    // toString only.
    MethodList newMethodList = new MethodList("myMethodList", builder);
    
    config.setMethodList("value2", newMethodList);
    assertEquals(newMethodList.toString(), config.getMethodList("value2", null, false).toString());

    savedResult = saveResult(config);
    savedConfig = new WritableConfig("testMethodList3",
                                     new StringReader(savedResult),
                                     System.currentTimeMillis());
    assertEquals(newMethodList.toString(), savedConfig.getMethodList("value2", null, false).toString());
  }
  
  /**
   * Mirrors testMethodList for ClassList. The first list has a tab, extra spaces and a trailing
   * comma, and it must parse to the same list again after it is written.
   */
  public void testClassList() throws Exception {
    String originalConfig =
      "# \t\t\t\t\t \n" +
      "# This is a comment \n" +
      "#\t\t\t\t\t \n" +
      "hello=7;\n" +
      "test1=\"ttt2\";\n" +
      "#this is also a test \n" +
      "test2=\"mmm\";\n" +
      "#test6=\"kkk\";\n" +
      "myList=(1,2,3,4,5);\n" +
      "myClassList = ClassList (\n" +
      "\tinclude /.+MergeRule$/,    include /.+MergeFilter$/, );\n" +
      "myString=\"This is a test \\\" string\";\n" +
      "aaa=\"bbb\";\n" +
      "myBoolean=true;\n" +
      "myRegexp=/foo.*baz\\.\\/argh/;\n" +
      "myClassList2=ClassList \"Foobar Stuff\" (include \"com.foo.bar.\");\n";
    WritableConfig config = parse("testClassList", originalConfig);
    
    ClassList currentList = config.getClassList("myClassList", null, false);
    ClassList currentList2 = config.getClassList("myClassList2", null, false);

    String savedResult = saveResult(config);
    WritableConfig savedConfig = new WritableConfig("testClassList2",
                                                    new StringReader(savedResult),
                                                    System.currentTimeMillis());

    ClassList savedList = savedConfig.getClassList("myClassList", null, false);
    ClassList savedList2 = savedConfig.getClassList("myClassList2", null, false);

    assertEquals(currentList.toString(), savedList.toString());
    assertEquals(currentList2.toString(), savedList2.toString());
    
    ClassList.Builder builder = new ClassList.Builder();
    builder.appendPattern("com.foo.bar.", true, true);
    builder.appendPattern("com\\.acme\\.Dongle.*", false, false);
    ClassList newClassList = new ClassList("myClassList", builder);
    config.setClassList("myClassList", newClassList);
    
    ClassList modifiedClassList = config.getClassList("myClassList", null, false);
    assertEquals(newClassList.toString(), modifiedClassList.toString());
    
    savedResult = saveResult(config);
    savedConfig = new WritableConfig("testClassList3", new StringReader(savedResult), 
                                                  System.currentTimeMillis());
    savedList = savedConfig.getClassList("myClassList", null, false);
    assertEquals(newClassList.toString(), savedList.toString());
  }

  // Escapes every '/' so the pattern can be written between regexp delimiters.
  private String regexpEscaped(String org) {
    int index = org.indexOf("/");
    if (index == -1) {
      return org;
    }
    // Recursion handles one slash per call, and a string without slashes comes back unchanged. For
    // example, "a/b/c" gives "a" + "\/" + regexpEscaped("b/c"), which is "a\/b\/c".
    return org.substring(0, index) + "\\/" + regexpEscaped(org.substring(index + 1));
  }
}
