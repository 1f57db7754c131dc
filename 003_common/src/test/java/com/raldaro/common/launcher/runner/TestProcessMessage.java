package com.raldaro.common.launcher.runner;

import com.raldaro.common.launcher.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Checks the line-based layout ProcessMessage produces: name, id, executable, directory, argument
 * count and arguments, then environment count and entries, each ending in "\n".
 */
public class TestProcessMessage extends TestCase {
    // Common fields that we don't want to keep re-creating
    private static final File sDir = new File(".").getAbsoluteFile();

    /** encodeMessage should encode the message in the correct format */
    public void testEncodeNoEnv() throws Exception {
        List args = new ArrayList(1);
        args.add("first arg");

        // An empty environment still writes its count, so the payload ends with a "0" line rather
        // than stopping after the arguments.
        ProcessNativeImpl p = buildProcess("The Process Name", args, Collections.emptyList());

        // Encode it
        ProcessMessage encoder = new ProcessMessage(p, 7);
        // The type passed to the constructor, 7 here, is copied into the message type unchanged.
        Message result = encoder.encodeMessage();

        // Assert that the correct metadata is populated
        Assert.assertEquals("Encoded message type must match provided", 7, result.getType());

        // Assert that the encoded message is what we expected
        String expected = new StringBuffer()
                .append(p.getName()).append("\n")
                .append(p.getId().toString()).append("\n")
                .append(p.getExecutable()).append("\n")
                .append(sDir.getAbsolutePath()).append("\n")
                .append("1").append("\n")
                .append("first arg").append("\n")
                .append("0").append("\n")
                .toString();
        // The whole payload is compared as one string, so any change to field order or separators
        // in the encoder breaks these tests.
        String actual = result.getDataAsString();
        Assert.assertEquals("Encoded message must match expected format", expected, actual);
    }

    /** encodeMessage should encode the message in the correct format */
    public void testEncodeWithEnv() throws Exception {
        // Build the process
        List args = new ArrayList(2);
        args.add("first arg");
        args.add("second arg");
        List env = new ArrayList(2);
        env.add("name1=value1");
        env.add("name2=value2");

        ProcessNativeImpl p = buildProcess("The Next Process Name", args, env);

        // Encode it
        ProcessMessage encoder = new ProcessMessage(p, 7);
        Message result = encoder.encodeMessage();

        // Assert that the correct metadata is populated
        Assert.assertEquals("Encoded message type must match provided", 7, result.getType());

        // Assert that the encoded message is what we expected
        String expected = new StringBuffer()
                .append(p.getName()).append("\n")
                .append(p.getId().toString()).append("\n")
                .append(p.getExecutable()).append("\n")
                .append(sDir.getAbsolutePath()).append("\n")
                .append("2").append("\n")
                .append("first arg").append("\n")
                .append("second arg").append("\n")
                .append("2").append("\n")
                .append("name1=value1").append("\n")
                .append("name2=value2").append("\n")
                .toString();
        String actual = result.getDataAsString();
        Assert.assertEquals("Encoded message must match expected format", expected, actual);
    }

    /** Newlines inside args and env entries should be encoded as a literal backslash-n */
    public void testEncodeNewLines() throws Exception {
        // Build the process
        List args = new ArrayList(2);
        // Raw newlines would split one entry across lines and throw off the counts, so each is
        // expected as the two characters backslash and n.
        args.add("first\narg");
        args.add("second arg");
        List env = new ArrayList(2);
        env.add("name1=value1a\nvalue2a");
        // A trailing newline is escaped as well, so "name2=\n" encodes as "name2=\\n" on a single
        // line.
        env.add("name2=\n");

        ProcessNativeImpl p = buildProcess("The Next Process Name", args, env);

        // Encode it
        ProcessMessage encoder = new ProcessMessage(p, 7);
        Message result = encoder.encodeMessage();

        // Assert that the correct metadata is populated
        Assert.assertEquals("Encoded message type must match provided", 7, result.getType());

        // Assert that the encoded message is what we expected
        String expected = new StringBuffer()
                .append(p.getName()).append("\n")
                .append(p.getId().toString()).append("\n")
                .append(p.getExecutable()).append("\n")
                .append(sDir.getAbsolutePath()).append("\n")
                .append("2").append("\n")
                .append("first\\narg").append("\n")
                .append("second arg").append("\n")
                .append("2").append("\n")
                .append("name1=value1a\\nvalue2a").append("\n")
                .append("name2=\\n").append("\n")
                .toString();
        String actual = result.getDataAsString();
        Assert.assertEquals("Encoded message must match expected format", expected, actual);
    }

    /**
     * Build a basic (uninitialized) process object for tests
     *
     * @param name       the process name
     * @param args       the list of arguments
     * @param env        the list of environment variable assigments
     * @return the new process object
     */
    private ProcessNativeImpl buildProcess(String name, List args, List env) {
        ProcessNativeImpl p = new ProcessNativeImpl(name, "an_executable");
        // The expected strings use sDir.getAbsolutePath(), so the directory is set from the same
        // absolute File.
        p.setDir(sDir);
        p.setArgs(args);
        p.setEnv(env);

        return p;
    }

}
