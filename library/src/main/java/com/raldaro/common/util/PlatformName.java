package com.raldaro.common.util;

import com.raldaro.common.log.LogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class to convert the os.name and os.arch system properties to a 
 * well-understood, canonical name for the local platform. On
 * instantiation, a property file that contains mappings for
 * well-known names is loaded. These mappings are only
 * consulted if no override property has been specified.
 * Names without a direct mapping are matched against the
 * "os.regex." and "arch.regex." entries of that file.
 */
public final class PlatformName
{
  private static final LogCategory CAT = LogCategory.getInstance(PlatformName.class);
  private static final String PLATFORM_FILE_NAME = "/com/raldaro/build/platformnames.properties";
  /**
   * when this system property is set, its value is used as the
   * platform name: the part before '-' is the os, the part after
   * it the arch. The os and arch values will bypass normal mapping
   * mechanisms
   */
  public static final String OVERRIDE_PROPERTY = "quest.platform.name";

  /**
   * the mappings read in from the platform names resource
   */
  private final Properties NAMES = new Properties();
  /**
   * the list of canonical names for os and arch
   */
  private final List mOSNames = new ArrayList(5),
          mArchNames = new ArrayList(5);
  
  public static final String UNKNOWN = "unknown";
  
  private static PlatformName sInstance = null;

  // Constructors
  // -------------------------------------------------------------------------
  /**
   * Creates a new PlatformName instance and loads the mappings.
   */
  private PlatformName()
  {
    // A load failure is logged, not rethrown. The singleton still exists with empty mappings, so
    // every lookup without the override yields UNKNOWN.
    try {
      loadMappings();
    } catch (IOException ioe) {
      CAT.log("couldNotLoadCanonicalNames", ioe);
    }
  }

  /**
   * @return the singleton instance of the platform name 
   */
  private static synchronized PlatformName instance()
  {
    // Synchronized so the mappings are loaded only once, even when several threads make the first
    // call.
    if (sInstance == null)
      sInstance = new PlatformName();
    return sInstance;
  }

  /**
   * used _only_ when creating the singleton instance
   */
  private void loadMappings()
          throws IOException
  {
    // The leading '/' resolves the name from the classpath root rather than from this class's
    // package.
    InputStream is = getClass().getResourceAsStream(PLATFORM_FILE_NAME);
    if (is == null) {
      throw new IOException("Could not find resource "
              + PLATFORM_FILE_NAME
              + " in the jar file.");
    }
    try {
      NAMES.load(is);
    } finally {
      CommonFileUtil.close(is);
    }
    // build up the canonical list names
    // and drop entries whose keys are neither os nor arch
    for (Iterator it = NAMES.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      String key = (String) entry.getKey();
      String value = (String) entry.getValue();
      List list = null;
      if (key.startsWith("os.")) {
        list = mOSNames;
      } else if (key.startsWith("arch.")) {
        list = mArchNames;
      } else {
        CAT.log("unknownKey", new Object[]{key, value});
        // Removing through the iterator avoids ConcurrentModificationException. Removed keys can
        // no longer be looked up.
        it.remove();
        continue;
      }

      // A regex entry's value is a pattern, not a canonical name.
      if (!key.startsWith("os.regex.") && !key.startsWith("arch.regex.") && !list.contains(value)) {
        list.add(value);
      }
    }
  }  

  // Public Methods
  // -------------------------------------------------------------------------
  public static String getPlatformName()
  {
    // For example, os "linux" and arch "x86_64" give "linux-x86_64". The override property is read
    // separately for each half.
    return getOSName() + "-" + getArchName();
  }

  /**
   * Returns the computed os name for this platform.
   * @return the computed os name for this platform.
   */
  public static String getOSName()
  {
    return getOSName(SystemProperties.get("os.name"));
  }

  public static String getOSName(String os)
  {
    return getOSName(os, true);
  }

