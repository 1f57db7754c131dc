package com.raldaro.common.util15;

import com.raldaro.common.util.Gate;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestPipelineExecutor extends TestCase{

	private static final long TEST_TIME = 10000;

	/**
	 * Tests that tasks are executed one at a time (one by one),
	 * and in the order they are submitted
	 */
	public void testExecutesSerially() throws InterruptedException {
		// With 100 pool threads, tasks could run in parallel or out of order, so any ordering
		// comes from PipelineExecutor.
		ExecutorService pool = Executors.newFixedThreadPool(100);
		Executor exec = new PipelineExecutor(pool);
		final int COUNT = 1000;
		final AtomicInteger count = new AtomicInteger(0);
		final AtomicBoolean failed = new AtomicBoolean(false);
		for (int i = 0; i < 1000; i++) {
			final int current = i;
			Runnable test = new Runnable() {
				// Task i succeeds only when exactly i earlier tasks have already run; a skipped,
				// repeated or concurrent task breaks the chain.
				public void run() {
					// check that count matches current, and increment to current + 1
					if (!count.compareAndSet(current, current + 1) && !failed.get())
						failed.set(true);
				}
			};

			exec.execute(test);
		}
		WaitForCompleteTask complete = new WaitForCompleteTask();
		exec.execute(complete);
		// Submitted last, so its completion means every earlier task has been taken off the
		// pipeline.
		boolean completed = complete.waitForComplete(1000);
		pool.shutdownNow();
		Assert.assertTrue("The tasks have not all completed",completed);
		Assert.assertFalse("A submitted task has been executed out of order", failed.get());
		Assert.assertTrue("Not all the tasks were executed", COUNT == count.get());
	}

	/**
	 * Tests that a task throwing an exception doesn't break
	 * the pipeline
	 */
	public void testExceptionalTasks() throws InterruptedException {
		Executor exec = Executors.newCachedThreadPool();
		exec = new PipelineExecutor(exec);
		final Gate startGate = new Gate();
		// Holds up the pipeline until the gate is opened
		Runnable  startTask = new Runnable() {
			public void run() {
				startGate.waitForOpen();
			}
		};
		// Blocks the pipeline so throwTask and completeTask are both queued before anything runs.
		exec.execute(startTask);
		// This task throws a RuntimeException
		Runnable throwTask = new Runnable() {
			public void run() {
				throw new RuntimeException();
			}
		};
		exec.execute(throwTask);

		// This task runs after the one that throws exceptions
		WaitForCompleteTask completeTask = new WaitForCompleteTask();
		exec.execute(completeTask);
		// Start the tasks
		startGate.open();
		// completeTask can finish only if the pipeline kept going after throwTask threw.
		Assert.assertTrue("A thrown exception has broken the pipeline", completeTask.waitForComplete(5000));
	}

	/**
	 * Serially executes tasks on a nearly empty queue,
	 * ensuring that one thread is always available.
	 * Checks for thread safety
	 */
	public void testSerialWithMostlyEmptyQueue() throws Exception {
		ExecutorService exec = Executors.newCachedThreadPool();
		Executor e = new PipelineExecutor(exec);

		final AtomicBoolean concurrentDetected = new AtomicBoolean(false);
		final AtomicInteger pending = new AtomicInteger(0);
		// One permit: tryAcquire fails only when two runs of r overlap.
		final Semaphore sem = new Semaphore(1);
		Runnable r = new Runnable() {
			public void run() {
				if (!sem.tryAcquire())
					concurrentDetected.set(true);
				sem.release();
				pending.decrementAndGet();
			}
		};

		long start = System.currentTimeMillis();
		// Ends after 100000 rounds, after TEST_TIME milliseconds, or on interrupt, whichever comes
		// first.
		for (int i = 0; i < 100000 && !Thread.interrupted(); i++) {
			long now = System.currentTimeMillis();
			if (now - start >= TEST_TIME)//take 10 seconds
				break;
			// Reset before submitting, so the busy-wait below ends only after all four runs have
			// decremented it.
			pending.set(4);
			e.execute(r);
			e.execute(r);
			e.execute(r);
			e.execute(r);
			// busy-wait until all four tasks have run

			while (pending.get() > 0) {
				Assert.assertFalse("a concurrent run has been detected",
								concurrentDetected.get());
			}
		}

		// Stops the cached pool's threads once the test is over.
		exec.shutdownNow();
	}
}
