package com.raldaro.common.util;

import com.raldaro.common.io.NativeFile;
import com.raldaro.common.log.LogCategory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

/**
 * Utility class containing methods commonly needed for file operations.
 */

public abstract class CommonFileUtil
{
    /** Category Name */
    private static final LogCategory CAT = LogCategory.getInstance(CommonFileUtil.class);

    /**
     * Turn the given "portable" library name into the platform-specific name.
     * For instance, "libNativeGroupPolicy" will be turned into
     * "libNativeGroupPolicy.so" on Solaris or "libNativeGroupPolicy.dll" on
     * Windows.
     * 
     * @param aLibname the library name (with no platform-specific adornments).
     * 
     * @return the library name with suffix added according to platform
     * conventions.
     */

    public static String mapLibraryName(String aLibname) {
      // The "_64" marker goes between the base name and the extension, so "libFoo" on 64-bit
      // Windows becomes "libFoo_64.dll" and on 32-bit Linux becomes "libFoo.so".
      String suffix = "";
      if(SysInfo.is64Bit()) {
        // The 64-bit native library name string
        suffix = "_64";
      }
      String resolved_libname = aLibname + suffix;
      // HP-UX is tested before Windows, and every platform that is neither gets ".so".
      if(SysInfo.isHPUX())
        resolved_libname += ".sl";
      else if (SysInfo.isWindows())
        resolved_libname += ".dll";
      else
        resolved_libname += ".so";
      return resolved_libname;
    }

    /**
     * Close the given InputStream stream
     * 
     * @param aStream the stream to close, ignoring any exceptions, null can be
     * passed (ignored)
     */

    public static void close(InputStream aStream) {
      // A null stream is ignored and an IOException is logged rather than thrown, so this can be
      // called from a finally block without masking an earlier exception.
      if (aStream != null) {
        try {
          aStream.close();
        } catch (IOException ioe) {
          CAT.log("couldNotCloseStream", ioe);
        }
      }
    }

    /**
     * Close the given OutputStream stream
     * 
     * @param aStream the stream to close, ignoring any exceptions, null can be
     * passed (ignored)
     */

    public static void close(OutputStream aStream) {
      if (aStream != null) {
        try {
          aStream.close();
        } catch (IOException ioe) {
          CAT.log("couldNotCloseStream", ioe);
        }
      }
    }

    /**
     * Close the given reader
     * 
     * @param aReader the reader to close, ignoring any exceptions, null can be
     * passed (ignored)
     */

    public static void close(Reader aReader) {
      if (aReader != null) {
        try {
          aReader.close();
        } catch (IOException ioe) {
          CAT.log("couldNotCloseStream", ioe);
        }
      }
    }

    /**
     * Close the given writer
     * 
     * @param aWriter the writer to close, ignoring any exceptions, null can be
     * passed (ignored)
     */

    public static void close(Writer aWriter) {
      if (aWriter != null) {
        try {
          aWriter.close();
        } catch (IOException ioe) {
          CAT.log("couldNotCloseStream", ioe);
        }
      }
    }

    /**
     * Close the given Socket
     * 
     * @param aSocket the socket to close, ignoring any exceptions, null can be
     * passed (ignored)
     */

    public static void close(Socket aSocket) {
      if (aSocket != null) {
        try {
          aSocket.close();
        } catch (IOException ioe) {
          // The socket's string form is logged with the error so the failing connection can be
          // identified.
          CAT.log("couldNotCloseSocket", new Object[] {
            aSocket.toString() }, ioe);
        }
      }
    }

    /**
     * Close the given Closeable, such as a channel or a selector
     * 
     * @param aCloseable the object to close, ignoring any exceptions, null can be
     * passed (ignored)
     */

    public static void close(Closeable aCloseable) {
      if (aCloseable != null) {
        try {
          aCloseable.close();
        } catch (IOException ioe) {
          CAT.log("couldNotCloseStream", ioe);
        }
      }
    }

    /**
     * Delete the directory specified by aDirectory. If it is symlink to
     * a directory, delete it but don't delete the original underlying
     * directory.
     * 
     * @param aDirectory directory to be deleted
     * 
     * @throws IOException if deletion failed
     */

