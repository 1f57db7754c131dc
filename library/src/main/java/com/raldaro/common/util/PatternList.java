/*
 * Decides whether a string is included or excluded by an ordered list of include and exclude
 * patterns, each either a literal prefix or a regular expression. A subclass supplies a
 * RegexpElementBuilder, whose appendPrefixPattern stores the literals in a TokenizedPrefixMap. The
 * builder gives every element a number in the order it is added, and joins consecutive regexps of
 * the same inclusion into one alternation. It then hands its collections to a PatternList
 * constructor, which must fetch the regexp list before the all-elements list. isPatternInList
 * picks the matching element with the smallest number, and falls back to the default when nothing
 * matches.
 */
package com.raldaro.common.util;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.regexp.Regexp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The patterns and priorities are fixed once a constructor returns, because the builder's getters
 * hand over their collections and drop their own references.
 */
public abstract class PatternList
{
   // Static fields
   // -------------------------------------------------------------------------
   
   private static final LogCategory CAT = LogCategory.getInstance(PatternList.class);

   /**
    * Leading characters of an encoded pattern: an optional '+' or '-' sets inclusion, then an
    * optional '/' marks the rest as a regexp rather than a literal prefix; for example "-/.*Test"
    * is an excluded regexp and "com.x" an included prefix.
    */
   private static final char INCLUDE_CHAR = '+';
   private static final char EXCLUDE_CHAR = '-';
   private static final char REGEXP_CHAR = '/';
   private static final char DEFAULT_LITERAL_DELIMITER_CHAR = '.';

   // Upper limits on the length and on the number of '(' of a combined
   // regexp before its buffer is flushed into a separate element.
   private static final int REGEXP_MAX = 8191;
   private static final int REGEXP_PAREN_MAX = 90;

   // Instance Fields
   // -------------------------------------------------------------------------

   private final String mName;

   /**
    * Kept in ascending priority order, so the first match found while scanning is also the match
    * with the smallest priority.
    */
   protected final List mRegexpElements;
   /**
    * Filled by the subclass's appendPrefixPattern; get(string) yields the candidates that
    * isPatternInList compares by priority.
    */
   protected final TokenizedPrefixMap mLiteralElements;
   /**
    * Every element, regexp or literal, in the order the builder created it; used by toString,
    * getElements, isEmpty and equality.
    */
   protected final List mAllElements;

   protected final char mLiteralDelimiter;

   protected final boolean mDefaultIncluded;

   // Constructors
   // -------------------------------------------------------------------------

   public PatternList(boolean defaultIncluded,
                      String systemPropertyValue,
                      PatternList configList,
                      List defaultList)
   {
      // The name comes only from the config list, so a list built without one has a null name.
      if (configList != null) {
         mName = configList.getName();
      } else {
         mName = null;
      }
      mDefaultIncluded = defaultIncluded;

      // The order of appending sets priority: system property tokens get the smallest numbers,
      // then the config list's elements, then the defaults, so an earlier source wins whenever
      // elements from two sources both match.
      RegexpElementBuilder builder = createBuilder();
      if (systemPropertyValue != null)
         builder.appendSystemPropertyValue(systemPropertyValue);
      if (configList != null)
         builder.appendElements(configList);
      if (defaultList != null)
         builder.appendStringList(defaultList);

      // The regexp list must be fetched first, because fetching it flushes the pending regexp
      // group into both lists; getAllElementsList then nulls the builder's reference, so the
      // reverse order would fail on that null list whenever a group is pending.
      mRegexpElements = builder.getRegexpElementList();
      mLiteralElements = builder.getLiteralElementMap();
      mAllElements = builder.getAllElementsList();

      mLiteralDelimiter = DEFAULT_LITERAL_DELIMITER_CHAR;

      CAT.debug(systemPropertyValue + " = " + toString());
   }

   public PatternList(String name, RegexpElementBuilder builder)
   {
      this(name, builder, DEFAULT_LITERAL_DELIMITER_CHAR);
   }

