package com.raldaro.common.util;

import com.raldaro.common.log.LogCategory;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Runs a task on a daemon thread at every multiple of one or more
 * intervals (in milliseconds), counted from a start time in the future.
 */

public class TimerThread implements Runnable {
    // Class attributes
    private static final LogCategory CAT = LogCategory.getInstance(TimerThread.class);
    /**
     * Returned before start(); waitForStart then waits Long.MAX_VALUE minus now, that is, until
     * notified.
     */
    protected static final long TS_NEVER = Long.MAX_VALUE;
    /**
     * Adding this to a millisecond timestamp, as calcNextTime does for a single interval, stays
     * below Long.MAX_VALUE.
     */
    public static final long INFINITE_PERIOD = Long.MAX_VALUE / 2;
    // Attributes
    private final String mName;
    private final Runnable mTask;
    private long[] mIntervals;
    private long mFirstTime;
    private boolean mCancelled = false;
    private final Thread mRunner;
    /**
     * 0 means the task has not run yet. After a run it holds that run's scheduled time.
     */
    private long mLastTime = 0;

    /**
     * Create a timer thread to run the specified task.
     * @param tg the thread group to which this thread will belong
     * @param task the task to execute
     * @param name a name to be used for the thread
     */
    public TimerThread(ThreadGroup tg, Runnable task, String name) {
        this(tg, task, name, Thread.NORM_PRIORITY);
    }

    /**
     * Create a timer thread to run the specified task.
     * @param tg the thread group to which this thread will belong
     * @param task the task to execute
     * @param name a name to be used for the thread
     * @param priority the priority for the thread
     */
    public TimerThread(ThreadGroup tg, Runnable task, String name, int priority) {
        if (task == null) {
            throw new IllegalArgumentException("null task parameter");
        }
        mTask = task;
        mName = name;
        // The thread starts at once but waits, because getNextExecTime returns TS_NEVER until
        // start() sets the intervals. A null tg leaves the choice of group to Thread. As a daemon
        // it does not keep the JVM alive.
        mRunner = new Thread(tg, this, name);
        mRunner.setDaemon(true);
        mRunner.setPriority(priority);
        mRunner.start();
    }

    /**
     * Create a timer thread to run the specified task.
     * @param task the task to execute
     * @param name a name to be used for the thread
     */
    public TimerThread(Runnable task, String name) {
        this(null, task, name, Thread.NORM_PRIORITY);
    }

    /**
     * Create a timer thread to run the specified task.
     * @param task the task to execute
     * @param name name of thread
     * @param priority the priority for the thread
     */
    public TimerThread(Runnable task, String name, int priority) {
        this(null, task, name, priority);
    }

    /**
     * Set the task interval and first scheduled execution time.
     * @param intervalInMilliseconds how often to execute the task (in ms)
     * @param delayInMilliseconds how long from now until the first execution
     *                            (i.e. start now, end <code>delay</code>
     *                            milliseconds from now)
     */
    public synchronized void start(long intervalInMilliseconds, long delayInMilliseconds) {
        TreeSet intervals = new TreeSet();
        intervals.add(new Long(intervalInMilliseconds));
        start(intervals, delayInMilliseconds);
    }

