/*
 * Writes timestamped log lines to one shared PrintStream, held in a single lazily created
 * instance. Until setOutput supplies a stream, lines collect in an in-memory buffer. setOutput
 * replays that buffer onto the new stream and switches to it, and closeOutput closes the current
 * stream and starts buffering again. log reads the current stream under the instance lock but
 * writes outside it.
 */
package com.raldaro.common.support.utils;

import com.raldaro.common.log.LogCategory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FailSafeLogManager {
	private static final LogCategory CAT = LogCategory.getInstance(FailSafeLogManager.class);
	
	private PrintStream mOut;
	private ByteArrayOutputStream mBuffer;
	private DateFormat mDateFormat;

	public static FailSafeLogManager getInstance() {
		return Singleton.sInstance;
	}

	private FailSafeLogManager() {
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		mBuffer = new ByteArrayOutputStream(8192);
		mOut = new PrintStream(mBuffer);
	}

	public synchronized void setOutput(PrintStream output) {
		if (output != null) {
			if (mBuffer != null) {
				// replay the buffered lines on the new output
				synchronized(output) {
					output.print(mBuffer.toString());
				}
				mBuffer = null;
				mOut.close();
			}
			mOut = output;
		}
	}
	
	public synchronized void closeOutput() {
		mOut.flush();
		mOut.close();
		
		mBuffer = new ByteArrayOutputStream(8192);
		mOut = new PrintStream(mBuffer);
	}

	private String getTimestamp() {
		// SimpleDateFormat is not thread-safe, so formatting is serialized on the shared instance.
		synchronized(mDateFormat) {
			return mDateFormat.format(new Date());
		}
	}

	/**
	 * Each line holds the timestamp, the category and the thread name in brackets. The logger name
	 * follows only when this class's own category has debug enabled, then the message, then any
	 * stack trace.
	 */
	void log(String string, String category, String logger, Throwable exception) {
		PrintStream output;
		synchronized(this) {
			output = mOut;
		}

		StringBuffer line = new StringBuffer();
		line.append(getTimestamp());
		line.append(' ');
		line.append(category);
		line.append(" [");
		line.append(Thread.currentThread().getName());
		line.append("]");
		if (CAT.isDebugEnabled())
		{
			line.append(" ");
			line.append(logger);
		}
		line.append(" - ");
		line.append(string);
		
		output.println(line.toString());
		if(exception != null) {
			exception.printStackTrace(output);
		}
		output.flush();
	}

	private static class Singleton {
		private final static FailSafeLogManager sInstance = new FailSafeLogManager();
	}
}
