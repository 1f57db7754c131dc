package com.raldaro.common.log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Caches one message bundle per package, keyed by package name; the bundle looked up is
 * "<package>.LogResources", resolved against the current locale and the registered class loaders.
 */
public class LogResourceBundle {
	
	private static final String LOG_RESOURCES_NAME = "LogResources";
	
	private static final List sBundleLoaders = new ArrayList();
	private static final Map sLoadedBundles = new HashMap();
	
	private static Locale sCurrentLocale = Locale.getDefault();

	private final String mPackageName;
	private final ResourceBundle mBundle;
	private final ClassLoader mClassLoader;
	private final MessageFormat mFormat;
	
	public static synchronized Locale getCurrentLocale() {
		return sCurrentLocale;
	}
	
	public static synchronized void setCurrentLocale(Locale locale) {
		sCurrentLocale = locale;
		
		// reload all the cached bundles in the new locale
		Set keys = sLoadedBundles.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			String packageName = (String) it.next();
			// This only replaces values for existing keys, which is not a structural change, so
			// the key iterator stays valid. Reloads use only the registered loaders, not a loader
			// once passed to getInstance.
			sLoadedBundles.put(packageName, new LogResourceBundle(packageName, sCurrentLocale, 
					sBundleLoaders));
		}
	}

	public static LogResourceBundle getInstance(String className) {
		return getInstance(className, null);
	}

	public static LogResourceBundle getInstance(String className, ClassLoader loader) {
		String packageName = className;
		// "com.a.Foo" gives package "com.a"; a name with no dot is used whole as the package name.
		int idx = packageName.lastIndexOf('.');
		if (idx != -1) {
			packageName = packageName.substring(0, idx);
		}

		// check the cache to see if we already have this bundle
		// if we do, make sure it was loaded using the same class loader as we have here
		// if not, then we will need to reload it
		
		LogResourceBundle bundle;
		List bundleLoaders;
		Locale locale;

		// Locks the LogResourceBundle Class object, the same monitor the static synchronized
		// methods use, so cache access is serialized with add/remove/setCurrentLocale.
		Class c = sLogResourceBundleClass == null ? 
		(sLogResourceBundleClass = classForName("com.raldaro.common.log.LogResourceBundle"))
		:
		sLogResourceBundleClass;
		synchronized (c) {
			bundle = (LogResourceBundle) sLoadedBundles.get(packageName);

			if (bundle != null) {
				// A null loader accepts whatever is cached, whichever loader found it.
				if (loader != null && !loader.equals(bundle.getClassLoader())) {
					sLoadedBundles.remove(packageName); // down below we will load it again
					InternalLog.info("Cached ResourceBundle '" + bundle.getBundleName()
							+ "' loaded using different classloader; reloading using new "
							+ "classloader; original=" + bundle.getClassLoader()
							+ " new=" + loader);
				} else {
					return bundle;
				}
			}

			// Copy the loaders under the lock so construction can iterate them after the lock is
			// released.
			bundleLoaders = new ArrayList(sBundleLoaders);
			locale = sCurrentLocale;
		}

		if (loader != null) {
			// The caller's loader is tried before any registered loader.
			bundleLoaders.add(0, loader); // new loader always goes first
		}

		// the bundle is created without holding the lock

		bundle = new LogResourceBundle(packageName, locale, bundleLoaders);

		c = sLogResourceBundleClass == null ? 
		(sLogResourceBundleClass = classForName("com.raldaro.common.log.LogResourceBundle"))
		:
		sLogResourceBundleClass;
		synchronized (c) {
			// during the time we had released the lock, someone else could have snuck in and
			// loaded the bundle for us. if so, then we will use that one instead of the one
			// we originally loaded.
			if (sLoadedBundles.containsKey(packageName)) {
				// The first bundle stored wins; the one built above is discarded so all callers
				// share one instance.
				bundle = (LogResourceBundle) sLoadedBundles.get(packageName);
			} else {
				if (locale != sCurrentLocale) {
					// the locale changed while the lock was released; build it in the current one
					bundle = new LogResourceBundle(packageName, sCurrentLocale, bundleLoaders);
				}
				sLoadedBundles.put(packageName, bundle);
			}
		}

		return bundle;
	}

	/**
	 * Duplicate loaders are ignored. Bundles with a null loader (found by no loader) are evicted
	 * so the next getInstance retries with the new loader.
	 */
	public static synchronized void addBundleLoader(ClassLoader loader) {
		if (!sBundleLoaders.contains(loader)) {
			sBundleLoaders.add(loader);
			
			// any existing cached resource bundles that were not loaded with any class loader
			// need to be unloaded since we've just added a new loader; and they should now try
			// to load up using this one.
			Iterator it = sLoadedBundles.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				LogResourceBundle bundle = (LogResourceBundle) entry.getValue();
				if (bundle.getClassLoader() == null) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Evicts only bundles whose recorded loader is this one, compared by identity.
	 */
	public static synchronized void removeBundleLoader(ClassLoader loader) {
		sBundleLoaders.remove(loader);

		Iterator it = sLoadedBundles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			LogResourceBundle bundle = (LogResourceBundle) entry.getValue();
			if (bundle.getClassLoader() == loader) {
				// unload this bundle; it was loaded with the loader we're removing
				it.remove();
			}
		}
	}

	/**
	 * Loaders are tried in list order and the first that finds the bundle wins. If all fail, the
	 * default lookup is tried. If that also fails, mBundle and mClassLoader stay null and messages
	 * use the plain-text fallback.
	 */
	private LogResourceBundle(String packageName, Locale locale,
			List classLoaders) {
		mPackageName = packageName;

		ResourceBundle bundle = null;
		ClassLoader loader = null;

		for (Iterator it = classLoaders.iterator(); it.hasNext();) {
			ClassLoader candidate = (ClassLoader) it.next();
			try {
				bundle = ResourceBundle.getBundle(getBundleName(), locale, candidate);
				loader = candidate;
				InternalLog.debug("Loaded resource bundle for " + mPackageName + " using " + loader);
				break;
			} catch (MissingResourceException e) {
				InternalLog.ignoreException("Log resource bundle for "
						+ mPackageName + " not found by loader " + candidate, e);
			}
		}

		if (bundle == null) {
			try {
				bundle = ResourceBundle.getBundle(getBundleName(), locale);
				// The default lookup records this class's loader, so addBundleLoader does not
				// evict this bundle later.
				loader = getClass().getClassLoader();
				InternalLog.debug("Loaded resource bundle for " + mPackageName
						+ " using default classloader " + loader);
			} catch (MissingResourceException e) {
				InternalLog.ignoreException("Could not find log resource bundle for "
						+ mPackageName, e);
			}
		}

		mBundle = bundle;
		mClassLoader = loader;

		// One formatter per bundle; each call replaces its pattern, hence the lock in getMessage.
		mFormat = new MessageFormat("");
		mFormat.setLocale(locale);
	}

	/**
	 * Key is "<class>.<message>.level". A missing bundle, missing key or unknown level name all
	 * yield ERROR.
	 */
	public LogLevel getLevel(String className, String messageName) {
		if (mBundle != null) {
			String key = getLevelToken(className, messageName);
			try {
				LogLevel level = LogLevel.valueOf(mBundle.getString(key));
				if (level != null) {
					return level;
				}
			} catch (Exception e) {
				InternalLog.error("Unable to determine log level for " + key,
						e);
			}
		}
		return LogLevel.ERROR;
	}

	public String getMessage(String className, String messageName,
			Object[] params) {
		if (mBundle != null) {
			String key = getMessageToken(className, messageName);
			try {
				String message = mBundle.getString(key);

				// With null params the text is returned raw, so MessageFormat quoting is not
				// applied: "it''s" stays doubled.
				if (params != null) {
					// use the message format if we're doing params
					synchronized (mFormat) {
						mFormat.applyPattern(message);

						StringBuffer buf = new StringBuffer(message.length());
						mFormat.format(params, buf, null);
						message = buf.toString();
					}
				}

				return message;
			} catch (Exception e) {
				InternalLog.error(
						"Unable to construct log message for " + key, e);
			}
		}

		// Fallback text, e.g. "Foo.bar: [1, x]", or "Foo.bar: []" with null params.
		return className
				+ '.'
				+ messageName
				+ ": "
				+ (params != null ? Arrays.asList(params).toString() : "[]");
	}

	public String getMessageToken(String className, String messageName) {
		StringBuffer token = new StringBuffer();
		token.append(className);
		token.append('.');
		token.append(messageName);
		return token.toString();
	}

	public String getLevelToken(String className, String messageName) {
		StringBuffer token = new StringBuffer();
		token.append(className);
		token.append('.');
		token.append(messageName);
		token.append(".level");
		return token.toString();
	}
	
	public String getBundleName() {
		StringBuffer name = new StringBuffer();
		name.append(mPackageName);
		name.append('.');
		name.append(LOG_RESOURCES_NAME);
		return name.toString();
	}

	public ResourceBundle getResourceBundle() {
		return mBundle;
	}

	public ClassLoader getClassLoader() {
		return mClassLoader;
	}

	static Class sLogResourceBundleClass;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError with the original as its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
		}
	}

}
