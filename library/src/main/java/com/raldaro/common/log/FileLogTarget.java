/*
 * Writes log messages to a numbered series of files named prefix_timestamp_NNN plus a suffix, and
 * leaves the actual open, write, flush, close and size steps to subclasses. openAsync picks a
 * timestamp not yet in use, builds the name for the current index, opens it through openImpl and,
 * on the first successful open only, deletes whole sets of older runs beyond the set limit.
 * logAsync writes through writeImpl and calls rollOver once the size reaches the limit; rollOver
 * closes the file, optionally gzips it, deletes the backup that has fallen out of range, and
 * reopens at the next index under the same timestamp. Settings and file state are guarded by the
 * instance lock in the synchronized methods.
 */
package com.raldaro.common.log;

import com.raldaro.common.io.NativeFile;
import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.QuestHome;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class FileLogTarget extends AsynchronousLogTarget {
   /**
    * Instance field, not static; purgeLogSets also uses the length of its pattern text as the
    * width of the timestamp inside a name.
    */
   private final SimpleDateFormat FILENAME_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
   /**
    * Caller-given start of every name; listAllFiles recognises this target's files by it.
    */
   private final String mBaseFilenamePrefix;
   private final String mFilenameSuffix;
   /**
    * Null until setDirectory; while it is null, listAllFiles returns an empty array.
    */
   private File mDirectory;
   /**
    * The most recently opened file; rollOver looks for backups in its parent directory.
    */
   private File mFile;
   /**
    * Lowest index that rollOver will delete; with the default of 2, index 001 of a run is never
    * removed by rollover.
    */
   private int mMinRolloverIndex = 2;
   /**
    * How far behind the index being closed the deleted backup lies; see the example in rollOver.
    */
   private int mMaxRolloverCount = 50;
   /**
    * Both the CompressBackups and the CompressOnRollover accessor pairs read and write this one
    * field.
    */
   private boolean mCompressOnRollover = false;
   /**
    * Set at the end of purgeLogSets, so later reopens during rollover skip purging.
    */
   private boolean mRolloverComplete = false;
   private int mMaxSetCount = 3;
   /**
    * Equals 20 * 1024 * 1024 bytes; zero or a negative value turns size-based rollover off in
    * logAsync.
    */
   private long mMaxFileSize = 20971520L;
   /**
    * The base prefix plus '_' and a timestamp; null until findUnusedTimestamp fills it, and set
    * back to null when openAsync must pick a new timestamp.
    */
   private String mFilenamePrefix;
   /**
    * Index of the current file; it starts at 1, rises by one per rollover, and is not reset when a
    * new timestamp is chosen.
    */
   private int mFileIndex = 1;

   public FileLogTarget(LogLevel logLevel, String directoryPrefixName, String filenameSuffix) {
      this(logLevel, directoryPrefixName, filenameSuffix, AsyncWorkerFactory.DEFAULT);
   }

   public FileLogTarget(LogLevel logLevel, String baseFilenamePrefix, String filenameSuffix, AsyncWorkerFactory workerFactory) {
      super(logLevel, workerFactory);
      // The timestamped prefix is chosen at first open rather than here, so setDirectory can still
      // be called before then.
      this.mBaseFilenamePrefix = baseFilenamePrefix;
      this.mFilenameSuffix = filenameSuffix;
      this.mFilenamePrefix = null;
   }

   public synchronized boolean isCompressBackups() {
      return this.mCompressOnRollover;
   }

   public synchronized void setCompressBackups(boolean compressBackups) {
      this.mCompressOnRollover = compressBackups;
   }

   public synchronized boolean isCompressOnRollover() {
      return this.mCompressOnRollover;
   }

   public synchronized void setCompressOnRollover(boolean compressOnRollover) {
      this.mCompressOnRollover = compressOnRollover;
   }

   public synchronized String getDirectory() {
      return this.mDirectory.getAbsolutePath();
   }

   public synchronized File getDirectoryAsFile() {
      return this.mDirectory;
   }

   public synchronized void setDirectory(String directoryName) {
      this.mDirectory = QuestHome.getAbsoluteOrRelativeStateFile(directoryName);
   }

   public synchronized File getFile() {
      return this.mFile;
   }

   /**
    * Applies permissions only when the file exists and NativeFile is enabled; 420 is decimal for
    * octal 644. A failure is logged, not thrown, and the file stays in use.
    */
   protected synchronized void setFile(File currentFile) {
      this.mFile = currentFile;
      if(this.mFile.exists() && NativeFile.isEnabled()) {
         NativeFile nativeFile = new NativeFile(this.mFile);

         try {
            nativeFile.setPermissions(420);
         } catch (IOException ioe) {
            this.internalLogError((new StringBuffer()).append("Could not set require file permissions on ").append(this.mFile).toString(), ioe);
         }
      }

   }

   /**
    * Reports the current file's size; logAsync compares it with getMaxFileSize after every write.
    */
   public abstract long getFileSize();

   public synchronized int getMaxBackupCount() {
      return this.mMaxRolloverCount;
   }

   public synchronized void setMaxBackupCount(int newMaxBackupCount) {
      this.mMaxRolloverCount = newMaxBackupCount;
   }

   public synchronized int getMaxRolloverCount() {
      return this.mMaxRolloverCount;
   }

   public synchronized void setMaxRolloverCount(int newMaxRolloverCount) {
      this.mMaxRolloverCount = newMaxRolloverCount;
   }

   public synchronized int getMinRolloverIndex() {
      return this.mMinRolloverIndex;
   }

   public synchronized void setMinRolloverIndex(int newMinRolloverIndex) {
      this.mMinRolloverIndex = newMinRolloverIndex;
   }

   public synchronized long getMaxFileSize() {
      return this.mMaxFileSize;
   }

   public synchronized void setMaxFileSize(long newMaxFileSize) {
      this.mMaxFileSize = newMaxFileSize;
   }

   public synchronized int getMaxSetCount() {
      return this.mMaxSetCount;
   }

   public synchronized void setMaxSetCount(int newMaxSetCount) {
      this.mMaxSetCount = newMaxSetCount;
   }

   /**
    * Loops again only when opening throws FileNotFoundException and the file exists; clearing
    * mFilenamePrefix forces a new timestamp on the next pass. Any other failure propagates.
    */
   public final synchronized void openAsync() throws IOException {
      while(true) {
         this.findUnusedTimestamp();
         // Example: base app, suffix .log and index 1 give app_yyyy-MM-dd_HHmmss_001.log inside
         // the directory.
         File f = FileUtil.makeFilename(this.getDirectoryAsFile(), this.mFilenamePrefix, this.mFilenameSuffix, this.mFileIndex, false);
         if(!f.getParentFile().isDirectory()) {
            // Missing parent directories are created with mode 493, which is octal 755.
            CommonFileUtil.mkdirsWithWarning(f.getParentFile(), 493);
         }

         this.internalLogDebug((new StringBuffer()).append("Opening log file: ").append(f).toString());

         try {
            this.openImpl(f);
         } catch (FileNotFoundException e) {
            if(f.exists()) {
               this.internalLogDebug("Could not open log file (may already have been created by another process), trying again", e);
               this.mFilenamePrefix = null;
               continue;
            }

            throw e;
         }

         this.setFile(f);
         // Purging runs after the new file exists, so the current run counts among the sets it
         // keeps.
         if(!this.mRolloverComplete && this.mMaxSetCount > 0) {
            this.purgeLogSets();
         }

         return;
      }
   }

   public final void logAsync(LogMessage message) throws IOException {
      this.writeImpl(message);
      long maxFileSize = this.getMaxFileSize();
      // The size is checked after the write, so a file can pass the limit by up to one message
      // before it rolls over.
      if(maxFileSize > 0L && this.getFileSize() >= maxFileSize) {
         this.rollOver();
      }

   }

   public final void flushAsync() throws IOException {
      this.flushImpl();
   }

   public final void closeAsync() throws IOException {
      this.closeImpl();
   }

   protected abstract void openImpl(File file) throws IOException;

   protected abstract void writeImpl(LogMessage message) throws IOException;

   protected abstract void flushImpl() throws IOException;

   protected abstract void closeImpl() throws IOException;

   private synchronized void findUnusedTimestamp() throws IOException {
      // The timestamp prefix is fixed once per instance, and chosen anew only when openAsync finds
      // a file it cannot open. While index 001 already exists (the plain name, or the .gz name
      // when compression is on), it steps forward one second at a time.
      if(this.mFilenamePrefix == null) {
         Date now = new Date();
         File dir = this.getDirectoryAsFile();
         boolean compressed = this.isCompressOnRollover();
         this.mFilenamePrefix = this.buildFileNamePrefix(now);

         for(File file = FileUtil.makeFilename(dir, this.mFilenamePrefix, this.mFilenameSuffix, 1, compressed); file.exists() || FileUtil.makeFilename(dir, this.mFilenamePrefix, this.mFilenameSuffix, 1, false).exists(); file = FileUtil.makeFilename(dir, this.mFilenamePrefix, this.mFilenameSuffix, 1, compressed)) {
            now = new Date(now.getTime() + 1000L);
            this.mFilenamePrefix = this.buildFileNamePrefix(now);
         }

      }
   }

   private String buildFileNamePrefix(Date date) {
      return (new StringBuffer()).append(this.mBaseFilenamePrefix).append('_').append(this.FILENAME_TIMESTAMP_FORMAT.format(date)).toString();
   }

   /**
    * Keeps the timestamp prefix for the next file, because findUnusedTimestamp does nothing while
    * mFilenamePrefix is set; only the index moves on.
    */
   private synchronized void rollOver() throws IOException {
      File currentFile = this.getFile();
      File dir = currentFile.getParentFile();
      this.closeAsync();
      if(this.isCompressOnRollover()) {
         this.internalLogDebug((new StringBuffer()).append("Compressing old backup: ").append(currentFile).toString());
         FileUtil.compress(currentFile);
      }

      // Example: closing index 52 with a rollover count of 50 gives 2, which meets the default
      // minimum, so backup 002 is deleted and the next file is 053; closing index 51 gives 1,
      // below 2, so nothing is deleted.
      int fileIndex = this.mFileIndex - this.getMaxRolloverCount();
      ++this.mFileIndex;
      if(fileIndex >= this.getMinRolloverIndex()) {
         // Tries the plain name first and then the .gz name, because an earlier backup may have
         // been compressed.
         File oldestFile = FileUtil.makeFilename(dir, this.mFilenamePrefix, this.mFilenameSuffix, fileIndex, false);
         if(!oldestFile.exists()) {
            this.internalLogDebug((new StringBuffer()).append("Old back up does not exist: ").append(oldestFile).toString());
            oldestFile = FileUtil.makeFilename(dir, this.mFilenamePrefix, this.mFilenameSuffix, fileIndex, true);
         }

         if(oldestFile.exists()) {
            this.internalLogDebug((new StringBuffer()).append("Deleting oldest backup: ").append(oldestFile).toString());

            try {
               CommonFileUtil.deleteFile(oldestFile);
            } catch (IOException ioe) {
               // A failed delete is only logged, and rollover still goes on to reopen.
               this.internalLogError((new StringBuffer()).append("Could not delete oldest backup  log file ").append(oldestFile).toString(), ioe);
            }
         }
      }

      this.openAsync();
   }

   /**
    * Returns every file with this base prefix in the directory, plain or gzipped, and an empty
    * array when no directory is set.
    */
   public File[] listAllFiles() throws IOException {
      File dir = this.getDirectoryAsFile();
      File[] files = new File[0];
      if(dir != null) {
         files = dir.listFiles(new FilenameFilter() {
            final String mCompressExtension = (new StringBuffer()).append(FileLogTarget.this.mFilenameSuffix).append(".gz").toString();
            final String fileTemplate = FileUtil.makeFilename(new File(""), FileLogTarget.this.buildFileNamePrefix(new Date()), FileLogTarget.this.mFilenameSuffix, 0, false).getName();
            // Measures the length of a name up to the suffix on a sample built for the current
            // time and index 0; accept then takes only names whose suffix starts at exactly that
            // position, as it does for any timestamp with a three-digit index.
            final int fileNameLen = this.fileTemplate.substring(0, this.fileTemplate.lastIndexOf(FileLogTarget.this.mFilenameSuffix)).length();

            public boolean accept(File dir, String name) {
               return name.startsWith(FileLogTarget.this.mBaseFilenamePrefix) && this.fileNameLen == name.lastIndexOf(FileLogTarget.this.mFilenameSuffix) && (name.endsWith(FileLogTarget.this.mFilenameSuffix) || name.endsWith(this.mCompressExtension));
            }
         });
      }

      return files;
   }

   /**
    * Groups the listed files by the timestamp in their names; the TreeMap orders the sets oldest
    * first, so the oldest sets beyond getMaxSetCount are deleted. Example: five sets with a limit
    * of 3 delete every file of the two oldest.
    */
   private void purgeLogSets() throws IOException {
      Map logSets = new TreeMap();
      int namePrefixLen = this.mBaseFilenamePrefix.length() + 1;
      int timestampLength = this.FILENAME_TIMESTAMP_FORMAT.toPattern().length();
      File[] logFiles = this.listAllFiles();

      for(int i = 0; i < logFiles.length; ++i) {
         File logFile = logFiles[i];

         try {
            // The timestamp is read right after the base prefix and its '_'; its width is the
            // pattern text's length, 17 characters, which matches the formatted width. A name that
            // does not parse is logged and its file kept.
            Date creationDate = this.FILENAME_TIMESTAMP_FORMAT.parse(logFile.getName().substring(namePrefixLen, namePrefixLen + timestampLength));
            if(!logSets.containsKey(creationDate)) {
               logSets.put(creationDate, new ArrayList());
            }

            List logs = (List)logSets.get(creationDate);
            logs.add(logFile);
         } catch (ParseException pe) {
            this.internalLogError((new StringBuffer()).append("Unable to parse timestamp from log file named: ").append(logFile.getName()).toString(), pe);
         }
      }

      Set allSets = logSets.keySet();
      if(allSets.size() > this.getMaxSetCount()) {
         int purgeCount = allSets.size() - this.getMaxSetCount();
         Iterator setIterator = allSets.iterator();

         while(purgeCount > 0 && setIterator.hasNext()) {
            Date setDate = (Date)setIterator.next();
            List theFiles = (List)logSets.get(setDate);
            Iterator fileIterator = theFiles.iterator();

            while(fileIterator.hasNext()) {
               File file = (File)fileIterator.next();
               // Every file of the set is deleted, plain and gzipped alike.
               CommonFileUtil.deleteWithWarning(file);
            }

            --purgeCount;
         }
      }

      // Set only after a pass that throws no exception, so a purge that fails is tried again at
      // the next open.
      this.mRolloverComplete = true;
   }
}