   public PatternList(String name,
                      RegexpElementBuilder builder,
                      char literalDelimiter)
   {
      mName = name;
      // Lists built from a name and a builder never include unmatched strings.
      mDefaultIncluded = false;
      mRegexpElements = builder.getRegexpElementList();
      mLiteralElements = builder.getLiteralElementMap();
      mAllElements = builder.getAllElementsList();

      mLiteralDelimiter = literalDelimiter;
   }

   // Public Methods
   // -------------------------------------------------------------------------

   public String getName()
   {
      return mName;
   }

   public boolean isDefaultIncluded()
   {
      return mDefaultIncluded;
   }

   /**
    * Returns the inclusion of whichever matching element has the smallest priority, that is, was
    * added earliest; an excluded literal at priority 0 and an included regexp at priority 3 that
    * both match make the string excluded. Priorities are unique within one builder, so the
    * comparison cannot tie.
    */
   public boolean isPatternInList(String string)
   {
      // Find the first regexp element that matches the string and the
      // literal element with the lowest priority value.
      RegexpElement regexpMatch = null;
      LiteralElement literalMatch = null;

      // Stops at the first match, since any later regexp has a larger priority.
      for (int i = 0; i < mRegexpElements.size(); ++i) {
         RegexpElement reElement = (RegexpElement) mRegexpElements.get(i);
         if (reElement.mRegexp.match(string) != null) {
            regexpMatch = reElement;
            break;
         }
      }

      // All of the map's candidates are scanned, and the one with the smallest priority is kept.
      Iterator it = mLiteralElements.get(string).iterator();
      while (it.hasNext()) {
         LiteralElement element = (LiteralElement) it.next();
         if (literalMatch == null || element.mPriority < literalMatch.mPriority)
            literalMatch = element;
      }

      if (regexpMatch == null && literalMatch == null)
         return mDefaultIncluded;

      if (regexpMatch == null)
         return literalMatch.mIncluded;

      if (literalMatch == null)
         return regexpMatch.mIncluded;

      if (regexpMatch.mPriority < literalMatch.mPriority)
         return regexpMatch.mIncluded;
      else
         return literalMatch.mIncluded;
   }

   public List getElements()
   {
      return Collections.unmodifiableList(mAllElements);
   }

   // Overrides Object
   // -------------------------------------------------------------------------

   public String toString()
   {
      String className = getClass().getName();
      // Keeps only the text after the last '.', so "a.b.Outer$Inner" becomes "Outer$Inner", giving
      // output like Outer$Inner(include "com", exclude /.*Test/).
      className = className.substring(className.lastIndexOf('.') + 1);

      StringBuffer sb = new StringBuffer();
      sb.append(className).append('(');
      Iterator it = mAllElements.iterator();
      while (it.hasNext()) {
         sb.append(it.next().toString());
         if (it.hasNext())
            sb.append(", ");
      }
      sb.append(')');

      return sb.toString();
   }

   /**
    * Called from the first constructor before subclass fields are initialized, so an
    * implementation must not depend on them, and it must return a fresh builder, since building
    * empties it.
    */
   protected abstract RegexpElementBuilder createBuilder();

   public boolean isEmpty()
   {
      return mAllElements.isEmpty();
   }

   public boolean equals(Object obj)
   {
      if (obj == this) {
         return true;
      }

      // Requires the exact same runtime class, so different subclasses holding identical elements
      // are unequal.
      if (obj == null || obj.getClass() != this.getClass()) {
         return false;
      }

      // object is of same type
      PatternList patternList = (PatternList) obj;

      if ((this.getName() != null 
              && !this.getName().equals(patternList.getName()))
           || (this.getName() == null 
                 && patternList.getName() != null)) {
         return false;
      }
      // Element equality includes priority, so the same patterns added in a different order make
      // unequal lists.
      if (!this.mRegexpElements.equals(patternList.mRegexpElements)) {
         return false;
      }
      if (!this.mLiteralElements.equals(patternList.mLiteralElements)) {
         return false;
      }
      if (!this.mAllElements.equals(patternList.mAllElements)) {
         return false;
      }
      if (this.mLiteralDelimiter != patternList.mLiteralDelimiter){
         return false;
      }
      if (this.mDefaultIncluded != patternList.mDefaultIncluded) {
         return false;
      }

      return true;
   }

