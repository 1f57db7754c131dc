package com.raldaro.common.test;

import com.raldaro.common.util.ClassFileUtils;
import com.raldaro.common.util.ClassPathEnumerator;
import com.raldaro.common.util.LongHashMap;
import com.obnero.pas.sandbox.org.apache.bcel.generic.InstructionHandle;
import com.obnero.pas.sandbox.org.apache.bcel.generic.MethodGen;

import java.io.File;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;

import junit.framework.Assert;

/**
 * General utility methods for testing.
 */
public abstract class Utils extends Assert {
  /**
   * Number of times that calls to equals() and hashCode() must return
   * consistent results.
   */
  private static final int LOOP = 5;

  /**
   * Checks that the given set of test objects obey the standard rules of hashCode and equals,
   * that is:
   * <UL>
   *   <LI>equals() is reflexive</LI>
   *   <LI>equals() is symmetric</LI>
   *   <LI>equals() is transitive</LI>
   *   <LI>equals() is consistent</LI>
   *   <LI>hashCode() equality is consistent</LI>
   * </UL>
   * For equals() and hashCode() to function correctly (e.g. with Collections), all of these
   * rules must apply.  See Effective Java by Joshua Bloch for more details.
   * <P>This test is very extensive and assumes that a valid set of test objects is passed in.
   * In general, you should include at least two or three equal objects, and a large number of
   * objects that are unequal (at least on some fields).
   *
   * @param testObjects The set of test objects.  Must be at least three objects, and preferably
   *                    many more.
   */
  public static void testHashEquals(Object[] testObjects) {
    assertNotNull(testObjects);

    // Counts each unordered pair of equal, distinct entries once. For {a, b, c} with only a equal
    // to b, it counts 1.
    int pairCount = 0;
    for (int i = 0; i < testObjects.length; i++) {
      Object obj1 = testObjects[i];
      // A null entry fails the test, and so does an empty array, which reports 0/0.
      assertNotNull(obj1);

      assertTrue("Equals is not reflexive", obj1.equals(obj1));

      int hash = obj1.hashCode();
      for (int loop = 0; loop < LOOP; loop++) {
        assertTrue("HashCode is not consistent - failed after " + loop + " iterations",
                   hash == obj1.hashCode());
      }

      for (int j = 0; j < testObjects.length; j++) {
        Object obj2 = testObjects[j];
        assertNotNull(obj2);

        // Avoid dupes
        if (j > i) {
          if (obj1.equals(obj2)) {
            pairCount++;
          }
        }

        assertTrue("Equals is not symmetric", obj1.equals(obj2) == obj2.equals(obj1));

        for (int k = 0; k < testObjects.length; k++) {
          Object obj3 = testObjects[k];
          assertNotNull(obj3);

          if (obj1.equals(obj2) && obj2.equals(obj3)) {
            assertTrue("Equals is not transitive", obj1.equals(obj3));
          }
        }

        boolean isEqual = obj1.equals(obj2);
        for (int loop = 0; loop < LOOP; loop++) {
          assertTrue("Equals is not consistent - failed after " + loop + " iterations",
                     isEqual == obj1.equals(obj2));
        }

        if (obj1.equals(obj2)) {
          assertTrue("HashCode equality not consistent with equals",
                     obj1.hashCode() == obj2.hashCode());
        }
      }
        assertTrue("Equality against null should never be true", !obj1.equals(null));
    }

    // The count shows whether the input held any equal pairs at all; with none, the hashCode rule
    // was never exercised.
    System.out.println("Pairs of equal objects: " + pairCount + "/" + testObjects.length);
  }


  /**
   * Checks that the given set of test objects obey the standard rules of <code>Comparable</code>,
   * that is:
   * <UL>
   *   <LI>compareTo() is reflexive</LI>
   *   <LI>compareTo() is consistent with equals</LI>
   *   <LI>compareTo() is transitive</LI>
   * </UL>
   * In general, you should include at least two or three equal objects, and a large number of
   * objects that are unequal (at least on some fields).
   *
   * @param testObjects The set of test objects.  Must be at least three objects, and preferably
   *                    more.  The objects are assumed to be in the correct transitive order.
   */
  public static void testComparable(Comparable[] testObjects) {
    assertNotNull(testObjects);

    // The objects must also pass every equals and hashCode rule.
    testHashEquals(testObjects);

    for (int i = 0; i < testObjects.length; i++) {
      Comparable obj1 = testObjects[i];
      assertNotNull(obj1);

      // Starting at i pairs each object with itself. Because a later entry must never compare
      // below an earlier one, the input must be sorted ascending, e.g. {1, 2, 2}.
      for (int j = i; j < testObjects.length; j++) {
        Comparable obj2 = testObjects[j];
        assertNotNull(obj2);

        int diff12 = obj1.compareTo(obj2);
        int diff21 = obj2.compareTo(obj1);
        assertTrue(diff12 <= 0);
        assertTrue(diff21 >= 0);

        if (diff12 == 0) {
          assertTrue("CompareTo not reflexive", diff21 == 0);
          assertTrue("CompareTo returning 0 for inequal objects", obj1.equals(obj2));
        }
        else {
          assertTrue(diff12 < 0);
          assertTrue(diff21 > 0);

          assertTrue("CompareTo returning non-0 for equal objects", !obj1.equals(obj2));
        }
      }
    }
  }




