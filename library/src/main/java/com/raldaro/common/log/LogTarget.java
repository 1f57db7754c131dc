/*
 * Abstract log destination that drops each message whose level is below the threshold or that the
 * optional filter rejects, then hands the rest to a subclass's logImpl. The threshold and filter
 * are read and changed under the object's lock. logImpl runs after that lock is released, so calls
 * from several threads can overlap there. The no-argument close() passes a timeout of 0.
 */
package com.raldaro.common.log;

import java.io.IOException;

public abstract class LogTarget {

	private LogLevel mThreshold;
	private Filter mFilter;

	public LogTarget(LogLevel threshold) {
		mThreshold = threshold;
	}

	public abstract String getName();

	public synchronized LogLevel getThreshold() {
		return mThreshold;
	}

	public synchronized void setThreshold(LogLevel threshold) {
		mThreshold = threshold;
	}

	public synchronized void setFilter(Filter filter) {
		mFilter = filter;
	}

	public synchronized Filter getFilter() {
		return mFilter;
	}

	public abstract void open() throws IOException;

	public void close() throws IOException {
		close(0);
	}

	public abstract void close(long timeoutMillis) throws IOException;

	public void log(LogMessage message) {
		// The check runs under the lock so a message sees a matching threshold and filter pair,
		// even while setters run on another thread. A null filter lets every message through.
		synchronized (this) {
			if (message.getLevel().isLessThan(mThreshold)) {
				return;
			}
			if ((mFilter != null) && !mFilter.allow(message)) {
				return;
			}
		}

		logImpl(message);
	}

	protected abstract void logImpl(LogMessage message);

	protected final void internalLogError(String message, Throwable e) {
		InternalLog.error(message, e);
	}

	protected final void internalLogDebug(String message) {
		InternalLog.debug(message);
	}
	protected final void internalLogDebug(String message, Throwable e) {
		InternalLog.debug(message, e);
	}

	public interface Filter {
		public boolean allow(LogMessage message);
	}

}
