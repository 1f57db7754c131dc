/*
 * Checks how FormattedFileLogTarget prunes old log sets in a directory. setUp creates empty files
 * for five sets of three, three named with the target's own prefix and two with other prefixes.
 * Each test configures a target with a limit of two sets, opens and closes it, in one case logging
 * in between, then compares the directory's file count with a figure derived from the constants.
 * tearDown deletes the whole directory.
 */
package com.raldaro.common.log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

public class TestMaxLogSetCount extends TestCase
{

    private File mTempDir;
    private FormattedFileLogTarget mTarget;

    private static final int MAX_ROLLOVER = 3;
    private static final int MIN_ROLLOVER_INDEX = 2;
    private static final int ROLLOVER_EXEMPTION_COUNT = 1;
    private static final long MAX_SIZE = 1024L;
    private static final int MAX_SET = 2;

    private static final String FILENAME_PREFIX = "Unit_Tests";
    private static final String FILENAME_PREFIX_A = "Unit";
    private static final String FILENAME_PREFIX_B = "Agent";
    private static final String FILENAME_EXT = ".log";
    private static final int LOG_FILES_PER_SET = 3;
    /**
     * The one file the target's current log adds on open, counted in every expected total.
     */
    private static final int CURRENT_LOG = ROLLOVER_EXEMPTION_COUNT;

    private static final List LOG_HISTORY_SET_A =
            Arrays.asList(new String[] {
                    "Unit_Tests_2006-11-02_012536_001.log",
                    "Unit_Tests_2006-11-02_012536_002.log.gz",
                    "Unit_Tests_2006-11-02_012536_003.log.gz"
            });

    private static final List LOG_HISTORY_SET_B =
            Arrays.asList(new String[] {
                    "Unit_Tests_2007-01-02_104422_001.log",
                    "Unit_Tests_2007-01-02_104422_002.log",
                    "Unit_Tests_2007-01-02_104422_003.log"
            });

    private static final List LOG_HISTORY_SET_C =
            Arrays.asList(new String[] {
                    "Unit_Tests_2007-10-02_120430_001.log",
                    "Unit_Tests_2007-10-02_120430_002.log",
                    "Unit_Tests_2007-10-02_120430_003.log"
            });

    private static final List LOG_HISTORY_SET_OTHER_A =
            Arrays.asList(new String[] {
                    "Unit_2007-08-15_110430_011.log",
                    "Unit_2007-08-15_110430_012.log",
                    "Unit_2007-08-15_110430_013.log"
            });

    private static final List LOG_HISTORY_SET_OTHER_B =
            Arrays.asList(new String[] {
                    "Agent_2007-08-15_110430_011.log",
                    "Agent_2007-08-15_110430_012.log",
                    "Agent_2007-08-15_110430_013.log"
            });

    /**
     * Sets named with the target's prefix; LOG_HISTORY_SET_OTHER holds those with other prefixes.
     */
    private static final List LOG_HISTORY_SET =
            Arrays.asList(new List[] {
                    LOG_HISTORY_SET_A,
                    LOG_HISTORY_SET_B,
                    LOG_HISTORY_SET_C
            });

    private static final List LOG_HISTORY_SET_OTHER =
            Arrays.asList(new List[] {
                    LOG_HISTORY_SET_OTHER_A,
                    LOG_HISTORY_SET_OTHER_B
            });

    private static final List LOG_HISTORY =
            Arrays.asList(new List[] {
                    LOG_HISTORY_SET,
                    LOG_HISTORY_SET_OTHER
            });

    /**
     * Fifteen: five sets of three files each.
     */
    private static final int TOTAL_FILES =
            LOG_HISTORY_SET_A.size() + LOG_HISTORY_SET_B.size() + LOG_HISTORY_SET_C.size()
            + LOG_HISTORY_SET_OTHER_A.size() + LOG_HISTORY_SET_OTHER_B.size();


