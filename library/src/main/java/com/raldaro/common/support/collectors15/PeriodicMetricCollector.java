/*
 * Records timestamped double samples in a fixed-capacity buffer and, when collect is called,
 * writes a text report. The report has the collector name, the time range, duration, sample count,
 * min and max, and then one ASCII bar per sample between two labelled axis lines. addSample and
 * collect both synchronize on mBuffer. collect copies the samples while holding that lock and does
 * all formatting on the copy afterwards. Fewer than two samples produces a single message instead
 * of a report.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.CircularBuffer;
import com.raldaro.common.util.StringUtil;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps metric samples in a circular buffer.
 * <code>collect()</code> will then spit out a report showing a fancy ASCII
 * graph.
 */
public class PeriodicMetricCollector implements DataCollector
{
    /**
     * The pattern yields 19 characters for a four-digit year, which fits the 20-character
     * timestamp column in collect and leaves one space of padding.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
    private final NumberFormat DOUBLE_FORMAT = NumberFormat.getNumberInstance();
    private final String mName;
    private final String mLocation;
    private final CircularBuffer mBuffer;
    private boolean mEnabled = true;

    public PeriodicMetricCollector(String name, String location, int numSamples)
    {
        mName = name;
        mLocation = location;
        mBuffer = new CircularBuffer(numSamples);
        // One fraction digit with grouping, so 1234.56 prints as "1,234.6" in an English default
        // locale; every min, max and value label goes through this format.
        DOUBLE_FORMAT.setMaximumFractionDigits(1);
        DOUBLE_FORMAT.setGroupingUsed(true);
    }

    public String getSuggestedLocation()
    {
        return mLocation;
    }

    public String getCollectorName()
    {
        return mName;
    }

    public String getCategoryName()
    {
        return getClass().getName();
    }

    public boolean enabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    /**
     * The timestamp is taken inside the TimestampedValue constructor, so it marks when this method
     * was called.
     */
    public void addSample(double value)
    {
        synchronized (mBuffer)
        {
            mBuffer.add(new TimestampedValue(value));
        }
    }

    public void collect(OutputStream output, Logger logger) throws Exception
    {
        final String INDENT = "  ";
        List values;
        synchronized (mBuffer)
        {
            // The report needs a start and an end time, so below two samples only the notice is
            // written, while the lock is still held.
            if (mBuffer.size() < 2)
            {
                output.write("Not enough data samples have been collected. 2 required\n".getBytes());
                return;
            }
            // The snapshot lets both passes below iterate a list that addSample cannot change
            // while the report is written.
            values = copyValues(mBuffer);
        }

        // Used for statistics below
        long start = 0;
        long end = 0;
        // Starting max at the most negative double, and not Double.MIN_VALUE (the smallest
        // positive value), lets any sample, negative ones included, replace it.
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;

        // Compute statistics while iterating through the buffer
        Iterator it = values.iterator();
        while (it.hasNext())
        {
            TimestampedValue value = (TimestampedValue) it.next();
            // Zero marks start as unset; currentTimeMillis is never zero in practice, so the first
            // iterated sample sets start and end is left at the last one.
            if (start == 0)
            {
                start = value.getTimestamp();
            }
            end = value.getTimestamp();
            max = Math.max(max, value.getValue());
            min = Math.min(min, value.getValue());
        }

        PrintStream out = new PrintStream(output);
        
        // ----- Describe the data being collected
        out.println(mName);
        out.println("----------------------------");
        out.println();

        out.println("Data Range:");
        out.println(INDENT + new Date(start) + " - " + new Date(end));
        out.println(INDENT + "Duration: " + StringUtil.formatDuration(end - start));
        out.println(INDENT + "Sample Count: " + values.size());
        out.println(INDENT + "Min: " + DOUBLE_FORMAT.format(min));
        out.println(INDENT + "Max: " + DOUBLE_FORMAT.format(max));
        out.println();

        final int MAX_BAR_SIZE = 60; // maximum number of characters used by the bar below
        final int TIMESTAMP_WIDTH = 20; // maximum number of characters used by the timestamp
        // diff is zero when every sample is equal; the bar loop tests for that before dividing.
        double diff = max - min;

        // ----- Print out of list of data values
        out.println("Values:");
        // The axis indent of 22 matches the 2-character indent plus the 20-character timestamp
        // column, so each '+' lines up with the '|' that frames every row.
        String topAxis = getAxis(min, max, MAX_BAR_SIZE, TIMESTAMP_WIDTH + INDENT.length(), true);
        String bottomAxis = getAxis(min, max, MAX_BAR_SIZE, TIMESTAMP_WIDTH + INDENT.length(), false);
        out.print(topAxis);

        // Loop again to print out the values and the ASCII graph
        it = values.iterator();
        while (it.hasNext())
        {
            TimestampedValue value = (TimestampedValue) it.next();

            // Calculate the fraction of the bar this data point should fill
            double percent = value.getValue() - min;
            if (diff > 0)
            {
                percent /= diff;
            }
            else
            {
                percent = 0;
            }
            int size = (int) Math.round(MAX_BAR_SIZE * percent);

            // Always display at least a single "#"
            if (size == 0)
            {
                size = 1;
            }

            out.print(INDENT);
            String ts = DATE_FORMAT.format(new Date(value.getTimestamp()));
            out.print(ts);
            // A timestamp longer than 20 characters makes this count negative, and repeat then
            // prints its range notice instead of padding.
            repeat(out, ' ', TIMESTAMP_WIDTH - ts.length());
            out.print("|");
            repeat(out, '#', size);
            repeat(out, ' ', MAX_BAR_SIZE - size);
            out.print("| ");
            out.println(DOUBLE_FORMAT.format(value.getValue()));
        }
        out.print(bottomAxis);
    }

