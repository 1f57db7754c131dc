/*
 * Tests rollover in FormattedFileLogTarget inside a fresh temporary directory that setUp creates
 * and tearDown removes with nuke. setUp configures a shared target with the prefix testlog, three
 * backups, a minimum rollover index of 4, a size limit of 100 and no compression. Each test opens
 * the target, logs or compares file names, and closes it.
 */
package com.raldaro.common.log;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestLogRotation extends TestCase {

   //Rollover configuration variables.
   private FormattedFileLogTarget mTarget;
   private File mTempDir;

   private static final int MAX_BACKUP = 3;
   private static final int MIN_ROLLOVER_INDEX = 4;
   private static final int ROLLOVER_EXEMPTION_COUNT = 3;
   private static final long MAX_SIZE = 100;

   //=======================================================
   // Overriden Test Methods
   
   protected void setUp() throws Exception {
      super.setUp();

      // Temp Directory
      mTempDir = new File(System.getProperty("java.io.tmpdir"), "common-unittest-logrotate" + System.currentTimeMillis());
      mTempDir.mkdirs();

      // Setup Test Targets
      DefaultLogMessageFormatter formatter = new DefaultLogMessageFormatter();
      mTarget = new FormattedFileLogTarget(LogLevel.ALL, formatter, "testlog");
      mTarget.setDirectory(mTempDir.getAbsolutePath());
      mTarget.setMaxRolloverCount(MAX_BACKUP);
      mTarget.setMinRolloverIndex(MIN_ROLLOVER_INDEX);
      mTarget.setMaxFileSize(MAX_SIZE);
      mTarget.setCompressOnRollover(false);
   }

   protected void tearDown() throws Exception {
      super.tearDown();

      nuke(mTempDir);
      mTempDir = null;
   }

   public void testLogRollover() throws IOException
   {
      mTarget.open();
      // 3 * 100 * 2 = 600 messages, far past the size limit, to force repeated rollover.
      long total_length = MAX_BACKUP * MAX_SIZE * 2;
      for (long length=0; length < total_length; length=length+1)
      {
         mTarget.log( new RawLogMessage("CAT", LogLevel.INFO, "sample message", null) );
      }
      mTarget.close();

      File[] logfiles = mTempDir.listFiles();

      // The test expects 3 + 4 = 7 files left in the directory.
      Assert.assertEquals(MAX_BACKUP+MIN_ROLLOVER_INDEX, logfiles.length);
   }

   public void testCompressingTargetsStartingTogetherOpenTwoFiles() throws IOException
   {
      FormattedFileLogTarget other = new FormattedFileLogTarget(LogLevel.ALL, new DefaultLogMessageFormatter(), "testlog");
      other.setDirectory(mTempDir.getAbsolutePath());
      other.setCompressOnRollover(true);
      mTarget.setCompressOnRollover(true);
      mTarget.open();
      other.open();
      // Two targets with the same prefix, opened back to back, must pick different files.
      Assert.assertFalse(mTarget.getFile().equals(other.getFile()));
      mTarget.close();
      other.close();
   }

   public void testRolloverPastAnUnopenableFile() throws Exception
   {
      // A limit of 1 makes the first message trigger a rollover.
      mTarget.setMaxFileSize(1);
      // The current file name must end in _001.log for the next line to name a _002.log directory.
      mTarget.openAsync();
      // A directory stands for a next file that exists but cannot be opened.
      new File(mTempDir, mTarget.getFile().getName().replaceAll("_001\\.log$", "_002.log")).mkdir();
      // Logging runs on a daemon thread joined for at most 10 seconds, so a hung rollover fails
      // the test instead of blocking it. An IOException is ignored because only the thread's end
      // and the resulting file are checked.
      Thread t = new Thread() {
         public void run() {
            try {
               mTarget.logAsync(new RawLogMessage("CAT", LogLevel.INFO, "sample message", null));
            } catch (IOException e) {
            }
         }
      };
      t.setDaemon(true);
      t.start();
      t.join(10000);
      Assert.assertFalse("rollover hangs", t.isAlive());
      // The target's current file must end up a regular file, not the directory.
      Assert.assertTrue(mTarget.getFile().isFile());
      mTarget.closeAsync();
   }

   /**
    * Deletes files, empties directories depth-first before deleting them, and ignores paths that
    * are neither; delete results are not checked.
    */
   private void nuke(File dir) throws IOException {
      if (dir.isFile()) {
         dir.delete();
      } else if (dir.isDirectory()) {
         File[] files = dir.listFiles();
         for (int i=0; i < files.length; ++i) {
            nuke (files[i]);
         }
         dir.delete();
      }
   }

}
