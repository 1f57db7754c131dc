/*
 * Tests DebugLevel's global registry: the default level, per-name and per-prefix levels and their
 * lookup through forClass, removal, the text listing of added levels, and parsing of levels from a
 * system property. Because the registry is static state, setUp saves the default and tearDown
 * restores it and clears every added level, so tests do not leak settings into one another.
 */
package com.raldaro.common.log;

import com.raldaro.common.util.SystemProperties;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestDebugLevel
  extends TestCase
{
  private int mDefaultDebugLevel;

  protected void setUp() throws Exception
  {
    mDefaultDebugLevel = DebugLevel.getDefaultDebugLevel();
    super.setUp();
  }

  protected void tearDown() throws Exception
  {
    // Runs after each test, even a failing one, so the next test starts from the saved default
    // with no added levels.
    DebugLevel.setDefaultDebugLevel(mDefaultDebugLevel);
    DebugLevel.removeAllDebugLevels();
    super.tearDown();
  }

  public void testChangeGlobalDebug()
  {
    DebugLevel.setDefaultDebugLevel(mDefaultDebugLevel + 1);
    Assert.assertTrue(DebugLevel.getDefaultDebugLevel() == mDefaultDebugLevel + 1);
  }

  public void testAddRemoveDebugLevel()
  {
    DebugLevel.setDefaultDebugLevel(0);
    // Both prefixes end in a dot; "com.raldaro.classname" matches neither and falls back to the
    // default 0.
    DebugLevel.addDebugLevel("com.raldaro.example.subpackage.", 2);
    DebugLevel.addDebugLevel("com.raldaro.example.", 1);

    Assert.assertEquals(2,
                        DebugLevel.forClass("com.raldaro.example.subpackage.classname"));
    Assert.assertEquals(2,
                        DebugLevel.forClass("com.raldaro.example.subpackage.subsubpackage.classname"));
    Assert.assertEquals(1,
                        DebugLevel.forClass("com.raldaro.example.classname"));
    Assert.assertEquals(1,
                        DebugLevel.forClass("com.raldaro.example.otherpackage.classname"));
    Assert.assertEquals(0,
                        DebugLevel.forClass("com.raldaro.classname"));

    // After removing the narrower prefix, its classes fall back to the broader prefix's level 1.
    DebugLevel.removeDebugLevel("com.raldaro.example.subpackage.");

    Assert.assertEquals(1,
                        DebugLevel.forClass("com.raldaro.example.subpackage.classname"));
    Assert.assertEquals(1,
                        DebugLevel.forClass("com.raldaro.example.subpackage.subsubpackage.classname"));
    Assert.assertEquals(1,
                        DebugLevel.forClass("com.raldaro.example.otherpackage.classname"));
    Assert.assertEquals(1,
                        DebugLevel.forClass("com.raldaro.example.classname"));
    Assert.assertEquals(0,
                        DebugLevel.forClass("com.raldaro.classname"));

    DebugLevel.removeDebugLevel("com.raldaro.example.");

    Assert.assertEquals(0,
                        DebugLevel.forClass("com.raldaro.example.subpackage.classname"));
    Assert.assertEquals(0,
                        DebugLevel.forClass("com.raldaro.example.subpackage.subsubpackage.classname"));
    Assert.assertEquals(0,
                        DebugLevel.forClass("com.raldaro.example.otherpackage.classname"));
    Assert.assertEquals(0,
                        DebugLevel.forClass("com.raldaro.example.classname"));
    Assert.assertEquals(0,
                        DebugLevel.forClass("com.raldaro.classname"));
  }

  public void testPickHighestDebugLevel()
  {
    DebugLevel.setDefaultDebugLevel(0);
    String className = TestDebugLevel.class.getName();

    Assert.assertEquals(0, DebugLevel.forClass(className));
    // Three levels for the same name; the highest, 3, is expected, not the last added, 2.
    DebugLevel.addDebugLevel(className, 1);
    DebugLevel.addDebugLevel(className, 3);
    DebugLevel.addDebugLevel(className, 2);
    Assert.assertEquals(3, DebugLevel.forClass(className));
  }

  public void testRemoveAll()
  {
    DebugLevel.setDefaultDebugLevel(0);
    String className = TestDebugLevel.class.getName();

    Assert.assertEquals(0, DebugLevel.forClass(className));
    DebugLevel.addDebugLevel(className, 1);
    Assert.assertEquals(1, DebugLevel.forClass(className));
    DebugLevel.removeAllDebugLevels();
    Assert.assertEquals(0, DebugLevel.forClass(className));
  }

  public void testDebugLevelsAsText()
  {
    DebugLevel.addDebugLevel("firstclass", 1);
    DebugLevel.addDebugLevel("first.package.", 2);
    DebugLevel.addDebugLevel("secondclass", 3);
    DebugLevel.addDebugLevel("second.package.", 4);

    // Entries are listed as "name=level" in the order they were added, and removing one keeps the
    // others in that order.
    List levels = DebugLevel.getAddedDebugLevels();
    Assert.assertEquals(4, levels.size());
    Assert.assertEquals("firstclass=1", levels.get(0));
    Assert.assertEquals("first.package.=2", levels.get(1));
    Assert.assertEquals("secondclass=3", levels.get(2));
    Assert.assertEquals("second.package.=4", levels.get(3));

    DebugLevel.removeAllDebugLevels();
    levels = DebugLevel.getAddedDebugLevels();
    Assert.assertEquals(0, levels.size());

    DebugLevel.addDebugLevel("firstclass", 1);
    DebugLevel.addDebugLevel("first.package.", 2);
    DebugLevel.addDebugLevel("secondclass", 3);
    DebugLevel.addDebugLevel("second.package.", 4);
    DebugLevel.removeDebugLevel("first.package.");

    levels = DebugLevel.getAddedDebugLevels();
    Assert.assertEquals(3, levels.size());
    Assert.assertEquals("firstclass=1", levels.get(0));
    Assert.assertEquals("secondclass=3", levels.get(1));
    Assert.assertEquals("second.package.=4", levels.get(2));
  }

  public void testPackageLevelsTrimmedAndBadLevelSkipped() throws Exception
  {
    // "com.a=x" has a non-numeric level and must be dropped; " com.b= 3" has spaces that must be
    // trimmed, leaving a single entry mapping com.b to 3.
    SystemProperties.set(DebugLevel.DEBUG_PACKAGES_PROPERTY, "com.a=x, com.b= 3");
    try {
      // The parser is private and static, so it is reached by reflection and invoked with a null
      // target.
      Method init = DebugLevel.class.getDeclaredMethod("initDebugLevelMap", new Class[0]);
      init.setAccessible(true);
      Assert.assertEquals(Collections.singletonMap("com.b", new Integer(3)), init.invoke(null, new Object[0]));
    } finally {
      // Removed in finally so later tests never see the property, even if the assertion fails.
      SystemProperties.remove(DebugLevel.DEBUG_PACKAGES_PROPERTY);
    }
  }
}