    public static void deleteDirectory(File aDirectory) throws IOException {
      // A plain file is deleted directly. This also lets the recursion below pass files and
      // subdirectories through the same method.
      if (aDirectory.isFile()) { // If its a plain file, nuke it and return
        deleteFile(aDirectory);
        return;
      }

      if (aDirectory.isDirectory()) // nuke a directory
      {
        // This check must come before listing. A symlinked directory lists its target's entries,
        // so recursing into it would empty the target; only the link itself is removed below.
        if (isSymbolicLink(aDirectory)) { // don't delete the contents of a
          // linked directory
        } else { // delete the contents of a real directory
          // File.list() returns null when the directory cannot be read. That case is turned into
          // an IOException here.
          String[] file_names = aDirectory.list();
          if (file_names == null) { throw new IOException(
            "Cannot access list of files in: " + aDirectory.getAbsolutePath()); }

          // recurse to delete a directory in aDirectory
          for (int i = 0; i < file_names.length; i++) {
            File f = new File(aDirectory, file_names[i]);
            deleteDirectory(f);
          }
        }
        // By this point a real directory has been emptied; File.delete() fails on a non-empty
        // directory.
        deleteFile(aDirectory); // nuke the directory
      } else // not a regular file or directory, delete as a best try
      {
        // This branch covers anything neither a file nor a directory, including a path that does
        // not exist. Failure is only logged, so deleting a missing path is not an error.
        try {
          deleteFile(aDirectory);
        } catch (IOException ioe) {
          CAT.ignoreException("Could not delete " + aDirectory, ioe);
        }
      }
    }

    /**
     * Returns true if given file is a symbolic link, by comparing its
     * absolute path with its canonical path.
     * 
     * @param aParent a directory containing the symbolic link.
     * 
     * @param aName the name of the symbolic link
     * 
     * @return Returns true if given file is a symbolic link, false otherwise
     * 
     * @throws IOException if an error occurred during the call to
     * java.io.File.getCanonicalPath()
     */

    public static boolean isSymbolicLink(File aParent, String aName) throws IOException {
      return checkIsSymlink(aParent, aName);
    }

    /**
     * Returns true if given file is a symbolic link. Uses native support when
     * enabled, otherwise compares the absolute path of the file with its
     * canonical path.
     * 
     * @param aToTest the symbolic link to be tested
     * 
     * @return Returns true if given file is a symbolic link, false otherwise
     * 
     * @throws IOException if an error occurred during the call to
     * java.io.File.getCanonicalPath()
     */

    public static boolean isSymbolicLink(File aToTest) throws IOException {
      // With native support, the link flag is read directly. Otherwise it falls back to comparing
      // the absolute path with the canonical path.
      if (NativeFile.isEnabled()) { return new NativeFile(aToTest).isSymlink(); }

      return checkIsSymlink(aToTest.getParentFile(), aToTest.getName());
    }

    // If a file is a symbolic link (symlink) it will resolve to a different
    // canonical
    // name. If the two names are different, it's a symlink.

    private static boolean checkIsSymlink(File aParent, String aName) throws IOException {
      // A bare relative name such as "foo" has no parent File and is always reported as not a
      // link.
      if (aParent == null) { return false; }

      // The parent needs to be turned into a canonical path,
      // otherwise, resolving the link will simply fail

      File resolvedParent = new File(aParent.getCanonicalPath());
      // The parent is canonicalized first so that a link higher up the path does not make every
      // child look like a link. If /a links to /b, then /a/c is tested as /b/c, and only c itself
      // can make the paths differ.
      File toTest = new File(resolvedParent, aName);

      return !toTest.getAbsolutePath().equals(toTest.getCanonicalPath());
    }

    /**
     * Set UNIX-style permissions on the given file.
     * 
     * @param aFile the file to set permissions on
     * 
     * @param aPermission the permission to set
     * 
     * @throws IOException if setting the permission failed
     */

    public static void setPermissions(File aFile, int aPermission) throws IOException {
      // When native support is disabled this silently does nothing; callers get no error.
      if (NativeFile.isEnabled()) {
        NativeFile f = new NativeFile(aFile);
        f.setPermissions(aPermission);
      }

      // Do nothing on non-POSIX platforms
    }

    /**
     * Save the input-stream to the given file
     * 
     * @param aInputStream the input-stream to save to the file
     * 
     * @param aFile the file to save data into
     * 
     * @return the number of bytes saved
     * 
     * @exception IOException if an I/O error occurs
     */

