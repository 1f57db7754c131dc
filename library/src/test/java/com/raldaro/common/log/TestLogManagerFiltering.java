/*
 * Checks that LogManager hands a target the message a filter returns in place of the original. The
 * constructor builds one INFO message whose text contains NAUGHTY_WORD. Each test makes its own
 * manager and TestFilterTarget, logs, and then reads the target's found flag. PasswordFilter
 * records each call and swaps in a copy with new text when the word is present. The last test logs
 * before any filter or target exists, so it depends on the manager replaying that message through
 * filters added later.
 */
package com.raldaro.common.log;

import com.raldaro.common.config.InvalidConfigException;

import java.io.IOException;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestLogManagerFiltering extends TestCase
{
   private static final String NAUGHTY_WORD = "password";
   
   private final LogMessage mMessage;
   
   public TestLogManagerFiltering() 
   {
      super();
      // The word sits at the end of the text, so both the filter's and the target's indexOf
      // searches find it; the throwable is null.
      mMessage = new RawLogMessage("TestStartupBuffer", LogLevel.INFO, "This text contains a " + NAUGHTY_WORD, null);
   }
   
   /**
    * Tests that a message logged without a filter reaches the target
    * unchanged.
    * @throws InvalidConfigException 
    */
   public void testLogWithNoFilter() throws InvalidConfigException
   {
      LogManager mManager = new LogManager();
      TestFilterTarget mTarget = new TestFilterTarget(this);
      mManager.configure(null, null, mTarget);

      mManager.logToAllTargets(mMessage);
      
      // found stays false if the target was never called, so this also fails when the message does
      // not arrive.
      Assert.assertEquals("Password should be in the unfiltered message", true, mTarget.found);
   }
   
   /**
    * Tests that an added filter is called and its replacement message
    * is what reaches the target.
    * @throws InvalidConfigException 
    */
   public void testLogWithFilter() throws InvalidConfigException
   {
      LogManager mManager = new LogManager();
      TestFilterTarget mTarget = new TestFilterTarget(this);
      mManager.configure(null, null, mTarget);
      
      PasswordFilter filter = new PasswordFilter();
      // The filter is added after configure, so filters must also apply to targets already in
      // place.
      mManager.addFilter(filter);
      mManager.logToAllTargets(mMessage);
      
      Assert.assertEquals("Filter should be called", true, filter.called);      
      // The target should receive the text "No naughty word", so found must be false.
      Assert.assertEquals("Password should not be in the filtered message", false, mTarget.found);
   }

   /**
    * Tests that a message logged before configure is replayed through the filters.
    */
   public void testStartupBufferIsFiltered()
   {
      LogManager manager = new LogManager();
      TestFilterTarget target = new TestFilterTarget(this);
      // Logged while no target or filter exists; the assertion passes only if the manager keeps
      // the message and runs it through the filter added next.
      manager.logToAllTargets(mMessage);
      manager.addFilter(new PasswordFilter());
      manager.configure(null, null, target);
      Assert.assertEquals("Password should not be in the replayed message", false, target.found);
   }

   private class PasswordFilter implements LogFilter
   {
      private boolean called;     
         
      public PasswordFilter()
      {
         this.called = false;
      }

      /**
       * With the word present, returns a new RawLogMessage that copies every field except the
       * text; otherwise returns null, a path these tests never reach because their one message
       * contains the word.
       */
      public LogMessage filterMessage(LogMessage message)
      {
         // Set before the search so that any call counts, matching or not.
         called = true;
         String msg = message.getMessage();
         if ( msg.indexOf(NAUGHTY_WORD) != -1 )
         {
            msg = "No naughty word";
            message = new RawLogMessage(message.getTimestamp(), message.getCategory(),
                  message.getThreadName(), message.getLevel(), 
                  msg, message.getThrowable(), message.getSource());
            
            return message;
         }
         return null;
      }   
   }
   
   //==================================
   // helper class 
   private static class TestFilterTarget extends LogTarget
   {
      private boolean found;
      private final TestLogManagerFiltering outer;
      
      public TestFilterTarget(TestLogManagerFiltering test)
      {
         super(LogLevel.ALL);
         outer = test;
         found = false;
      }
      
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#getName()
       */
      public String getName()
      {
         return "TestFilterTarget";
      }
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#open()
       */
      public void open() throws IOException
      {
         // Do nothing
     }
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#close(long)
       */
      public void close(long timeout) throws IOException
      {
         // Do nothing
     }
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#logImpl(com.raldaro.common.log.LogMessage)
       */
      protected void logImpl(LogMessage message)
      {
         // Overwritten on each call, so found reflects only the latest message received.
         if ( message.getMessage().indexOf(
             NAUGHTY_WORD) == -1)
            found=false;
         else
            found=true;
      }
   }
}
