/*
 * Checks that SunHeapDump reports heap dumps as possible only on the expected platforms and Java
 * versions, writes a non-empty file when a dump is possible, and throws IOException when the
 * target's parent is a regular file. testHeapDump records its timestamped temporary directory in
 * mTempDir, and tearDown deletes it after the test.
 */
package com.raldaro.common.util15;

import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.SysInfo;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestSunHeapDump extends TestCase
{
    /**
     * Set only when testHeapDump actually dumps, so tearDown skips deletion when the field stays
     * null.
     */
    private File mTempDir = null;

    protected void tearDown() throws Exception
    {
        super.tearDown();
        if (mTempDir != null)
        {
            CommonFileUtil.deleteDirectory(mTempDir);
        }
    }

    public void testIsPossible()
    {
        // Platform checks come before the version check, so HP-UX and AIX expect false whatever
        // the Java version.
        if (SysInfo.isHPUX())
        {
            Assert.assertFalse("No heap dumps on HP-UX", SunHeapDump.isHeapDumpPossible());
        }
        else if (SysInfo.isAIX())
        {
            Assert.assertFalse("No heap dumps on AIX", SunHeapDump.isHeapDumpPossible());
        }
        else if (SysInfo.getJavaVersionNumber() < 16)
        {
            Assert.assertFalse("No heap dumps on 1.5 or earlier VMs", SunHeapDump.isHeapDumpPossible());
        }
        else
        {
            Assert.assertTrue("Heap dumps should be available on this platform/VM", SunHeapDump.isHeapDumpPossible());
        }
    }

    public void testHeapDump() throws Exception
    {
        // only dump if possible
        if ( SunHeapDump.isHeapDumpPossible() )
        {
            // temporary directory for this run, removed in tearDown
             mTempDir = new File(System.getProperty("java.io.tmpdir"), new StringBuffer()
                            .append("common-unittest-heapdump")
                            .append(System.currentTimeMillis())
                            .toString());
             // The timestamp in the directory name keeps repeated runs from colliding with
             // leftovers in the shared temp directory.
             CommonFileUtil.mkdirsWithWarning(mTempDir);

            File heapdump = new File(mTempDir, "unittest-heapdump.hprof");

            // dump the heap into the temporary directory
            SunHeapDump.dumpHeap(heapdump.getAbsolutePath(), true);

            // Check the file was created
            Assert.assertTrue("Heap dump file should exist", heapdump.exists());
            Assert.assertTrue("Heap dump file size should be > 0", heapdump.length() > 0);
        }
    }



    /**
     * A dump path whose parent is a regular file gives an IOException.
     */
    public void testDumpUnderFile() throws Exception
    {
        // createTempFile creates a real regular file, so "x.hprof" names a path beneath a
        // non-directory, which cannot be written.
        final File file = File.createTempFile("common-unittest-heapdump", ".tmp");
        try
        {
            SunHeapDump.dumpHeap(new File(file, "x.hprof").getPath(), true);
            Assert.fail("IOException expected");
        }
        catch (IOException e)
        {
            // expected
        }
        finally
        {
            // Runs whether or not the exception arrives, so the temp file never outlives the test.
            file.delete();
        }
    }
}
