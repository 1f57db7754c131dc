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

/**
 * Covers TimerThread construction, call order, next-tick calculation, interval reduction and
 * real-time firing.
 */
public class TestTimer extends AbstractTimerTest
{
   private static final LogTestCaseCategory CAT = LogTestCaseCategory.getTestInstance(TestTimer.class);

   // replacement for System.currentTimeMillis() that ensures
   // that the timestamps never go backwards
   private long mLastTimestamp = 0;

   private long getTimestamp()
   {
      long t = System.currentTimeMillis();
      if(t > mLastTimestamp)
         mLastTimestamp = t;
      return mLastTimestamp;
   }

   /**
    * Stores one timestamp per call until mData is full and ignores extra calls. The array length
    * therefore caps the recorded ticks, and a slot still 0 means that tick never ran.
    */
   private class Runner implements Runnable
   {
      long[] mData = null;
      int    mN     = 0;

      Runner(long[] data)
      {
         mData = data;
      }

      @Override
      public void run()
      {
         if (mN < mData.length)
            mData[mN++] = getTimestamp();
      }
   }

   public void testCreate()
   {
      // a null task must be rejected
      try
      {
         new TimerThread(null, null, "testCreate1");
         fail("must throw an IllegalArgumentException");
      }
      catch(IllegalArgumentException ex)
      {
      }
      
      // A null first argument is accepted, and a thread that was never started must still cancel.
      TimerThread t = new TimerThread(null, new Runner(new long[0]), "testCreate2");
      t.cancel();
   }

   /**
    * start may be called only once per TimerThread, in either form; a second call throws
    * IllegalStateException.
    */
   public void testCallOrder()
   {
	   TimerThread t = new TimerThread(null, new Runner(new long[1]), "testCallOrder1");
	   t.start(1000000, 100000);
      try
      {
    	  t.start(1000000, 100000);
         fail("must throw an IllegalStateException");
      }
      catch(IllegalStateException ex)
      {
      }
      t.cancel();
      
      t = new TimerThread(null, new Runner(new long[1]), "testCallOrder2");
      SortedSet intervals = new TreeSet(Arrays.asList(new Long[] {new Long(100000)}));
      t.start(intervals, 100000);
      try
      {
    	  t.start(intervals, 100000);
         fail("must throw an IllegalStateException");
      }
      catch(IllegalStateException ex)
      {
      }    
      t.cancel();
   }
   
   /**
    * With interval 1 every instant is a tick, so the result equals the requested time for any
    * positive offset.
    */
   public void testCalcNextTimeIntervalOne()
   {
	  Random rnd = new Random(getTimestamp());
	  assertEquals(1, TimerThread.calcNextTime(0, 1, new long[] { 1 }));
      for(int i = 0; i < 20; i++)
      {
    	 long ts;
         while((ts = rnd.nextLong()) <= 0);
         
         assertEquals(ts+i, TimerThread.calcNextTime(i, ts+i, new long[] { 1 }));
      }
   }

   /**
    * Long.MAX_VALUE/2 acts as a period that never elapses yet leaves headroom, so origin + period
    * stays below Long.MAX_VALUE for any real timestamp.
    */
   public void testCalcNextTimeInfinity()
   {
	  final long[] INFINITE = {Long.MAX_VALUE/2};	  
      long ts = getTimestamp();
      assertEquals(Long.MAX_VALUE/2, TimerThread.calcNextTime(0, 1, INFINITE));
      assertEquals(Long.MAX_VALUE/2, TimerThread.calcNextTime(0, 10, INFINITE));
      assertEquals(Long.MAX_VALUE/2, TimerThread.calcNextTime(0, ts, INFINITE));
      assertEquals(Long.MAX_VALUE/2+ts, TimerThread.calcNextTime(ts, ts+1, INFINITE));
   }