    /**
     * Set the task interval and first scheduled execution time.
     * @param intervals A sorted set of Long values. Each value is a task
     *                  execution interval (in ms). Tasks will be executed at
     *                  regular intervals, where each time is a multiple of one
     *                  of the intervals in <code>intervals</code>
     * @param delayInMilliseconds how long from now until the first execution
     *                            (i.e. start now, end <code>delay</code>
     *                            milliseconds from now)
     */
    public synchronized void start(SortedSet intervals, long delayInMilliseconds) {
        // A non-null mIntervals marks the timer as started, so start() may be called only once,
        // even after cancel().
        if (mIntervals != null) {
            throw new IllegalStateException("Already running");
        }
        if (intervals == null) {
            throw new IllegalArgumentException("Intervals must be non-null");
        }
        if (delayInMilliseconds < 0) {
            throw new IllegalArgumentException("Delay must be >= 0");
        }
        if (CAT.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Timer thread ").append(mName).append(": ");
            sb.append("input intervals=[");
            Iterator it = intervals.iterator();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append("]");
            CAT.debug(sb.toString());
        }
        // reduceIntervals removes the multiples from the caller's set itself, not only from the
        // returned array. It throws before any field changes if an interval is not positive.
        mIntervals = reduceIntervals(intervals);
        if (CAT.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Timer thread ").append(mName).append(": ");
            sb.append("reduced intervals: [");
            for (int i = 0; i < mIntervals.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(mIntervals[i]);
            }
            sb.append("]");
            CAT.debug(sb.toString());
        }
        // mFirstTime, the delay and the intervals are in getTimestamp() units, which a subclass
        // may make something other than milliseconds.
        mFirstTime = getTimestamp() + delayInMilliseconds;

        // Notify any waiting threads
        notifyAll();
    }

    /**
     * Cancel the task. <code>run()</code> will return as soon as possible.
     */
    public synchronized void cancel() {
        if (mCancelled) {
            return;
        }
        mCancelled = true;
        notifyAll();
    }

    /** Wait for the timer thread to terminate, giving up after about a
     *  minute.
     */
    public void join() throws InterruptedException {
        long start = System.currentTimeMillis();
        while (mRunner.isAlive()) {
            // Checks every 10 s and gives up once 60 s have passed. It can therefore return,
            // without an exception, while the thread is still running.
            mRunner.join(10000);
            long elapsed = System.currentTimeMillis() - start;
            if (!mRunner.isAlive()) {
                CAT.debug("Timer thread " + mName + " died after " + elapsed + "ms");
                break;
            }
            CAT.debug("Timer thread " + mName + " still alive after " + elapsed + "ms");
            if (elapsed >= 60000) {
                CAT.debug("Abandoning join on timer thread " + mName);
                break;
            }
        }
    }

    /** Return true if the timer thread has been started and the task is
     *  not cancelled.
     */
    public synchronized boolean isTaskScheduled() {
        return (mIntervals != null) && !mCancelled;
    }

    /** Return the time of the first execution.
     */
    synchronized long getFirstTime() {
        return mFirstTime;
    }

    /** Return an "incremented" timestamp -- an integer that will be used
     *  to calculate the next execution time. Normally, this function
     *  returns the time in ms, but some subclasses may increment the time
     *  in some other way.
     *  @return time in ms
     */
    protected long getTimestamp() {
        return System.currentTimeMillis();
    }

    /** Return the reduced intervals currently in use.
     */
    synchronized long[] getIntervals() {
        return mIntervals;
    }

    /** 
     * Update the set of intervals used.
     * This returns unpredictible results if called before start().
     */
    public synchronized void setIntervals(SortedSet intervals) {
        // This also marks the timer as started, so start() cannot follow it.
        mIntervals = reduceIntervals(intervals);
        if (CAT.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Updating timer thread; ");
            sb.append("intervals: [");
            Iterator it = intervals.iterator();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append("], ");
            sb.append("mIntervals: [");
            for (int i = 0; i < mIntervals.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(mIntervals[i]);
            }
            sb.append("]");
            CAT.debug(sb.toString());
        }

        // Notify any waiting threads
        notifyAll();
    }

