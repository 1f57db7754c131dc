/*
 * Command-line tool that opens each PsLog file named on the command line and prints its block and
 * message totals. It then loads every block and prints that block's size, message count and
 * position. If one block fails to load, the error is printed and the tool moves on to the next
 * block. If the file fails with an IOException, the tool skips to the next argument.
 */
package com.raldaro.common.log;

import java.io.File;
import java.io.IOException;

/**
 * This class is an end-user tool for dumping user-specified
 * PsLog files to stdout.
 *
 */

public class DumpPsLog {

    public static void main(String[] args) {
        // With no arguments only the usage text is printed, because the loop below then runs zero
        // times.
        if (args.length == 0) {
            System.out.println("Usage: DumpPsLog filename.pslog [filename.pslog ...]");
            System.out.println("Dumps a debug info about filename.pslog to stdout.");
        }

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            try {
                File inFile = new File(arg);
                System.out.println("Opening " + inFile);
                PsLogFile logFile = new PsLogFile(inFile);

                System.out.println("Blocks: " + logFile.getBlockCount());
                System.out.println("Messages: " + logFile.getMessageCount());

                for (int j = 0; j < logFile.getBlockCount(); j++) {
                    System.out.println("Loading block #" + j);

                    try {
                        // A block's size, count and position are printed only after loadBlock
                        // returns without an exception.
                        logFile.loadBlock(j);

                        System.out.println("\tsize: " + logFile.getBlockSize(j));
                        System.out.println("\tmessage count: " + logFile.getBlockMessageCount(j));
                        System.out.println("\tposition: " + logFile.getBlockPosition(j));
                    } catch (Exception e) {
                        System.err.print("Could not load block #" + j + ":");
                        e.printStackTrace(System.err);
                    }
                }

                // Close is reached only when the file opened. An IOException from close itself is
                // reported in the same "Could not open" way as a failure to open.
                logFile.close();
                System.out.println("Log file closed");
            } catch (IOException e) {
                System.err.println("Could not open: " + arg);
                e.printStackTrace(System.err);
            }
        }
    }
}
