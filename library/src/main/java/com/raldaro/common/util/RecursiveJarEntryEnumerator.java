/*
 * Walks the entries of a zip-format archive, read from a stream or a file, and hands each
 * non-directory entry's name and the shared ZipInputStream to a Listener. When recursion is
 * requested, enumerate wraps the listener in RecursiveEnumerator, which treats entries with
 * archive extensions as nested archives and enumerates them in place from the same stream. If the
 * listener also implements RecursiveListener, it gets enterJar and leaveJar calls around each
 * nested archive. enumerateClasses puts ClassEnumerator in front, turning ".class" entry paths
 * into dotted class names. A listener must read an entry's contents before returning, because the
 * stream then moves on to the next entry.
 */
package com.raldaro.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class is responsible for enumerating the entries
 * in a jar file, but optionally looking into the contents of 
 * jar files in that jar file to enumerate those too.
 * 
 * Besides expanding jars recursively, it can be used to list the
 * classes in a jar.
 */
public class RecursiveJarEntryEnumerator
{
    public interface Listener
    {
   	 	/**
   	 	 * The contents stream is the archive's ZipInputStream positioned at this entry, so reads
   	 	 * stop at the entry's end; closing it would close the whole archive stream.
   	 	 */
   	 	public void enumerateEntry(String jar_entry_name, InputStream jar_entry_contents)
   	 	throws Exception;
    }

    /**
     * Optional interface that can be implemented by Listener objects
     * to be notified when a jar is entered & exited.
     *
     * If the Listener object passed to RecursiveJarEntryEnumerator
     * implements this interface, then the RecursiveJarEntryEnumerator
     * will call these methods appropriately.
     */
    public interface RecursiveListener
    {
   	 	public void enterJar(String jar_entry_name)
   		throws Exception;
   	 	
   	 	public void leaveJar(String jar_entry_name)
   	 	throws Exception;
    }

    public interface ClassListener
    {
    	public void enumerateClass(String class_name, InputStream contents)
    	throws Exception;
    }
    
	public static final String WEB_INF_PREFIX = "WEB-INF/classes/";
	
	/**
	 * Matched case-insensitively by isJarFileName, so an entry such as "lib/A.JAR" is also
	 * recursed into.
	 */
	private static final String[] JAR_FILE_EXTENSIONS = new String[] {
														".jar", ".zip",
														".war", ".ear",
														".sar", ".car",
														".rar"
														};
	
    private final Listener mListener;
    
    private final InputStream mJarFileData;
    
    protected RecursiveJarEntryEnumerator(Listener listener, 
    										InputStream jar_file_data)
    {
   	    mListener = listener;
	    this.mJarFileData = jar_file_data;
    }
    
    private static boolean isJarFileName(String name)
    {
   	    // A fixed locale keeps lowercasing independent of the default locale, where some locales
   	    // map 'I' to a dotless 'ı'.
   	    name = name.toLowerCase(Locale.ENGLISH);
   	    for ( int i = 0 ; i < JAR_FILE_EXTENSIONS.length; i++ )
   	    {
   		    if ( name.endsWith(JAR_FILE_EXTENSIONS[i]) )
   			    return true;
   	    }
   	    return false;
    }
    
    public static void enumerate(Listener listener, 
    							 InputStream jar_file_data,
    							 boolean recurse_into_nested_jars)
    throws Exception
    {
   	    // Nesting depth is unbounded because RecursiveEnumerator calls back into this method with
   	    // recursion on, which wraps the plain listener again.
   	    if ( recurse_into_nested_jars ) {
   	   	    // install a wrapper listener to listen for jars embedded in
   		    // the one provided
   		    listener = new RecursiveEnumerator(listener);
   	    }
   	    
   	    RecursiveJarEntryEnumerator en = new RecursiveJarEntryEnumerator(listener, jar_file_data);
   	    en.enumerate();
    }
    
    public static void enumerate(Listener listener,
    							 File jar_file,
    							 boolean recurse_into_nested_jars)
    throws Exception
    {
		// Only the file stream is closed here; nested archive streams live inside it and end with
		// it.
		FileInputStream is = new FileInputStream(jar_file);
		try {
			enumerate(listener, is, recurse_into_nested_jars);
		} finally {
			is.close();
		}
    }
    
