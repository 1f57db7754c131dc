package com.raldaro.common.management;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

/**
 * This derivation provides a set of aggregate metrics relating to the set of
 * threads on the given virtual machine: summed CPU, user, blocked and waiting
 * times, and the number of threads in the runnable, blocked and waiting
 * states.
 */
public class AggregateThreadInfoDerivation extends ThreadMXBeanDerivation {
	/**
	 * Default constructor.
	 */
	public AggregateThreadInfoDerivation() {
		super();
	}

	/**
	 * Constructor receiving a ThreadMXBean derivation object.
	 * 
	 * @param threadMXBean
	 *            target interface
	 */
	public AggregateThreadInfoDerivation(ThreadMXBean threadMXBean) {
		super(threadMXBean);
	}

	/**
	 * Calculates a list of derivation attributes given the mbeans name.
	 */
	// Javadoc inherited from Derivation class
	public List<Attribute> getDerivedAttributes(ObjectName objectName) {
		// The order is fixed and each index must match the slot filled in getValues.
		List<Attribute> attributes = new ArrayList<Attribute>(10);
		AggregateThreadInfo ati = new AggregateThreadInfo();
		// The flags are fixed at construction, so enabling CPU timing later does not add these
		// attributes.
		if (mCollectCpuTimes) {
			attributes.add(new DataSourceAttribute(
					"AggregateThreadInfo.CpuTime", Long.class, ati,
					AGGREGATE_THREAD_CPU_TIME));
			attributes.add(new DataSourceAttribute(
					"AggregateThreadInfo.UserTime", Long.class, ati,
					AGGREGATE_THREAD_USER_TIME));
		}
		if (mCollectContentionTimes) {
			attributes.add(new DataSourceAttribute(
					"AggregateThreadInfo.BlockedTime", Long.class, ati,
					AGGREGATE_THREAD_BLOCKED_TIME));
			attributes.add(new DataSourceAttribute(
					"AggregateThreadInfo.WaitingTime", Long.class, ati,
					AGGREGATE_THREAD_WAITING_TIME));
		}
		attributes.add(new DataSourceAttribute(
				"AggregateThreadInfo.RunnableCount", Long.class, ati,
				AGGREGATE_THREAD_RUNNABLE_COUNT));
		attributes.add(new DataSourceAttribute(
				"AggregateThreadInfo.BlockedCount", Long.class, ati,
				AGGREGATE_THREAD_BLOCKED_COUNT));
		attributes.add(new DataSourceAttribute(
				"AggregateThreadInfo.WaitingCount", Long.class, ati,
				AGGREGATE_THREAD_WAITING_COUNT));

		return attributes;
	}

	/**
	 * Removes all threads with non-positive IDs from our metric calculations.
	 * 
	 * @param threadIDs
	 *            array of thread IDs to sanitize.
	 * 
	 * @return the passed in <tt>threadIDs</tt> if all are valid, otherwise a
	 *         new array holding only the valid (positive) IDs.
	 */
	private long[] sanitizeThreadIDs(long[] threadIDs) {
		int validIDs = 0;
		for (long threadID : threadIDs) {
			// ThreadMXBean rejects IDs that are not positive with IllegalArgumentException, so
			// such IDs are dropped before any lookup.
			if (threadID > 0) {
				validIDs++;
			}
		}
		// When nothing is dropped, the same array is returned without copying.
		if (validIDs == threadIDs.length) {
			return threadIDs;
		}
		long[] result = new long[validIDs];
		int j = 0;
		for (int i = 0; i < threadIDs.length; i++) {
			if (threadIDs[i] > 0) {
				result[j++] = threadIDs[i];
			}
		}
		return result;
	}