    public static long saveStream(InputStream aInputStream, File aFile) throws IOException {
      // Opening the FileOutputStream truncates an existing file. It is opened before the try, so a
      // failed open leaves nothing to close.
      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
        aFile));
      try {
        long count = saveStream(aInputStream, bos);
        bos.flush();
        return count;
      } finally {
        // The remaining buffered bytes are flushed above, so a write error there is thrown; an
        // error while closing is logged by close(), not thrown.
        close(bos);
      }
    }

    /**
     * Save the given InputStream to the given OutputStream.
     * 
     * @param aInputStream the InputStream to read data from
     * 
     * @param aOutputStream the OutputStream to write data to
     * 
     * @return the number of bytes saved
     * 
     * @exception IOException if there is an error
     */

    public static long saveStream(InputStream aInputStream, OutputStream aOutputStream)
        throws IOException {
      // This copies until end of stream and closes neither stream; the caller owns both. The count
      // is a long, so sizes beyond 2 GB are reported correctly.
      long count = 0;
      byte buffer[] = new byte[8192];
      int size;
      while ((size = aInputStream.read(buffer)) != -1) {
        aOutputStream.write(buffer, 0, size);
        count += size;
      }
      return count;
    }

    /**
     * Delete the given file
     * 
     * @param aFile file to delete
     * 
     * @throws IOException if deletion failed
     */

    public static void deleteFile(File aFile) throws IOException {
      try {
        // File.delete() signals most failures, including a missing file, by returning false. That
        // result is turned into an IOException here.
        if (!aFile.delete()) { throw new IOException("Could not delete "
          + aFile.getAbsolutePath() + ", reason unknown"); }
      } catch (SecurityException se) {
        IOException ioe = new IOException("Access denied. Cannot nuke whatever: '"
          + aFile.getAbsolutePath()
          + "' is!\n" + se.getMessage());
        // The SecurityException is kept as the cause so its stack trace is not lost.
        ioe.initCause(se);
        throw ioe;
      }
    }

    /**
     * copyDirectory : Copies a directory <i>src</i> to <i>dest</i>.
     * aSource directory must exist, aDestination directory is created if it
     * does not exist and can be empty or not.
     * 
     * @param aSource : is the directory to copy
     * @param aDestination : is a destination directory
     * 
     * @exception IOException
     */

    public static void copyDirectory(File aSource, File aDestination) throws IOException {
      CAT.debug("Attemping to copy directory " + aSource.getAbsolutePath()
        + " to " + aDestination.getAbsolutePath());

      // Both arguments are re-wrapped so the checks and listing below go through NativeFile. The
      // casts further down rely on this wrapping when native support is enabled.
      if (NativeFile.isEnabled()) {
        aSource = new NativeFile(aSource);
        aDestination = new NativeFile(aDestination);
      }

      if (!aSource.exists()) {
        throw new IOException("Source directory " + aSource.getAbsolutePath()
          + " does not exist");
      }
      if (!aSource.isDirectory()) { throw new IOException("Source directory "
        + aSource.getAbsolutePath() + " is not a directory."); }

      // An existing destination directory is reused and its contents are kept. mkdirs() also
      // creates missing parents.
      if (!aDestination.isDirectory() && !aDestination.mkdirs()) { throw new IOException(
        "Could not copy to "
          + aDestination.getAbsolutePath()
          + ". It may already exist as a file or there may be a permissions problem."); }

      // The destination directory takes the source's permissions even if it already existed.
      if (NativeFile.isEnabled()) {
        ((NativeFile) aDestination).setPermissions(((NativeFile) aSource).getPermissions());
      }

      // copy each file and directory under the source dir
      File[] files = aSource.listFiles();
      if (files == null) { throw new IOException(
        "Cannot access list of files in: " + aSource.getAbsolutePath()); }
      for (int i = 0; i < files.length; i++) {
        File from = files[i];
        File to = new File(aDestination, files[i].getName());
        NativeFile fromNative;
        // fromNative is only assigned when native support is enabled, because && short-circuits.
        // Without native support, symlinks are followed and their targets are copied as files or
        // directories.
        if (NativeFile.isEnabled() && (fromNative = new NativeFile(from)).isSymlink()) {
          NativeFile toNative = new NativeFile(to);
          toNative.setSymlink(fromNative.getSymlink());
          toNative.createNewFile();
        } else if (from.isFile()) copyFile(from, to);
        else
          copyDirectory(from, to);
      }
    }

    /**
     * copyFile : Copies a file <i>A</i> to <i>B</i>.
     * 
     * @param aSource : is a file to copy
     * @param aDestination : is a destination file
     * 
     * @exception IOException
     */

    public static void copyFile(File aSource, File aDestination) throws IOException {
      // A directory at the destination is refused. An existing destination file is deleted first
      // so the copy replaces it.
      if (!aSource.exists())
        throw new IOException("Source file " + aSource.getAbsolutePath()
          + " does not exist");
      if (aDestination.isDirectory())
        throw new IOException("Destination " + aDestination.getAbsolutePath()
          + " is already a directory.");
      if (aDestination.exists() && !aDestination.delete())
        throw new IOException("Destination file "
          + aDestination.getAbsolutePath()
          + " exists and cannot be overwritten");
      // getAbsoluteFile() ensures a relative name like "out.txt" still has a parent (the working
      // directory) instead of null.
      File parent = aDestination.getAbsoluteFile().getParentFile();
      if (parent != null && !parent.exists() && !parent.mkdirs())
        throw new IOException("Could not create path to destination file "
          + aDestination.getAbsolutePath());

      if (NativeFile.isEnabled()) {
        NativeFile fromNative = new NativeFile(aSource);
        // A symlink is recreated as a link to the same target. Its content, permissions and
        // timestamp are not copied.
        if (fromNative.isSymlink()) {
          NativeFile toNative = new NativeFile(aDestination);
          toNative.setSymlink(fromNative.getSymlink());
          toNative.createNewFile();
          return;
        }
      }
      BufferedInputStream bis = null;

      try {
        bis = new BufferedInputStream(new FileInputStream(aSource));
        // saveStream(InputStream, File) closes the output file; only the input is closed here.
        saveStream(bis, aDestination);
      } finally {
        close(bis);
      }

      // Metadata is copied after the content, because writing the content updates the
      // destination's modification time.
      copyPermissionsAndTimestamps(aSource, aDestination);
    }

    /**
     * Failures here are only logged; the copy still counts as successful.
     */
    private static void copyPermissionsAndTimestamps(File aSource, File aDestination) {
      // Set the same permissions as the source

      if (NativeFile.isEnabled()) {
        try {
          NativeFile nativeFrom = new NativeFile(aSource);
          NativeFile nativeTo = new NativeFile(aDestination);
          // Don't msess about with permissions on symlinks
          if (!nativeTo.isSymlink())
            nativeTo.setPermissions(nativeFrom.getPermissions());
        } catch (IOException ioe) {
          CAT.ignoreException("Could not transfer permissions from " + aSource
            + " to " + aDestination, ioe);
        }
      }

      // setLastModified() reports failure by returning false, which is only logged at debug level.
      if (!aDestination.setLastModified(aSource.lastModified())) {
        CAT.debug("Could not transfer last-modified time on "
          + aDestination.getAbsolutePath());
      }
    }

    /**
     * Delete <code>aFile</code> if it exists. If the deletion fails, will warn
     * in the log as an error
     * 
     * @param aFile the file to delete
     */

    public static void deleteWithWarning(File aFile) {
      // A missing file is skipped silently. Deletion failures are logged rather than thrown.
      if (aFile.exists()) {
        try {
          deleteFile(aFile);
        } catch (IOException ioe) {
          CAT.log("deleteFailed", new Object[] {
            aFile }, ioe);
        }
      }
    }

    /**
     * This is synchronized, because File.mkdirs() is not thread-safe: Multiple
     * threads can call mkdirs() on the same directory and one will get "false",
     * the other will get "true".
     * <p>
     * If aDir cannot be created, will warn in the log as an error
     * 
     * @param aDir a path to create
     */

    public static synchronized void mkdirsWithWarning(File aDir) {
      // An existing directory counts as success. Synchronization is on the class, so this guards
      // only calls made through this method.
      if (!(aDir.isDirectory() || aDir.mkdirs())) {
        CAT.log("mkdirsFailed", new Object[] {
          aDir
        });
      }
    }

    /**
     * Creates the directory and any missing parents, giving each newly created
     * directory the given permissions.
     * 
     * @param aDir the path to be created.
     * 
     * @param aPermissions permissions for the directory (set only if directory
     * did not exist before this method was called).
     */

    public static void mkdirsWithWarning(File aDir, int aPermissions) {

      // Make sure the parent is created with the given permissions
      File parent = aDir.getParentFile();
      // Ancestors are created top-down, each through this method, so each newly created level gets
      // aPermissions. For /a/b/c where only /a exists, b and then c are created with aPermissions.
      if (parent != null && !parent.isDirectory()) {
        mkdirsWithWarning(parent, aPermissions);
      }

      // This is captured before creation so that a directory which already existed keeps its
      // permissions.
      boolean existedBefore = aDir.isDirectory();

      mkdirsWithWarning(aDir);

      if (NativeFile.isEnabled()) {
        // This also returns when creation failed; that failure was already logged.
        if (!aDir.exists() || !aDir.isDirectory() || existedBefore) return;

        try {
          new NativeFile(aDir).setPermissions(aPermissions);
        } catch (IOException ioe) {
          CAT.log("setPermissionFailed", new Object[] {
            aDir,
            new Integer(aPermissions)
          }, ioe);
        }
      }
    }

}
