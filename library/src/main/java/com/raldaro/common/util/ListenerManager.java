package com.raldaro.common.util;

import com.raldaro.common.log.LogCategory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Listener support base class. Listeners implementing the listener
 * interface are registered with <code>addListener</code>; every call
 * made on the object returned by <code>getProxy</code> is dispatched
 * to all registered listeners, in the order they were added.
 */
public class ListenerManager {
    // Listener list. Maintains notification order.
    private final SequencedHashMap mListeners = new SequencedHashMap();

    // Listener interface expected of derived classes
    private final Class mListenerInterface;

    // Dynamic proxy. This allows us to implement the
    // listener's invocation handler once in the base class.
    private final Object mProxy;

    /**
     * Resolves this class by name once and keeps it in cachedListenerManagerClass. A missing class
     * surfaces as NoClassDefFoundError from classForName.
     */
    private static final LogCategory CAT =
        LogCategory.getInstance(ListenerManager.cachedListenerManagerClass == null ? ListenerManager.cachedListenerManagerClass = ListenerManager.classForName("com.raldaro.common.util.ListenerManager") : ListenerManager.cachedListenerManagerClass);
    /**
     * This field has no initializer on purpose. The CAT initializer above runs first and stores
     * the resolved class here, and an explicit "= null" would run afterwards and wipe that value.
     */
    static Class cachedListenerManagerClass;

    /**
     * Constructor. Determines type of proxy allocated.
     *
     * @param listenerInterface class token representing the
     *                          particular listener interface
     *                          supported
     */
    public ListenerManager(Class listenerInterface) {
        super();

        mListenerInterface = listenerInterface;

        // Create the dispatching proxy
        mProxy = Proxy.newProxyInstance(
            listenerInterface.getClassLoader(),
            new Class[] { listenerInterface },
            new Handler());
    }

    /**
     * Adds a listener to the list of listeners.
     *
     * @param listener    listener to add
     */
    public synchronized void addListener(Object listener) {
        // This is checked only when assertions are enabled. Otherwise any object is accepted, and
        // one not implementing the interface fails at dispatch and is dropped through
        // handleReflectionException.
        assert mListenerInterface.isInstance(listener);

        // The listener is the key and the value is unused, so an equal listener added again stays
        // a single entry and gets one callback per event.
        mListeners.put(listener, null);
    }

    /**
     * Removes a listener from the list of listeners.
     *
     * @param listener    listener to remove
     */
    public synchronized void removeListener(Object listener) {
        assert mListenerInterface.isInstance(listener);

        mListeners.remove(listener);
    }

    /**
     * Returns the proxy implementing the listener interface;
     * calls made on it are dispatched to all listeners.
     *
     * @return the listener proxy
     */
    public Object getProxy() {
        return mProxy;
    }

    /**
     * Returns an iterator over a snapshot of the
     * listeners in the listener list.
     *
     * @return thread-safe listener iterator
     */
    private synchronized Iterator getListenerIterator() {
        // Create a new list so that we don't need to hold up other
        // threads. This is potentially slow, but in most cases the
        // listener list will be small.
        return new ArrayList(mListeners.keySet()).iterator();
    }

    /**
     * Clear all listeners.
     */
    public synchronized void clear() {
        mListeners.clear();
    }

    /**
     * Returns whether this listener manager contains any listeners.
     *
     * @return <code>true</code> if this {@link ListenerManager}
     *         contains no listeners
     */
    public synchronized boolean isEmpty() {
        return mListeners.isEmpty();
    }

    /**
     * Handles an exception generated while calling the
     * listener callback. The default implementation logs
     * an error and ignores it; derived classes might
     * choose to remove or replace the listener.
     *
     * @param listener  non-<code>null</code> listener for which
     *                  a callback caused an exception
     * @param t         exception thrown by call to listener callback;
     *                  instance of <code>Exception</code> or
     *                  <code>Error</code>
     */
    protected void handleCallbackException(Object listener, Throwable t) {
        // The listener stays registered and is called again on the next event. This runs on the
        // dispatching thread, outside the manager lock.
        CAT.errorUnexpected(
            "Listener callback for \"" +
                listener.getClass().getName() + "\" threw exception; " +
                "ignoring", t);
    }

