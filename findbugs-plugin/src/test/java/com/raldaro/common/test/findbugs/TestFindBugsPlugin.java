package com.raldaro.common.test.findbugs;

import java.io.File;
import java.io.InputStream;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Runs SpotBugs with the plug-in over the sample jars, as the README command does, and checks the
 * bug types it reports.
 */
public class TestFindBugsPlugin extends TestCase {
    private static final String[] FLAWS = { "QSFT_MAIN_METHOD", "QSFT_BAD_CAT", "QSFT_FORBIDDEN_DECLARATION",
        "QSFT_FORBIDDEN_REFERENCE", "QSFT_FORBIDDEN_CLASS_REFERENCE", "QSFT_HASH_EQUALS",
        "QSFT_LF_LOGGING_CODE_FLAW", "QSFT_UL_UNUSED_LOG_MESSAGE" };

    public void testFlawedSamples() throws Exception {
        String xml = runSpotBugs("samples");
        for (int i = 0; i < FLAWS.length; i++) {
            Assert.assertTrue(FLAWS[i], xml.indexOf("type=\"" + FLAWS[i] + "\"") != -1);
        }
        Assert.assertEquals(-1, xml.indexOf(BugReportUtils.BUG_INTERNAL));
    }

    public void testCleanSample() throws Exception {
        Assert.assertEquals(-1, runSpotBugs("clean").indexOf("<BugInstance"));
    }

    public void testCleanSampleAnalysedWithoutErrors() throws Exception {
        // CleanSample's string concatenation puts an invokedynamic entry in its constant pool.
        Assert.assertTrue(runSpotBugs("clean").indexOf("<Errors errors=\"0\"") != -1);
    }

    /**
     * Returns the XML report of SpotBugs run in its own JVM over the jar of the given classifier.
     */
    private static String runSpotBugs(String classifier) throws Exception {
        String pluginJar = System.getProperty("findbugs.plugin.jar");
        String lib = System.getProperty("spotbugs.lib");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dunittest.config.dir=" + System.getProperty("findbugs.config.dir"),
            "-cp", lib + File.separator + "*" + File.pathSeparator + pluginJar,
            "edu.umd.cs.findbugs.FindBugs2", "-xml", "-pluginList", pluginJar,
            "-auxclasspath", System.getProperty("library.jar"),
            pluginJar.replaceFirst("\\.jar$", "-" + classifier + ".jar"))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        InputStream in = p.getInputStream();
        String xml = new String(in.readAllBytes(), "UTF-8");
        Assert.assertEquals(0, p.waitFor());
        return xml;
    }
}
