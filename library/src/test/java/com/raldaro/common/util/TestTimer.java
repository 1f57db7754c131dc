/*
 * Tests TimerThread, which runs a Runnable once after an initial delay and then at every multiple
 * of one or more intervals. Pure checks cover calcNextTime, which picks the next trigger time, and
 * reduceIntervals, which removes redundant intervals. Live checks start real threads, sleep,
 * cancel them and then inspect the timestamps that Runner or TimingTask recorded. Every thread
 * must be cancelled, and start may be called only once per thread. All recorded times come from
 * getTimestamp, so they never move backwards.
 */
package com.raldaro.common.util;

import com.raldaro.common.test.LogTestCaseCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import junit.framework.AssertionFailedError;

public class TestTimer extends AbstractTimerTest
{
	private static final LogTestCaseCategory CAT = LogTestCaseCategory.getTestInstance( TestTimer.class );
	
	/**
	 * Holds the highest clock value seen so far; Runner instances and the timing task share it
	 * across the timer threads and the test thread.
	 */
	private long mLastTimestamp = 0;
	
	/**
	 * Returns the current time, or the previous reading if the clock has stepped back, so that
	 * differences taken between recorded timestamps are never negative.
	 */
	private long getTimestamp()
	{
		long t = System.currentTimeMillis();
		if ( t > mLastTimestamp )
			mLastTimestamp = t;
		return mLastTimestamp;
	}
	
	public void testCreate()
	{	
		try
		{
			// A null Runnable is rejected; the first argument may be null, as the next constructor
			// call shows.
			new TimerThread( null, null, "testCreate1" );
			fail( "must throw an IllegalArgumentException" );
		}
		catch (IllegalArgumentException ex)
		{
		}
		TimerThread t;
		t = new TimerThread( null, new Runner(new long[0]), "testCreate2" );
		t.cancel();
	}
	
	public void testCallOrder()
	{
		TimerThread t;
		t = new TimerThread( null, new Runner(new long[1]), "testCallOrder1" );
		// Takes the interval first and the initial delay second; both values here are long enough
		// that the task never runs before cancel.
		t.start( 1000000L, 100000L );
		try
		{
			// A second start on the same thread is refused, for both the single-interval and the
			// interval-set forms.
			t.start( 1000000L, 100000L );
			fail( "must throw an IllegalStateException" );
		}
		catch (IllegalStateException ex)
		{
		}
		t.cancel();
		t = new TimerThread( null, new Runner(new long[1]), "testCallOrder2" );
		SortedSet intervals = new TreeSet( Arrays.asList( new Long[] { new Long( 100000L ) } ) );
		t.start( intervals, 100000L );
		try
		{
			t.start( intervals, 100000L );
			fail( "must throw an IllegalStateException" );
		}
		catch (IllegalStateException ex)
		{
		}
		t.cancel();
	}
	
	public void testCalcNextTimeIntervalOne()
	{
		Random rnd = new Random( getTimestamp() );
		// calcNextTime(start, now, intervals) returns the earliest time start + k * interval, with
		// k at least 1, that is not before now. With interval 1 it therefore returns now itself.
		assertEquals( 1, TimerThread.calcNextTime( 0, 1, new long[] {1} ) );
		for (int i = 0; i < 20; ++i)
		{
			long ts;
			while ( (ts = rnd.nextLong()) <= 0 );
			assertEquals( ts + i, TimerThread.calcNextTime( i, ts + i, new long[] {1} ) );
		}
	}
	
	public void testCalcNextTimeInfinity()
	{
		final long[] infinite = new long[] { 0x3fffffffffffffffL };
		final long ts = getTimestamp();
		// For a huge interval the result is start plus that interval: 0 + interval here, and ts +
		// interval on the last check, which still fits in a long.
		assertEquals( 0x3fffffffffffffffL, TimerThread.calcNextTime( 0, 1, infinite ) );
		assertEquals( 0x3fffffffffffffffL, TimerThread.calcNextTime( 0, 10, infinite ) );
		assertEquals( 0x3fffffffffffffffL, TimerThread.calcNextTime( 0, ts, infinite ) );
		assertEquals( 0x3fffffffffffffffL + ts, TimerThread.calcNextTime( ts, ts + 1, infinite ) );
	}
	