   /**
    * The result is the smallest positive multiple of the interval at or after the given time: 7
    * maps to 7, 8 to 14, 15 to 21.
    */
   public void testCalcNextTimeSingleInterval()
   {
	  final long[] SINGLE_INTERVAL = {7};
      assertEquals(7, TimerThread.calcNextTime(0, 1, SINGLE_INTERVAL));
      assertEquals(7, TimerThread.calcNextTime(0, 2, SINGLE_INTERVAL));
      assertEquals(7, TimerThread.calcNextTime(0, 6, SINGLE_INTERVAL));
      assertEquals(7, TimerThread.calcNextTime(0, 7, SINGLE_INTERVAL));
      assertEquals(14, TimerThread.calcNextTime(0, 8, SINGLE_INTERVAL));
      assertEquals(14, TimerThread.calcNextTime(0, 13, SINGLE_INTERVAL));
      assertEquals(14, TimerThread.calcNextTime(0, 14, SINGLE_INTERVAL));
      assertEquals(21, TimerThread.calcNextTime(0, 15, SINGLE_INTERVAL));
   }
   
   /**
    * The earliest next multiple across all intervals wins. At 601 the candidates are 1000, 1200,
    * 900 and 1000, so the result is 900. At 0 it is 500, not 0.
    */
   public void testCalcNextTimeMultipleIntervals()
   {
 	  final long[] MULTIPLE_INTERVALS = {500,600,900,1000};
 	  assertEquals(500, TimerThread.calcNextTime(0, 0, MULTIPLE_INTERVALS)); 
 	  assertEquals(500, TimerThread.calcNextTime(0, 500, MULTIPLE_INTERVALS)); 
 	  assertEquals(600, TimerThread.calcNextTime(0, 501, MULTIPLE_INTERVALS)); 
	  assertEquals(900, TimerThread.calcNextTime(0, 601, MULTIPLE_INTERVALS));
	  assertEquals(1000, TimerThread.calcNextTime(0, 901, MULTIPLE_INTERVALS));
   }
   
   static private void sleep(long ms)
   {
      try
      {
         Thread.sleep(ms);
      }
      catch(InterruptedException ex)
      { /* ignore */ }
   }

   public void testCancel()
   {
      long a[] = new long[1];
      TimerThread t = new TimerThread(null, new Runner(a), "testCancel1");
      // The named thread exists from construction, before start is called.
      assertThreadIsAlive("testCancel1");
      t.cancel();
      sleep(1000);
      assertThreadIsDead("testCancel1");
      // The shared array is reset so the zero check below depends only on the second runner.
      a[0] = 0;
      t = new TimerThread(null, new Runner(a), "testCancel2");
      assertThreadIsAlive("testCancel2");
      SortedSet intervals = new TreeSet(Arrays.asList(new Long[] {new Long(1)}));
      t.start(intervals, 300);
      sleep(20);
      // cancelled before the initial delay has elapsed, so the task must never run
      t.cancel();
      sleep(500);
      assertTrue(a[0] == 0);
      sleep(20);
      assertThreadIsDead("testCancel2");
   }

   public void testStartDelayZero()
   {
      long a[] = new long[4];
      TimerThread t = new TimerThread(null, new Runner(a), "testStartDelayZero");
      long start = getTimestamp();
      t.start(5000, 0); // run immediately, first at start, next at start+5000 
      sleep(6000); // sleep 6000 ms to ensure t runs at least twice
      t.cancel();
      // allow a generous tolerance for scheduling jitter
      assertTrue(a[0] - start < 1000);
      // The second tick must fall within 1000 ms of the 5000 ms period.
      assertTrue(a[1] - start > 4000 && a[1] - start < 6000);
   }
   
   /**
    * Intervals that are multiples of a smaller one in the set are dropped, since their ticks
    * already coincide. From 2..40 only the 12 primes remain.
    */
   public void testReduction()
   {
      SortedSet intervals = new TreeSet();
      
      for (int i = 2; i <= 40; i++)
         intervals.add(new Long(i));
      
      long[] reduction = TimerThread.reduceIntervals(intervals);
      assertEquals(12, reduction.length);
      
      assertEquals(2,reduction[0]);
      assertEquals(3,reduction[1]);
      assertEquals(5,reduction[2]);
      assertEquals(7,reduction[3]);
      assertEquals(11,reduction[4]);
      assertEquals(13,reduction[5]);
      assertEquals(17,reduction[6]);
      assertEquals(19,reduction[7]);
      assertEquals(23,reduction[8]);
      assertEquals(29,reduction[9]);
      assertEquals(31,reduction[10]);
      assertEquals(37,reduction[11]);
   }
   