    /**
     * Handles an exception generated while attempting to call the
     * listener callback. The default implementation logs an error
     * and removes the listener. Derived classes can choose
     * to do something different.
     *
     * @param listener  non-<code>null</code> listener for which
     *                  a callback method cannot be dispatched
     * @param t         exception thrown prevented the call to
     *                  the listener callback; instance of
     *                  <code>Exception</code> or
     *                  <code>Error</code>
     */
    protected void handleReflectionException(Object listener, Throwable t) {
        CAT.errorUnexpected(
            "Unable to invoke listener callback for \"" +
                listener.getClass().getName() + "\"; removing", t);

        // Remove the listener in the error case
        removeListener(listener);
    }

    /**
       Resolves a class by name; a missing class is rethrown
       as a <code>NoClassDefFoundError</code>.
     */
    static Class classForName(String className) {
        try {
            try {
                return Class.forName(className);
            }
            catch(ClassNotFoundException e) {
                throw (NoClassDefFoundError)new NoClassDefFoundError().
                    initCause(e);
            }
        }
        catch(Throwable t) {
            // Any Throwable, including the NoClassDefFoundError raised just above, leaves
            // unchanged through rethrow, so this cast is never reached.
            throw rethrow(t);
        }
    }

    /**
     * T is erased, so this cast is unchecked and the original Throwable is thrown as it is,
     * checked or not, without wrapping. The method never returns normally; its RuntimeException
     * return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Answers an Object method (equals, hashCode, toString) called on a listener proxy, by the
     * proxy itself rather than by its listeners.
     */
    public static Object invokeObjectMethod(Class listenerInterface, Object proxy, Method method,
                                            Object[] args) {
        String name = method.getName();
        if (name.equals("equals")) {
            return Boolean.valueOf(proxy == args[0]);
        }
        if (name.equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(proxy));
        }
        return listenerInterface.getName() + "@" +
            Integer.toHexString(System.identityHashCode(proxy));
    }

    /**
     * Dispatches listener requests. Handler code is straightforward.
     */
    private class Handler implements InvocationHandler {
        /**
         * This handler is called for every trapped method call. We
         * dispatch the event to all listeners; exceptions are passed
         * to the handler methods instead of being returned to the
         * caller of the proxy.
         *
         * @param proxy dynamic proxy instance
         * @param method the <code>Method</code> instance corresponding
         *               to the interface method invoked on the proxy instance
         * @param args an array of objects containing the values of the
         *             arguments passed in the method invocation on the
         *             proxy instance, or <code>null</code> if interface
         *             method takes no arguments
         */
        public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable
        {
            if (method.getDeclaringClass() == Object.class) {
                return invokeObjectMethod(mListenerInterface, proxy, method, args);
            }

            // This is checked only with assertions enabled. Dispatch to listeners always returns
            // null, which is a valid result only for void methods.
            assert method.getReturnType() == Void.TYPE :
                "Listener method must return void";

            // The loop runs over a snapshot taken under the lock, and callbacks run without
            // holding it. A listener may therefore add or remove listeners, itself included,
            // during dispatch. Such changes take effect from the next call, and a listener removed
            // mid-dispatch still gets the current event if it comes later in the snapshot.
            for (Iterator it = getListenerIterator(); it.hasNext(); ) {
                // Current listener we are processing
                Object listener = it.next();

                // InvocationTargetException must stay caught before Exception, since it is a
                // subclass; otherwise a callback failure would be handled as a reflection failure
                // and remove the listener. Errors other than ExceptionInInitializerError are not
                // caught here; they leave invoke and skip the remaining listeners.
                try {
                    // args is null for methods without parameters, which Method.invoke accepts as
                    // an empty argument list. Any value the listener returns is discarded.
                    method.invoke(listener, args);
                }
                catch (InvocationTargetException e) {
                    // If this is thrown, the throwable handle is the one
                    // thrown from the listener callback

                    assert e.getTargetException() != null;
                    handleCallbackException(listener, e.getTargetException());
                }
                catch (Exception e) {
                    // If IllegalAccessException, IllegalArgumentException
                    // or NullPointerException is thrown, the listener
                    // class as implemented seems to not comply with its
                    // interface definition

                    handleReflectionException(listener, e);
                }
                catch (ExceptionInInitializerError e) {
                    // If this is thrown, the listener must somehow
                    // have a static initializer that threw
                    // (delayed until this point from when it would have
                    // been thrown).

                    handleReflectionException(listener, e);
                }
            }

            // Return null always
            return null;
        }
    }
}