	/**
	 * Data source for the synthetic attributes derived from the information on
	 * the JVM's threads as returned by the {@link ThreadMXBean}. The per thread
	 * information is collected on each update.
	 */
	private class AggregateThreadInfo extends DataSource {
		// Javadoc inherited from superclass
		protected Object[] getValues() {
			// Seven slots, addressed by the AGGREGATE_THREAD_* constants.
			long values[] = new long[7];
			long[] threadIDs = mThreadMXBean.getAllThreadIds();
			threadIDs = sanitizeThreadIDs(threadIDs);

			long[] cpuTimes = new long[threadIDs.length];
			long[] userTimes = new long[threadIDs.length];
			// An entry is null for a thread that ended after its ID was read.
			ThreadInfo[] infos = mThreadMXBean.getThreadInfo(threadIDs);

			// When CPU times are not collected, both arrays stay 0. That passes the -1 check, so
			// threads are still counted by state.
			if (mCollectCpuTimes) {
				for (int i = 0; i < threadIDs.length; i++) {
					cpuTimes[i] = mThreadMXBean.getThreadCpuTime(threadIDs[i]);
					userTimes[i] = mThreadMXBean.getThreadUserTime(threadIDs[i]);
				}
			}

			// Accumulate results for aggregate metrics
			for (int i = 0; i < threadIDs.length; i++) {
				// A CPU or user time of -1 means the time is not available for that thread. Such a
				// thread is left out of every sum and count, including the state counts.
				if (cpuTimes[i] != -1 && userTimes[i] != -1
						&& infos[i] != null) {
					ThreadInfo info = infos[i];

					// Each thread is truncated to milliseconds before summing, so sub-millisecond
					// parts are lost per thread. For example, 1,999,999 ns adds 1 ms.
					values[AGGREGATE_THREAD_CPU_TIME] += cpuTimes[i]
							/ NANOS_PER_MILLISECOND;
					values[AGGREGATE_THREAD_USER_TIME] += userTimes[i]
							/ NANOS_PER_MILLISECOND;
					if (mCollectContentionTimes) {
						// ThreadInfo reports these times in milliseconds already, so no conversion
						// is needed.
						values[AGGREGATE_THREAD_BLOCKED_TIME] += info
								.getBlockedTime();
						values[AGGREGATE_THREAD_WAITING_TIME] += info
								.getWaitedTime();
					}
					switch (info.getThreadState()) {
					case RUNNABLE:
						values[AGGREGATE_THREAD_RUNNABLE_COUNT]++;
						break;
					case BLOCKED:
						values[AGGREGATE_THREAD_BLOCKED_COUNT]++;
						break;
					case WAITING:
					case TIMED_WAITING:
						values[AGGREGATE_THREAD_WAITING_COUNT]++;
						break;
					// NEW and TERMINATED threads are not counted in any state.
					default:
					}
				}

			}

			// The longs are boxed to Long to match the Long.class declared for each attribute.
			Object[] result = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = values[i];
			}
			return result;
		}
	}

	/** Aggregated CPU time for the VMs threads */
	private static final int AGGREGATE_THREAD_CPU_TIME = 0;
	/** Aggregated user time for the VMs threads */
	private static final int AGGREGATE_THREAD_USER_TIME = 1;
	/** Aggregated blocked time for the VMs threads */
	private static final int AGGREGATE_THREAD_BLOCKED_TIME = 2;
	/** Aggregated waiting time for the VMs threads */
	private static final int AGGREGATE_THREAD_WAITING_TIME = 3;
	/** Number of threads in a runnable state */
	private static final int AGGREGATE_THREAD_RUNNABLE_COUNT = 4;
	/** Number of threads in a blocked state */
	private static final int AGGREGATE_THREAD_BLOCKED_COUNT = 5;
	/** Number of threads in a waiting state */
	private static final int AGGREGATE_THREAD_WAITING_COUNT = 6;
	/** Constant defined to covert nanoseconds to milliseconds */
	private static final long NANOS_PER_MILLISECOND = 1000000;

	/**
	 * Should we collect CPU times for the threads? They will be retrieved if
	 * the corresponding API is supported and enabled
	 */
	private final boolean mCollectCpuTimes;
	/**
	 * Should we collect contention info for the threads? They will be retrieved
	 * if the corresponding API is supported and enabled
	 */
	private final boolean mCollectContentionTimes;

	{
		// This initializer runs after the superclass constructor, so mThreadMXBean is already set
		// here.
		mCollectCpuTimes = mThreadMXBean.isThreadCpuTimeSupported()
				&& mThreadMXBean.isThreadCpuTimeEnabled();
		mCollectContentionTimes = mThreadMXBean
				.isThreadContentionMonitoringSupported()
				&& mThreadMXBean.isThreadContentionMonitoringEnabled();
	}
}