  /**
   * With checkOverride false the override property is ignored, so a raw name can still be mapped
   * while the override is set.
   */
  public static String getOSName(String os, boolean checkOverride)
  {
    // Locale.ENGLISH keeps the lowercased key independent of the default locale, such as the
    // Turkish dotless i. For example, "Windows XP" is looked up as "os.windows xp".
    String osName = os == null ? null : os.toLowerCase(Locale.ENGLISH);
    // purposefully makes property access only once.
    String result = checkOverride ? SystemProperties.get(PlatformName.OVERRIDE_PROPERTY) : null;
    if (result == null) {
      if (osName != null) {
        String name = new StringBuffer().append("os.").append(osName).toString();
        result = instance().NAMES.getProperty(name);
      }
    } else if (result.indexOf('-') != -1) {
      result = result.substring(0, result.indexOf('-'));
    }
    // no direct mapping, try the regex mappings
    if (result == null && osName != null) {
      for (Iterator it = new ArrayList(instance().NAMES.keySet()).iterator();
            it.hasNext();) {
        String key = (String) it.next();
        String value = instance().NAMES.getProperty(key);
        if (!key.startsWith("os.regex.")) {
          continue;
        }
        // else it contains a set of regexs
        Pattern p = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(osName);
        if (m.find()) {
          // the result is the key stripped of "os.regex.". Also add
          // the mapping for the raw passed-in name for speed
          String platform = key.substring("os.regex.".length());
          // The loop runs over a copy of the keys, so this put cannot disturb it; the break ends
          // the search at the first match. Later calls with the same name take the direct lookup.
          instance().NAMES.put(new StringBuffer().append("os.")
                  .append(osName)
                  .toString(), platform);
          result = platform;
          break;
        }
      }
    }

    // UNKNOWN is not cached, so an unmapped name is searched and logged again on every call.
    if (result == null) {
      result = UNKNOWN;
      CAT.log("noOSNameMapping",
              new Object[]{os, result, OVERRIDE_PROPERTY});
    }

    return result;
  }

  /**
   * used to check the identification process. Any keys used must
   * start with "os.". Any values are allowable.
   */
  static void addOSMapping(String key, String value)
  {
    // The value is not checked, and a null value makes the Properties put throw
    // NullPointerException. A key such as "os.regex.x" also acts as a regex mapping.
    if (key == null || !key.startsWith("os.")) {
      throw new IllegalArgumentException(
              new StringBuffer().append("invalid key format: ")
              .append(key).append(". Must start with 'os.'").toString()
              );
    }
    instance().NAMES.put(key, value);
  }

  /**
   * @return the name for the local architecture
   */
  public static String getArchName()
  {
    return getArchName(SystemProperties.get("os.arch"));
  }

  public static String getArchName(String arch)
  {
    return getArchName(arch, true);
  }

  public static String getArchName(String arch, boolean checkOverride)
  {
    String archName = arch == null
              ? null
              : arch.toLowerCase(Locale.ENGLISH);
    // purposefully makes property access only once.
    String result = checkOverride
              ? SystemProperties.get(PlatformName.OVERRIDE_PROPERTY)
              : null;
    if (result == null) {
      if (archName != null) {
        String name = new StringBuffer().append("arch.").append(archName).toString();
        result = instance().NAMES.getProperty(name);
      }
    } else if (result.indexOf('-') != -1) {
      // The part after the first '-' is the arch; with no '-', the whole override also serves as
      // the arch. For example, "linux-x86_64" gives "x86_64".
      result = result.substring(result.indexOf('-') + 1);
    }
    // no direct mapping, try the regex mappings
    if (result == null && archName != null) {
      for (Iterator it = new ArrayList(instance().NAMES.keySet()).iterator();
            it.hasNext();) {
        String key = (String) it.next();
        String value = instance().NAMES.getProperty(key);
        if (!key.startsWith("arch.regex.")) {
          continue;
        }
        // else it contains a set of regexs
        Pattern p = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(archName);
        if (m.find()) {
          // the result is the key stripped of "arch.regex.". Also add
          // the mapping for the raw passed-in name for speed
          String architecture = key.substring("arch.regex.".length());
          // As with the os lookup, the break ends the search at the first match.
          instance().NAMES.put(new StringBuffer().append("arch.")
                  .append(archName)
                  .toString(), architecture);
          result = architecture;
          break;
        }
      }
    }

    if (result == null) {
      result = UNKNOWN;
      CAT.log("noArchNameMapping",
              new Object[]{arch, result, OVERRIDE_PROPERTY});
    }

    return result;
  }

  /**
   * used to check the identification process. Any keys used must
   * start with "arch.". Any values are allowable.
   */
  static void addArchMapping(String key, String value)
  {
    if (key == null || !key.startsWith("arch.")) {
      throw new IllegalArgumentException(
              new StringBuffer().append("invalid key format: ")
              .append(key).append(". Must start with 'arch.'").toString()
              );
    }
    instance().NAMES.put(key, value);
  }

  // accessors
  /** list of well known os names */
  public static List getCanonicalOSNames()
  {
    // These are read-only views. The lists are filled only while loading, so mappings added later
    // do not show up here.
    return Collections.unmodifiableList(instance().mOSNames);
  }

  public static List getCanonicalArchNames()
  {
    return Collections.unmodifiableList(instance().mArchNames);
  }
}
