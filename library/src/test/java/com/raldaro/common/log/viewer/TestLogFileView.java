/*
 * Exercises LogFileTableModel and LogFileView over an in-memory LogFile built from a list, without
 * showing a window. One test checks category shortening in the model; the other filters the view
 * down to one FATAL row, clears the filters, reloads and expects all rows back. Filtering leaves
 * the table disabled while it runs, so row counts are read on the event thread only once it is
 * enabled again.
 */
package com.raldaro.common.log.viewer;

import com.raldaro.common.log.FieldRegexpFilter;
import com.raldaro.common.log.LogFile;
import com.raldaro.common.log.LogLevel;
import com.raldaro.common.log.LogMessage;
import com.raldaro.common.log.RawLogMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * Drives the view and its table model without showing a window.
 */
public class TestLogFileView extends TestCase {

   public void testShortensLibraryCategory() {
      LogFileTableModel model = new LogFileTableModel(logFile(Collections.singletonList(
            new RawLogMessage("com.raldaro.common.log.X", LogLevel.INFO, "m", null))));
      model.setShortenCategoryNames(true);
      // The package prefix up to "common" is replaced by "[qc]", leaving "[qc].log.X".
      assertEquals("[qc].log.X", model.getValueAt(0, LogFileTableModel.COLUMN_CATEGORY));
   }

   public void testReloadKeepsClearedFilters() throws Exception {
      List messages = new ArrayList();
      for (int i = 0; i < 7; ++i) {
         // Only index 3 is FATAL, so the Level filter below should keep exactly one of the seven
         // rows.
         messages.add(new RawLogMessage("a.Cat", i == 3 ? LogLevel.FATAL : LogLevel.INFO, "m", null));
      }
      LogFileView view = new LogFileView(logFile(messages), Preferences.userRoot());
      // The table is reached through the view's second child, a split pane whose top component is
      // the table's scroll pane.
      JTable table = (JTable) ((JScrollPane) ((JSplitPane) view.getComponent(1)).getTopComponent()).getViewport().getView();
      view.applyFilters(Collections.singletonList(new FieldRegexpFilter(Pattern.compile("FATAL"), "Level")));
      assertEquals(1, rowsWhenEnabled(table));
      view.applyFilters(Collections.EMPTY_LIST);
      // Reloading after the filters were cleared must keep the empty filter list, giving back all
      // seven rows.
      view.reload();
      assertEquals(7, rowsWhenEnabled(table));
   }

   /** Waits on the event thread until a running filter has re-enabled the table. */
   private static int rowsWhenEnabled(final JTable table) throws Exception {
      // An array lets the anonymous Runnable hand back its result; -1 means the table was still
      // disabled.
      final int[] rows = {-1};
      // Up to 200 polls 50 ms apart, about 10 s; if the table never re-enables, -1 comes back and
      // the assert fails.
      for (int i = 0; i < 200 && rows[0] < 0; ++i) {
         SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
               rows[0] = table.isEnabled() ? table.getRowCount() : -1;
            }
         });
         Thread.sleep(50);
      }
      return rows[0];
   }

   /**
    * Count and lookup read the list directly, so the view sees the messages in list order.
    */
   private static LogFile logFile(final List messages) {
      return new LogFile() {
         public String getFilename() { return "test"; }
         public void refresh() {}
         public void close() {}
         public int getMessageCount() { return messages.size(); }
         public LogMessage getMessageAt(int index) { return (LogMessage) messages.get(index); }
      };
   }
}
