package com.raldaro.common.log.viewer;

import com.raldaro.common.log.LogFile;
import com.raldaro.common.log.LogMessage;
import com.raldaro.common.log.LogMessageFilter;
import com.raldaro.common.test.LogTestCaseCategory;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ProgressMonitor;
import javax.swing.table.AbstractTableModel;

/**
 * A TableModel for displaying a LogFile.
 */
class LogFileTableModel extends AbstractTableModel
    {
    private static final LogTestCaseCategory CAT =
        LogTestCaseCategory.getTestInstance(LogFileTableModel.class);

    /** The column index of the message index. */
    public static final int COLUMN_MESSAGE_INDEX = 0;

    /** The column index of the timestamp. */
    public static final int COLUMN_TIMESTAMP = 1;

    /** The column index of the category. */
    public static final int COLUMN_CATEGORY = 2;

    /** The column index of the thread name. */
    public static final int COLUMN_THREAD = 3;

    /** The column index of the level. */
    public static final int COLUMN_LEVEL = 4;

    /** The column index of the source. */
    public static final int COLUMN_SOURCE = 5;

    /** The column index of the exception. */
    public static final int COLUMN_EXCEPTION = 6;

    /** The column index of the message. */
    public static final int COLUMN_MESSAGE = 7;

    /** The column names. */
    public static final String [] COLUMN_NAMES =
        {"#", "Timestamp", "Category", "Thread", "Level", "Source", "Exception", "Message"};

    /**
     * The number of columns displayed.
     */
    public static final int NUM_COLUMNS = COLUMN_NAMES.length;

    private LogFile mLogFile;

    /**
     * Null means unfiltered. Otherwise, entry r holds the underlying message index shown at row r,
     * in ascending order.
     */
    private int [] mFilteredRowIndexes;

    private boolean mShortenCategoryNames;

    /** Map from Pattern to String replacement patterns for shortening categories */
    private static final Map CATEGORY_SHORTENINGS = new HashMap();
    static
        {
        // HashMap order is arbitrary, so the first pattern that matches at the start of the
        // category wins. The two patterns here cannot match the same prefix.
        CATEGORY_SHORTENINGS.put(Pattern.compile("com\\.(sitraka|quest)\\.pas"), "[pas]");
        CATEGORY_SHORTENINGS.put(Pattern.compile("com\\.raldaro\\.common"), "[qc]");
        }

    /**
     * Create a LogFileTableModel for the specified LogFile.
     *
     * @param logFile the LogFile to display.
     */
    public LogFileTableModel(LogFile logFile)
        {
        mLogFile = logFile;
        }

    /**
     * Returns whether any filters are applied.
     * @return whether any filters are applied.
     */
    public boolean areFiltersApplied()
        {
        return (mFilteredRowIndexes != null);
        }

    /**
     * Sets whether to shorten category names in the display.
     * @param shortenCategoryNames whether to shorten category names in the display.
     */
    public void setShortenCategoryNames(boolean shortenCategoryNames)
        {
        mShortenCategoryNames = shortenCategoryNames;
        fireTableDataChanged();
        }

    /**
     * Apply the specified filters to the log file.
     *
     * @param filters the filters to apply.
     * @param monitor the progress monitor to update.
     * @param updateUI the Runnable to execute when finished applying filters;
     * this should update the UI on the EventQueue thread.
     */
    public void applyFilters(List filters, ProgressMonitor monitor, Runnable updateUI)
        {
        // With no filters, filtering is cleared at once and updateUI is not run, so the caller
        // must refresh the table itself.
        if (filters.isEmpty())
            {
            mFilteredRowIndexes = null;
            return;
            }

        FilterProgress filterProgress = new FilterProgress(monitor);
        List workers = new ArrayList();
        List threads = new ArrayList();
        int workerCount = Runtime.getRuntime().availableProcessors();
        // Rows are split evenly, and the last worker also takes the remainder. For example, 10
        // rows and 4 workers give ranges 0-1, 2-3, 4-5 and 6-9. With fewer rows than processors,
        // rowsPerWorker is 0 and the last worker takes every row.
        int rowsPerWorker = mLogFile.getMessageCount() / workerCount;

        CAT.debug("Filtering "
            + mLogFile.getMessageCount()
            + " rows using "
            + workerCount
            + " workers of "
            + rowsPerWorker
            + " rows each");

        for (int i = 0; i < workerCount; i++)
            {
            int rows = rowsPerWorker;

            if (i == workerCount - 1 && (mLogFile.getMessageCount() % workerCount) > 0)
                {
                rows += mLogFile.getMessageCount() % workerCount;
                CAT.debug("Worker #" + i + " using " + rows + " rows");
                }

            // Each worker clones the filters through cloneFilter, so the list passed in is not
            // used by the worker threads.
            FilterWorker worker = new FilterWorker(i * rowsPerWorker, rows, filters, filterProgress);
            workers.add(worker);

            Thread thread = new Thread(worker);
            threads.add(thread);
            thread.start();
            }

        // Joining happens on a separate thread, so the caller, typically the event thread, is not
        // blocked.
        new Thread(new FilterFinish(workers, threads, updateUI)).start();
        }

    public void removeFilters()
        {
        mFilteredRowIndexes = null;
        }

    public int getRowCount()
        {
        if (areFiltersApplied())
            return mFilteredRowIndexes.length;

        return mLogFile.getMessageCount();
        }

    public Class getColumnClass(int columnIndex)
        {
        switch (columnIndex)
            {
            case COLUMN_MESSAGE_INDEX:
                return Integer.class;

            case COLUMN_TIMESTAMP:
                return Date.class;

            case COLUMN_CATEGORY:
            case COLUMN_THREAD:
            case COLUMN_LEVEL:
            case COLUMN_SOURCE:
            case COLUMN_EXCEPTION:
            case COLUMN_MESSAGE:
                return String.class;

            default:
                return String.class;
            }
        }

    public int getColumnCount()
        {
        return NUM_COLUMNS;
        }

    public String getColumnName(int columnIndex)
        {
        if (columnIndex < 0 || columnIndex >= NUM_COLUMNS)
            return "Column " + columnIndex;

        else return COLUMN_NAMES[columnIndex];
        }

    /**
     * Returns the LogMessage to use for the specified row. If the LogFile is
     * filtered, then the row index will be translated using the the row index cache.
     *
     * @param index the row index.
     * @return the LogMessage.
     */
    protected LogMessage getMessageAt(int index) throws IOException, ClassNotFoundException
        {
        if (areFiltersApplied())
            return mLogFile.getMessageAt(mFilteredRowIndexes[index]);
        else return mLogFile.getMessageAt(index);
        }

    public Object getValueAt(int rowIndex, int columnIndex)
        {
        // A read failure is kept rather than thrown, so the row still renders. The Exception
        // column shows the error, and the Message column shows a placeholder.
        Exception messageEx = null;
        LogMessage message = null;
        try
            {
            message = getMessageAt(rowIndex);
            }
        catch (Exception exc)
            {
            messageEx = exc;
            }

        switch (columnIndex)
            {
            case COLUMN_MESSAGE_INDEX:
                // This is the visible row position. When filters are applied, it is not the
                // message's index in the file.
                return new Integer(rowIndex);

            case COLUMN_TIMESTAMP:
                if (message != null)
                    return new Date(message.getTimestamp());
                else return null;

            case COLUMN_CATEGORY:
                if (message != null)
                    {
                    if (mShortenCategoryNames)
                        return shortenCategory(message.getCategory());
                    else return message.getCategory();
                    }
                else return null;

            case COLUMN_THREAD:
                if (message != null)
                    return message.getThreadName();
                else return null;

            case COLUMN_LEVEL:
                if (message != null)
                    return message.getLevel();
                else return null;

            case COLUMN_SOURCE:
                if (message != null)
                    return message.getSource();
                else return null;

            case COLUMN_EXCEPTION:
                if (messageEx != null)
                    return messageEx.toString();
                else if (message != null && message.getThrowable() != null)
                    return message.getThrowable().toString();
                else return "";

            case COLUMN_MESSAGE:
                if (message != null)
                    {
                    return message.getMessage();
                    }
                else return "*** This message could not be read from the log file. The exception is in the Exception field. ***";

            default:
                return null;
            }
        }

    /**
     * Modify the specified Category string to shorten common category patterns
     * like com.raldaro.pas.
     * @param category the category to alter
     * @return the shortened Category, or the original if no shortening could be applied
     */
    private String shortenCategory(String category)
        {
        Set shortenings = CATEGORY_SHORTENINGS.entrySet();
        for (Iterator it = shortenings.iterator(); it.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) it.next();
            Pattern pat = (Pattern) entry.getKey();
            String replacement = (String) entry.getValue();
            Matcher matcher = pat.matcher(category);
            // lookingAt anchors only at the start, so the leftmost match found by replaceFirst is
            // that prefix. For example, "com.raldaro.common.log.X" becomes "[qc].log.X".
            if (matcher.lookingAt())
                return matcher.replaceFirst(replacement);
            }

        return category;
        }

    // ***************** Inner Classes ***************************
    /**
     * Manages progress information in the filtering framework.
     */
    private class FilterProgress implements Runnable
        {
        private final ProgressMonitor mMonitor;
        /**
         * Written by the worker threads and read on the event thread in run.
         */
        private volatile int mProgress;

        public FilterProgress(ProgressMonitor monitor)
            {
            mMonitor = monitor;
            mProgress = 0;
            }

        public synchronized void increment()
            {
            mProgress++;
            }

        // runnable to be executed on EventQueue
        public void run()
            {
            // Posted through invokeLater by a worker after every row, so ProgressMonitor is only
            // touched on the event thread.
            mMonitor.setProgress(mProgress);
            }

        public boolean isCanceled()
            {
            return mMonitor.isCanceled();
            }
        }

    /**
     * Finishes a filtering operation in the filter framework.
     */
    private class FilterFinish implements Runnable
        {
        private final List mWorkers;
        private final List mWorkerThreads;
        private final Runnable mUpdateUI;

        public FilterFinish(List workers, List workerThreads, Runnable updateUI)
            {
            mWorkers = workers;
            mWorkerThreads = workerThreads;
            mUpdateUI = updateUI;
            }

        public void run()
            {
            // join all the worker threads
            while (!mWorkerThreads.isEmpty())
                {
                Thread thread = (Thread)mWorkerThreads.get(0);
                try
                    {
                    if (thread.isAlive())
                        thread.join();
                    mWorkerThreads.remove(0);
                    }
                catch (InterruptedException ignored)
                    {
                    }
                }

            // collect all filtered row indexes
            int filteredRowCount = 0;
            // Counts are summed first to size the array exactly. Copying in worker order keeps the
            // indexes ascending, because the workers cover consecutive ranges.
            for (Iterator it = mWorkers.iterator(); it.hasNext(); )
                {
                FilterWorker worker = (FilterWorker)it.next();
                filteredRowCount += worker.getFilteredRowCount();
                }

            int [] filteredRowIndexes = new int[filteredRowCount];
            int filteredRowIndex = 0;

            for (Iterator it = mWorkers.iterator(); it.hasNext(); )
                {
                FilterWorker worker = (FilterWorker)it.next();
                System.arraycopy(worker.getFilteredRowIndexes(), 0, filteredRowIndexes,
                    filteredRowIndex, worker.getFilteredRowCount());
                filteredRowIndex += worker.getFilteredRowCount();
                }

            // Published before updateUI is queued, so the UI sees the new rows.
            mFilteredRowIndexes = filteredRowIndexes;
            EventQueue.invokeLater(mUpdateUI);
            }
        }

    /**
     * Defines a worker for the filtering framework.
     */
    private class FilterWorker implements Runnable
        {
        private final int mStartRow;
        private final int mRowCount;
        private final List mFilters;
        private final FilterProgress mFilterProgress;
        private int mFilteredRowCount;
        private int [] mFilteredRowIndexes;

        /**
         * Construct a new FilterWorker responsible for applying logFilters to the
         * rows in the range mStartRow to mStartRow + mRowCount. The FilterWorker
         * makes copies of the given logFilters, by cloning them, for thread safety.
         *
         * @param startRow the starting row.
         * @param rowCount the number of rows to filter.
         * @param filters the filters to apply.
         * @param filterProgress the FilterProgress to increment after processing
         * each row.
         */
        public FilterWorker(int startRow, int rowCount, List filters, FilterProgress filterProgress)
            {
            mStartRow = startRow;
            mRowCount = rowCount;
            mFilters = cloneFilters(filters);
            mFilterProgress = filterProgress;
            }

        /**
         * Returns a new List containing clones of the given LogMessageFilters.
         *
         * @param filters the List of LogMessageFilters to clone.
         * @return a new List containing clones of the given filters.
         */
        private List cloneFilters(List filters)
            {
            List clonedFilters = new ArrayList(filters.size());
            for (Iterator it = filters.iterator(); it.hasNext(); )
                {
                LogMessageFilter filter = (LogMessageFilter)it.next();
                clonedFilters.add(filter.cloneFilter());
                }
            return clonedFilters;
            }

        public void run()
            {
            mFilteredRowCount = 0;
            // Sized for the whole range. Only the first mFilteredRowCount entries are valid.
            mFilteredRowIndexes = new int[mRowCount];

            for (int i = mStartRow; i < mStartRow + mRowCount; i++)
                {
                // Cancelling stops early, but FilterFinish still publishes the partial matches.
                if (mFilterProgress.isCanceled())
                    break;

                try
                    {
                    LogMessage message = mLogFile.getMessageAt(i);

                    // check to see if this message passes all filters
                    boolean match = true;
                    for (Iterator it = mFilters.iterator(); it.hasNext(); )
                        {
                        LogMessageFilter filter = (LogMessageFilter)it.next();
                        // A message that reads as null never matches. The filter list is never
                        // empty here, because applyFilters returns early on empty.
                        if (message == null || !filter.matches(message))
                            {
                            match = false;
                            break;
                            }
                        }

                    if (match)
                        mFilteredRowIndexes[mFilteredRowCount++] = i;
                    }
                catch (Exception exc)
                    {
                    // if we had a problem dealing with this message; log it, and skip it
                    CAT.debug("Skipping message " + i, exc);
                    }

                mFilterProgress.increment();
                EventQueue.invokeLater(mFilterProgress);
                }
            }

        public int getFilteredRowCount()
            {
            return mFilteredRowCount;
            }

        public int [] getFilteredRowIndexes()
            {
            return mFilteredRowIndexes;
            }
        }
    }