   public int hashCode()
   {
      // XORs the same fields that equals compares, so equal lists give equal hashes.
      return (getName() == null ? 0 : getName().hashCode()) 
            ^ (mRegexpElements == null ? 0 : mRegexpElements.hashCode())
            ^ (mLiteralElements == null ? 0 : mLiteralElements.hashCode()) 
            ^ (mAllElements == null ? 0 : mAllElements.hashCode())
            ^ mLiteralDelimiter 
            ^ (mDefaultIncluded ? 1 : 0);
   }

   // Nested Classes
   // -------------------------------------------------------------------------

   public abstract static class RegexpElementBuilder
   {
      private ArrayList mRegexpList;
      private TokenizedPrefixMap mLiteralMap;
      private ArrayList mAllElementsList;
      /**
       * Pending regexps of the current inclusion joined with '|'; nulled by getRegexpElementList,
       * after which appendPattern fails on it.
       */
      private StringBuffer mBuffer;
      /**
       * Starts false, so the first included regexp only flushes an empty buffer before switching.
       */
      private boolean mIsIncluded;
      /**
       * Next priority to hand out; each literal, each flushed group and each copied element takes
       * one, so priorities are unique and follow insertion order.
       */
      private int mPriority;
      private int mBufferParens;

      public RegexpElementBuilder()
      {
         this(DEFAULT_LITERAL_DELIMITER_CHAR);
      }

      /**
       * literalDelimiter splits the literal patterns; it must be the one given to the PatternList.
       */
      public RegexpElementBuilder(char literalDelimiter)
      {
         mRegexpList = new ArrayList();
         mLiteralMap = new TokenizedPrefixMap(literalDelimiter);
         mAllElementsList = new ArrayList();
         mBuffer = new StringBuffer();
         mIsIncluded = false;
         mPriority = 0;
         mBufferParens = 0;
      }

      private List getRegexpElementList()
      {
         // Flushes the last pending group so it receives a priority and appears in both lists.
         dumpBufferToList();
         List result = Collections.unmodifiableList(mRegexpList);
         mRegexpList = null;
         mBuffer = null;
         return result;
      }

      private TokenizedPrefixMap getLiteralElementMap()
      {
         TokenizedPrefixMap result = mLiteralMap;
         mLiteralMap = null;
         return result;
      }

      private List getAllElementsList()
      {
         List result = Collections.unmodifiableList(mAllElementsList);
         mAllElementsList = null;
         return result;
      }

      private void appendStringList(List strings)
      {
         // Unlike system property tokens, a bad entry here is not caught, and its exception
         // reaches the constructor.
         for (int i = 0; i < strings.size(); ++i)
            appendEncodedPattern((String) strings.get(i));
      }

      private void appendSystemPropertyValue(String property)
      {
         // Splits on ':' or ';'; StringTokenizer skips empty tokens, so "+com.a;;-/.*Test" yields
         // two patterns.
         StringTokenizer tok = new StringTokenizer(property, ":;");
         while (tok.hasMoreTokens()) {
            String token = tok.nextToken();
            try {
               // A failing token is logged and skipped, while the tokens around it are still
               // added.
               appendEncodedPattern(token);
            } catch (Exception e) {
               CAT.log("sysPropContainsInvalidElement",
                  new Object[] { property, token },
                  e);
            }
         }
      }

      private void appendEncodedPattern(String encodedPattern)
      {
         // '[-+]?/?.*' is the regex for the encoded pattern

         int index = 0;
         boolean included = true;

         // No sign means included; an empty string throws here from charAt.
         switch (encodedPattern.charAt(index)) {
         case INCLUDE_CHAR:
            index++;
            included = true;
            break;
         case EXCLUDE_CHAR:
            index++;
            included = false;
            break;
         }

         boolean isPrefix = true;

         // A lone sign such as "+" throws here, because charAt reads past the end.
         if (encodedPattern.charAt(index) == REGEXP_CHAR) {
            index++;
            isPrefix = false;
         }

         // For "-/" the remaining pattern is empty, and appendPattern rejects it with an
         // IllegalArgumentException.
         appendPattern(encodedPattern.substring(index), isPrefix, included);
      }