	public void testCalcNextTimeSingleInterval()
	{
		final long[] interval = new long[] { 7 };
		assertEquals( 7, TimerThread.calcNextTime( 0, 1, interval ) );
		assertEquals( 7, TimerThread.calcNextTime( 0, 2, interval ) );
		assertEquals( 7, TimerThread.calcNextTime( 0, 6, interval ) );
		assertEquals( 7, TimerThread.calcNextTime( 0, 7, interval ) );
		// Now 8 is past the multiple 7, so the next multiple, 14, is chosen; now 7 itself still
		// yields 7.
		assertEquals( 14, TimerThread.calcNextTime( 0, 8, interval ) );
		assertEquals( 14, TimerThread.calcNextTime( 0, 13, interval ) );
		assertEquals( 14, TimerThread.calcNextTime( 0, 14, interval ) );
		assertEquals( 21, TimerThread.calcNextTime( 0, 15, interval ) );
	}
	
	public void testCalcNextTimeMultipleIntervals()
	{
		final long[] intervals = new long[] { 500, 600, 900, 1000 };
		// The earliest qualifying multiple over all intervals wins: at now 0, 500 beats 600; at
		// now 901, 500*2 = 1000 beats 600*2 = 1200 and 900*2 = 1800.
		assertEquals( 500, TimerThread.calcNextTime( 0, 0, intervals ) );
		assertEquals( 500, TimerThread.calcNextTime( 0, 500, intervals ) );
		assertEquals( 600, TimerThread.calcNextTime( 0, 501, intervals ) );
		assertEquals( 900, TimerThread.calcNextTime( 0, 601, intervals ) );
		assertEquals( 1000, TimerThread.calcNextTime( 0, 901, intervals ) );
	}
	
