package com.raldaro.common.util15;

import com.raldaro.common.log.LogCategory;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PipelineExecutor runs multiple tasks in a single thread of a thread pool.
 * PipelineExecutor takes in a Runnables task and determines which tasks still
 * needs to be processed.  If there are no tasks waiting to be processed,
 * PipelineExecutor execute method schedules the worker thread on a thread
 * pool.  If there is a task in the process of being executed,
 * PipelineExecutor worker thread sees that there is more work to be done and
 * executes the next task.
 */
public class PipelineExecutor implements Executor
{
    private static final LogCategory CAT = LogCategory.getInstance(PipelineExecutor.class);

    private final ReentrantLock mLock;
    private final Executor mThreadPool;
    private final Queue mTasks;
    private final Worker mWorker;
    
    /**
     * Constructor.
     * 
     * @param threadPool the thread pool to execute the thread.
     */
    public PipelineExecutor(Executor threadPool)
    {
        mLock = new ReentrantLock();
        mTasks = new ConcurrentLinkedQueue();
        mThreadPool = threadPool;
        mWorker = new Worker();
    }
    
    /**
     * Returns the number of tasks to be executed including the current task.
     * 
     * @return number of tasks ready and waiting to be processed
     */
    public int getQueueSize()
    {
        mLock.lock();
        try
        {
            // The count includes the task currently running.
            return mTasks.size();
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Executes the Runnable command in a thread from a thread pool.
     * 
     * @param   command The Runnable task to be executed
     */
    public void execute(Runnable command)
    {
        mLock.lock();
        try
        {
            //
            // Add task to the queue
            //
            mTasks.add(command);

            //if the queue was empty before, schedule the worker to process all tasks
            if (mTasks.size() == 1)
            {
                mThreadPool.execute(mWorker);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Worker does the actual work of running a task.
     */
    private final class Worker implements Runnable
    {
        public void run()
        {
            mLock.lock();
            try
            {
                while (!mTasks.isEmpty())
                {
                    // peek, not poll: keeping the task queued while it runs stops execute() from
                    // scheduling a second worker.
                    Runnable task = (Runnable)mTasks.peek();

                    // NOTE: We must release the lock before running each task
                    // so that the queue can accept more tasks while the task
                    // is running!
                    mLock.unlock();

                    // NOTE: Don't hold the lock while running the task
                    runTask(task);

                    // Reacquire the lock after each task to remove the
                    // finished task and check for more.
                    mLock.lock();

                    // The task is removed under the lock only after it has run. The loop then
                    // rechecks emptiness under the same lock, so a task added during the run is
                    // never left without a worker.
                    mTasks.poll();
                }
            } finally {
                mLock.unlock();
            }
        }

        private void runTask(Runnable task)
        {
            //
            // catch all exceptions that occurred during the processing of
            // the task; single exception should not disrupt all the rest
            // of the work
            //
            try
            {
                // Nothing may escape from here. The lock is not held at this point, so the finally
                // would unlock a lock this thread does not own. The task would also stay queued,
                // and no later execute() would schedule a worker.
                task.run();
            }
            catch(Throwable t)
            {
                CAT.errorUnexpected("submitted task threw an uncaught exception", t);
            }
        }
    }
    
}
