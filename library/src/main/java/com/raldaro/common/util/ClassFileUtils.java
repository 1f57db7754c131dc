package com.raldaro.common.util;

import com.raldaro.common.log.LogCategory;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

/** Utilities for manipulating JVM class files. */
public class ClassFileUtils
{
  /**
   * classFileUtilsClass has no initializer, so this assignment during class initialization is not
   * reset by a later field initializer.
   */
  private static final LogCategory CAT = LogCategory.getInstance(ClassFileUtils.classFileUtilsClass != null ? ClassFileUtils.classFileUtilsClass : (classFileUtilsClass = ClassFileUtils.classForName("com.raldaro.common.util.ClassFileUtils")));

  public static final String CLASS_FILE_SUFFIX = ".class";

  /** Separator used in URL paths. */
  private static final char URL_SEPARATOR = '/';

  /** Separator used in package names. */
  private static final char PACKAGE_SEPARATOR = '.';

  /** File extension for war files. */
  private static final String WAR_FILE_EXTENSION = ".war";

  /** Relevant jar file extensions. */
  private static final String JAR_FILE_EXTENSIONS[] = new String[]
  {
    ".jar",
    ".zip",
    WAR_FILE_EXTENSION,
    ".ear",
    ".sar"
  };

  /**
   * Accepts file: URLs only. Decoding turns "%20" into a space, while a '+' is kept as a plus
   * sign. If decoding fails, the error is logged and the raw path is used.
   */
  public static final File getFileFromUrl(URL fileUrl)
  {
    assert Assertions.equals(fileUrl.getProtocol(), "file");
    String path = fileUrl.getPath();
    try
    {
      path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
    }
    catch (Exception ex)
    {
      CAT.errorUnexpected("Could not decode URL path component: " + path, ex);
    }
    return (new File(path.replace(URL_SEPARATOR, File.separatorChar)));
  }

  /**
   * Builds a resource name, always with '/' on every platform. For example, "a.b.C" becomes
   * "a/b/C.class".
   */
  public static String getClassFileName(String className)
  {
    return className.replace(PACKAGE_SEPARATOR, URL_SEPARATOR)
      + CLASS_FILE_SUFFIX;
  }

  /**
   * Classes loaded by the bootstrap loader report a null loader, so the system loader is used to
   * look up their resources.
   */
  public static ClassLoader getClassFileLoader(Class clazz)
  {
    ClassLoader classLoader = clazz.getClassLoader();
    if (classLoader == null)
    {
      CAT.debug("Finding bootstrap class via System classloader: " +
        clazz.getName());
      classLoader = ClassLoader.getSystemClassLoader();
    }
    return (classLoader);
  }

  /** Returns <code>true</code> if the specified file is a jar file. */
  public static boolean isJarFile(File file)
  {
    // Directories, missing files and names without a '.' are never jar files. The extension match
    // ignores case.
    if (file.isFile() && file.exists())
    {
      String name = file.getName();
      int idxExt = name.lastIndexOf('.');
      if (idxExt < 0)
        return (false);

      String ext = name.substring(idxExt);
      for (int i = 0; i < JAR_FILE_EXTENSIONS.length; ++i)
        if (ext.equalsIgnoreCase(JAR_FILE_EXTENSIONS[i]))
          return (true);
    }
    return (false);
  }

  /** Determines if the specified file is a WAR file by looking
    * at the extension.
    */
  public static boolean isWarFile(File file)
  {
    // The English locale keeps lowercasing stable under locales with special case rules, such as
    // Turkish.
    return (isJarFile(file) && file.getName().toLowerCase(Locale.ENGLISH).endsWith(WAR_FILE_EXTENSION));
  }

  /** Returns the root of the classpath to find the classfile for
   * a given class.
   */
  public static File getClassPathRoot(Class clazz) throws IOException
  {
    ClassLoader loader = ClassFileUtils.getClassFileLoader(clazz);
    String className = clazz.getName();
    // getResource returns null when the class file cannot be found, which makes the next line
    // throw a NullPointerException.
    URL classResUrl = loader.getResource(ClassFileUtils.getClassFileName(className));
    String protocol = classResUrl.getProtocol();
    if (protocol.equals("file"))
    {
      // Extract directory name from URL
      File classFile = ClassFileUtils.getFileFromUrl(classResUrl);
      
      File classesDir = classFile.getParentFile();
      // Moves up one directory per '.' in the class name. For example, "a.b.C" lives at
      // root/a/b/C.class: its parent is root/a/b, and two dots lead back to root.
      for (int i = 0; i < className.length(); ++i)
        if (className.charAt(i) == '.')
          classesDir = classesDir.getParentFile();
      
      assert (classesDir.exists()) : "Dir must exist: " + classesDir;
      assert (classesDir.isDirectory()) : "Must be directory: " + classesDir;
      
      return (classesDir);
    }
    else if (protocol.equals("jar"))
    {
      JarURLConnection jarConnection = (JarURLConnection)classResUrl.openConnection();
      URL jarUrl = jarConnection.getJarFileURL();
      File jarFile = ClassFileUtils.getFileFromUrl(jarUrl);
      assert (ClassFileUtils.isJarFile(jarFile)) : "Must be jar file: " + jarFile;
      return (jarFile);
    }
    else if (protocol.equals("code-source"))
    {
      // The jar file path lies between the "code-source" protocol and the
      // first '!' of the URL.
      String urlString = classResUrl.toString();
      // For example, "code-source:/lib/x.jar!/a/B.class" becomes "file:/lib/x.jar".
      int index = urlString.indexOf("!");
      if (index == -1)
        throw new IllegalStateException("Unexpected URL for resource: " + urlString);
      URL jarUrl = new URL("file" + urlString.substring("code-source".length(), index));
      File jarFile = ClassFileUtils.getFileFromUrl(jarUrl);
      assert (ClassFileUtils.isJarFile(jarFile)) : "Must be jar file: " + jarFile;
      return (jarFile);
    }
    else
      throw new IllegalStateException("Unexpected URL for class resource: " + classResUrl);
  }

  /** Return the classfile path associated with the specified class.
   * @param clazz The class
   * @return The associate classfile path
   */
  public static String getClassFilePath(Class clazz)
  {
    if (clazz == null)
	  return(null);

    String path = null;
    String name = clazz.getName().replace('.', '/') + ".class";
    ClassLoader classLoader = clazz.getClassLoader();
    URL url;
    // Returns null when the class is null or its file cannot be found. The path is not
    // URL-decoded.
    if (classLoader == null)
      url = ClassLoader.getSystemResource(name);
    else
      url = classLoader.getResource(name);
    if (url != null)
      path = url.getPath();
    return(path);
  }
  
  static Class classFileUtilsClass;

    static Class classForName(String className)
 	{
	   try
       { return Class.forName(className); }
	   catch (ClassNotFoundException ex)
	   { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex); }
 	}
}
