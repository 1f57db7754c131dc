package com.raldaro.common.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A collection of Disposables. The method dispose() will dispose all the
 * elements of this collection.
 */

public class DisposableCollection implements Disposable
{

    /**
     * A HashSet ignores duplicates and gives no dispose order.
     */
    private Set mDisposables = new HashSet();

    private boolean mWasDisposed = false;

    /**
     * Adds a Disposable that will be disposed when dispose() is called.
     */

    public synchronized void addDisposable(Disposable aDisposable) {
      // Assertions are checked only when enabled with -ea. Without them, adding after dispose() is
      // accepted and the element is not disposed unless dispose() runs again.
      assert !mWasDisposed : "The DisposableCollection was already disposed.";
      assert !mDisposables.contains(aDisposable) : "The Disposable object was already added to the collection.";

      mDisposables.add(aDisposable);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldaro.common.util.Disposable#dispose()
     */

    public synchronized void dispose() {
      // The set is not cleared, so a second dispose() disposes every element again. An exception
      // from one element stops the remaining ones.
      mWasDisposed = true;
      for (Iterator iter = mDisposables.iterator(); iter.hasNext();) {
        Disposable disposable = (Disposable) iter.next();
        disposable.dispose();
      }
    }

    /**
     * Remove aDisposable from the collection.
     */

    public synchronized void removeDisposable(Disposable aDisposable) {
      assert !mWasDisposed : "The DisposableCollection was already disposed.";
      mDisposables.remove(aDisposable);
    }
}