    /** Add a new interval. If <code>newInterval</code> is an integer multiple
     *  of any of the existing intervals, the call has no effect. Otherwise it
     *  is added, and existing intervals that are integer multiples of it are
     *  removed.
     *
     *  Example:
     *    intervals = {1000, 4000}
     *     newInterval = 2000:
     *       result = {1000, 4000}
     *     newInterval = 1500:
     *       result = {1000, 1500, 4000}
     *     newInterval = 8000:
     *       result = {1000, 4000}
     *     newInterval = 5:
     *       result = {5}
     */
    public synchronized void addInterval(long newInterval) {
        if (newInterval <= 0) {
            throw new IllegalArgumentException("Interval must be > 0");
        }
        // Requires start() first, since mIntervals is read. At most one value is added, so length
        // + 1 bounds the result. The array is trimmed when existing multiples are dropped.
        long[] newIntervals = new long[mIntervals.length + 1];
        boolean insertedNewInterval = false;
        int j = 0;
        for (int i = 0; i < mIntervals.length; i++) {
            long interval = mIntervals[i];
            // This also covers an equal interval, so duplicates never enter.
            if ((newInterval % interval) == 0) {
                // newInterval is a multiple of an existing interval --
                // do nothing
                return;
            }
            // mIntervals is ascending, and inserting before the first larger interval keeps that
            // order.
            if ((interval >= newInterval) && !insertedNewInterval) {
                newIntervals[j++] = newInterval;
                insertedNewInterval = true;
            }
            // Existing multiples of newInterval are dropped because its slots already include
            // theirs.
            if ((interval % newInterval) != 0) {
                newIntervals[j++] = interval;
            }
        }
        if (!insertedNewInterval) {
            // newInterval is larger than every existing interval
            newIntervals[j++] = newInterval;
        }
        if (j < newIntervals.length) {
            mIntervals = new long[j];
            System.arraycopy(newIntervals, 0, mIntervals, 0, j);
        } else {
            mIntervals = newIntervals;
        }
        // Notify any waiting threads
        notifyAll();
    }

    /**  Remove interval values that are multiples of other intervals in the
     *   set.  i.e. If there's a 'minute' interval and an 'hour' interval in
     *   <code>intervals</code>, remove the 'hour' interval.
     */
    static long[] reduceIntervals(SortedSet intervals) {
        Iterator it = intervals.iterator();
        while (it.hasNext()) {
            Long intervalObj = (Long) it.next();
            if (intervalObj <= 0) {
                throw new IllegalArgumentException("Intervals must be > 0");
            }
            boolean modified = false;
            // tailSet is a view, so it2.remove() deletes from intervals itself. For example,
            // {60000, 90000, 3600000} becomes {60000, 90000}.
            SortedSet subset = intervals.tailSet(intervalObj);
            Iterator it2 = subset.iterator();
            it2.next(); // Skip the first value; it's not a multiple (of itself)
            while (it2.hasNext()) {
                Long nextIntervalObj = (Long) it2.next();
                if ((nextIntervalObj % intervalObj) == 0) {
                    it2.remove();
                    modified = true;
                }
            }
            if (modified) {
                // Removing through the view invalidates the outer iterator. Traversal continues
                // with a fresh one over the same tail, past the current value.
                it = subset.iterator();
                it.next();  // Skip the current value
            }
        }
        long[] reducedIntervals = new long[intervals.size()];
        int i = 0;

        it = intervals.iterator();
        while (it.hasNext()) {
            reducedIntervals[i++] = ((Long) it.next()).longValue();
        }
        return reducedIntervals;
    }

    /** Calculate next execution time in terms of the intervals used.
     *  @param firstTime time of first execution
     *  @param curTime current time
     *  @param intervals a no-duplicates sorted set of task intervals. There
     *                   must be a task at <code>firstTime</code>; there will
     *                   be tasks every interval in <code>intervals</code>,
     *                   beginning at <code>firstTime</code>
     */
    static long calcNextTime(long firstTime, long curTime, long[] intervals) {
        // Subtracting 1 makes a time exactly on a multiple return that time, not the next one.
        // getNextExecTime only calls this with curTime > firstTime, so relativeTime is never
        // negative and the division rounds down. With firstTime 100, curTime 1100 and interval
        // 1000, 999 / 1000 = 0, so the result is 1100.
        long relativeTime = curTime - firstTime - 1;
        long nextTime = Long.MAX_VALUE;
        // An empty array leaves the result at Long.MAX_VALUE, so nothing is scheduled after the
        // first run.
        for (int i = 0; i < intervals.length; i++) {
            long interval = intervals[i];
            long intervalNextTime = ((relativeTime / interval) + 1) * interval + firstTime;
            if (intervalNextTime < nextTime) {
                nextTime = intervalNextTime;
            }
        }
        return nextTime;
    }