      public void appendPattern(String pattern,
                                boolean isPrefix,
                                boolean isIncluded)
      {
         if (pattern.length() == 0)
            throw new IllegalArgumentException("Null pattern is ignored.");

         // A regexp is compiled alone first, so a bad one throws here, in its caller's per-token
         // catch, and not later when the joined buffer is flushed.
         if (!isPrefix)
            new Regexp(pattern);

         // One joined regexp carries a single inclusion, so a change ends the group: "+/a", "+/b",
         // "-/c" become "a|b" included at priority 0 and "c" excluded at priority 1.
         if (isIncluded != mIsIncluded) {
            dumpBufferToList();
            mIsIncluded = isIncluded;
         }

         // Flushes when the joined text would reach REGEXP_MAX; a single pattern longer than that
         // is still added alone, because the flush leaves the buffer empty.
         if ((mBuffer.length() + pattern.length()) >= REGEXP_MAX) {
            dumpBufferToList();
         }

         int preAppendLength = mBuffer.length();

         // A literal first flushes the pending regexps, so they take the earlier priority and
         // priority order stays equal to insertion order.
         if (isPrefix) {
            dumpBufferToList();
            LiteralElement le = new LiteralElement(isIncluded,
               mPriority++,
               pattern);
            appendPrefixPattern(pattern, mLiteralMap, le);
            mAllElementsList.add(le);
         } else {
            if (mBuffer.length() > 0)
               mBuffer.append("|");
            mBuffer.append(pattern);
         }

         int addedParens = 0;
         // Counts '(' only in the text just appended; after a literal the buffer is empty, so this
         // adds 0.
         for (int i = preAppendLength; i < mBuffer.length(); i++) {
            char c = mBuffer.charAt(i);
            if (c == '(') {
               addedParens++;
            }
         }

         // Over the limit with earlier text in the buffer: drop the text just appended, flush what
         // was there before, and append the pattern again into the empty buffer.
         if ((mBufferParens + addedParens) >= REGEXP_PAREN_MAX && preAppendLength > 0) {
            // This might blow up again...
            mBuffer.setLength(preAppendLength);
            dumpBufferToList();
            // The recursive call sees an empty buffer, so its preAppendLength is 0 and it takes
            // the else branch; for example, 85 buffered '(' plus 6 new reach 91, so the old text
            // is flushed and the pattern starts a new group counting 6.
            appendPattern(pattern, isPrefix, isIncluded);
         } else {
            mBufferParens += addedParens;
         }
      }

      /**
       * Receives each literal with its element; isPatternInList casts whatever literalMap.get
       * returns to LiteralElement, so the stored values must be those elements.
       */
      protected abstract void appendPrefixPattern(String pattern,
                                                  TokenizedPrefixMap literalMap,
                                                  Object element);

      private void appendElements(PatternList list)
      {
         // Pending regexps are flushed first, so they rank ahead of the copied elements.
         dumpBufferToList();
         Iterator i = list.mAllElements.iterator();
         while (i.hasNext()) {
            Object element = i.next();
            if (element instanceof RegexpElement) {
               RegexpElement src = (RegexpElement) element;
               // The copy shares the source's compiled Regexp but takes a fresh priority from this
               // builder, keeping the source's order but not its numbers.
               RegexpElement dst = new RegexpElement(src.mIncluded,
                  mPriority++,
                  src.mRegexp);
               mRegexpList.add(dst);
               mAllElementsList.add(dst);
            } else {
               LiteralElement src = (LiteralElement) element;
               LiteralElement dst = new LiteralElement(src.mIncluded,
                  mPriority++,
                  src.mLiteral);
               // Literals pass through appendPrefixPattern again so they land in this builder's
               // own map.
               appendPrefixPattern(src.mLiteral, mLiteralMap, dst);
               mAllElementsList.add(dst);
            }
         }
      }

