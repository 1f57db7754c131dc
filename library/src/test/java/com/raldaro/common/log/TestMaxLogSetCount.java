/*
 * Tests how FormattedFileLogTarget limits the number of log sets kept in its directory. setUp
 * fills a fresh temporary directory with 15 empty files of three each: three sets use the
 * Unit_Tests prefix, one of them with .log.gz names, and two sets use the Unit and Agent prefixes.
 * Each test builds the target through initTargetFile with the Unit_Tests prefix and a max set
 * count of 2. It then opens the target, may log, closes it, and compares the directory's file
 * count with a total derived from the constants. tearDown deletes the directory with nuke.
 */
package com.raldaro.common.log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestMaxLogSetCount extends TestCase {

   //Rollover configuration variables.
   private File mTempDir;
   private FormattedFileLogTarget mTarget;

   private static final int MAX_ROLLOVER            = 3;
   private static final int MIN_ROLLOVER_INDEX      = 2;
   private static final int ROLLOVER_EXEMPTION_COUNT= 1; // the current file;
   private static final long MAX_SIZE               = 1024;
   private static final int MAX_SET                 = 2;
   private static final String FILENAME_PREFIX      = "Unit_Tests";
   private static final String FILENAME_PREFIX_A    = "Unit";
   private static final String FILENAME_PREFIX_B    = "Agent";
   private static final String FILENAME_EXT         = ".log";
   /**
    * Every prepared set has this many files, 3.
    */
   private static final int LOG_FILES_PER_SET       = MAX_ROLLOVER;
   private static final int CURRENT_LOG             = ROLLOVER_EXEMPTION_COUNT;
   private static final List LOG_HISTORY_SET_A = Arrays.asList(
         new String[] {
         "Unit_Tests_2006-11-02_012536_001.log",
         "Unit_Tests_2006-11-02_012536_002.log.gz",
         "Unit_Tests_2006-11-02_012536_003.log.gz" });
   private static final List LOG_HISTORY_SET_B = Arrays.asList(
         new String[] {
         "Unit_Tests_2007-01-02_104422_001.log",
         "Unit_Tests_2007-01-02_104422_002.log",
         "Unit_Tests_2007-01-02_104422_003.log" });
   private static final List LOG_HISTORY_SET_C = Arrays.asList(
         new String[] {
         "Unit_Tests_2007-10-02_120430_001.log",
         "Unit_Tests_2007-10-02_120430_002.log",
         "Unit_Tests_2007-10-02_120430_003.log" });
   private static final List LOG_HISTORY_SET_OTHER_A = Arrays.asList(
         new String[] {
         "Unit_2007-08-15_110430_011.log",
         "Unit_2007-08-15_110430_012.log",
         "Unit_2007-08-15_110430_013.log" });
   private static final List LOG_HISTORY_SET_OTHER_B = Arrays.asList(
         new String[] {
         "Agent_2007-08-15_110430_011.log",
         "Agent_2007-08-15_110430_012.log",
         "Agent_2007-08-15_110430_013.log" });
   /**
    * LOG_HISTORY nests three levels (group, set, file name), which setUp walks with three
    * iterators.
    */
   private static final List LOG_HISTORY_SET = Arrays.asList(
         new List[] { LOG_HISTORY_SET_A, LOG_HISTORY_SET_B, LOG_HISTORY_SET_C} );
   private static final List LOG_HISTORY_SET_OTHER = Arrays.asList(
         new List[] { LOG_HISTORY_SET_OTHER_A, LOG_HISTORY_SET_OTHER_B} );
   private static final List LOG_HISTORY = Arrays.asList(
         new List[] { LOG_HISTORY_SET, LOG_HISTORY_SET_OTHER });
   /**
    * 3 + 3 + 3 + 3 + 3 = 15 prepared files.
    */
   private static final int TOTAL_FILES =
            LOG_HISTORY_SET_A.size()
            + LOG_HISTORY_SET_B.size()
            + LOG_HISTORY_SET_C.size()
            + LOG_HISTORY_SET_OTHER_A.size()
            + LOG_HISTORY_SET_OTHER_B.size();

   /**
    * Counts all five sets, other prefixes included: (3 + 2 - 2) * 3 + 1 = 10 files expected after
    * an open and close.
    */
   private static final int EXPECTED_RETAINED_LOGSETS =
         (LOG_HISTORY_SET.size() +
         LOG_HISTORY_SET_OTHER.size()
            - MAX_SET) * LOG_FILES_PER_SET
            + CURRENT_LOG;

   //=======================================================
   // Overriden Test Methods

   protected void setUp() throws Exception {
      super.setUp();

      // Temp Directory
      mTempDir = new File(System.getProperty("java.io.tmpdir"),
            "common-unittest-maxlogsetcount" + System.currentTimeMillis());
      mTempDir.mkdirs();

      // Prepare the temporary log files.
      for (Iterator k=LOG_HISTORY.iterator(); k.hasNext(); /**/)
      {
         for (Iterator j=((List)k.next()).iterator(); j.hasNext(); /**/)
         {
            List logs = (List)j.next();
            // Guards the three-per-set layout that the expected counts are built on.
            Assert.assertEquals(LOG_FILES_PER_SET, logs.size());
            for (Iterator i=logs.iterator(); i.hasNext(); /**/)
            {
               File f = new File(mTempDir, (String)i.next());
               // Creates empty files; the count check below confirms that all 15 exist.
               f.createNewFile();
            }
         }
      }

      // Confirm the file creation.
      File[] tempFiles = mTempDir.listFiles();
      Assert.assertEquals(TOTAL_FILES, tempFiles.length);
   }

   protected void tearDown() throws Exception {
      super.tearDown();

      nuke(mTempDir);
      mTempDir = null;
   }

   public void testMaxSetCountOpenClose() throws IOException
   {
      // Built on first use here; testMaxSetCountAtZero then overrides the set count before open.
      if (mTarget == null) initTargetFile();

      mTarget.open();
      mTarget.close();

      File[] allFiles = mTempDir.listFiles();
      Assert.assertEquals(
            EXPECTED_RETAINED_LOGSETS,
            allFiles.length);
   }

   public void testMaxSetCountRollover() throws IOException
   {
      if (mTarget == null) initTargetFile();
      mTarget.open();

      // (3 + 1) * 1024 = 4096 messages to push the new set through rollover.
      long total_length = (MAX_ROLLOVER + 1) * MAX_SIZE;
      for (long length=0; length < total_length; length=length+1)
      {
         mTarget.log( new RawLogMessage("CAT", LogLevel.INFO, "sample message", null) );
      }
      mTarget.close();

      File[] allFiles = mTempDir.listFiles();
      // Expects 10 + 3 + 1 = 14 files.
      Assert.assertEquals(
            EXPECTED_RETAINED_LOGSETS
               + LOG_FILES_PER_SET // for new set
               + CURRENT_LOG, // for current log
            allFiles.length);
   }

   public void testMaxSetCountAtZero() throws IOException
   {
      if (mTarget == null) initTargetFile();
      // With -1, the test expects every prepared file to remain.
      mTarget.setMaxSetCount(-1);
      mTarget.open();
      mTarget.close();

      File[] allFiles = mTempDir.listFiles();
      // 15 + 1 = 16: all prepared files plus one.
      Assert.assertEquals(
            TOTAL_FILES + CURRENT_LOG,
            allFiles.length);
   }

   //==================================
   // HELPER METHODS
   private void initTargetFile()
   {
      DefaultLogMessageFormatter formatter = new DefaultLogMessageFormatter();
      mTarget = new FormattedFileLogTarget(LogLevel.ALL, formatter, FILENAME_PREFIX);
      mTarget.setDirectory(mTempDir.getAbsolutePath());
      mTarget.setMaxRolloverCount(MAX_ROLLOVER);
      mTarget.setMinRolloverIndex(MIN_ROLLOVER_INDEX);
      mTarget.setMaxFileSize(MAX_SIZE);
      mTarget.setCompressOnRollover(false);
      // A set count of 2 is the value that EXPECTED_RETAINED_LOGSETS subtracts.
      mTarget.setMaxSetCount(MAX_SET);
   }

   /**
    * Deletes files and empties directories depth-first before removing them, the same way as in
    * the rollover test.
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
