/*
 * Converts each pslog named on the command line into a text log beside it, writing one formatted
 * line per message plus the formatted throwable when there is one. Progress is printed every 100
 * messages. A message that cannot be read or formatted is reported and skipped, while a file that
 * cannot be opened throws and stops the remaining conversions.
 */
package com.raldaro.common.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class PslogToTextLog
{
  public static void main(String[] args)
    throws IOException, ClassNotFoundException
  {
    // With no arguments only the usage text is printed, since the loop below then has nothing to
    // do.
    if (args.length == 0) {
      System.out.println("Usage: PslogToTextLog filename.pslog [filename.pslog ...]");
      System.out.println("Creates filename.log for each filename.pslog on the commandline.");
    }
    for (int ii = 0; ii < args.length; ii++) {
      String arg = args[ii];
      File inFile = new File(arg);

      System.out.println("Opening " + inFile);
      LogFile logFile = new PsLogFile(inFile);
      // Replaces an optional trailing ".pslog" with ".log": "a/run.pslog" becomes "a/run.log", and
      // "a/run" or "a/run.txt" just gain ".log".
      File outFile = new File(inFile.getPath().replaceFirst("(\\.pslog)?$", ".log"));
      System.out.println("Writing to " + outFile);
      BufferedWriter w = new BufferedWriter(new FileWriter(outFile));
      LogMessageFormatter formatter = new DefaultLogMessageFormatter(false,
                                                                     false);
      int messageCount = logFile.getMessageCount();
      for (int jj = 0; jj < messageCount; jj++) {
        // Prints progress every 100 messages, skipping message 0.
        if (jj > 0 && (jj % 100) == 0) {
          System.out.println("Written " + jj + " messages");
        }

        try {
          LogMessage message = logFile.getMessageAt(jj);
          String formattedMessage = formatter.format(message);
          String formattedThrowable =
            formatter.formatThrowable(message);

          w.write(formattedMessage);
          w.newLine();
          // A null result means the message carries no throwable, so nothing extra is written.
          if (formattedThrowable != null) {
            w.write(formattedThrowable);
            w.newLine();
          }
        }
        catch (Exception ex) {
          System.err.print("Could not write message #" + jj + ":");
          ex.printStackTrace(System.err);
        }
      }

      w.flush();
      w.close();
      logFile.close();

      System.out.println("Wrote " + messageCount + " messages in total");
      System.out.println();
    }
  }
}
