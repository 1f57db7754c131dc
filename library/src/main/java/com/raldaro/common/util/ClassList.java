/*
 * Tests class names against the inherited pattern list, taking dotted names, slashed names
 * converted through SignatureUtils, or Class objects. isClassHierarchyInList also checks every
 * superclass and implemented interface recursively. createBuilder supplies Builder, which changes
 * how prefix patterns are stored.
 */
package com.raldaro.common.util;

import java.util.List;

public class ClassList extends PatternList
{
  public ClassList(boolean defaultIncluded, List defaultList)
  {
    super(defaultIncluded,
          (String)null /* systemPropertyValue */,
          (ClassList)null /* configList */, defaultList);
  }

  public ClassList(boolean defaultIncluded, String systemPropertyValue,
                   ClassList configList, List defaultList)
  {
    super(defaultIncluded, systemPropertyValue, configList, defaultList);
  }

  public ClassList(String name, PatternList.RegexpElementBuilder builder)
  {
    super(name, builder);
  }

  public boolean isClassInList(String className)
  {
    return isPatternInList(className);
  }

  
  public boolean isClassInList(Class clazz)
  {
    return isPatternInList(clazz.getName());
  }

  public boolean isSlashedClassInList(String slashedClassName)
  {
    return (isPatternInList(SignatureUtils.getFullyQualifiedClassName(slashedClassName)));
  }
  
  public boolean isClassHierarchyInList(Class clazz)
  {
    if (isClassInList(clazz))
      return (true);

    // Object has no superclass to visit. Interfaces return null from getSuperclass, so the null
    // check ends the walk for them.
    if (clazz != Object.class)
    {
      Class c = clazz.getSuperclass();
      if (c != null && isClassHierarchyInList(c))
        return (true);
    }

    Class[] interfaces = clazz.getInterfaces();
    // Each interface recurses through its own superinterfaces, so one listed superinterface is
    // enough for a true result.
    for (int i = 0; i < interfaces.length; ++i)
      if (isClassHierarchyInList(interfaces[i]))
        return (true);

    return (false);
  }

  protected PatternList.RegexpElementBuilder createBuilder()
  {
    return (new Builder());
  }

  public static class Builder extends PatternList.RegexpElementBuilder
  {
    protected void appendPrefixPattern(String pattern, TokenizedPrefixMap map,
      Object element)
    {
      // A pattern such as "com.foo" is stored under both "com.foo" and "com.foo.". A pattern that
      // already ends in a dot, such as "com.foo.", is stored once.
      if (! pattern.endsWith("."))
      {
        map.put(pattern, element);
        map.put(pattern + ".", element);
      }
      else
      {
        map.put(pattern, element);
      }
    }
  }
}