   /**
    * Before the add, 500 is kept because neither 200 nor 300 divides it. Adding 250 makes 500 a
    * multiple, so the set reduces to 200, 250, 300.
    */
   public void testAddInterval()
   {
	   final TimerThread t = new TimerThread(null, new Runner(new long[1]), "Test");
	   SortedSet intervals = new TreeSet(Arrays.asList(new Long[] { new Long(200), new Long(300), new Long(500) }));
	   t.start(intervals, 10000);
	   
	   t.addInterval(250);

	   long[] newIntervals = t.getIntervals();
	   
	   assertEquals(3, newIntervals.length);
	   
	   assertEquals(200, newIntervals[0]);
	   assertEquals(250, newIntervals[1]);
	   assertEquals(300, newIntervals[2]);
	   t.cancel();
   }
   
   public void testInfinitePeriod()
   {
	  long a[] = new long[2];
      TimerThread t = new TimerThread(null, new Runner(a), "testInfinity");
      
      t.start(Long.MAX_VALUE/2, 20);
      sleep(200);  // first tick at 20, the period never elapses

      // Only the first slot is filled; the second tick would come after Long.MAX_VALUE/2 ms.
      assertTrue(a[0] != 0);
      assertTrue(a[1] == 0);

      t.cancel(); 
   }
   
   public void testInfiniteDelay()
   {
	  long a[] = new long[2];
      TimerThread t = new TimerThread(null, new Runner(a), "testInfinity");     
      t.start(1, Long.MAX_VALUE/2);
      sleep(20);  // the initial delay never elapses

      // The initial delay never elapses, so the task must not have run.
      assertTrue(a[0] == 0);

      t.cancel(); 
   }

   public void doTestTiming(int N, long ivl, long delay)
   {
      long a[] = new long[N];
      TimerThread t = new TimerThread(null, new Runner(a), "testTiming");
      // Taken before start, so it is an early bound and the later check is lenient.
      long tsStart = getTimestamp() + delay;
      t.start(ivl, delay);
      // Sleeps N periods plus a 200 ms margin.
      sleep(ivl * N + 200);
      t.cancel();
      for(int i = 0; i < N; i++)
         a[i] -= tsStart + (ivl * i);
      // A slot never filled stays 0 and goes negative after the subtraction, so this also fails
      // when fewer than N ticks ran.
      for(int i = 0; i < N; i++)
         assertTrue(a[i] >= 0);
      // the test above just makes sure we never have a[i] < 0
   }

   public void testSingleIntervalTiming()
   {
	      // do not run this test on jenkins. Its execution time is very unpredictable.
	      if (Boolean.getBoolean("running.in.jenkins"))
	         return;
	     
	      final long DELAY = 100;
	      final long INTERVAL = 500;

	      doTestTiming(20, INTERVAL, DELAY);
	
	      // rerun some of the tests 'cause things look different then
	      doTestTiming(20, INTERVAL, 0);
	      doTestTiming(4, INTERVAL*10, 0);
	      doTestTiming(4, INTERVAL*10, INTERVAL*2);
   }

