/*
 * Writes messages through a LogManager whose only active target is SERIALIZED_FILE, reads the
 * resulting .pslog with PsLogFile and converts it with PslogToTextLog, checking that levels, texts
 * and an attached exception survive both. Other tests hand-build a header with no blocks, rename a
 * target's file away from the .pslog suffix, switch off block compression after opening, and give
 * LogMessageInputStream a serialized object that is not a Throwable. setUp makes a fresh temporary
 * directory per test and tearDown empties and removes it, so each test sees only its own files.
 */
package com.raldaro.common.log;

import com.raldaro.common.config.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.List;

import junit.framework.TestCase;

/**
 * Reads back the .pslog that a configured SERIALIZED_FILE target writes, and the .log that
 * PslogToTextLog makes of it.
 */
public class TestPsLogFile extends TestCase {

   private File mTempDir;

   protected void setUp() throws Exception {
      super.setUp();
      mTempDir = new File(System.getProperty("java.io.tmpdir"), "common-unittest-pslog" + System.currentTimeMillis());
      mTempDir.mkdirs();
   }

   protected void tearDown() throws Exception {
      super.tearDown();
      File[] files = mTempDir.listFiles();
      for (int i = 0; i < files.length; ++i) {
         files[i].delete();
      }
      mTempDir.delete();
   }

   public void testWriteReadAndConvert() throws Exception {
      LogManager manager = new LogManager();
      // The console and text-file targets are OFF, so the directory holds exactly the one .pslog
      // counted below.
      manager.configure("pslogtest", new Config("log", new StringReader(
            "Target.CONSOLE.threshold = \"OFF\";\nTarget.FILE.threshold = \"OFF\";\n"
            + "Target.SERIALIZED_FILE.threshold = \"ALL\";\n"
            + "Target.SERIALIZED_FILE.directory = \"" + mTempDir.getAbsolutePath() + "\";\n"), 0L));
      // An ERROR ends a block, so the last message lands in a second block.
      LogMessage[] written = {
         new RawLogMessage("a.Cat", LogLevel.INFO, "first\nsecond line", null),
         new RawLogMessage("a.Cat", LogLevel.DEBUG2, "deep", null),
         new RawLogMessage("a.Cat", LogLevel.ERROR, "failed", new IOException("boom")),
         new RawLogMessage("a.Cat", LogLevel.WARN, "after", null)
      };
      for (int i = 0; i < written.length; ++i) {
         manager.logToAllTargets(written[i]);
      }
      // The file is read only after shutdown, once the manager has stopped writing to it.
      manager.shutdown();
      manager.setAutomaticShutdown(false);

      File[] files = mTempDir.listFiles();
      assertEquals(1, files.length);
      // Messages DebugLevel gathered earlier in this JVM are replayed first.
      int first = DebugLevel.getLogMessages().size();
      PsLogFile pslog = new PsLogFile(files[0]);
      assertEquals(first + written.length, pslog.getMessageCount());
      for (int i = 0; i < written.length; ++i) {
         LogMessage message = pslog.getMessageAt(first + i);
         assertEquals(written[i].getLevel(), message.getLevel());
         assertEquals(written[i].getMessage(), message.getMessage());
      }
      // Index first + 2 is the ERROR message, the only one given an IOException.
      assertEquals("boom", pslog.getMessageAt(first + 2).getThrowable().getMessage());
      pslog.close();

      // The converter writes its text beside the input with .pslog replaced by .log, the name the
      // parser opens next.
      PslogToTextLog.main(new String[] {files[0].getPath()});
      TextLogParser parser = new TextLogParser(new File(files[0].getPath().replaceFirst("\\.pslog", ".log")));
      parser.parse();
      List read = parser.getLogMessages();
      assertEquals(first + written.length, read.size());
      for (int i = 0; i < written.length; ++i) {
         LogMessage message = (LogMessage) read.get(first + i);
         assertEquals(written[i].getTimestamp(), message.getTimestamp());
         assertEquals(written[i].getLevel(), message.getLevel());
         assertEquals(written[i].getMessage(), message.getMessage());
      }
      assertEquals("boom", ((LogMessage) read.get(first + 2)).getThrowable().getMessage());
   }

   public void testHeaderWithoutBlocks() throws IOException {
      File file = new File(mTempDir, "empty.pslog");
      DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
      // A valid marker followed by an int and a boolean but no block: the constructor must fail
      // with IOException.
      out.writeLong(SerializedFileLogTarget.PASLOG_0003);
      out.writeInt(0);
      out.writeBoolean(true);
      out.close();
      try {
         new PsLogFile(file);
         fail("IOException expected");
      } catch (IOException expected) {
      }
   }

   public void testConvertsNameWithoutPslogSuffix() throws Exception {
      SerializedFileLogTarget target = new SerializedFileLogTarget(LogLevel.ALL, "t");
      target.setDirectory(mTempDir.getAbsolutePath());
      // The file is renamed only after closeAsync, so nothing is written to it under the new name.
      target.openAsync();
      target.logAsync(new RawLogMessage("a.Cat", LogLevel.INFO, "kept", null));
      target.closeAsync();
      File file = new File(mTempDir, "archive.dat");
      assertTrue(target.getFile().renameTo(file));
      PslogToTextLog.main(new String[] {file.getPath()});
      // With no .pslog suffix to replace, ".log" is appended to the whole name.
      assertTrue(new File(mTempDir, "archive.dat.log").length() > 0);
   }

   public void testBlocksFollowHeaderCompression() throws Exception {
      SerializedFileLogTarget target = new SerializedFileLogTarget(LogLevel.ALL, "t");
      target.setDirectory(mTempDir.getAbsolutePath());
      target.openAsync();
      // The switch comes after openAsync has written the header; reading "two" at index 1 shows
      // the later block was still written as the header announced.
      target.setCompressBlocks(false);
      // The ERROR ends the first block, so the second starts after the switch.
      target.logAsync(new RawLogMessage("a.Cat", LogLevel.ERROR, "one", null));
      target.logAsync(new RawLogMessage("a.Cat", LogLevel.INFO, "two", null));
      target.closeAsync();
      PsLogFile pslog = new PsLogFile(target.getFile());
      assertEquals("two", pslog.getMessageAt(1).getMessage());
      pslog.close();
   }

   public void testThrowableOfOtherClassRefused() throws Exception {
      ByteArrayOutputStream object = new ByteArrayOutputStream();
      ObjectOutputStream objectOut = new ObjectOutputStream(object);
      // A java.io.File is Serializable but not a Throwable, so it fills the throwable slot with an
      // object of the wrong class.
      objectOut.writeObject(new File("not-a-throwable"));
      objectOut.close();
      ByteArrayOutputStream record = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(record);
      // The record is laid out by hand: marker, a long, the INFO level as an int, four false
      // flags, then the length and bytes of the serialized object.
      out.writeByte(LogMessageOutputStream.MESSAGE_MARKER);
      out.writeLong(0L);
      out.writeInt(LogLevel.INFO.getLevel());
      for (int i = 0; i < 4; ++i) {
         out.writeBoolean(false);
      }
      out.writeInt(object.size());
      out.write(object.toByteArray());
      out.close();
      try {
         // Reading must refuse the object by its class with InvalidClassException.
         new LogMessageInputStream(new ByteArrayInputStream(record.toByteArray())).readLogMessage();
         fail("InvalidClassException expected");
      } catch (InvalidClassException expected) {
      }
   }
}