  /**
   * Enumerates each class under the base class' package and
   * checks the class serialUIDs and asserts.
   */
  public static void testUniqueSerialUID(Class baseClass)
          throws Exception {
    // Get its package
    String className = baseClass.getName();
    // A class in the default package has no dot, so substring(0, -1) throws.
    int lastDot = className.lastIndexOf(".");
    String pkg = className.substring(0, lastDot);
    testUniqueSerialUID(baseClass, pkg);
  }

  /**
   * Enumerates each class under pkgRoot and
   * checks the class serialUIDs and asserts.
   */
  public static void testUniqueSerialUID(Class baseClass, String pkgRoot)
          throws Exception {
    // Find all classes and enumerate
    ClassUidEnumerator cue = new ClassUidEnumerator(baseClass);
    File cpRoot = ClassFileUtils.getClassPathRoot(baseClass);
    ClassPathEnumerator enumeration = new ClassPathEnumerator(cue, cpRoot);
    enumeration.enumerate(pkgRoot);
    // Failures are collected during enumeration and reported together in one message.
    if (cue.mBadUids.size() > 0) {
      Assert.fail(cue.mBadUids.toString());
    }
  }

  private static class ClassUidEnumerator implements ClassPathEnumerator.Listener {
    private final ArrayList mBadUids = new ArrayList();
    private final LongHashMap mUidMap = new LongHashMap();
    private final Class mBaseClass;

    ClassUidEnumerator(Class baseClass){
      mBaseClass = baseClass;
    }

    public void enumerateClassFile(String className,
                                   URL url) throws Exception {
      // Loads and initializes the class through Utils' class loader, so static initializers run
      // here.
      Class clazz = Class.forName(className);
      // Make sure the class is of base class type
      if (mBaseClass.isAssignableFrom(clazz)) {
        // Check for correct serial UID field
        Field field = null;
        try {
          field = clazz.getDeclaredField("serialVersionUID");
        }
        catch (NoSuchFieldException e) {
          // Field not declared for class, build error message using computed serialVersionUID
          ObjectStreamClass osc = ObjectStreamClass.lookup(clazz);
          // The message includes the UID the JVM would compute, ready to paste into the class.
          throw new Exception("No serialUID declared for class " + className + ".  Use:\n" +
                              "private static final long serialVersionUID = " +
                              osc.getSerialVersionUID() + "L;", e);

        }
        // The field is normally private.
        field.setAccessible(true);
        // A null target reads the static value.
        long uid = field.getLong(null);
        Class oldClazz = (Class) mUidMap.get(uid);
        if (oldClazz == null) {
          mUidMap.put(uid, clazz);
        }
        else {
          // Meeting the same class again passes. Two different classes sharing a UID fail.
          assertEquals(clazz, oldClazz);
        }
      }
    }

    public void handleThrowable(Object cause,
                                Throwable t) {
      // Unexpected exception, print to stack
      t.printStackTrace();
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      pw.print("Bad UID for ");
      pw.print(cause);
      pw.println(":");
      t.printStackTrace(pw);
      pw.println();
      mBadUids.add(sw.toString());
    }
  }


  /**
   * Gets a fake exception String for the given MethodGen, formatted
   * like a stack trace line.
   *
   * @param msg   A message for the exception
   * @param mg    The MethodGen to get an exception string for
   * @param start The instruction whose source line is reported
   * @return the string representing the fake Exception.
   */
  public static String getFakeExceptionString(String msg, MethodGen mg, InstructionHandle start) {
    // The reported line is the source line of the start instruction's bytecode offset.
    int lineNumber = mg.getLineNumberTable(mg.getConstantPool()).getSourceLine(start.getPosition());

    String className = mg.getClassName();

    // The file name is the simple name up to any '$'. For a.b.Outer$Inner it is Outer, giving
    // "(Outer.java:42)".
    String fileName = className.substring(className.lastIndexOf(".") + 1);
    int innerIndex = fileName.indexOf('$');
    if (innerIndex > -1) {
      fileName = fileName.substring(0, innerIndex);
    }

    return className + "\n" +
            msg + "\n" +
            "\tat " + className + "." + mg.getName() +
            "(" + fileName + ".java:" + lineNumber + ")";
  }


  /**
   * 1e-10, used as an absolute margin when the expected value is zero and as a relative margin
   * otherwise.
   */
  private static final double TOLERANCE = 0.0000000001;

  public static void assertWithinTolerance(double a, double b) {
    // Exact equality also covers equal infinities and both values being zero.
    if (a == b) {
      return;
    }

    if (b == 0) {
      assertEquals(a, b, TOLERANCE);
    }
    else {
      // The margin is relative. For a = 1e20 + 1e9 and b = 1e20 the ratio is 1 + 1e-11, which
      // passes even though the absolute gap is 1e9. Values of opposite sign always fail.
      assertEquals(a / b, 1, TOLERANCE);
    }
  }
}
