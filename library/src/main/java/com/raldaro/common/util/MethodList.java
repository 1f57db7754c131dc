package com.raldaro.common.util;

import com.raldaro.common.util.regexp.Regexp;
import com.raldaro.common.util.regexp.RegexpUtil;

import java.util.List;

/**
 * A PatternList of methods, each written as the class name, '.', the method name and its JVM
 * signature: "com.foo.Bar.doStuff(I)V". A literal entry is a prefix of that string, so
 * "com.foo.Bar.doStuff(I)" covers "com.foo.Bar.doStuff(I)V" and "com.foo.Bar.doStuff(I)Z" but not
 * "com.foo.Bar.doStuff(IJ)V".
 */
public class MethodList extends PatternList
{
  public MethodList(boolean defaultIncluded, List defaultList)
  {
    super(defaultIncluded,
          (String)null /* systemPropertyValue */,
          (MethodList)null /* configList */, defaultList);
  }

  public MethodList(boolean defaultIncluded, String systemPropertyValue,
                    MethodList configList, List defaultList)
  {
    super(defaultIncluded, systemPropertyValue, configList, defaultList);
  }

  public MethodList(String name, PatternList.RegexpElementBuilder builder)
  {
    super(name, builder);
  }

  public boolean isMethodInList(String method)
  {
    return isPatternInList(method);
  }

  public boolean isMethodInList(String className, String methodName,
                                String signature)
  {
    return isPatternInList(className + '.' + methodName + signature);
  }

  protected PatternList.RegexpElementBuilder createBuilder()
  {
    return (new Builder());
  }

  public static class Builder extends PatternList.RegexpElementBuilder
  {
    /**
     * The prefix map only matches whole '.'-separated tokens, so a pattern not ending in '.' is
     * split at its last '.': "com.foo.Bar.doStuff(I)" is stored under "com.foo.Bar." with the
     * suffix expression "^doStuff\(I\)", which the rest of the method string must start with.
     */
    protected void appendPrefixPattern(String pattern, TokenizedPrefixMap map,
      Object element)
    {
      if (! pattern.endsWith("."))
      {
        int lastDelim = pattern.lastIndexOf('.');
        String suffix = "^" + RegexpUtil.escapeRegexpCharacters(pattern.substring(lastDelim + 1));
        map.put(pattern.substring(0, lastDelim + 1), new Regexp(suffix), element);
      }
      else
      {
        map.put(pattern, element);
      }
    }
  }
}
