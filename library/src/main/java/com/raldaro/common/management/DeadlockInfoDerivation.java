package com.raldaro.common.management;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

/**
 * This class expresses the synthetic attributes based on information provided
 * by the {@link ThreadMXBean} programmatic interface. The attributes are based
 * on presenting certain lock information metrics associated with each
 * deadlocked thread. Only Object level monitor deadlocks are analysed.
 */
public class DeadlockInfoDerivation extends ThreadMXBeanDerivation {
	/**
	 * Default constructor.
	 */
	public DeadlockInfoDerivation() {
		super();
	}

	/**
	 * Constructor receiving a ThreadMXBean derivation object.
	 * 
	 * @param threadMXBean
	 *            target interface
	 */
	public DeadlockInfoDerivation(ThreadMXBean threadMXBean) {
		super(threadMXBean);
	}

	// Javadoc inherited from Derivation class
	public List<Attribute> getDerivedAttributes(ObjectName objectName) {
		List<Attribute> attributes = new ArrayList<Attribute>(10);
		// The deadlock snapshot is taken when the attributes are built. The per-thread attributes
		// keep these values, and only the count is recomputed.
		long[] threadIDs = mThreadMXBean.findMonitorDeadlockedThreads();
		// Provide the deadlocked thread count
		attributes.add(new DataSourceAttribute(THREAD_COUNT, Long.class,
				new DeadlockCountDataSource(), 0));
		if (threadIDs != null) {
			// A max depth of Integer.MAX_VALUE requests the full stack trace.
			ThreadInfo[] infos = mThreadMXBean.getThreadInfo(threadIDs,
					Integer.MAX_VALUE);
			for (ThreadInfo info : infos) {
				// An entry is null when the thread no longer exists.
				if (info != null) {
					StringBuffer stackTraces = new StringBuffer();
					for (StackTraceElement ste : info.getStackTrace()) {
						stackTraces.append(ste);
						stackTraces.append('\n');
					}
					// We'll index by the thread name
					String threadName = escapeThreadName(info.getThreadName());
					attributes.add(new ThreadInfoAttribute(threadName,
							STACK_TRACE_SUFFIX, stackTraces.toString()));
					attributes.add(new ThreadInfoAttribute(threadName,
							LOCK_NAME_SUFFIX, info.getLockName()));
					attributes.add(new ThreadInfoAttribute(threadName,
							LOCK_OWNER_SUFFIX, info.getLockOwnerName()));
				}
			}
		}
		return attributes;
	}

	/**
	 * Simply escapes any "." characters so they are not interpreted as path
	 * delimiters.
	 * 
	 * @param threadName
	 *            the name of the thread to escape.
	 * @return the escaped thread name where all "." are replaced by
	 *         "%2e".
	 */
	private String escapeThreadName(String threadName) {
		// "\\." is the regex for a literal dot. Example: "pool.worker" becomes "pool%2eworker".
		return threadName.replaceAll("\\.", "%2e");
	}

	/**
	 * This data source calculates the current number of deadlocked threads
	 * using the {@link ThreadMXBean}.
	 */
	private class DeadlockCountDataSource extends DataSource {
		// Javadoc inherited from superclass
		protected Object[] getValues() {
			long[] threads = mThreadMXBean.findMonitorDeadlockedThreads();
			// A null result means no deadlock, so it is reported as 0.
			int count = (threads != null ? threads.length : 0);
			return new Object[] { Long.valueOf(count) };
		}
	}

	/**
	 * This static attribute is used to generate a more 'typed'
	 * {@link StaticAttribute}.
	 */
	private static class ThreadInfoAttribute extends StaticAttribute {
		/**
		 * Constructor using indexing logic specific to this class to index
		 * specific deadlock snapshot information. The values are stored in the
		 * metrics hierarchy under the Deadlock Threads subtree by name.
		 * 
		 * @param threadName
		 *            - name of the deadlocked thread.
		 * @param suffix
		 *            - the specific attribute of the deadlocked thread to store
		 *            the attribute under.
		 * @param value
		 *            - the value of the attribute to store.
		 */
		ThreadInfoAttribute(String threadName, String suffix, String value) {
			// For a thread named main, this gives "DeadlockInfo.Threads.main.StackTrace".
			// AbstractAttribute then adds the synthetic prefix.
			super(THREADS_PREFIX + threadName + suffix, String.class, value);
		}
	}

	private static final String THREAD_COUNT = "DeadlockInfo.ThreadCount";
	private static final String THREADS_PREFIX = "DeadlockInfo.Threads.";
	private static final String STACK_TRACE_SUFFIX = ".StackTrace";
	private static final String LOCK_NAME_SUFFIX = ".LockName";
	private static final String LOCK_OWNER_SUFFIX = ".LockOwner";
}
