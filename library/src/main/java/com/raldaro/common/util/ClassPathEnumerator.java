package com.raldaro.common.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Applies an action to each class file in a class path. */
public class ClassPathEnumerator
{
  public interface Listener
  {
    /** Called when a class file has been found. */
    public void enumerateClassFile(String className, URL url) throws Exception;

    /** Called when a Throwable occurs during enumeration. */
    public void handleThrowable(Object context, Throwable t);
  }

  public final static String WEB_INF_PREFIX = "WEB-INF/classes/";

  private final static String CLASS_SUFFIX =
    ClassFileUtils.CLASS_FILE_SUFFIX;

  private final Listener mListener;
  private final File[] mClassPath;

  public ClassPathEnumerator(Listener listener, File[] classPath)
  {
    assert (listener != null);
    mListener = listener;
    // The array is copied, so later changes the caller makes to it do not affect enumeration. The
    // File objects themselves are shared.
    mClassPath = classPath.clone();
  }

  public ClassPathEnumerator(Listener listener, File classPathElement)
  {
    this(listener, new File[] { classPathElement });
  }

  /** Enumerates the entire class path. */
  public void enumerate()
  {
    enumerate("");
  }

  public void enumerate(String[] packageRoots)
  {
    for (int i = 0; i < packageRoots.length; ++i)
      enumerate(packageRoots[i]);
  }

  /** Enumerates a subtree of the class path rooted at the specified
    * package path.  The classes contained within subpackages will also
    * be included.
    */
  public void enumerate(String packageRoot)
  {
    enumerate(packageRoot, true);
  }

  /** Enumerates a subtree of the class path rooted at the specified
    * package path.
   * @param packageRoot The root of the package tree. Use the empty string to include the entire tree.
   * @param recursive if true, then enumerate recursively
    */
  public void enumerate(String packageRoot, boolean recursive)
  {
    // Package names become entry-path prefixes. For example, "com.foo" becomes "com/foo/", and ""
    // stays "" so that every entry matches.
    String packageRootPath = packageRoot.replace('.', '/');
    if (packageRootPath.length() > 0 && ! packageRootPath.endsWith("/"))
      packageRootPath += "/";

    for (int i = 0; i < mClassPath.length; ++i)
    {
      // A failure in one classpath entry, including an unrecognized file, goes to handleThrowable,
      // and the loop moves on to the next entry.
      try
      {
        File cpEntry = mClassPath[i];

        if (cpEntry.isDirectory() && cpEntry.exists())
        {
          enumerateDirectoryRoot(cpEntry, packageRootPath, recursive);
        }
        else if (ClassFileUtils.isWarFile(cpEntry))
        {
          // Classes in a WAR live under WEB-INF/classes/. That prefix is passed as baseDirPath so
          // it is stripped from class names.
          enumerateJarFileRoot(cpEntry, WEB_INF_PREFIX + packageRootPath,
            WEB_INF_PREFIX, recursive);
        }
        else if (ClassFileUtils.isJarFile(cpEntry))
        {
          enumerateJarFileRoot(cpEntry, packageRootPath, "", recursive);
        }
        else
        {
          throw new IllegalStateException(
            "Unexpected classpath file: " + cpEntry);
        }
      }
      catch (Throwable t)
      {
        mListener.handleThrowable(mClassPath[i], t);
      }
    }
  }

  private void enumerateJarFileRoot(File cpEntry, String packageRootPath,
    String baseDirPath, boolean recursive)
    throws IOException
  {
    assert (baseDirPath != null);

    JarFile jarFile = new JarFile(cpEntry);
    try
    {
      URL jarUrl = new URL("jar:" + cpEntry.toURL().toExternalForm() + "!/");

      for (Enumeration entries = jarFile.entries();
           entries.hasMoreElements(); )
      {
        JarEntry entry = (JarEntry)entries.nextElement();
        if (! entry.isDirectory()
         && entry.getName().startsWith(packageRootPath)
         && entry.getName().endsWith(CLASS_SUFFIX)
         && (recursive || entry.getName().lastIndexOf('/') <
              packageRootPath.length()))
        {
          // Replacing '/' with '.' keeps the length, so the prefix length still applies. For
          // example, "WEB-INF/classes/a/B.class" becomes "WEB-INF.classes.a.B.class", then
          // "a.B.class" after removing 16 characters, then "a.B".
          String className = entry.getName().replace('/', '.');
          className = className.substring(baseDirPath.length());
          className = className.substring(0, className.length() -
            CLASS_SUFFIX.length());

          try
          {
            mListener.enumerateClassFile(className,
              new URL(jarUrl, entry.getName()));
          }
          catch (Throwable t)
          {
            // A failing class is reported, and the rest of the jar is still scanned. The jar is
            // closed in the finally block.
            mListener.handleThrowable(entry, t);
          }
        }
      }
    }
    finally
    {
      jarFile.close();
    }
  }

  private void enumerateDirectoryRoot(File cpEntry, String packageRootPath,
    boolean recursive)
  {
    File pkgRootFile = new File(cpEntry, packageRootPath);

    // The package directory itself is always listed; recursive decides only about subdirectories.
    if (pkgRootFile.isDirectory())
    {
      File[] dirContents = pkgRootFile.listFiles();
      for (int i = 0; i < dirContents.length; ++i)
        enumerateFile(dirContents[i], cpEntry, recursive);
    }
  }

  private void enumerateFile(File file, File classPathRoot, boolean recursive)
  {
    if (file.isDirectory())
    {
      if (recursive)
      {
        File[] dirContents = file.listFiles();
        for (int i = 0; dirContents != null && i < dirContents.length; ++i)
          enumerateFile(dirContents[i], classPathRoot, recursive);
      }
    }
    else
    {
      if (file.getName().endsWith(CLASS_SUFFIX))
      {
        try
        {
          // Canonical paths resolve ".." and symbolic links so that the root is a true prefix of
          // the file path. The +1 skips the separator. For example, root "/cp" and file
          // "/cp/a/B.class" give "a/B", which becomes "a.B".
          String filePath = file.getCanonicalPath();
          String rootPath = classPathRoot.getCanonicalPath();

          assert (filePath.startsWith(rootPath))
            : "Path " + filePath + " not within " + rootPath;
    
          String className = filePath.substring(rootPath.length() + 1,
            filePath.length() - CLASS_SUFFIX.length());

          className = className.replace(File.separatorChar, '.');

          mListener.enumerateClassFile(className, file.toURL());
        }
        catch (Throwable t)
        {
          mListener.handleThrowable(file, t);
        }
      }
    }
  }
}