	private static void sleep(final long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
		}
	}
	
	public void testCancel()
	{
		long[] a = new long[1];
		TimerThread t;
	    t = new TimerThread( null, new Runner(a), "testCancel1" );
		// Building the thread is enough to leave a live thread under the given name, before start
		// is ever called.
		assertThreadIsAlive( "testCancel1" );
		t.cancel();
		sleep( 1000 );
		assertThreadIsDead( "testCancel1" );

		a[0] = 0;
		t = new TimerThread( null, new Runner(a), "testCancel2" );
		assertThreadIsAlive( "testCancel2" );
		// the initial delay is long enough to cancel before the first run
		final SortedSet intervals = new TreeSet( Arrays.asList( new Long[] { new Long(1) } ) );
		// With a 300 ms delay and cancel after 20 ms, the task must never run, so a[0] stays 0.
		t.start( intervals, 300 );
		sleep( 20 );
		t.cancel();
		sleep( 500 ); // give the thread enough time to trigger if it wasn't cancelled
		assertTrue( a[0] == 0 );
		// make sure the thread is dead
		sleep( 20 );
		assertThreadIsDead( "testCancel2" );
	}
	
	public void testStartDelayZero()
	{
		long[] a = new long[4];
		TimerThread t;
		t = new TimerThread( null, new Runner(a), "testStartDelayZero" );
		long start = getTimestamp();
		t.start( 5000, 0 );
		sleep( 6000 );
		t.cancel();
		// A zero delay means the first run comes at once (under 1 s) and the second comes one 5000
		// ms interval later, checked with a tolerance of 1 s either way.
		assertTrue( a[0] - start < 1000 );
		assertTrue( a[1] - start > 4000 && a[1] - start < 6000 );
	}
	
	public void testReduction()
	{
		SortedSet intervals = new TreeSet();
		for (int i = 2; i <= 40; ++i)
			intervals.add( new Long(i) );
		// An interval that is a multiple of a smaller one adds no trigger times; 4, for example,
		// only repeats every second tick of 2. For the values 2 to 40 this leaves only the 12
		// primes.
		long[] reduction = TimerThread.reduceIntervals( intervals );
		assertEquals( 12, reduction.length );
		assertEquals( 2, reduction[0] ); 
		assertEquals( 3, reduction[1] );
		assertEquals( 5, reduction[2] );
		assertEquals( 7, reduction[3] );
		assertEquals( 11, reduction[4] );
		assertEquals( 13, reduction[5] );
		assertEquals( 17, reduction[6] );
		assertEquals( 19, reduction[7] );
		assertEquals( 23, reduction[8] );
		assertEquals( 29, reduction[9] );
		assertEquals( 31, reduction[10] );
		assertEquals( 37, reduction[11] );
	}
	
	public void testAddInterval()
	{
		TimerThread t = new TimerThread( null, new Runner( new long[1] ), "Test" );
		SortedSet intervals = new TreeSet( Arrays.asList( new Long[] { new Long( 200 ), 
				new Long( 300 ), new Long( 500 ) } ) );
		t.start( intervals, 10000 );
		// Adding 250 makes 500 redundant, because 500 is a multiple of 250, so the set {200, 300,
		// 500} becomes {200, 250, 300}.
		t.addInterval( 250 );
		long[] newIntervals = t.getIntervals();
		t.cancel();
		assertEquals( 3, newIntervals.length );
		assertEquals( 200, newIntervals[0] );
		assertEquals( 250, newIntervals[1] );
		assertEquals( 300, newIntervals[2] );
	}
	
	public void testAddIntervalWakesTimer()
	{
		long[] a = new long[2];
		TimerThread t = new TimerThread( null, new Runner(a), "testAddIntervalWakesTimer" );
		// The first run comes at once; the next one is 100 s away until a 50 ms interval is added.
		t.start( 100000, 0 );
		sleep( 100 );
		t.addInterval( 50 );
		sleep( 300 );
		t.cancel();
		// A second run within 300 ms shows that addInterval woke the waiting thread instead of
		// letting it sleep out the 100 s wait.
		assertTrue( a[1] != 0 );
	}
	
	public void testInfinitePeriod()
	{
		long[] a = new long[2];
		TimerThread t;
		t = new TimerThread( null, new Runner(a), "testInfinity" );
		// A huge interval after a 20 ms delay gives exactly one run within 200 ms.
		t.start( 0x3fffffffffffffffL, 20 );
		sleep( 200 );
		assertTrue( a[0] != 0 );
		assertTrue( a[1] == 0 );
		t.cancel();
	}
	
	public void testInfiniteDelay()
	{
		long[] a = new long[2];
		TimerThread t;
		t = new TimerThread( null, new Runner(a), "testInfinity" );
		// With a huge initial delay the task must not run at all, even though its interval is 1
		// ms.
		t.start( 1, 0x3fffffffffffffffL );
		sleep( 20 );
		assertTrue( a[0] == 0 );
		t.cancel();
	}
	
	/**
	 * Checks that run i comes no earlier than the planned start plus i intervals. A run that never
	 * happened leaves its slot at 0, which turns negative after the subtraction and fails.
	 */
	public void doTestTiming(int N, long ivl, long delay)
	{
		long[] data = new long[N];
		TimerThread t;
		t = new TimerThread( null, new Runner(data), "testTiming" );
		long tsStart = getTimestamp() + delay;
		t.start( ivl, delay );
		// Sleeps through N intervals plus 200 ms of slack so that all N runs can happen before
		// cancel.
		sleep( ivl * N + 200 );
		t.cancel();
		for (int i = 0; i < N; ++i)
			data[i] -= tsStart + ivl * i;
		for (int i = 0; i < N; ++i)
			assertTrue( data[i] >= 0 );
	}
	
	public void testSingleIntervalTiming()
	{
		doTestTiming(20, 500, 100);
		doTestTiming(20, 500, 0);
		doTestTiming(4, 5000, 0);
		doTestTiming(4, 5000, 1000);
	}
	
	public void testMultipleIntervalTiming() throws InterruptedException
	{
		final long a = 300;
		final long b = 600;
		final long c = 900;
		final long INITIAL_DELAY = 500;
		final long MAX_EXPECTED_TIME_DIFF = 100;
		final long TOTAL_TEST_DURATION = 3700;

        SortedSet intervals = new TreeSet( Arrays.asList( new Long[] {
				new Long(a), new Long(b), new Long(c) } ) );

		final List expectedTimes = new ArrayList();

		// Builds the sorted union of the multiples of 300, 600 and 900 up to 3700 ms, keeping each
		// value once; 600, for example, comes from both 300 and 600.
		for (Iterator it = intervals.iterator(); it.hasNext();)
		{
			long v = ((Long)it.next()).longValue();
			for (long i = v; i <= TOTAL_TEST_DURATION; i += v)
			{
				Long ts = new Long(i);
				if ( !expectedTimes.contains( ts ) )
					expectedTimes.add( ts );
			}
		}
		
		Collections.sort( expectedTimes );

		class TimingTask implements Runnable
		{
			private long mFirstTime;
			public int mExpectedIndex = -1;
			public AssertionFailedError mAssertionError = null;
			
			public void setFirstTime(long firstTime)
			{
				mFirstTime = firstTime;
			}

			public void run()
			{
				// After the first failure the task stops checking; the error is rethrown on the
				// test thread, because an assertion thrown inside the timer thread would not fail
				// the test.
				if (mAssertionError != null)
					return;
				
				// the first run happens after the initial delay and is not checked
				if (mExpectedIndex < 0)
				{
					++mExpectedIndex;
					return;
				}
				
				// The last expected time is never checked, because each check needs the next time
				// as its upper bound.
				if (mExpectedIndex >= expectedTimes.size() - 1)
					return;

				// Times are measured from the first run as reported by getFirstTime, so they can
				// be compared with the multiples in expectedTimes.
				long currentTime = getTimestamp() - mFirstTime;
				long expectedTime = ((Long)expectedTimes.get(mExpectedIndex)).longValue();
				long nextExpectedTime = ((Long)expectedTimes.get(mExpectedIndex+1)).longValue();
				
				// Each run must fall in the window [expected, next expected); for example, at
				// index 0 a run must come between 300 and 600 ms.
				if ( (currentTime < expectedTime) || 
					 (currentTime >= nextExpectedTime) )
				{
					mAssertionError = new AssertionFailedError( "Task triggered at an unexpected time; expected: " + 
								expectedTime + ", next expected: " + nextExpectedTime + ", current: " + 
								currentTime );
					CAT.debug( "assertion failed", mAssertionError );
					return;
				}
				
				// Within that window, a run must come less than 100 ms after its expected time.
				if (currentTime - expectedTime >= MAX_EXPECTED_TIME_DIFF)
				{
					mAssertionError = new AssertionFailedError( "Difference between current time and " +
								"expected time out of tolerance range (" + MAX_EXPECTED_TIME_DIFF + 
								"); difference: " + (currentTime - expectedTime) );
					CAT.debug( "assertion failed", mAssertionError );
					return;
				}
				
				++mExpectedIndex;
				
				// Wakes the test thread once the final checkable run has passed, so it need not
				// wait out the full timeout.
				if (mExpectedIndex == (expectedTimes.size() - 1))
				{
					synchronized (this)
					{
						notifyAll();
					}
				}
			}
		}

		TimingTask task = new TimingTask();
		TimerThread t = new TimerThread( null, task, "Test" );
		t.start( intervals, INITIAL_DELAY );
		// The 500 ms initial delay gives time to set the reference time before the first run,
		// which is skipped anyway.
		task.setFirstTime( t.getFirstTime() );

		synchronized (task)
		{
			// Waits until the task signals completion or the timeout runs out; in either case the
			// index check below decides whether every expected run happened.
			task.wait( TOTAL_TEST_DURATION + INITIAL_DELAY );
			t.cancel();
		}

		if (task.mAssertionError != null)
			throw task.mAssertionError;

		assertEquals( "TimingTask.mExpectedIndex does not match expectedTimes.length", 
					  expectedTimes.size() - 1, task.mExpectedIndex );
	}
	
	/**
	 * Writes the time of each run into the next slot of the shared array; any run after the array
	 * is full is ignored, so an empty array records nothing.
	 */
	private class Runner implements Runnable
	{
		Runner(long[] data) { mData = data; }
		long[] mData = null;
		int mN = 0;
		public void run()
		{
			if (mN < mData.length) mData[mN++] = getTimestamp();
		}
	}
}
