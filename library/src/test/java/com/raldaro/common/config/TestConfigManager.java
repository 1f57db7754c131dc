/*
 * Tests that a ConfigManager with one FileLookupMethod over a fresh temporary directory finds
 * configs by name, builds a validating wrapper class from one, and picks one through a version
 * map. setUp writes two config files and registers the lookup before each test, and tearDown
 * deletes the files and the directory afterwards. The version map sends the key matching 2\..* to
 * "server", so "2.5" resolves to server.config while "3.0" matches no key.
 */
package com.raldaro.common.config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * ConfigManager finding configs through a FileLookupMethod: plain, wrapped and versioned.
 */
public class TestConfigManager extends TestCase
{
    private File mDir;
    private ConfigManager mManager;

    protected void setUp() throws Exception
    {
        // The millisecond timestamp in the name keeps runs started at different times from sharing
        // a directory.
        mDir = new File(System.getProperty("java.io.tmpdir"), "common-unittest-configmanager" + System.currentTimeMillis());
        mDir.mkdirs();
        write("server.config", "port=8080;\n");
        // The doubled backslash in the Java literal leaves one escaped dot in the file, so the
        // pattern matches "2." followed by anything.
        write("versions.config", "VersionToConfigMap={\"1.0\":\"old\", /2\\..*/:\"server\"};\n");
        mManager = new ConfigManager();
        mManager.addLookupMethod(new FileLookupMethod(mDir));
    }

    protected void tearDown() throws Exception
    {
        // File.delete removes only empty directories, so every file goes first; listFiles gives
        // null if the directory was never made.
        File[] files = mDir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            files[i].delete();
        }
        mDir.delete();
    }

    private void write(String name, String text) throws IOException
    {
        FileWriter writer = new FileWriter(new File(mDir, name));
        writer.write(text);
        writer.close();
    }

    public void testLookup()
    {
        // The name is lower-cased and ".config" appended.
        assertEquals(8080, mManager.getConfig("Server").getIntValue("port"));
        // The result is an instance of the given class built over the found config, so Server's
        // port check runs here.
        assertEquals(8080, ((Server)mManager.getWrappedConfig("server", Server.class)).mPort);
        assertEquals(8080, ((Server)mManager.getVersionedConfig("versions", "2.5", Server.class)).mPort);
        try
        {
            mManager.getConfig("missing");
            fail("missing config found");
        }
        catch (ConfigNotFoundException e)
        {
        }
        try
        {
            // "3.0" matches neither map key, which gives VersionedConfigNotFoundException rather
            // than a plain not-found.
            mManager.getVersionedConfig("versions", "3.0", Server.class);
            fail("unmapped version found");
        }
        catch (VersionedConfigNotFoundException e)
        {
        }
    }

    public static class Server extends AbstractConfigWrapper
    {
        final int mPort;

        public Server(Config config) throws InvalidValueException
        {
            super(config);
            // The range is declared before validate() and the port is read only afterwards, so a
            // port outside 1 to 65535 stops construction with InvalidValueException before mPort
            // is set.
            validateIntRange("port", 1, 65535);
            validate();
            mPort = config.getIntValue("port");
        }
    }
}
