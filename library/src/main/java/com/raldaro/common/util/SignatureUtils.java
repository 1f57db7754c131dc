package com.raldaro.common.util;

/**
 * Conversions between Java class names and their JVM (class file) forms.
 */
public final class SignatureUtils
{
  private SignatureUtils()
  {
  }

  /**
   * "a/b/C" gives "a.b.C".
   */
  public static String getFullyQualifiedClassName(String slashedClassName)
  {
    return slashedClassName.replace('/', '.');
  }

  /**
   * The field descriptor of a reference type: java.lang.Class gives "Ljava/lang/Class;".
   */
  public static String getSigForm(Class clazz)
  {
    return "L" + clazz.getName().replace('.', '/') + ";";
  }
}
