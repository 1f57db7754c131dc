/*
 * Builds a throwaway classpath directory holding loud/LogResources.properties, loads a
 * LogResourceBundle through a URLClassLoader over it, and checks that a level value naming no
 * LogLevel is read as ERROR.
 */
package com.raldaro.common.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit test for {@link LogResourceBundle}.
 */
public class TestLogResourceBundle extends TestCase
{
   /**
    * Tests that an unknown level name in the bundle gives ERROR.
    */
   public void testUnknownLevelNameGivesError() throws IOException
   {
      File dir = new File(System.getProperty("java.io.tmpdir"), "common-unittest-bundle" + System.currentTimeMillis());
      File pkg = new File(dir, "loud");
      File props = new File(pkg, "LogResources.properties");
      pkg.mkdirs();
      // deleteOnExit deletes in reverse order of registration, so the file goes first, then its
      // package directory, then the root, each empty by then.
      dir.deleteOnExit();
      pkg.deleteOnExit();
      props.deleteOnExit();
      FileWriter out = new FileWriter(props);
      out.write("Noisy.token.level=LOUD\n");
      out.close();
      // The bundle for "loud.Noisy" is found in package loud, and its keys start with "Noisy".
      LogResourceBundle bundle = LogResourceBundle.getInstance("loud.Noisy",
            new URLClassLoader(new URL[] {dir.toURI().toURL()}));
      Assert.assertEquals(LogLevel.ERROR, bundle.getLevel("Noisy", "token"));
   }
}
