package com.raldaro.common.log;

import com.raldaro.common.config.Config;
import com.raldaro.common.config.InvalidConfigException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestLogManagerRegExFiltering extends TestCase {

   /**
    * Tests that a missing configuration value in a key (RegExLogFilter) works.
    * 
    * @throws Exception
    */
   public void testLoadNoValue() throws Exception {
      // The config has no RegExLogFilter key; the test passes if construction does not throw.
      Config c = parse("Missing config", "name=\"value\";");
      new LogRegExpFilter(new LogConfig(Collections.EMPTY_MAP, c));
   }

   /**
    * Test loading an empty map
    *
    * @throws Exception
    */
   public void testLoadEmptyMap() throws Exception {
      Config c = parse("Empty config", "RegExLogFilter = {};");
      // Uses the constructor that takes a Config directly, unlike the other tests.
      new LogRegExpFilter(c);
   }

   /**
    * Test loading a map with empty key value pair
    *
    * @throws Exception
    */
   public void testLoadMapWithEmptyKeys() throws Exception {
      // An empty pattern mapped to an empty replacement must also load without throwing.
      Config c = parse("Empty config", "RegExLogFilter = {\"\" : \"\"};");
      new LogRegExpFilter(new LogConfig(Collections.EMPTY_MAP, c));
   }

   /**
    * Tests that a configured regular expression filter masks a
    * password in the logged message.
    * @throws Exception
    */
   public void testRegExPasswords() throws Exception {

      // After Java unescaping, the config text holds \\s and \\S, and the map's trailing comma is
      // accepted. The test message is "This text contains a password: Password = s3cr3t". The
      // leading and trailing .* let the pattern span that whole text, with group 1 "Password". The
      // test expects "$1 = XXXX" to leave no "s3cr3t" behind.
      Config c = parse("Password RegEx Config", "RegExLogFilter = {\".*(Password)\\\\s*=\\\\s*\\\\S+.*\" : \"$1 = XXXX\",};");
      String password = "Password = s3cr3t";
      TestFilterTarget target = new TestFilterTarget(this, password);

      LogManager manager = new LogManager();
      manager.configure(null, c, target);

      LogMessage message = new RawLogMessage("TestStartupBuffer", LogLevel.INFO, "This text contains a password: " + password, null);

      manager.logToAllTargets(message);

      Assert.assertEquals("Password should not be in the filtered message", false, target.found);
   }

   private Config parse(String name, String config) throws InvalidConfigException {
      return new Config(name, new StringReader(config), 0L);
   }

   //==================================
   // helper class
   private static class TestFilterTarget extends LogTarget {
      private boolean found;
      private final TestLogManagerRegExFiltering outer;
      private String searchFor;

      public TestFilterTarget(TestLogManagerRegExFiltering test, String toBeSeachedFor) {
         super(LogLevel.ALL);
         outer = test;
         found = false;
         this.searchFor = toBeSeachedFor;
      }

      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#getName()
       */
      public String getName() {
         return "TestFilterTarget";
      }
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#open()
       */
      public void open() throws IOException {
         // Do nothing
     }
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#close(long)
       */
      public void close(long timeout) throws IOException {
         // Do nothing
     }
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#logImpl(com.raldaro.common.log.LogMessage)
       */
      protected void logImpl(LogMessage message) {
         // found is true only if the last message delivered still contains searchFor verbatim.
         if (message.getMessage().indexOf(this.searchFor) == - 1)
            found = false;
         else
            found = true;
      }
   }
}
