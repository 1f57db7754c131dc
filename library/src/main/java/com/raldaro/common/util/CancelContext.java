package com.raldaro.common.util;

import com.raldaro.common.log.LogCategory;

/** Context which allows operations to be cancelled when they are in
 * progress.  Operations may be "busy" for a certain period of time and
 * while busy, may be cancelled by another thread.  Once the operation
 * is no longer busy, it may be restarted again.
 */
public class CancelContext
{
  /** Interface which allows clients to be notified of cancellation-related
   * events on a cancel context.
   */
  public interface Listener
  {
    public void operationStarted();
    public void operationCancelled();
    public void operationFinished();
  }

  private static final LogCategory CAT = LogCategory.getInstance(CancelContext.cancelContextClass != null ? CancelContext.cancelContextClass : (cancelContextClass = CancelContext.classForName("com.raldaro.common.util.CancelContext")));

  private final CancelContext mParent;
  private final ListenerManager mListenerManager = new ListenerManager(cancelContextListenerClass != null ? cancelContextListenerClass : (cancelContextListenerClass = CancelContext.classForName("com.raldaro.common.util.CancelContext$Listener")));
  private final Object mMutex;
  private int mBusyCounter = 0;
  private boolean mIsCancelled;
  private boolean mWasCancelled;
  private CancelContext.Listener mParentListener;
  
  /** Constructs a standalone root-level cancel context. */
  public CancelContext()
  {
    this(null);
  }

  /** Constructs a child cancel context nested within the specified
   * parent cancel context.
   * @param parent the parent context
   */
  public CancelContext(CancelContext parent)
  {
    mParent = parent;
    if (mParent != null)
    {
      // A child shares its parent's monitor, so busy() and idle() can call the parent while
      // holding the lock without taking a second one. waitForIdle on any context in the tree is
      // woken by any idle() that reaches zero.
      mMutex = mParent.mMutex;
      // Cancelling the parent cancels this child. The listener stays registered until this child
      // or the parent is closed.
      mParentListener = new CancelContext.Listener() {
        public void operationCancelled()
        { CancelContext.this.cancel(); }
        public void operationFinished()
        { }
        public void operationStarted()
        { }
      };
      mParent.addListener(mParentListener);
    }
    else
      mMutex = this;
  }

  /** Indicates that we are now busy.  The operation may be cancelled
   * while we remain busy.
   * @throws OperationCancelledException if cancelled
   */
  public void busy() throws OperationCancelledException
  {
    synchronized (mMutex)
    {
      // A cancelled context refuses new work until its counter drops to zero, which clears
      // mIsCancelled.
      throwIfCancelled();

      // mWasCancelled is reset only here, when new work starts, so it still reports a cancel after
      // idle().
      mWasCancelled = false;
      if (mParent != null)
        mParent.busy();
      // Calls nest: only the first busy() fires operationStarted. The parent's busy() runs on
      // every call, so the parent counts each nested busy of each child.
      if (mBusyCounter++ == 0)
        getListenerProxy().operationStarted();
    }
  }

  /** Indicates that we have finished and are now idle.  The operation can
   * no longer be cancelled.
   */
  public void idle()
  {
    synchronized (mMutex)
    {
      // busy() and idle() must be paired. With assertions off, an extra idle() drives the counter
      // negative.
      assert (mBusyCounter > 0);
      if (--mBusyCounter == 0)
      {
        mIsCancelled = false;
        getListenerProxy().operationFinished();
        mMutex.notifyAll();
      }

      if (mParent != null)
        mParent.idle();
    }
  }

  /** Indicates whether the cancel context is currently busy.
   */
  public boolean isInProgress()
  {
    synchronized (mMutex)
    {
      return (mBusyCounter > 0);
    }
  }

  /** Cancels the operation if it is in progress.  Does nothing if idle.
   */
  public void cancel()
  {
    synchronized (mMutex)
    {
      // Cancelling an idle context has no effect, so a cancel issued before busy() is lost.
      if (mBusyCounter > 0)
      {
        mIsCancelled = true;
        mWasCancelled = true;

        getListenerProxy().operationCancelled();
      }
    }
  }

  /** Returns true if the operation was cancelled. */
  public boolean isCancelled()
  {
    synchronized (mMutex)
    {
      return mIsCancelled;
    }
  }

  /** Returns true if the operation was cancelled.  Unlike isCancelled,
   * this does not get reset to false when the operation is completed.
   */
  public boolean wasCancelled()
  {
    synchronized (mMutex)
    {
      return mWasCancelled;
    }
  }
  
  /** Throws an OperationCancelledException if cancelled, does nothing
   * if not.
   */
  public void throwIfCancelled() throws OperationCancelledException
  {
    synchronized (mMutex)
    {
      if (mIsCancelled)
      {
        CAT.debug("Operation cancelled - throwing exception");

        throw new OperationCancelledException();
      }
    }
  }
  
  /** Waits for the operation to become idle, if busy.
   * Returns immediately if idle.
   */
  public void waitForIdle()
  {
    synchronized (mMutex)
    {
      while (mBusyCounter > 0)
      {
        try
        {
          mMutex.wait();
        }
        catch (InterruptedException ex)
        {
          // An interrupt ends the wait. The thread's interrupt status is restored.
          CAT.ignoreException("Interrupted while waiting for idle", ex);
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  /** Adds a new listener to the cancel context. */
  public void addListener(CancelContext.Listener listener)
  {
    mListenerManager.addListener(listener);
  }

  /** Removes a listener from the cancel context. */
  public void removeListener(CancelContext.Listener listener)
  {
    mListenerManager.removeListener(listener);
  }

  /** Closes the context, cancelling its operation and unregistering all
   * listeners.
   */
  public void close()
  {
    cancel();
    // This also drops the listeners registered by child contexts, so later cancels no longer reach
    // them.
    mListenerManager.clear();
    if (mParent != null)
      mParent.removeListener(mParentListener);
  }
  
  private CancelContext.Listener getListenerProxy()
  {
    return (CancelContext.Listener)mListenerManager.getProxy();
  }

	static Class cancelContextClass;
	static Class cancelContextListenerClass;
	
    static Class classForName(String className)
 	{
	   try
       { return Class.forName(className); }
	   catch (ClassNotFoundException ex)
	   { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex); }
 	}
}
