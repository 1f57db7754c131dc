package com.raldaro.common.util15;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.ListenerManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ConcurrentListenerManager is used to manage lists of listeners.
 * It uses a concurrent queue so that adds and removes are thread-safe.
 */
public class ConcurrentListenerManager
{
    private static final LogCategory CAT = LogCategory.getInstance(ConcurrentListenerManager.class);

    private final Queue mListeners;
    private final Class mListenerInterface;
    private final Object mProxy;

    /**
     * Creates a new ConcurrentListenerManager that manages listeners of the
     * given type.
     * 
     * @param   listenerInterface   the type of listeners that will be managed
     */
    public ConcurrentListenerManager(Class listenerInterface)
    {
        mListeners = new ConcurrentLinkedQueue();
        mListenerInterface = listenerInterface;
        // Calls on the proxy go to Handler, which forwards them to every registered listener.
        mProxy = Proxy.newProxyInstance(
                listenerInterface.getClassLoader(),
                new Class[] { listenerInterface },
                new Handler());
    }

    /**
     * Adds the given listener to this manager.
     * 
     * @param   listener    the listener to add
     */
    public void addListener(Object listener)
    {
        // This type check runs only when assertions are enabled. A null listener ends in
        // NullPointerException either way.
        assert mListenerInterface.isInstance(listener) :
                "Expected instance of " + mListenerInterface + "; got " + listener.getClass();
        // Duplicates are kept; a listener added twice is called twice per event.
        mListeners.add(listener);
    }

    /**
     * Removes the given listener from this manager.
     * 
     * @param   listener    the listener to remove
     */
    public void removeListener(Object listener)
    {
        assert mListenerInterface.isInstance(listener) :
                "Expected instance of " + mListenerInterface + "; got " + listener.getClass();
        // Removes one occurrence only.
        mListeners.remove(listener);
    }
    
    /**
     * Gets a proxy for the interface that can be used to invoke all the
     * listeners managed by this manager.
     * 
     * @return  the dynamic proxy for calling all the listeners in the queue
     */
    public Object getProxy()
    {
        return mProxy;
    }

    private Iterator getListenerIterator()
    {
        return mListeners.iterator();
    }

    /**
     * Removes all listeners from this manager.
     */
    public void clear()
    {
        mListeners.clear();
    }

    /**
     * Returns true if the listener list is currently empty.
     *
     * @return  true if the list is empty
     */
    public boolean isEmpty()
    {
        return mListeners.isEmpty();
    }

    /**
     * Callback to allow subclasses to log exceptions thrown by listener callback 
     * methods.  Default implementation calls the <code>
     * com.raldaro.common.log.LogCategory.errorUnexpected()</code> function.
     * 
     * @param   listener    the callback target
     * @param   throwable   the received exception
     */
    protected void handleCallbackException(Object listener, Throwable throwable)
    {
        CAT.errorUnexpected("Listener callback for \""
                        + listener.getClass().getName() 
                        + "\" threw exception; "
                        + "ignoring",
                        throwable);
    }

    /**
     * Callback to allow subclasses to log reflection-related exceptions caught
     * during execution of listeners.  If this happens, the guilty listener
     * will be removed for being naughty.
     * 
     * @param   listener    the naughty listener
     * @param   throwable   the caught throwable
     */
    protected void handleReflectionException(Object listener, Throwable throwable)
    {
        CAT.errorUnexpected("Unable to invoke listener callback for \"" 
                        + listener.getClass().getName() 
                        + "\"; removing",
                        throwable);

        // Removing during dispatch is allowed; the queue's iterator does not fail on concurrent
        // changes.
        removeListener(listener);
    }

    private class Handler implements InvocationHandler
    {
        /**
         * Called by dynamic proxy.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            if (method.getDeclaringClass() == Object.class)
            {
                return ListenerManager.invokeObjectMethod(mListenerInterface, proxy, method, args);
            }

            assert method.getReturnType() == void.class : "Listener method must return void";

            // The iterator is weakly consistent. Listeners added or removed while dispatching may
            // or may not be called in this pass, and no ConcurrentModificationException is thrown.
            Iterator it = getListenerIterator();
            while (it.hasNext())
            {
                Object listener = it.next();
                try
                {
                    //
                    // call the listener callback method
                    //
                    method.invoke(listener, args);
                }
                catch (InvocationTargetException e)
                {
                    // exception thrown from callback methods are handled
                    // by overridable callback methods
                    assert e.getTargetException() != null : "Missing target exception";
                    // The listener stays registered and the remaining listeners are still called;
                    // the exception never reaches the caller of the proxy.
                    handleCallbackException(listener, e.getTargetException());
                }
                catch (Exception e)
                {
                    // Reflection failures, such as a listener that is not an instance of the
                    // method's declaring type, remove the listener.
                    handleReflectionException(listener, e);
                }
                catch (ExceptionInInitializerError e)
                {
                    // ExceptionInInitializerError is an Error, so the Exception catch above does
                    // not cover it.
                    handleReflectionException(listener, e);
                }
            }
            // Listener methods return void, so null is the only result.
            return null;
        }
    }
}