    /**
     * (3 + 2 - 2) * 3 + 1 = 10: the five sets with MAX_SET of them taken off, three files per set,
     * plus the current log.
     */
    private static final int EXPECTED_RETAINED_LOGSETS =
            ((LOG_HISTORY_SET.size()) + (LOG_HISTORY_SET_OTHER.size()) - MAX_SET) * LOG_FILES_PER_SET + CURRENT_LOG;

    protected void setUp() throws Exception
    {
        super.setUp();
        // The millisecond suffix gives each run its own directory, so files left by an earlier run
        // do not skew the counts.
        mTempDir = new File(System.getProperty("java.io.tmpdir"), "common-unittest-maxlogsetcount"
                + System.currentTimeMillis());
        mTempDir.mkdirs();
        Iterator logLists = LOG_HISTORY.iterator();
        while (logLists.hasNext()) {
            Iterator logSets = ((List)logLists.next()).iterator();
            while (logSets.hasNext()) {
                List logSet = (List)logSets.next();
                // Guards LOG_FILES_PER_SET, which every expected total multiplies by.
                assertEquals(LOG_FILES_PER_SET, logSet.size());
                Iterator logs = logSet.iterator();
                while (logs.hasNext()) {
                    File file = new File(mTempDir, (String)logs.next());
                    file.createNewFile();
                }
            }
        }
        File[] tempFiles = mTempDir.listFiles();
        // Confirms all 15 files exist before the target touches the directory.
        assertEquals(TOTAL_FILES, tempFiles.length);
    }

    protected void tearDown() throws Exception
    {
        super.tearDown();
        nuke(mTempDir);
        mTempDir = null;
    }

    public void testMaxSetCountOpenClose() throws IOException
    {
        // JUnit 3 creates a fresh test instance for each test method, so mTarget starts null here
        // and each test configures its own target.
        if (mTarget == null) {
            initTargetFile();
        }
        mTarget.open();
        mTarget.close();
        assertEquals(EXPECTED_RETAINED_LOGSETS, mTempDir.listFiles().length);
    }

    public void testMaxSetCountRollover() throws IOException
    {
        if (mTarget == null) {
            initTargetFile();
        }
        mTarget.open();
        // The loop runs 4 * MAX_SIZE = 4096 times, once per message rather than per byte.
        for (long length = 0, total_length = 4 * MAX_SIZE; length < total_length; length += 1) {
            mTarget.log(new RawLogMessage(
                    "CAT", LogLevel.INFO, "sample message", null));
        }
        mTarget.close();
        // 10 + 3 + 1 = 14: the open-close figure plus a set of three and one more current-log file
        // from the logging run.
        assertEquals(EXPECTED_RETAINED_LOGSETS + LOG_FILES_PER_SET + CURRENT_LOG, mTempDir.listFiles().length);
    }

    public void testMaxSetCountAtZero() throws IOException
    {
        if (mTarget == null) {
            initTargetFile();
        }
        // With a negative limit the expected count is all 15 files plus the current log, 16, so no
        // set is removed.
        mTarget.setMaxSetCount(-1);
        mTarget.open();
        mTarget.close();
        assertEquals(TOTAL_FILES + CURRENT_LOG, mTempDir.listFiles().length);
    }

    private void initTargetFile()
    {
        DefaultLogMessageFormatter formatter = new DefaultLogMessageFormatter();
        mTarget = new FormattedFileLogTarget(LogLevel.ALL, formatter, FILENAME_PREFIX);
        mTarget.setDirectory(mTempDir.getAbsolutePath());
        mTarget.setMaxRolloverCount(MAX_ROLLOVER);
        mTarget.setMinRolloverIndex(MIN_ROLLOVER_INDEX);
        mTarget.setMaxFileSize(MAX_SIZE);
        mTarget.setCompressOnRollover(false);
        mTarget.setMaxSetCount(MAX_SET);
    }

    /**
     * Deletes depth first because File.delete fails on a directory that still has entries.
     */
    private void nuke(File dir) throws IOException
    {
        if (dir.isFile()) {
            dir.delete();
        } else if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                nuke(files[i]);
            }
            dir.delete();
        }
    }

}
