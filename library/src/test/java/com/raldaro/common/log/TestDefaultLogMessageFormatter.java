/*
 * Checks that DefaultLogMessageFormatter.appendTimestamp writes exactly what SimpleDateFormat
 * produces with the pattern "yyyy-MM-dd HH:mm:ss.SSS", in the JVM's default time zone, for
 * timestamps from the epoch up to the current time.
 */
package com.raldaro.common.log;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestDefaultLogMessageFormatter
  extends TestCase
{
  public void testTimestampFormat()
    throws IOException
  {
    // The values reach the millisecond, second, ten-second, minute and ten-minute digits in turn,
    // plus one current date.
    long[] timestamps = {
      0,
      10,
      100,
      1000,
      10000,
      60000,
      600000,
      System.currentTimeMillis()
    };
    for (int ii = 0; ii < timestamps.length; ii++) {
      long timestamp = timestamps[ii];
      // A fresh format per value, using the default time zone, so appendTimestamp must render
      // local time as well.
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      StringBuffer sb = new StringBuffer();
      StringWriter sw = new StringWriter();
      // The FieldPosition is only a required argument; its result is not checked.
      format.format(new Date(timestamp),
                    sb,
                    new FieldPosition(DateFormat.YEAR_FIELD));
      DefaultLogMessageFormatter.appendTimestamp(sw, timestamp);
      String expectedString = sb.toString();
      String actualString = sw.toString();
      Assert.assertEquals(expectedString, actualString);
    }
  }
}