    /**
     * Calculate the execution time for a scheduled that starts at
     * mFirstTime and is intended to execute at mIntervals.
     * @param ts the time for which to calculate an execution time
     * @return the next execution time; 0 if cancelled, TS_NEVER if not
     *         started yet
     */
    protected synchronized long getNextExecTime(long ts) {
        if (mCancelled) {
            // 0 is always in the past, so waitForStart stops waiting at once and run() sees the
            // cancellation.
            return 0;
        }
        if (mIntervals == null) {
            // We haven't been started yet.
            return TS_NEVER;
        }
        // The first run always happens at mFirstTime, even if the thread wakes late. Later runs
        // come from the intervals. Missed slots are not made up, because the next time is computed
        // from ts and not from mLastTime.
        if ((ts <= mFirstTime) || (mLastTime == 0)) {
            // We haven't executed the task yet.
            return mFirstTime;
        }
        // Shift the reference point to be relative to firstTime
        //     ref point-1 = ref point - firstTime - 1
        // The next execution time is
        //     firstTime + interval * (floor((ref point-1)/interval)+1)
        // E.g. if firstTime = 100, ts = 500, and interval = 99:
        //    ref point - 1                499
        //    floor((ref point - 1)/interval)+1 499/99 + 1 = 6
        //    firstTime + interval * 6     100 + 99*6 = 694
        //
        // E.g. if firstTime = 0, ts = 1998, and interval = 999:
        //    ref point - 1                1997
        //    floor((ref point - 1)/interval)+1 1997/999 + 1 = 2
        //    firstTime + interval * 2     0 + 999*2 = 1998
        //    (without '-1' we'd have 999*3).
        //
        return calcNextTime(mFirstTime, ts, mIntervals);
    }

    /**
     * Wait until the next execution time is reached or the task is
     * cancelled.
     */
    private synchronized void waitForStart() {
        long tsRefPoint = getTimestamp();
        // When the previous run ended in the same tick as its scheduled time, calcNextTime would
        // return that same slot again, since a time exactly on a multiple maps to itself. Moving
        // the reference point one tick later selects the following slot.
        if (tsRefPoint == mLastTime) {
            tsRefPoint++;
        }
        while (true) {
            long tsNextExec = getNextExecTime(tsRefPoint);
            long timestamp = getTimestamp();
            // tsNextExec was computed from tsRefPoint, which may be a tick ahead of now. Comparing
            // against a fresh timestamp means the task never starts before its slot.
            if (tsNextExec <= timestamp) {
                mLastTime = tsNextExec;
                if (CAT.getDebugLevel() >= 2) {
                    CAT.debug2("Next execution point reached; " +
                               "timestamp=" + timestamp);
                }
                break;
            }
            try {
                // The wait time is always positive here. A notifyAll from start(), setIntervals()
                // or cancel() ends the wait early and the loop recomputes. With TS_NEVER this
                // waits until one of those calls.
                wait(tsNextExec - timestamp);
            } catch (InterruptedException ex) {
                // An interrupt does not stop the timer; only cancel() ends run().
                CAT.debug("Interrupted", ex);
            }
        }
    }

    /**
     * Implements thread run method.
     */
    public void run() {
        while (true) {
            // Waiting and the cancel check hold the lock. The task runs outside it, so start,
            // cancel and setIntervals are not blocked while it runs.
            synchronized(this) {
                waitForStart();
                if (mCancelled) {
                    CAT.debug("Thread cancelled. Exiting.");
                    return;
                }
            }
            try {
                mTask.run();
            } catch (Exception ex) {
                CAT.errorUnexpected("Error running timer task", ex);
            }
        }
    }

    public Runnable getTask() {
        return mTask;
    }

}
