/*
 * Command-line tool that opens one pslog and, every ten seconds, decodes each message added since
 * the previous pass. After each pass it prints how many new messages decoded, the total and
 * whether the last block failed to decode, then calls refresh. It exits on bad arguments, a failed
 * open, a failed refresh or an interrupt.
 */
package com.raldaro.common.log;

import java.io.File;
import java.io.IOException;

public class PsLogMonitor
{
  public static void main(String[] args)
  {
    if (args.length != 1) {
      System.out.println("Usage: PsLogMonitor filename.pslog");
      System.out.println("Continuously monitors a pslog for new messages.");
      return;
    }

    File file = new File(args[0]);
    PsLogFile logFile;
    try { logFile = new PsLogFile(file); }
    catch (IOException ex) {
      System.err.println("Could not open " + file + ": " + ex.getMessage());
      return;
    }

    int oldCount = logFile.getMessageCount();
    while (true) {
      // The decoded message is discarded; the call only checks that it can be read, and a failure
      // is printed while the loop moves on.
      for (int ii = oldCount; ii < logFile.getMessageCount(); ii++) {
        try { logFile.getMessageAt(ii); }
        catch (Exception ex) {
          System.err.println("Could not get new message #" + ii);
          ex.printStackTrace(System.err);
        }
      }
      if (oldCount < logFile.getMessageCount()) {
        System.out.println("Verified " +
                           (logFile.getMessageCount() - oldCount) +
                           " messages.");
      }
      System.out.println("Total messages: " + logFile.getMessageCount());
      System.out.println("Last block corrupted: " + logFile.isLastBlockCorrupt());

      try { Thread.sleep(10000); }
      catch (InterruptedException ignored) { return; }

      try {
        // Captured before refresh so that the next pass starts at the first message the refresh
        // adds.
        oldCount = logFile.getMessageCount();
        logFile.refresh();
      }
      catch (IOException ex) {
        System.err.println("Could not refresh " + file + ": " +
                           ex.getMessage());
        return;
      }
    }
  }
}