    private String getAxis(double min, double max, int barWidth, int indentWidth, boolean top)
    {
        int minLength = DOUBLE_FORMAT.format(min).length();
        int maxLength = DOUBLE_FORMAT.format(max).length();

        StringBuffer indent = new StringBuffer();
        for (int i = 0; i < indentWidth; i++)
        {
            indent.append(" ");
        }

        StringBuffer values = new StringBuffer();
        values.append(DOUBLE_FORMAT.format(min));
        // The loop adds barWidth - maxLength + 2 - minLength spaces, so the line is barWidth + 2
        // wide, the width of "+", 60 dashes and "+". For labels "10" and "30" that is 58 spaces,
        // which ends the max label under the closing '+'.
        for (int i = minLength; i < barWidth - maxLength + 2; i++)
        {
            values.append(" ");
        }
        values.append(DOUBLE_FORMAT.format(max));
        values.append("\n");

        StringBuffer bar = new StringBuffer();
        bar.append("+");
        for (int i = 0; i < barWidth; i++)
        {
            bar.append("-");
        }
        bar.append("+");
        bar.append("\n");

        // The top axis puts the labels above the rule and the bottom axis puts them below, so the
        // rules frame the rows.
        if (top)
        {
            return indent.toString() + values.toString() + indent.toString() + bar.toString();
        }
        else
        {
            return indent.toString() + bar.toString() + indent.toString() + values.toString();
        }
    }

    /**
     * Makes a copy of the values so they can be more efficiently iterated over
     * when generating the report.
     */
    private static List copyValues(CircularBuffer buffer)
    {
        List result = new ArrayList(buffer.size());
        for (Iterator it = buffer.iterator(); it.hasNext();)
        {
            result.add(it.next());
        }
        return result;
    }

    /**
     * Repeats the given character n times using the given PrintStream.
     */
    private static void repeat(PrintStream out, char c, int count)
    {
        // Counts outside 0 to 150 print a bracketed notice that includes the count, instead of
        // characters.
        if (count < 0 || count > 150)
        {
            out.print("(count out of range " + count + ")");
            return;
        }

        // Create a buffer with count copies of the given character
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++)
        {
            buffer.append(c);
        }
        out.print(buffer.toString());
    }

    /**
     * Represents a double value and the timestamp at which the value was
     * added.
     */
    private static final class TimestampedValue
    {
        private final double mValue;
        private final long mTimestamp;

        private TimestampedValue(double value)
        {
            mValue = value;
            mTimestamp = System.currentTimeMillis();
        }

        private double getValue()
        {
            return mValue;
        }

        private long getTimestamp()
        {
            return mTimestamp;
        }
    }
}
