/*
 * Writes messages with DefaultLogMessageFormatter to a temporary file and checks that
 * TextLogParser reads back timestamp, level, thread, source, text and exception, including a
 * message spanning two lines. A second test feeds a hand-written line whose message text itself
 * contains " - " separators.
 */
package com.raldaro.common.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import junit.framework.TestCase;

/**
 * Reads back what DefaultLogMessageFormatter writes.
 */
public class TestTextLogParser
  extends TestCase
{
  public void testReadsFormattedMessages()
    throws Exception
  {
    LogMessage[] written = {
      new RawLogMessage(1000, "a.Cat", "main", LogLevel.INFO, "first\nsecond line", null, null),
      new RawLogMessage(2000, "a.Cat", "t-1", LogLevel.DEBUG2, "deep", null, "src"),
      new RawLogMessage(3000, "a.Cat", "main", LogLevel.ERROR, "failed", new IOException("boom"), null)
    };
    File file = File.createTempFile("TestTextLogParser", ".log");
    try {
      DefaultLogMessageFormatter formatter = new DefaultLogMessageFormatter(false, false);
      FileWriter w = new FileWriter(file);
      for (int ii = 0; ii < written.length; ii++) {
        // A throwable is written as extra lines after its message, and "first\nsecond line" spills
        // onto a second line; the parser must attach both to the message above them.
        w.write(formatter.format(written[ii]) + "\n");
        if (written[ii].getThrowable() != null) {
          w.write(formatter.formatThrowable(written[ii]) + "\n");
        }
      }
      w.close();

      TextLogParser parser = new TextLogParser(file);
      parser.parse();
      List read = parser.getLogMessages();
      // Three messages in, three out: continuation and stack-trace lines must not become messages
      // of their own.
      assertEquals(written.length, read.size());
      for (int ii = 0; ii < written.length; ii++) {
        LogMessage message = (LogMessage) read.get(ii);
        assertEquals(written[ii].getTimestamp(), message.getTimestamp());
        assertEquals(written[ii].getLevel(), message.getLevel());
        assertEquals(written[ii].getThreadName(), message.getThreadName());
        assertEquals(written[ii].getSource(), message.getSource());
        assertEquals(written[ii].getMessage(), message.getMessage());
      }
      // Index 2 is the ERROR message, the only one written with an exception.
      assertEquals("boom", ((LogMessage) read.get(2)).getThrowable().getMessage());
    }
    finally {
      file.delete();
    }
  }

  public void testCategoryEndsAtFirstDash()
    throws Exception
  {
    File file = File.createTempFile("TestTextLogParser", ".log");
    try {
      FileWriter w = new FileWriter(file);
      // The category ends at the first " - ", so the later dashes stay inside the message "Order 7
      // - express - paid".
      w.write("2024-01-02 03:04:05.678 INFO [main] shop.Orders - Order 7 - express - paid\n");
      w.close();
      TextLogParser parser = new TextLogParser(file);
      parser.parse();
      LogMessage message = (LogMessage) parser.getLogMessages().get(0);
      assertEquals("shop.Orders", message.getCategory());
      assertEquals("Order 7 - express - paid", message.getMessage());
    }
    finally {
      file.delete();
    }
  }
}
