/*
 * Turns an exception that escapes a detector into a high-priority FindBugs bug of type
 * BUG_INTERNAL. The bug carries the exception text, then its full stack trace, then the class
 * being examined, and is passed to the reporter.
 */
package com.raldaro.common.test.findbugs;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.Detector;
import edu.umd.cs.findbugs.Priorities;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import org.apache.bcel.classfile.JavaClass;

public class BugReportUtils {
   public static final String BUG_INTERNAL = "QSFT_DETECTOR_ERROR";

   public static void reportInternalError(final Detector detector, final BugReporter reporter, final Throwable error, final JavaClass testedClass) {
      // Reduces to the name-based overload via the BCEL class name.
      reportInternalError(detector, reporter, error, testedClass.getClassName());
   }

   public static void reportInternalError(final Detector detector, final BugReporter reporter, final Throwable error, final String testedClassName) {
      final BugInstance bug = new BugInstance(detector, BUG_INTERNAL, Priorities.HIGH_PRIORITY);

      bug.addString(error.toString());

      // write the stack trace with plain '\n' line separators
      final ByteArrayOutputStream os = new ByteArrayOutputStream();
      // Overriding println makes every line end in '\n' instead of the platform separator and
      // flushes each line into the byte stream, so toString below sees the whole trace.
      error.printStackTrace(new PrintWriter(os) {
         public void println() {
            print('\n');
            flush();
         }
      });
      bug.addString(os.toString());

      bug.addClass(testedClassName);
      reporter.reportBug(bug);
   }
}