   public void testMultipleIntervalTiming() throws InterruptedException
   {
	   // do not run this test on jenkins. Its execution time is very unpredictable.
	   if (Boolean.getBoolean("running.in.jenkins"))
	          return;
      
	   final long a = 300, b = 600, c = 900;
	   final long INITIAL_DELAY;
	   final long TOTAL_TEST_DURATION;
	   final long MAX_EXPECTED_TIME_DIFF;
	   INITIAL_DELAY = 500;
      MAX_EXPECTED_TIME_DIFF = 100;
      TOTAL_TEST_DURATION = 3700;

      SortedSet intervals = new TreeSet(Arrays.asList(new Long[] {new Long(a), new Long(b), new Long(c)}));
      
      // These are the multiples of 300, 600 and 900 up to 3700. Multiples of 600 and 900 are
      // already multiples of 300, giving 12 times from 300 to 3600. All are measured from
      // timer.getFirstTime().
      final List expectedTimes = new ArrayList();
      Iterator it = intervals.iterator();
      
      while (it.hasNext()) {
          long value = ((Long)it.next()).longValue();
          long current = value;
          while (current <= TOTAL_TEST_DURATION) {
          	Long check = new Long(current);
          	if (!expectedTimes.contains(check))
          		expectedTimes.add(check);
                  
            current += value;
         }
      }
      
      Collections.sort(expectedTimes);
     
      class TimingTask implements Runnable {
      	private long mFirstTime;
      	
      	public int mExpectedIndex = -1;
      	public AssertionFailedError mAssertionError = null;
      	
      	public void setFirstTime(long firstTime) {
      		mFirstTime = firstTime;
      	}
      	
		public void run() {
			// if an AssertionFailedError has already been throw,
			// bail right away:
			if (mAssertionError != null) 
				return;
			
			// the first time this is called, just set up the
			// environment
			if (mExpectedIndex < 0) {
				mExpectedIndex++;
				return;
			}
			
			// if for some reason a few extra ticks were allowed to
			// get by...just ignore 'em. This may not be the best place
			// to double check Timer trigger times, but in order to guarantee
			// that the tests ends at the end of 'TOTAL_TEST_DURATION'
			// you must allow for the current tick to be processed before your
			// thread is allowed to continue.
			if (mExpectedIndex >= expectedTimes.size() - 1) {
				return;
			}
			
			long currentTime = getTimestamp() - mFirstTime;
			long expectedTime = ((Long)expectedTimes.get(mExpectedIndex)).longValue();
			long nextExpectedTime = ((Long)expectedTimes.get(mExpectedIndex + 1)).longValue();
			
          // make sure the current time is between the current and next
          // expected times
          if ((currentTime < expectedTime) ||
              (currentTime >= nextExpectedTime)) {
          	// wrap this up in an AssertionFailedError and bail:
          	mAssertionError = new AssertionFailedError("Task triggered at an unexpected time; " +
          			                                    "expected: " + expectedTime + ", " +
          			                                    "next expected: " + nextExpectedTime +
          			                                    ", current: " + currentTime);
          	CAT.debug("assertion failed", mAssertionError);
          	return;
          }
          
          // difference between current time and expectedTime must be
          // smaller than MAX_EXPECTED_TIME_DIFF
          if (currentTime - expectedTime >= MAX_EXPECTED_TIME_DIFF) {
          	// wrap this up in an AssertionFailedError and bail:
          	mAssertionError = new AssertionFailedError("Difference between current time and expected time out of tolerance range (" +
          			                                   MAX_EXPECTED_TIME_DIFF + "); difference: " +
          			                                   (currentTime - expectedTime));
         		CAT.debug("assertion failed", mAssertionError);
         		return;
          }
          
          // passed! Advance the expected index
          mExpectedIndex++;
          
          // if this is the last tick before the 'TOTAL_TEST_DURATION'
          // wake up the test thread right now in case we happen to miss
          // a tick in the maze to get the 'TOTAL_TEST_DURATION'
          if (mExpectedIndex == (expectedTimes.size() - 1)) {
        	  
        	  synchronized(this) {
        		  this.notifyAll();
        	  }
          }
		}
      }
      
      TimingTask t;
      TimerThread timer = new TimerThread(null, 
                                          (t = new TimingTask()),
                                          "Test");
      
      timer.start(intervals, INITIAL_DELAY);
      t.setFirstTime(timer.getFirstTime());
      
      synchronized(t) {
      	// wait releases t's monitor so run() can notify. It returns on notify or after
      	// TOTAL_TEST_DURATION + 500 ms.
      	t.wait(TOTAL_TEST_DURATION + 500);
      	
      	timer.cancel();
      }
      
      // t.run() might have recorded an assertion error
      if (t.mAssertionError != null) {
      	throw t.mAssertionError;
      }
      
      // do a final check to make sure the TimingTask caught all the items
      assertEquals ("TimingTask.mExpectedIndex does not match expectedTimes.length",
      		        expectedTimes.size()-1,
      		        t.mExpectedIndex);
   }
}
