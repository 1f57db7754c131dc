package com.raldaro.common.log;

import com.raldaro.common.util.SystemProperties;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

/**
 * This logging target prints to the console.
 */
public class ConsoleLogTarget extends AsynchronousLogTarget implements
		FormattingLogTarget {
	public static final String NAME = "CONSOLE";

	/**
	 * Written after every formatted message, and again after throwable text.
	 */
	public static final String LINE_SEPARATOR = SystemProperties
			.get("line.separator");

	private LogMessageFormatter mFormatter;

	private PrintStream mSystemOut;

	public ConsoleLogTarget(LogLevel threshold, LogMessageFormatter formatter) {
		super(threshold);

		mFormatter = formatter;
		// Sizes the level column to the longest level name at or above the threshold, so columns
		// line up.
		mFormatter.setLevelFieldWidth(LogLevel
				.getMaxNameLength(this.getThreshold()));
	}

	/**
	 * Returns the name of this target, which is "CONSOLE"
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * Obtains the current formatter used to format messages.
	 * 
	 * @return the current formatter
	 */
	public synchronized LogMessageFormatter getFormatter() {
		return mFormatter;
	}

	/**
	 * Specifies a new formatter to use when logging messages to the console.
	 * 
	 * @param formatter
	 *            a new formatter to use to write messages
	 */
	public synchronized void setFormatter(LogMessageFormatter formatter) {
		mFormatter = formatter;
		mFormatter.setLevelFieldWidth(LogLevel
				.getMaxNameLength(this.getThreshold()));
	}

	/**
	 * Sets the current threshold for this LogTarget. Overridden here to ensure
	 * the level field is the appropriate width.
	 */
	public void setThreshold(LogLevel threshold) {
		super.setThreshold(threshold);
		getFormatter().setLevelFieldWidth(
				LogLevel.getMaxNameLength(this.getThreshold()));
	}

	public synchronized void open() throws IOException {
		// The stream is captured at open, so a later System.setOut does not redirect this target.
		mSystemOut = System.out;

		// Format a dummy message once before logging starts.
		RawLogMessage message = new RawLogMessage(System.currentTimeMillis(),
				"XXX", "XXX", LogLevel.DEBUG, "XXX", new Throwable(), "XXX");
		// This runs before super.open, so a formatter that fails on a message with a throwable
		// makes open throw before any worker exists.
		mFormatter.format(message);

		super.open();
	}

	public void openAsync() throws IOException {
	}

	public void close(long timeout) throws IOException {
	}

	public void closeAsync() throws IOException {
	}

	public void flushAsync() throws IOException {
		final PrintStream out;
		synchronized (this) {
			out = mSystemOut;
		}
		out.flush();
	}

	public void logAsync(LogMessage message) throws IOException {

		// Twice the message length is only an initial capacity; the writer grows as needed.
		final StringWriter writer = new StringWriter(
				message.getMessage().length() * 2);
		final PrintStream out;
		final LogMessageFormatter formatter;

		synchronized (this) {
			out = mSystemOut;
			formatter = mFormatter;
		}

		try {
			formatter.format(message, writer);
			writer.write(LINE_SEPARATOR);
			// The second separator is written only when throwable text was added.
			if (formatter.formatThrowable(message, writer))
				writer.write(LINE_SEPARATOR);

			// Finally write it all out at once to the log.
			out.print(writer.toString());
			out.flush();
		} catch (IOException e) {
			// Shouldn't happen with StringWriter.
			internalLogError("Unexpected IOException", e);
		}
	}

}
