/*
 * Swing panel that shows one log file as a filterable table over a detail pane for the selected
 * message, with a filter editor and message count above the table. The table model wraps the log
 * file. Apply, reload and preference changes all flow into that model, after which the count label
 * and the table are refreshed. Export and the two searches run on their own threads. While they
 * run, the table and related controls are disabled and a ProgressMonitor is shown; a final step
 * re-enables everything and, for searches, selects the match. Hidden columns are kept in a map
 * with their former view positions so they can be shown again in place.
 */
package com.raldaro.common.log.viewer;

import com.raldaro.common.log.AnyFieldRegexpFilter;
import com.raldaro.common.log.LogFile;
import com.raldaro.common.log.LogMessage;
import com.raldaro.common.log.LogTarget;
import com.raldaro.common.test.LogTestCaseCategory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class LogFileView extends JPanel implements PreferenceChangeListener
{
   /**
    * Logger for failures that are reported only in the log, not to the user: export errors, bad
    * search patterns and unreadable rows.
    */
   private static final LogTestCaseCategory CAT = LogTestCaseCategory.getTestInstance(LogFileView.class);

   private final LogFile mLogFile;
   private final Preferences mPrefs;
   private JTable mTable;
   private LogFileTableModel mTableModel;
   private LogMessageView mMessageView;
   private FilterListView mFilterListView;
   private JLabel mMessageCount;
   /**
    * Keys are TableColumn objects removed from the view and values are Integer view positions they
    * held when hidden. An entry exists only while its column is hidden.
    */
   private Map mHiddenColumnPositions = new HashMap();
   /**
    * The last filter list passed to applyFilters; reload applies it again after
    * refreshing the file.
    */
   private List mFilters;

   /**
    * The view registers itself on the preferences before building its contents, so later changes
    * to the category-name setting reach the table model.
    */
   public LogFileView(LogFile logFile, Preferences prefs)
   {
      super(new BorderLayout());
      mLogFile = logFile;
      mPrefs = prefs;
      mPrefs.addPreferenceChangeListener(this);
      initContents();
   }
   
   private void initContents()
   {
      Box north = Box.createVerticalBox();
      north.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      north.setFocusCycleRoot(true);

      mFilterListView = new FilterListView();
      mFilterListView.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      // validate() lays the panel out again, so the north box grows or shrinks as filter rows are
      // added or removed.
      mFilterListView.addFilterListViewListener(new FilterListView.FilterListViewListener()
      {
         public void filterAdded()
         {
            validate();
         }
         public void filterRemoved()
         {
            validate();
         }
      });
      north.add(mFilterListView);
      
      Box footer = Box.createHorizontalBox();
      footer.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      mMessageCount = new JLabel("Messages: --");
      footer.add(mMessageCount);
      footer.add(Box.createHorizontalGlue());
      JButton applyFiltersButton = new JButton("Apply");
      applyFiltersButton.addActionListener(new ApplyFiltersAction());
      footer.add(applyFiltersButton);
      north.add(footer);
      
      add(north, BorderLayout.NORTH);

      mTable = new JTable();
      mTable.setDefaultRenderer(Date.class, new DateTableCellRenderer());
      mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      mTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
      JScrollPane scrollPane = new JScrollPane(mTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      mMessageView = new LogMessageView();
      JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, scrollPane, mMessageView);
      // The table side takes 60% of any extra height when the split pane is resized, and the
      // divider starts at 60% of the height.
      splitPane.setResizeWeight(0.6);
      splitPane.setDividerLocation(0.6);
      add(splitPane, BorderLayout.CENTER);
      
      mTableModel = new LogFileTableModel(mLogFile);
      // The category-name setting defaults to shortened when the preference is absent;
      // preferenceChange keeps it current afterwards.
      mTableModel.setShortenCategoryNames(mPrefs.getBoolean("shortenCategoryNames", true));
      mTable.setModel(mTableModel);
      setMessageCount(mTableModel.getRowCount());
      mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
      // The columns read here were created from the model by setModel, which happens while
      // auto-create is still on, so the model must supply at least NUM_COLUMNS columns.
      for (int i = 0; i < LogFileTableModel.NUM_COLUMNS; i++)
      {
         TableColumn col = mTable.getColumnModel().getColumn(i);
         switch (i)
         {
         case 1:
            col.setPreferredWidth(150);
            break;
         case 4:
            col.setPreferredWidth(60);
            break;
         case 7:
            col.setMinWidth(200);
            break;
         default:
            col.setPreferredWidth(40);
         }
      }
      // With auto-create off, a structure change from the model no longer rebuilds the column
      // model. Such a rebuild would drop the widths set above and would bring back the columns
      // that setColumnVisible removed.
      mTable.setAutoCreateColumnsFromModel(false);
      addComponentListener(new ComponentListener()
      {
         public void componentResized(ComponentEvent e)
         {
            resizeTableColumns();
         }
         public void componentMoved(ComponentEvent e)
         {
         }

         public void componentShown(ComponentEvent e)
         {
         }

         public void componentHidden(ComponentEvent e)
         {
         }
      });
   }

   /**
    * Gives model column 7 (Message), wherever it is shown, whatever width the viewport leaves
    * after the other visible columns. For
    * example, a viewport 800 wide with the others summing to 410 gives column 7 a width of 390.
    * TableColumn clamps the value to its minimum width, so it never drops below 200 there.
    */
   private void resizeTableColumns()
   {
      // The parent is the scroll pane's viewport, so this is the visible width rather than the
      // table's own width.
      int totalWidth = mTable.getParent().getWidth();
      int messageColumn = mTable.convertColumnIndexToView(LogFileTableModel.COLUMN_MESSAGE);
      // subtract the widths of all columns except column 7
      for (int i = 0; i < mTable.getColumnModel().getColumnCount(); i++)
      {
         if (i != messageColumn)
            totalWidth -= mTable.getColumnModel().getColumn(i).getPreferredWidth();
      }
      // give the remaining width to column 7, unless it is hidden
      if (messageColumn >= 0)
         mTable.getColumnModel().getColumn(messageColumn).setPreferredWidth(totalWidth);
   }

   public LogFile getLogFile()
   {
      return mLogFile;
   }

   /**
    * Writes every current table row, in filtered order, to the target on a background thread.
    * Cancelling the monitor stops after the current row. The target is closed on both normal and
    * failed runs. Any exception from open, log or close is logged, and the controls are restored
    * either way. Example: with 500 rows the monitor spans 0 to 499 and reaches 499 on the last
    * row.
    */
   public void export(final LogTarget target)
   {
      mFilterListView.setEnabled(false);
      mTable.setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      final ProgressMonitor monitor = new ProgressMonitor(this,
            "Exporting messages", "",
            0, mTableModel.getRowCount() - 1);
      
      Runnable export = new Runnable()
      {
         public void run()
         {
            try
            {
               target.open();
               try
               {
                  for (int i = 0; 
                       i < mTableModel.getRowCount() && !monitor.isCanceled(); 
                       i++)
                  {
                     target.log(mTableModel.getMessageAt(i));
                     monitor.setProgress(i);
                  }
               }
               finally
               {
                  target.close();
               }
            }
            catch (Exception e)
            {
               CAT.error("Export failed", e);
            }
         
            monitor.close();
            LogFileView.this.setCursor(Cursor.getDefaultCursor());
            mTable.setEnabled(true);
            mFilterListView.setEnabled(true);
         }
      };
      
      // The export runs off the event thread, so the table stays painted while a large file is
      // written.
      new Thread(export).start();
   }

   /**
    * A null or empty list clears filtering at once on the calling thread. Any other list is handed
    * to the model together with the monitor and the updateUI runnable. The list is stored first in
    * either case, so reload repeats whatever was applied last, including clearing.
    */
   public void applyFilters(final List filters)
   {
      mFilters = filters;
      if (filters != null && !filters.isEmpty())
      {
         mFilterListView.setEnabled(false);
         mTable.setEnabled(false);
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         // The range covers every message in the file, not just the current rows, because
         // filtering must visit all of them.
         final ProgressMonitor monitor = new ProgressMonitor(this,
               "Filtering messages", "",
               0, mLogFile.getMessageCount() - 1);
         // When the model runs this, it closes the monitor and tells the table the rows changed.
         // It then updates the count and gives the controls and focus back.
         Runnable updateUI = new Runnable()
         {
            public void run()
            {
               monitor.close();
               mTableModel.fireTableDataChanged();
               setMessageCount(mTableModel.getRowCount());
               mTable.setEnabled(true);
               LogFileView.this.setCursor(Cursor.getDefaultCursor());
               mFilterListView.setEnabled(true);
               mTable.requestFocusInWindow();
            }
         };
         mTableModel.applyFilters(filters, monitor, updateUI);
      }
      else
      {
         mTableModel.removeFilters();
         mTableModel.fireTableDataChanged();
         setMessageCount(mTableModel.getRowCount());
      }
   }

   /**
    * Searches forward from the row after the lead selection for the first row that the regular
    * expression matches in any field. With no selection the search starts at row 0; for example,
    * with row 4 selected it starts at row 5. It does not wrap around. Only one of the two final
    * runnables is queued: either the match path or the no-match path restores the controls.
    */
   public void findMessageContainingText(final String findText)
   {
      mTable.setEnabled(false);
      SerializedLogViewer.SEARCH_FIND_ACTION.setEnabled(false);
      SerializedLogViewer.SEARCH_FIND_NEXT_ACTION.setEnabled(false);
      SerializedLogViewer.SEARCH_FIND_TIME_PARADOX_ACTION.setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      final int startIndex;
      if (!mTable.getSelectionModel().isSelectionEmpty())
         startIndex = mTable.getSelectionModel().getLeadSelectionIndex();
      else
         startIndex = -1;
      final ProgressMonitor monitor = new ProgressMonitor(this,
            "Searching", "",
            startIndex + 1, mTableModel.getRowCount());
      new Thread(new Runnable()
      {
         public void run()
         {
            // A bad pattern is logged and leaves the filter null. The loop condition then skips
            // the scan, and the controls are restored by the no-match path.
            AnyFieldRegexpFilter filter = null;
            try
            {
               filter = new AnyFieldRegexpFilter(Pattern.compile(findText));
            }
            catch (PatternSyntaxException e)
            {
               CAT.error("Invalid search pattern " + findText, e);
            }
            for (int i = startIndex + 1;
                  filter != null && i < mTableModel.getRowCount() && !monitor.isCanceled();
                  i++)
            {
               monitor.setProgress(i);
               LogMessage msg = null;
               try
               {
                  // A row that cannot be read is logged and skipped, so one unreadable message
                  // does not end the search.
                  msg = mTableModel.getMessageAt(i);
               }
               catch (Exception e)
               {
                  CAT.error("Could not get message index " + i, e);
               }
               if (msg != null && filter.matches(msg))
               {
                  final int match = i;
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        monitor.close();
                        setCursor(Cursor.getDefaultCursor());
                        mTable.setEnabled(true);
                        SerializedLogViewer.SEARCH_FIND_ACTION.setEnabled(true);
                        SerializedLogViewer.SEARCH_FIND_NEXT_ACTION.setEnabled(true);
                        SerializedLogViewer.SEARCH_FIND_TIME_PARADOX_ACTION.setEnabled(true);
                        mTable.getSelectionModel().setSelectionInterval(match, match);
                        mTable.scrollRectToVisible(mTable.getCellRect(match, 0, true));
                        mTable.requestFocusInWindow();
                     }
                  });
                  // Returning here keeps the no-match runnable below from also running and
                  // re-enabling the controls a second time.
                  return;
               }
            }
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  monitor.close();
                  setCursor(Cursor.getDefaultCursor());
                  mTable.setEnabled(true);
                  SerializedLogViewer.SEARCH_FIND_ACTION.setEnabled(true);
                  SerializedLogViewer.SEARCH_FIND_NEXT_ACTION.setEnabled(true);
                  SerializedLogViewer.SEARCH_FIND_TIME_PARADOX_ACTION.setEnabled(true);
                  mTable.requestFocusInWindow();
               }
            });
         }
      }).start();
   }

   /**
    * Finds the next row whose timestamp is earlier than the row just before it, when both rows
    * name the same thread. Only adjacent rows are compared, so two same-thread messages with
    * another thread's message between them are not compared. For example, if row 9 is "main" at
    * 1000 and row 10 is "main" at 990, row 10 is selected.
    */
   public void findMessageContainingTimeParadox()
   {
      mTable.setEnabled(false);
      SerializedLogViewer.SEARCH_FIND_ACTION.setEnabled(false);
      SerializedLogViewer.SEARCH_FIND_NEXT_ACTION.setEnabled(false);
      SerializedLogViewer.SEARCH_FIND_TIME_PARADOX_ACTION.setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      final int startIndex;
      if (!mTable.getSelectionModel().isSelectionEmpty())
         startIndex = mTable.getSelectionModel().getLeadSelectionIndex();
      else
         startIndex = 0;
      final ProgressMonitor monitor = new ProgressMonitor(this,
            "Searching", "",
            startIndex + 1, mTableModel.getRowCount());
      new Thread(new Runnable()
      {
         public void run()
         {
            try
            {
               LogMessage prevMsg = mTableModel.getMessageAt(startIndex);
               for (int i = startIndex + 1;
                     i < mTableModel.getRowCount() && !monitor.isCanceled();
                     i++)
               {
                  monitor.setProgress(i);
                  LogMessage msg = mTableModel.getMessageAt(i);
                  if (msg.getTimestamp() < prevMsg.getTimestamp() &&
                      msg.getThreadName().equals(prevMsg.getThreadName()))
                  {
                     final int match = i;
                     SwingUtilities.invokeLater(new Runnable()
                     {
                        public void run()
                        {
                           monitor.close();
                           setCursor(Cursor.getDefaultCursor());
                           mTable.setEnabled(true);
                           SerializedLogViewer.SEARCH_FIND_ACTION.setEnabled(true);
                           SerializedLogViewer.SEARCH_FIND_NEXT_ACTION.setEnabled(true);
                           SerializedLogViewer.SEARCH_FIND_TIME_PARADOX_ACTION.setEnabled(true);
                           mTable.getSelectionModel().setSelectionInterval(match, match);
                           mTable.scrollRectToVisible(mTable.getCellRect(match, 0, true));
                        }
                     });
                     return;
                  }
                  prevMsg = msg;
               }
            }
            catch(Exception e)
            {
               CAT.error("Could not get message index " + startIndex, e);
            }
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  monitor.close();
                  setCursor(Cursor.getDefaultCursor());
                  mTable.setEnabled(true);
                  SerializedLogViewer.SEARCH_FIND_ACTION.setEnabled(true);
                  SerializedLogViewer.SEARCH_FIND_TIME_PARADOX_ACTION.setEnabled(true);
                  SerializedLogViewer.SEARCH_FIND_NEXT_ACTION.setEnabled(true);
               }
            });
         }
      }).start();
   }

   /**
    * Matching is by the model's column name against each shown column's identifier. It therefore
    * depends on the identifiers the table gave the columns equalling those names.
    */
   public boolean isColumnVisible(int column)
   {
      TableColumnModel columnModel = mTable.getColumnModel();
      String columnName = mTableModel.getColumnName(column);
      for (int i = 0; i < columnModel.getColumnCount(); i++)
      {
         TableColumn tableColumn = columnModel.getColumn(i);
         if (columnName.equals(tableColumn.getIdentifier()))
            return true;
      }
      return false;
   }

   /**
    * Showing a column that is already shown, or hiding one that is already hidden, finds no match
    * and does nothing.
    */
   public void setColumnVisible(int column, boolean visible)
   {
      TableColumnModel columnModel = mTable.getColumnModel();
      String columnName = mTableModel.getColumnName(column);
      if (visible)
      {
         for (Iterator it = mHiddenColumnPositions.keySet().iterator(); it.hasNext();)
         {
            TableColumn tableColumn = (TableColumn) it.next();
            if (columnName.equals(tableColumn.getIdentifier()))
            {
               int position = ((Number) mHiddenColumnPositions.get(tableColumn)).intValue();
               columnModel.addColumn(tableColumn);
               // addColumn always appends, so the column is then moved from the last index back to
               // its recorded position. Example: a column hidden from position 2 out of 8 is
               // appended at index 7 and moved to 2.
               columnModel.moveColumn(columnModel.getColumnCount() - 1, position);
               it.remove();
               break;
            }
         }
      }
      else
      {
         for (int i = 0; i < columnModel.getColumnCount(); i++)
         {
            TableColumn tableColumn = columnModel.getColumn(i);
            if (columnName.equals(tableColumn.getIdentifier()))
            {
               columnModel.removeColumn(tableColumn);
               // The position recorded is the view index at the moment of hiding. Columns hidden
               // or moved later can change what that index refers to.
               mHiddenColumnPositions.put(tableColumn, new Integer(i));
               break;
            }
         }
      }
   }

   /**
    * The lead row index is taken before the refresh and set again afterwards, so the same row
    * number stays selected even if the rows under it changed.
    */
   public void reload() throws IOException
   {
      ListSelectionModel selectionModel = mTable.getSelectionModel();
      int index = selectionModel.getLeadSelectionIndex();
      mLogFile.refresh();
      applyFilters(mFilters);
      selectionModel.setSelectionInterval(index, index);
      mTable.requestFocusInWindow();
   }

   public void preferenceChange(PreferenceChangeEvent evt)
   {
      if (evt.getKey().equals("shortenCategoryNames"))
      {
         // Boolean.valueOf gives false for a null or non-"true" value, so removing the key turns
         // shortening off.
         mTableModel.setShortenCategoryNames(Boolean.valueOf(evt.getNewValue()));
      }
   }

   /**
    * The long parameter accepts both the table's int row count and longer message counts.
    */
   private void setMessageCount(long count)
   {
      mMessageCount.setText("Messages: " + count);
   }


   private class ApplyFiltersAction implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         try
         {
            // If the filter editor cannot build its filters, the exception is shown in a dialog
            // and the previously applied filters stay in place.
            applyFilters(mFilterListView.createFilters());
         }
         catch (Exception ex)
         {
            JOptionPane.showMessageDialog(LogFileView.this,
                  "Could not apply filters: " + ex.getMessage(),
                  "Apply Filters",
                  JOptionPane.ERROR_MESSAGE);
         }
      }
   }

   private class TableSelectionListener implements ListSelectionListener
   {
      public void valueChanged(ListSelectionEvent e)
      {
         // Events fired while the selection is still being adjusted are ignored, so the detail
         // pane updates once, when the adjustment finishes.
         if (e.getValueIsAdjusting())
            return;

         ListSelectionModel lsm = (ListSelectionModel) e.getSource();
         if (lsm.isSelectionEmpty())
            mMessageView.clear();
         else
         {
            // The table allows only single selection, so the minimum index is the one selected
            // row.
            int index = lsm.getMinSelectionIndex();
            try
            {
               LogMessage message = mTableModel.getMessageAt(index);
               mMessageView.showMessage(message);
            }
            catch (Exception e1)
            {
               // When the row cannot be read, the detail pane keeps showing whatever message it
               // held before.
               CAT.error("Could not get message index " + index, e1);
            }
         }
      }
   }

   /**
    * Renders Date cells with milliseconds, since log entries can fall within the same second.
    * Values that are not dates, including null, are passed through unchanged.
    */
   private static class DateTableCellRenderer extends DefaultTableCellRenderer
   {
      private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

      protected void setValue(Object value)
      {
         if (value instanceof Date)
            super.setValue(mDateFormat.format((Date) value));
         else
            super.setValue(value);
      }
   }
}