    public static void enumerateClasses(ClassListener classListener, 
			File jar_file,
			boolean recurse_into_nested_jars)
    throws Exception
	{
    	RecursiveJarEntryEnumerator.enumerate(new ClassEnumerator(classListener), jar_file, recurse_into_nested_jars);
	}
    
    private void enumerate()
    throws Exception
    {
	    // The ZipInputStream is not closed here, so the caller's stream stays owned by the caller;
	    // for a nested archive it reads from the parent's entry stream.
	    ZipInputStream is = new ZipInputStream(mJarFileData);
	    for ( ZipEntry entry = is.getNextEntry();
	    	    entry != null;
	    	    entry = is.getNextEntry() )
	    {
		    // Directory entries are skipped, so listeners only see file entries.
		    if ( entry.isDirectory() )
			    continue;
		    mListener.enumerateEntry(entry.getName(), is);
	    }
    }

    //-----------------------------
    // HELPER class: ClassEnumerator
    //-----------------------------
	private static class ClassEnumerator
	implements Listener, RecursiveListener
	{
		private static final char ZIP_ENTRY_PATH_SEPARATOR = '/';
		private static final char JAVA_PACKAGE_SEPARATOR = '.';
		private final ClassListener mClassListener;
		private final RecursiveListener mRecursiveListener;
		
		public ClassEnumerator(ClassListener classListener)
		{
			this.mClassListener = classListener;
			// ClassEnumerator always implements RecursiveListener, so RecursiveEnumerator always
			// calls it; it forwards those calls only when the class listener implements
			// RecursiveListener too.
			if ( classListener instanceof RecursiveListener )
				this.mRecursiveListener = (RecursiveListener)classListener;
			else 
				this.mRecursiveListener = null;
		}
		
		public void enumerateEntry(String entryName, InputStream contents)
			throws Exception
		{
			// For example "WEB-INF/classes/com/x/A.class" becomes "com.x.A", and so does
			// "com/x/A.class"; entries not ending in ".class" are ignored.
			if ( entryName.endsWith(".class") ) {
				String className = entryName;
				if ( className.startsWith(WEB_INF_PREFIX) ) {
					className = className.substring(WEB_INF_PREFIX.length());
				}
				// chop off the extension
				className = className.substring(0, className.length() - ".class".length());
				// replace the separators
				className = className.replace(ClassEnumerator.ZIP_ENTRY_PATH_SEPARATOR, 
						                      ClassEnumerator.JAVA_PACKAGE_SEPARATOR);
				this.mClassListener.enumerateClass(className, contents);
			}
		}

		public void enterJar(String entryName)
		throws Exception
		{
			if ( mRecursiveListener != null ) {
				mRecursiveListener.enterJar(entryName);
			}
		}

		public void leaveJar(String entryName)
		throws Exception
		{
			if ( mRecursiveListener != null ) {
				mRecursiveListener.leaveJar(entryName);
			}
		}		
	}
	
    private static class RecursiveEnumerator
    implements Listener
    {
    	private final Listener mSimpleListener;
    	
    	private final RecursiveListener mRecursiveListener;
    	
    	public RecursiveEnumerator(Listener simple_listener)
    	{
    		this.mSimpleListener = simple_listener;
    		if ( simple_listener instanceof RecursiveListener )
    			this.mRecursiveListener = (RecursiveListener)simple_listener;
    		else
    			this.mRecursiveListener = null;
    	}
    	
   	    public void enumerateEntry(String entry_name,
    							   InputStream entry_contents)
   	    throws Exception
   	    {
   		    if ( isJarFileName(entry_name) ) {
   			    // recurse into the new jar
   			    if ( mRecursiveListener != null ) {
   			    	mRecursiveListener.enterJar(entry_name);
   			    }
   			    // A new ZipInputStream is built over the outer entry's stream inside the nested
   			    // enumerate call. If that call throws, leaveJar is never called for this entry.
   			    enumerate(this.mSimpleListener, entry_contents, true);
   			    if ( mRecursiveListener != null ) {
   			    	mRecursiveListener.leaveJar(entry_name);
   			    }
   		    } else {
   			    this.mSimpleListener.enumerateEntry(entry_name, entry_contents);
   		    }
   	    }
    }
}
