/*
 * Checks how ProcessMessage turns a ProcessNativeImpl into the text payload of a Message. Each
 * test builds a process through buildProcess, encodes it with type 7, and compares the message
 * type and the whole data string against an expected string built by hand. The payload has one
 * field per line: name, id, executable, absolute working directory, the argument count followed by
 * each argument, then the environment count followed by each entry. The third test shows that
 * newlines inside arguments or environment entries are written as a backslash and an n, so only
 * the field separators are real line breaks.
 */
package com.raldaro.common.launcher.runner;

import com.raldaro.common.launcher.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestProcessMessage extends TestCase {
    /**
     * Resolved once to an absolute path, so the expected directory line matches what the encoder
     * writes for the directory passed to setDir.
     */
    private static final File sDir = new File(".").getAbsoluteFile();
    public void testEncodeNoEnv() throws Exception {
        List args = new ArrayList(1);
        args.add("first arg");
        ProcessNativeImpl p = buildProcess("The Process Name", args, Collections.emptyList());
        ProcessMessage encoder = new ProcessMessage(p, 7);
        Message result = encoder.encodeMessage();
        Assert.assertEquals("Encoded message type must match provided", 7, result.getType());
        StringBuffer expected = new StringBuffer();
        expected.append(p.getName()).append("\n");
        expected.append(p.getId().toString()).append("\n");
        expected.append(p.getExecutable()).append("\n");
        expected.append(sDir.getAbsolutePath()).append("\n");
        expected.append("1").append("\n");
        expected.append("first arg").append("\n");
        // With an empty environment list only the count line "0" is written and no entries follow,
        // so the payload ends right after it.
        expected.append("0").append("\n");
        String actual = result.getDataAsString();
        Assert.assertEquals("Encoded message must match expected format", expected.toString(), actual);
    }

    public void testEncodeWithEnv() throws Exception {
        List args = new ArrayList(2);
        args.add("first arg");
        args.add("second arg");
        List env = new ArrayList(2);
        env.add("name1=value1");
        env.add("name2=value2");
        ProcessNativeImpl p = buildProcess("The Next Process Name", args, env);
        ProcessMessage encoder = new ProcessMessage(p, 7);
        Message result = encoder.encodeMessage();
        Assert.assertEquals("Encoded message type must match provided", 7, result.getType());
        StringBuffer expected = new StringBuffer();
        expected.append(p.getName()).append("\n");
        expected.append(p.getId().toString()).append("\n");
        expected.append(p.getExecutable()).append("\n");
        expected.append(sDir.getAbsolutePath()).append("\n");
        expected.append("2").append("\n");
        expected.append("first arg").append("\n");
        expected.append("second arg").append("\n");
        // Each count comes before its block: here 2 arguments, then 2 environment entries, which
        // gives ten lines in all.
        expected.append("2").append("\n");
        expected.append("name1=value1").append("\n");
        expected.append("name2=value2").append("\n");
        String actual = result.getDataAsString();
        Assert.assertEquals("Encoded message must match expected format", expected.toString(), actual);
    }

    public void testEncodeNewLines() throws Exception {
        List args = new ArrayList(2);
        args.add("first\narg");
        args.add("second arg");
        List env = new ArrayList(2);
        env.add("name1=value1a\nvalue2a");
        env.add("name2=\n");
        ProcessNativeImpl p = buildProcess("The Next Process Name", args, env);
        ProcessMessage encoder = new ProcessMessage(p, 7);
        Message result = encoder.encodeMessage();
        Assert.assertEquals("Encoded message type must match provided", 7, result.getType());
        StringBuffer expected = new StringBuffer();
        expected.append(p.getName()).append("\n");
        expected.append(p.getId().toString()).append("\n");
        expected.append(p.getExecutable()).append("\n");
        expected.append(sDir.getAbsolutePath()).append("\n");
        expected.append("2").append("\n");
        // Note that for the returned data the newlines are returned as escape sequences
        expected.append("first\\narg").append("\n");
        expected.append("second arg").append("\n");
        expected.append("2").append("\n");
        expected.append("name1=value1a\\nvalue2a").append("\n");
        // An entry ending in a newline still yields one line: the embedded newline becomes the two
        // characters backslash and n, followed by the real separator.
        expected.append("name2=\\n").append("\n");
        String actual = result.getDataAsString();
        Assert.assertEquals("Encoded message must match expected format", expected.toString(), actual);
    }
    
    /**
     * Sets the directory, arguments and environment that the encoder reads; the executable is the
     * same for every test.
     */
    private ProcessNativeImpl buildProcess(String name, List args, List env) throws Exception {
        ProcessNativeImpl p = new ProcessNativeImpl(name, "an_executable", false, false);
        p.setDir(sDir);
        p.setArgs(args);
        p.setEnv(env);
        return p;
    }
}
