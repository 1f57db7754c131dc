package com.raldaro.common.support;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * There should ony ever be one BundleManager per JVM. This class is used to register
 * handlers that can create a bundle. When bundleRequested is called, it asks all of
 * the registered handlers to create that bundle. Note that this API is how BundleManger
 * communicates with BundleRequestHandlers and vice versa. BundleManager calls methods on
 * BundleRequest handler to ask them to do something. BundleRequestHandlers call BundleManager
 * to register or unregister themselves. Right now there is nothing for BundleRequestHandler
 * to ask BundleManager to do.
 */
public class BundleManager
{
	private static final LogCategory CAT = LogCategory.getInstance(BundleManager.class);

	/**
	 * The list is synchronized per call, but iteration still needs the explicit lock. Because
	 * generateBundles holds that lock for the whole run, addHandler and removeHandler wait until
	 * every handler has finished.
	 */
	private final List mHandlers = Collections.synchronizedList(new ArrayList(2));
	/**
	 * The group is created under the main thread group, not under the group of whichever thread
	 * first touches the manager.
	 */
	private final ThreadGroup mThreadGroup = new ThreadGroup(ThreadUtil.findMainThreadGroup(), "Support Bundle Group");

	public static BundleManager getInstance()
	{
		return SingletonInstance.sInstance;
	}

	/**
	 * Request that all support bundle handlers create a new support bundle. Note that
	 * this method will register a new non-daemon, minimum priority thread to run the bundle
	 * generation.
	 *
	 */
	public static void bundleRequested()
	{
		bundleRequested(true);
	}

    /**
     * Request that all support bundle handlers create a new support bundle.
     *
     * @param async if true, will run in a separate, low priority thread. Otherwise will run synchronously.
     */
    public static void bundleRequested(boolean async)
    {
        Thread t = null;       
        if (async)
        {
            try
            {
                t = new Thread(getInstance().getThreadGroup(), new Runnable()
                {
                    public void run()
                    {
                        getInstance().generateBundles();
                    }
                });
                t.setName("SupportBundle");
                // Non-daemon, so the JVM does not exit until the bundle run ends.
                t.setDaemon(false);
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
            catch (Exception e)
            {
                CAT.log("couldNotCreateThread", e);
                t = null;
            }
        }

        // If the thread could not be created or started, t is null and the bundles are generated
        // on the caller's thread instead.
        if (t == null)
        {
            getInstance().generateBundles();
        }
    }

	/**
	 * Get the thread group in which all of the support bundle threads are created.
	 * 
	 * @return a ThreadGroup that contains the support bundle threads
	 */
	public ThreadGroup getThreadGroup()
	{
		return mThreadGroup;
	}

	public void addHandler(BundleRequestHandler handler)
	{
		synchronized (mHandlers)
		{
			mHandlers.add(handler);
		}
	}

	public boolean removeHandler(BundleRequestHandler handler)
	{
		synchronized (mHandlers)
		{
			return mHandlers.remove(handler);
		}
	}

	/**
	 * Generate a support bundle. This asks each of the registered BundleRequestHandler instances to
	 * generate a support bundle.
	 */
	private void generateBundles()
	{
		synchronized (mHandlers)
		{
			if (mHandlers.size() == 0)
			{
				CAT.log("noHandlers");
				return;
			}

			Iterator iterator = mHandlers.iterator();
			while (iterator.hasNext())
			{
				BundleRequestHandler handler = (BundleRequestHandler)iterator.next();
				try
				{
					handler.generateBundle();
				}
				catch (Throwable t)
				{
					// re-throw ThreadDeath
					if (t instanceof ThreadDeath)
					{
						throw (ThreadDeath)t;
					}
				
					CAT.log("bundleException", new Object[] { handler.getClass().getName() }, t);
				}
			}
		}
	}

	// Holder class for lazy, thread safe creation of the singleton instance.
	private static class SingletonInstance
	{
		/**
		 * Built on the first getInstance call. Class initialization makes that creation happen
		 * once across threads.
		 */
		public static final BundleManager sInstance = new BundleManager();
	}
}
