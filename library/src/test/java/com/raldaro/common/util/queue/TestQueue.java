package com.raldaro.common.util.queue;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Tests for the list backed and array backed queue implementations.
 */
public class TestQueue extends TestCase {
    public static final int ARRAY_QUEUE_CAPACITY = 100;
    /**
     * A capacity of 1 with resizing on forces the queue to grow while doOrderTest enqueues its
     * four items.
     */
    public static final int ARRAY_QUEUE_RESIZE_CAPACITY = 1;
    public static final int ARRAY_QUEUE_CAPACITY_SMALL = 5;

    /**
     * Positive test for a list backed queue order.
     */
    public void testListQueueOrder() {
        doOrderTest(new ListQueue());
    }

    /**
     * Positive test for an array backed queue order.
     */
    public void testArrayQueueOrder() {
        // Capacity 100 without resizing is far more than the four items doOrderTest puts in.
        doOrderTest(new ArrayQueue(ARRAY_QUEUE_CAPACITY, false));
    }

    /**
     * Positive test for an array backed queue order with resizing.
     */
    public void testArrayQueueResizeOrder() {
        doOrderTest(new ArrayQueue(ARRAY_QUEUE_RESIZE_CAPACITY, true));
    }

    /**
     * Positive waiting test for a list backed queue.
     */
    public void testListQueueWait() {
        doWaitTest(new ListQueue());
    }

    /**
     * Positive waiting test for an array backed queue.
     */
    public void testArrayQueueWait() {
        doWaitTest(new ArrayQueue(ARRAY_QUEUE_CAPACITY, false));
    }

    /**
     * Positive closing test for a list backed queue.
     */
    public void testListQueueClose() {
        doCloseTest(new ListQueue());
    }

    /**
     * Positive closing test for an array backed queue.
     */
    public void testArrayQueueClose() {
        doCloseTest(new ArrayQueue(ARRAY_QUEUE_CAPACITY, false));
    }

    /**
     * An interrupt ends an enqueue waiting for space in a full array backed queue.
     */
    public void testArrayQueueInterruptedEnqueue() throws InterruptedException {
        final Queue queue = new ArrayQueue(1, false);
        queue.enqueue(new Integer(0));
        final boolean[] ended = new boolean[1];
        Thread t = new Thread() {
            public void run() {
                interrupt();
                try {
                    queue.enqueue(new Integer(1));
                } catch (IllegalStateException e) {
                    ended[0] = isInterrupted();
                }
            }
        };
        t.start();
        t.join(1000);
        // Releases the thread if the interrupt did not.
        queue.close();
        Assert.assertTrue(ended[0]);
    }

    /**
     * Positive resize wrap around test for an array backed queue.
     */
    public void testArrayQueueResizeWrapAround() throws InterruptedException {
        Queue queue = new ArrayQueue(ARRAY_QUEUE_CAPACITY_SMALL, true);
        // Fill the queue.
        for (int i = 0; i < ARRAY_QUEUE_CAPACITY_SMALL; ++i) {
            // This fills the queue exactly to its capacity of 5.
            queue.enqueue(new Integer(i));
        }

        // Now swap the first and last thus forcing it to wrap around.
        Integer ival = (Integer) queue.dequeue();
        Assert.assertTrue(ival.intValue() == 0);
        // After one dequeue, 4 items remain. Two more enqueues make 6, which exceeds capacity 5
        // and forces a resize while the contents wrap past the array end.
        queue.enqueue(ival);
        queue.enqueue(new Integer(ARRAY_QUEUE_CAPACITY_SMALL));

        // Make sure we can get everything back out.
        for (int i = 0; i < ARRAY_QUEUE_CAPACITY_SMALL - 1; ++i) {
            ival = (Integer) queue.dequeue();
            Assert.assertTrue(ival.intValue() == i + 1);
        }
        ival = (Integer) queue.dequeue();
        Assert.assertTrue(ival.intValue() == 0);
        ival = (Integer) queue.dequeue();
        Assert.assertTrue(ival.intValue() == ARRAY_QUEUE_CAPACITY_SMALL);

        // The queue is empty now.
        // Repeat with twice the capacity of the array.

        // Fill the queue.
        for (int i = 0; i < ARRAY_QUEUE_CAPACITY_SMALL * 2; ++i) {
            queue.enqueue(new Integer(i));
        }

        // Now swap the first and last thus forcing it to wrap around.
        Integer ival1 = (Integer) queue.dequeue();
        Assert.assertTrue(ival1.intValue() == 0);
        Integer ival2 = (Integer) queue.dequeue();
        Assert.assertTrue(ival2.intValue() == 1);
        queue.enqueue(ival1);
        queue.enqueue(ival2);
        // The value 11 cannot be confused with 0 through 9. The expected order out is 2 through 9,
        // then 0, 1, 11.
        queue.enqueue(new Integer(ARRAY_QUEUE_CAPACITY_SMALL * 2 + 1));

        // Make sure we can get everything back out.
        for (int i = 0; i < ARRAY_QUEUE_CAPACITY_SMALL * 2 - 2; ++i) {
            ival = (Integer) queue.dequeue();
            Assert.assertTrue(ival.intValue() == i + 2);
        }
        ival = (Integer) queue.dequeue();
        Assert.assertTrue(ival.intValue() == 0);
        ival = (Integer) queue.dequeue();
        Assert.assertTrue(ival.intValue() == 1);
        ival = (Integer) queue.dequeue();
        Assert.assertTrue(ival.intValue() == ARRAY_QUEUE_CAPACITY_SMALL * 2 + 1);
    }