      private void dumpBufferToList()
      {
         // An empty buffer is a no-op, so callers may flush freely without creating empty
         // elements.
         if (mBuffer.length() > 0) {
            CAT.debug("Dumping buffer of length: " + mBuffer.length());
            // The joined text is compiled once here; each part was already compiled alone in
            // appendPattern.
            RegexpElement re = new RegexpElement(mIsIncluded,
               mPriority++,
               mBuffer.toString());
            mRegexpList.add(re);
            mAllElementsList.add(re);
            mBuffer.setLength(0);
            mBufferParens = 0;
         }
      }
   }

   /**
    * Literal-prefix element whose fields are final; its priority is read only by PatternList and
    * also feeds equals and hashCode.
    */
   public static class LiteralElement
   {
      private final boolean mIncluded;
      private final int mPriority;
      private final String mLiteral;

      LiteralElement(boolean included, int priority, String literal)
      {
         mIncluded = included;
         mPriority = priority;
         mLiteral = literal;
      }

      public boolean isIncluded()
      {
         return mIncluded;
      }

      public String getLiteral()
      {
         return mLiteral;
      }

      public String toString()
      {
         StringBuffer sb = new StringBuffer();
         if (mIncluded)
            sb.append("include ");
         else
            sb.append("exclude ");
         return sb.append('"').append(mLiteral).append('"').toString();
      }

      public boolean equals(Object obj)
      {
         if (obj == this) {
            return true;
         }

         if (obj == null || obj.getClass() != this.getClass()) {
            return false;
         }

         // object is of same type
         LiteralElement literalElement = (LiteralElement) obj;
         if (this.mIncluded != literalElement.mIncluded) {
            return false;
         }

         if (this.mPriority != literalElement.mPriority) {
            return false;
         }

         if ((this.mLiteral != null 
                 && !this.mLiteral.equals(literalElement.mLiteral))
              || (this.mLiteral == null 
                    && literalElement.mLiteral != null)) {
            return false;
         }

         return true;
      }

      public int hashCode()
      {
         return (mIncluded ? 1 : 0) 
               ^ mPriority 
               ^ (mLiteral == null ? 0 : mLiteral.hashCode());
      }
   }

   public static class RegexpElement
   {
      private final boolean mIncluded;
      private final int mPriority;
      private final Regexp mRegexp;

      RegexpElement(boolean included, int priority, String reString)
      {
         mIncluded = included;
         mPriority = priority;
         mRegexp = new Regexp(reString);
      }

      /**
       * Shares an already compiled Regexp, as used when copying another list's elements.
       */
      RegexpElement(boolean included, int priority, Regexp regexp)
      {
         mIncluded = included;
         mPriority = priority;
         mRegexp = regexp;
      }

      public boolean isIncluded()
      {
         return mIncluded;
      }

      public Regexp getRegexp()
      {
         return mRegexp;
      }

      public String toString()
      {
         StringBuffer sb = new StringBuffer();
         if (mIncluded)
            sb.append("include ");
         else
            sb.append("exclude ");
         // Renders like "exclude /.*Test/", using the regexp's getPattern text.
         return sb.append('/').append(mRegexp.getPattern()).append('/')
            .toString();
      }

      public boolean equals(Object obj)
      {
         if (obj == this) {
            return true;
         }

         if (obj == null || obj.getClass() != this.getClass()) {
            return false;
         }

         // object is of same type
         RegexpElement regexpElement = (RegexpElement) obj;
         if (this.mIncluded != regexpElement.mIncluded) {
            return false;
         }

         if (this.mPriority != regexpElement.mPriority) {
            return false;
         }

         if ((this.mRegexp != null 
                 && !this.mRegexp.equals(regexpElement.mRegexp))
              || (this.mRegexp == null 
                    && regexpElement.mRegexp != null)) {
            return false;
         }

         return true;
      }

      public int hashCode()
      {
         return (mIncluded ? 1 : 0) 
               ^ mPriority 
               ^ (mRegexp == null ? 0 : mRegexp.hashCode());
      }
   }
}
