/*
 * Holds the process's debug levels: one default level and per-package levels keyed by dotted
 * prefixes, both read once from system properties when the class loads. The static block reads
 * quest.debug and quest.debug.pkg, may switch on assertions, and loads the package levels through
 * updateDebugLevelMap, which ends each prefix with a dot and passes it to addDebugLevel. forClass
 * and lookupLevel then pick the most specific matching prefix for a class name, or fall back to
 * the default. Messages produced during this setup are stored in sLogMessages as RawLogMessage
 * objects rather than printed, and getLogMessages hands them back.
 */
package com.raldaro.common.log;

import com.raldaro.common.launcher.ProcessInfo;
import com.raldaro.common.launcher.message.MessageHandler;
import com.raldaro.common.util.SystemProperties;
import com.raldaro.common.util.TokenizedPrefixMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DebugLevel {
   /**
    * Name of the system property holding the default level as a decimal integer;
    * initDefaultDebugLevel reads the same name.
    */
   public static final String DEBUG_PROPERTY = "quest.debug";

   /**
    * Property of comma-separated prefix=level pairs, for example com.raldaro=2,com.klg=1, parsed
    * by initDebugLevelMap.
    */
   public static final String DEBUG_PACKAGES_PROPERTY = "quest.debug.pkg";

   private static int sDefaultDebugLevel;
   /**
    * Maps dotted package prefixes to PackageEntry values; '.' is the separator whose tokens
    * countTokens counts when addDebugLevel sets a priority.
    */
   private static final TokenizedPrefixMap sDebugLevelsByPackage = new TokenizedPrefixMap('.');
   /**
    * Holds one prefix=level string per addDebugLevel call, used only for display through
    * getAddedDebugLevels and for matching in removeDebugLevel.
    */
   private static final List sHumanReadableDebugLevels = new ArrayList();
   /**
    * Keeps setup messages in the order they were made; getLogMessages returns this list itself,
    * without locking.
    */
   private static final List sLogMessages = new ArrayList();
   private static NativeMessageListener sMessageListener = null;
   private static int sDebugLevelLifespanSeconds = 5;

   /**
    * Caches for Class objects looked up by name through classForName; each one is filled on first
    * use in enableAssertionsInDebug or addLogMessage.
    */
   static Class classClass;
   static Class debugLevelClass;
   static Class stringClass;
   static Class classLoaderClass;

   static {
      // These fields are declared above the static block, so the lists and the map already exist
      // when the init helpers append messages to them.
      int defaultDebugLevel = initDefaultDebugLevel();
      Map debugLevelMap = initDebugLevelMap();
      // Boolean.getBoolean is true only when that system property equals "true", ignoring case, so
      // any positive default switches assertions on unless -Dquest.prevent.debug.assertions=true
      // is given.
      if(defaultDebugLevel > 0 && !Boolean.getBoolean("quest.prevent.debug.assertions")) {
         enableAssertionsInDebug();
      }

      // The default is stored only after this call, so during updateDebugLevelMap
      // getDefaultDebugLevel still returns 0.
      updateDebugLevelMap(debugLevelMap);
      DebugLevel.sDefaultDebugLevel = defaultDebugLevel;
   }

   static synchronized int forClass(Class theClass) {
      return forClass(theClass.getName());
   }

   /**
    * Walks the entries the map returns for the name and keeps the best so far in pkg; when there
    * are none, the default level is returned.
    */
   static synchronized int forClass(String theClassName) {
      List values = sDebugLevelsByPackage.get(theClassName);
      DebugLevel.PackageEntry pkg = null;

      // The most specific prefix wins; among equally specific ones, the higher level wins.
      PackageEntry entry;
      // The update clause pkg = entry runs after every pass, even after continue, so a pass that
      // keeps the current best first copies pkg into entry. Example: (priority 2, level 1) then
      // (2, 3) gives level 3; (3, 0) then (2, 5) gives level 0.
      for(Iterator i = values.iterator(); i.hasNext(); pkg = entry) {
         entry = (DebugLevel.PackageEntry)i.next();
         if(pkg == null) {
            continue;
         }

         if(entry.mPriority > pkg.mPriority) {
            continue;
         }

         if(entry.mPriority < pkg.mPriority || entry.mLevel <= pkg.mLevel) {
            entry = pkg;
         }
      }

      return pkg != null?pkg.mLevel:getDefaultDebugLevel();
   }

   /**
    * Public entry point to forClass(String), with the same result.
    */
   public static synchronized int lookupLevel(String theClassName) {
      return forClass(theClassName);
   }

   public static synchronized int getDefaultDebugLevel() {
      return sDefaultDebugLevel;
   }

   /**
    * Changes only the fallback; package entries already added keep their own levels.
    */
   public static synchronized void setDefaultDebugLevel(int level) {
      DebugLevel.sDefaultDebugLevel = level;
   }

   /**
    * Stores the key exactly as given, without adding a dot; only updateDebugLevelMap appends one.
    */
   public static synchronized void addDebugLevel(String packageName, int level) {
      // Priority is the key's token count in the map, so a longer dotted key such as "com.raldaro."
      // outranks "com." in forClass.
      int priority = sDebugLevelsByPackage.countTokens(packageName);
      DebugLevel.PackageEntry e = new DebugLevel.PackageEntry(priority, level);
      sDebugLevelsByPackage.put(packageName, e);
      // The display list grows on every call, so adding the same key twice shows it twice there.
      sHumanReadableDebugLevels.add((new StringBuffer()).append(packageName).append("=").append(level).toString());
   }

   /**
    * The view is read-only but follows later adds and removals; iterate it under the class lock if
    * levels may change meanwhile.
    */
   public static synchronized List getAddedDebugLevels() {
      return Collections.unmodifiableList(sHumanReadableDebugLevels);
   }

   /**
    * Removes the map key exactly as given, then every display string for it, duplicates included.
    */
   public static synchronized void removeDebugLevel(String packageName) {
      sDebugLevelsByPackage.remove(packageName);
      Iterator i = sHumanReadableDebugLevels.iterator();

      while(i.hasNext()) {
         String e = (String)i.next();
         // The "=" is part of the match, so removing "com." leaves "com.raldaro.=2" alone.
         if(e.startsWith((new StringBuffer()).append(packageName).append("=").toString())) {
            i.remove();
         }
      }

   }

   /**
    * Clears only the package levels; the default level stays as it is.
    */
   public static synchronized void removeAllDebugLevels() {
      sDebugLevelsByPackage.clear();
      sHumanReadableDebugLevels.clear();
   }

   static synchronized void setDebugLevelLifespanSeconds(int seconds) {
      DebugLevel.sDebugLevelLifespanSeconds = seconds;
   }

   static synchronized int getDebugLevelLifespanSeconds() {
      return DebugLevel.sDebugLevelLifespanSeconds;
   }

   /**
    * Registers a NativeMessageListener with MessageHandler only when ProcessInfo reports that the
    * process runs in the launcher; otherwise nothing changes.
    */
   static synchronized void enableNativeListener() {
      if(ProcessInfo.isRunningInLauncher()) {
         sMessageListener = new NativeMessageListener();
         MessageHandler.addListener(sMessageListener);
      }

   }

   /**
    * Does nothing when no listener is registered; clearing the field lets enableNativeListener
    * register a fresh one.
    */
   static synchronized void disableNativeListener() {
      if(sMessageListener != null) {
         MessageHandler.removeListener(sMessageListener);
         sMessageListener = null;
      }

   }

   static List getLogMessages() {
      return sLogMessages;
   }

   /**
    * Values may be any Number and are cut to int. Entries are added in the map's iteration order,
    * which for the LinkedHashMap built by initDebugLevelMap is the order they appear in the
    * property.
    */
   static synchronized void updateDebugLevelMap(Map debugLevelsByPrefix) {
      Iterator i = debugLevelsByPrefix.entrySet().iterator();

      while(i.hasNext()) {
         Map.Entry entry = (Map.Entry)i.next();
         String packageName = (String)entry.getKey();
         int debugLevel = ((Number)entry.getValue()).intValue();
         // The trailing dot keeps "com.raldaro" from also matching classes in "com.questx".
         if(!packageName.endsWith(".")) {
            packageName = (new StringBuffer()).append(packageName).append('.').toString();
         }

         addDebugLevel(packageName, debugLevel);
      }

   }

   /**
    * The order of choice is the quest.debug property, then the build-string check, then 0. A value
    * that does not parse, such as quest.debug=high, throws NumberFormatException, which is caught
    * below and gives level 1 plus an ERROR message.
    */
   private static int initDefaultDebugLevel() {
      int defaultDebugLevel;
      try {
         String levelProperty = SystemProperties.get("quest.debug");
         if(levelProperty != null) {
            defaultDebugLevel = Integer.parseInt(levelProperty);
            addLogMessage(LogLevel.INFO, (new StringBuffer()).append("Debug level set by -Dquest.debug=").append(defaultDebugLevel).toString(), null);
         } else if(isDeveloperBuild()) {
            defaultDebugLevel = 1;
            addLogMessage(LogLevel.INFO, "Developer build defaults to debug level 1", null);
         } else {
            defaultDebugLevel = 0;
            addLogMessage(LogLevel.DEBUG, "Debug level defaults to 0", null);
         }
      } catch (Exception e) {
         String message = "Error determining default debug level, defaulting to 1";
         defaultDebugLevel = 1;
         addLogMessage(LogLevel.ERROR, message, e);
      }
      return defaultDebugLevel;
   }

   /**
    * Returns the read-only Collections.EMPTY_MAP when the property is absent or reading it fails;
    * otherwise a LinkedHashMap from trimmed prefix to Integer level.
    */
   private static Map initDebugLevelMap() {
      Object debugLevelsByPrefix;
      try {
         String packagesProperty = SystemProperties.get("quest.debug.pkg");
         if(packagesProperty == null) {
            return Collections.EMPTY_MAP;
         }

         debugLevelsByPrefix = new LinkedHashMap();
         // Entries are trimmed, so "com.raldaro= 2" gives level 2.
         String[] userProperties = packagesProperty.split(",");

         for(int index = 0; index < userProperties.length; ++index) {
            String userProperty = userProperties[index];
            // Example: "com.raldaro=2,com.klg" yields {com.raldaro=2} plus a warning for
            // "com.klg"; "a=b=c" splits into three parts and is also skipped.
            String[] parts = userProperty.split("=");
            // Any entry without exactly one '=', or whose level does not parse, is skipped with a
            // warning, and the rest still apply.
            if(parts.length == 2) {
               try {
                  ((Map)debugLevelsByPrefix).put(parts[0].trim(), new Integer(Integer.parseInt(parts[1].trim())));
                  continue;
               } catch (NumberFormatException e) {
                  // warned about below
               }
            }
            addLogMessage(LogLevel.WARN, (new StringBuffer()).append("Package debug levels could notbe parsed; level: \"").append(userProperty).append("\"").toString(), null);
         }

         addLogMessage(LogLevel.INFO, (new StringBuffer()).append("Package debug levels set by: ").append(debugLevelsByPrefix).toString(), null);
      } catch (Exception e) {
         addLogMessage(LogLevel.ERROR, "Error determining package debug levels, defaulting to 1", e);
         return Collections.EMPTY_MAP;
      }
      return (Map)debugLevelsByPrefix;
   }

   /**
    * Both methods are found by reflection, so where either is absent, NoSuchMethodException is
    * caught and only a DEBUG message is stored.
    */
   private static void enableAssertionsInDebug() {
      try {
         Method desiredStatusMethod = (classClass == null?(classClass = classForName("java.lang.Class")):classClass).getMethod("desiredAssertionStatus", new Class[0]);
         // The status is asked of DebugLevel's own class.
         Boolean assertsEnabled = (Boolean)desiredStatusMethod.invoke((debugLevelClass == null?(debugLevelClass = classForName("com.raldaro.common.log.DebugLevel")):debugLevelClass), new Object[0]);
         if(assertsEnabled.booleanValue()) {
            addLogMessage(LogLevel.DEBUG, "Assertions already enabled in JVM 1.4", null);
         } else {
            addLogMessage(LogLevel.WARN, "Application running in Debug mode on JVM 1.4 or above, but assertions are not enabled. Assertions will be enabled dynamically, but classes already loaded will be unaffected. Launch with \'-ea\' in debug mode.", null);
            // Turns assertions on for three package trees in DebugLevel's class loader; under the
            // Java API this affects only classes that loader initializes later.
            Method methodSetPackageAssertionsEnabled = (classLoaderClass == null?(classLoaderClass = classForName("java.lang.ClassLoader")):classLoaderClass).getMethod("setPackageAssertionStatus", new Class[]{stringClass == null?(stringClass = classForName("java.lang.String")):stringClass, Boolean.TYPE});
            methodSetPackageAssertionsEnabled.invoke((debugLevelClass == null?(debugLevelClass = classForName("com.raldaro.common.log.DebugLevel")):debugLevelClass).getClassLoader(), new Object[]{"com.raldaro", Boolean.TRUE});
            methodSetPackageAssertionsEnabled.invoke((debugLevelClass == null?(debugLevelClass = classForName("com.raldaro.common.log.DebugLevel")):debugLevelClass).getClassLoader(), new Object[]{"com.obnero", Boolean.TRUE});
            methodSetPackageAssertionsEnabled.invoke((debugLevelClass == null?(debugLevelClass = classForName("com.raldaro.common.log.DebugLevel")):debugLevelClass).getClassLoader(), new Object[]{"com.klg", Boolean.TRUE});
         }
      } catch (NoSuchMethodException nsme) {
         addLogMessage(LogLevel.DEBUG, "JVM does not define assertion method; must be a version prior to 1.4.  Assertion status unchanged.", nsme);
      } catch (Exception e) {
         addLogMessage(LogLevel.ERROR, (new StringBuffer()).append(LogCategory.getErrorUnexpectedPrefix()).append("Error trying to enable Assertions in debug mode").toString(), e);
      }

   }

   /**
    * Tags each message with DebugLevel's class name and stores it; nothing is printed here.
    */
   private static void addLogMessage(LogLevel level, String text, Throwable exception) {
      sLogMessages.add(new RawLogMessage((debugLevelClass == null?(debugLevelClass = classForName("com.raldaro.common.log.DebugLevel")):debugLevelClass).getName(), level, text, exception));
   }

   /**
    * Lowercases a fixed build string with Locale.ENGLISH, so the result does not depend on the
    * default locale, and tests it for the substring developer.
    */
   private static boolean isDeveloperBuild() {
      return "5.6.10-201308061701-307420-62".toLowerCase(Locale.ENGLISH).indexOf("developer") != -1;
   }

   /**
    * Turns ClassNotFoundException into NoClassDefFoundError with the original as its cause, so
    * callers need no checked-exception handling.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException cnfe) {
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(cnfe);
      }
   }

   /**
    * Holds the match data for one prefix: mPriority is the prefix's token count and mLevel its
    * debug level, both fixed at construction.
    */
   private static class PackageEntry {
      public final int mPriority;
      public final int mLevel;

      private PackageEntry(int priority, int level) {
         this.mPriority = priority;
         this.mLevel = level;
      }
   }
}