    /**
     * Runs a single ordering test of the provided queue.
     * 
     * @param queue the queue to run the test on.
     */
    private void doOrderTest(final Queue queue) {
        // Fill the queue.
        queue.enqueue(new Integer(3));
        for (int i = 0; i < 3; ++i) {
            queue.enqueue(new Integer(i));
        }

        try {
            // Now get everything out.
            Integer integer = (Integer) queue.dequeue();
            Assert.assertTrue("Unexpected value from queue.", integer.intValue() == 3);
            for (int i = 0; i < 3; ++i) {
                integer = (Integer) queue.dequeue();
                Assert.assertTrue("Unexpected value from queue.", integer.intValue() == i);
            }
        }
        catch (InterruptedException ie) {
            Assert.assertTrue("Unexpected interruption.", false);
        }
    }

    /**
     * Runs a single wait test against the given queue.
     * 
     * @param queue the queue to run the test on.
     */
    private void doWaitTest(final Queue queue) {
        // Simulate a blocked dequeue thread.
        Thread dequeueThread = new Thread() {
            public void run() {
                try {
                    Object obj = queue.dequeue();
                    // A failed assertion on this thread only ends the thread and does not fail the
                    // test. The isAlive check afterwards is what counts.
                    Assert.assertTrue("The dequeued object was null.", obj != null);
                }
                catch (InterruptedException e) {
                    // Interrupted; nothing to check.
                }
            }
        };

        // Simulate the enqueuer.
        Thread enqueueThread = new Thread() {
            public void run() {
                queue.enqueue(new Object());
            }
        };

        // Start waiting for an object.
        dequeueThread.start();

        // Wait up to a second so the dequeue thread is blocked on the queue.
        synchronized (this) {
            try {
                // Nothing notifies this monitor, so this normally pauses the full second to let
                // the reader block first.
                wait(1000);
            }
            catch (InterruptedException e) {
                // Whatever, pass.
            }
        }

        // The other thread should be waiting by now. Enqueue something.
        enqueueThread.start();

        // Now we wait for the dequeueing process to complete.
        try {
            // The join is bounded so that a queue that never wakes the reader fails the assertion
            // below instead of hanging.
            dequeueThread.join(5000);
        }
        catch (InterruptedException e) {
            // just dont worry
        }

        // Assert that the dequeueThread is no longer alive.
        Assert.assertTrue("Not waiting on the queue.", !dequeueThread.isAlive());
    }

    /**
     * Runs a single closing test of the provided queue. The queue is
     * closed and an enqueue is then expected to fail.
     * 
     * @param queue the queue to run the test on.
     */
    private void doCloseTest(Queue queue) {
        try {
            // An enqueue after close must throw QueueClosedException. If it returns normally, the
            // next assertion fails the test.
            queue.close();
            queue.enqueue(new Object());
            Assert.assertTrue("The queue didn't close.", false);
        }
        catch (QueueClosedException e) {
            // Expected. Pass.
        }
    }
}
