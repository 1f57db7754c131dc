/*
 * Records timestamped double samples in a bounded circular buffer and renders them as a plain-text
 * report with summary figures and an ASCII bar chart. Both addSample and collect lock on the
 * buffer, so samples can arrive from other threads while a report is being produced. collect
 * copies the samples under that lock and does all of its formatting after releasing it. The report
 * needs at least two samples; it finds the time span, the minimum and the maximum, then prints one
 * bar per sample scaled between them, framed by axes built in getAxis. The two formatters are
 * per-instance fields reused on every call.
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
 * Standard collector for collecting the value of a metric,
 * usually (but not necessarily) over a period of time.
 * The values are stored in a circular buffer holding at most
 * numSamples values; call addSample() to record a value.
 */
public class PeriodicMetricCollector implements DataCollector
{
    /**
     * Fixed pattern that always yields 19 characters, so each row's timestamp is padded by one
     * space to fill the 20-character timestamp column.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
    /**
     * The constructor limits this to one fraction digit with grouping, in the default locale; for
     * example, 1234.56 prints as 1,234.6 under an English locale.
     */
    private final NumberFormat DOUBLE_FORMAT = NumberFormat.getNumberInstance();
    private final String mName;
    private final String mLocation;
    /**
     * Shared between addSample and collect and used as their lock.
     */
    private final CircularBuffer mBuffer;
    /**
     * Only read by enabled().
     */
    private boolean mEnabled = true;

    public PeriodicMetricCollector(String name, String location, int numSamples)
    {
        mName = name;
        mLocation = location;
        mBuffer = new CircularBuffer(numSamples);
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

    public boolean enabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    public void addSample(double value)
    {
        // Takes the same lock as collect, so a sample is never added while collect is copying. The
        // sample's timestamp is taken here, at add time.
        synchronized (mBuffer) {
            mBuffer.add(new TimestampedValue(value));
        }
    }

    public void collect(OutputStream output, Logger logger) throws Exception
    {
        final String INDENT = "  ";

        List values;

        synchronized (mBuffer) {
            // With fewer than two samples, this message replaces the whole report and nothing else
            // is printed.
            if (mBuffer.size() < 2) {
                output.write("Not enough data samples have been collected. 2 required\n".getBytes());
                return;
            }
            // Copying inside the lock and rendering outside it means addSample never waits for the
            // output stream.
            values = copyValues(mBuffer);
        }

        long start = 0;
        long end = 0;
        // The values start at opposite extremes, so the first sample sets both the minimum and the
        // maximum.
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        for (Iterator it = values.iterator(); it.hasNext();) {
            TimestampedValue value = (TimestampedValue)it.next();
            // currentTimeMillis timestamps are non-zero, so this check matches only the first
            // sample. After the loop, end holds the last sample's timestamp.
            if (start == 0) {
                start = value.getTimestamp();
            }
            end = value.getTimestamp();
            max = Math.max(max, value.getValue());
            min = Math.min(min, value.getValue());
        }

        final PrintStream out = new PrintStream(output);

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

        // Bar graph
        int maxBarWidth = 60;
        int timestampWidth = 20; // enough for DATE_FORMAT.format()
        double range = max - min;

        out.println("Values:");
        // An indent width of 22 (the 2-space indent plus the 20-character timestamp column) lines
        // the axis '+' up with each row's opening '|'.
        String topAxis = getAxis(min, max, maxBarWidth, INDENT.length() + timestampWidth, true);
        String bottomAxis = getAxis(min, max, maxBarWidth, INDENT.length() + timestampWidth, false);

        out.print(topAxis);

        for (Iterator valueIterator = values.iterator(); valueIterator.hasNext();) {
            TimestampedValue value = (TimestampedValue)valueIterator.next();

            // Worked example: with min 10, max 20 and a value of 15, the scaled value is
            // (15-10)/10 = 0.5, which gives a 30-character bar out of 60. When every sample is
            // equal, range is 0 and every bar gets the minimum length.
            double scaledValue = value.getValue() - min;
            if (range > 0)
                scaledValue = scaledValue / range;
            else
                scaledValue = 0;

            int numChars = (int)Math.round(maxBarWidth * scaledValue);
            // A value at the minimum rounds to zero characters; it is drawn as a single '#' so
            // every row shows a bar.
            if (numChars == 0) {
                numChars = 1;
            }

            out.print(INDENT);
            String ts = DATE_FORMAT.format(new Date(value.getTimestamp()));
            out.print(ts);
            repeat(out, ' ', timestampWidth - ts.length());
            out.print("|");
            repeat(out, '#', numChars);
            // Pads the rest of the bar so the closing '|' always falls after maxBarWidth
            // characters.
            repeat(out, ' ', maxBarWidth - numChars);
            out.print("| ");
            out.println(DOUBLE_FORMAT.format(value.getValue()));
        }
        out.print(bottomAxis);
    }

    /**
     * Builds a label line, with min at the left and max ending at the right edge, and a +---+ line
     * of barWidth dashes. With top set, the labels go above the dash line; otherwise they go below
     * it.
     */
    private String getAxis(double min, double max, int barWidth, int indentWidth, boolean top)
    {
        // label widths, used to pad so the min and max labels span the width of the bar
        int minLength = DOUBLE_FORMAT.format(min).length();
        int maxLength = DOUBLE_FORMAT.format(max).length();

        StringBuffer indent = new StringBuffer();
        for (int i = 0; i < indentWidth; ++i) {
            indent.append(" ");
        }

        StringBuffer values = new StringBuffer();
        values.append(DOUBLE_FORMAT.format(min));
        // Pads from the end of the min label up to barWidth - maxLength + 2, so the label line is
        // barWidth + 2 wide, matching the bar line. For example, labels "10" and "20" at width 60
        // get 58 spaces, 62 characters in all. Labels too long to fit get no padding.
        for (int i = minLength; i < (barWidth - maxLength + 2); ++i)
            values.append(" ");
        values.append(DOUBLE_FORMAT.format(max));
        values.append("\n");

        StringBuffer bar = new StringBuffer();
        bar.append("+");
        for (int i = 0; i < barWidth; ++i) {
            bar.append("-");
        }
        bar.append("+");
        bar.append("\n");

        if (top) {
            return indent.toString() + values.toString() + indent.toString() + bar.toString();
        }

        return indent.toString() + bar.toString() + indent.toString() + values.toString();
    }

    /**
     * Copies values from the circular buffer into a list.
     *
     * @param buffer    the buffer to copy from
     * @return          a list of TimestampedValues
     */
    private static List copyValues(CircularBuffer buffer)
    {
        // Called with the buffer lock held; the list keeps the order in which the buffer's
        // iterator yields the values.
        List result = new ArrayList(buffer.size());

        for (Iterator it = buffer.iterator(); it.hasNext();) {
            result.add(it.next());
        }

        return result;
    }

    private static void repeat(PrintStream out, char c, int count)
    {
        // A count below zero or above 150 prints a marker with that count instead of repeated
        // characters.
        if (count < 0 || count > 150) {
            out.print("(count out of range " + count + ")");
        }
        else {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < count; ++i) {
                buffer.append(c);
            }
            out.print(buffer.toString());
        }
    }

    /**
     * Value of a metric at a particular time
     */
    private static final class TimestampedValue
    {
        private final double mValue;
        private final long mTimestamp;

        /**
         * The timestamp is the creation time, which is the moment addSample ran.
         */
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
