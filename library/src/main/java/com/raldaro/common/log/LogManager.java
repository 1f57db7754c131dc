package com.raldaro.common.log;

import com.raldaro.common.cache.SoftCache;
import com.raldaro.common.config.Config;
import com.raldaro.common.config.InvalidConfigException;
import com.raldaro.common.config.InvalidValueException;
import com.raldaro.common.launcher.ProcessInfo;
import com.raldaro.common.util.ThreadUtil;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class that performs the actual log message logging to one or more registered
 * LogTargets.  This class will register itself as a JVM shutdown hook so that
 * the log targets are closed when the VM exits.
 *
 */
public final class LogManager {

	//------------------------------------------------------------------------
	// Static Members
	//------------------------------------------------------------------------
	/**
	 * Holder of the lazily created instance of this class.
	 */
	private static class SingletonInstance {
		/**
		 * The holder class is initialised on the first getInstance call, and JVM class
		 * initialisation guarantees the constructor runs exactly once, even when threads race.
		 */
		public static final LogManager sInstance = new LogManager();
	}

	/**
	 * Provides global access point into the singleton log manager.
	 *
	 * @return Singleton instance of log manager class.
	 */
	public static LogManager getInstance() {
		return SingletonInstance.sInstance;
	}

	/**
	 * System property key for the log configuration file.
	 */
	public static final String LOG_CONFIG_FILE_PROPERTY = "quest.log.config";

	//------------------------------------------------------------------------
	// Members
	//------------------------------------------------------------------------
	private List mStartupBuffer; // LogMessage

	/**
	 * Keyed by target name. Iteration order is unspecified, which is the order targets are logged
	 * to and closed.
	 */
	private final Map mLogTargets; // LogTarget

	/**
	 * Null means System.currentTimeMillis is used.
	 */
	private TimestampSource mTimestampSource;

	/**
	 * False until configure finishes.
	 */
	private boolean mConfigured;

	/**
	 * Guarded by locking on the cache itself, not on this.
	 */
	private final SoftCache mMessagesLoggedOnce;

	/**
	 * Null when no hook is registered.
	 */
	private Thread mShutdownThread;

	/**
	 * These filters are responsible for modifying the state of a log message
	 * before being logged to the targets, if it is desired that one filter
	 * is aware of modifications performed by another filter the filter that
	 * does the second modification must be after the first modification filter
	 * in the list.
	 */
	private final List mLogFilters;

	private final LogCategory mCat = new LogCategory( LogManager.class.getName());

	/**
	 * Constructs a default instance of a log manager.
	 */
	LogManager() {
		mTimestampSource = null;
		mConfigured = false;
		mStartupBuffer = new ArrayList();
		mLogTargets = new ConcurrentHashMap();
        mLogFilters = new ArrayList();
        mMessagesLoggedOnce = new SoftCache();
        mShutdownThread = null;

        // start the CONSOLE level log target in order to receive system
        // messages in the event that configuration throws an exception
        configureAndOpenConsoleLogTarget();

        // forward the messages already collected by DebugLevel
        for (Iterator it = DebugLevel.getLogMessages().iterator(); it.hasNext();) {
            // These messages predate the manager. Because the startup buffer already exists, they
            // are also kept for replay to targets opened in configure.
            LogMessage logMessage = (LogMessage) it.next();
            logToAllTargets(logMessage);
        }

        // register ourselves as a shutdown hook
        setAutomaticShutdown(true);
	}

	/**
	 * Sets whether LogManager should use a JVM shutdown hook to terminate
	 * logging at the end of the virtual machine's life. If this is enabled and
	 * no hook is registered yet, a new thread is registered as shutdown hook;
	 * shutdown() will be called from this thread when the virtual machine
	 * begins its shutdown sequence.
	 *
	 * <p>If this is disabled then a previously registered hook thread is
	 * removed.</p>
	 *
	 * @param enabled If true, LogManager will use a JVM shutdown hook to
	 * terminate logging
	 */
	public synchronized void setAutomaticShutdown(boolean enabled) {
        if (enabled) {
            // Guarded so repeated enabling registers only one hook. The runtime rejects
            // registering the same thread twice.
            if (mShutdownThread == null) {
                Runnable r = new Runnable() {
                    public void run() {
                        shutdown();
                    }
                };
                mShutdownThread = ThreadUtil.createMainThread(r, "LogManager Shutdown");
                Runtime.getRuntime().addShutdownHook( mShutdownThread);
            }
        } else if ( mShutdownThread != null) {
            // removeShutdownHook throws IllegalStateException once the VM is already shutting
            // down.
            Runtime.getRuntime().removeShutdownHook( mShutdownThread);
            mShutdownThread = null;
        }
	}

	/**
	 * Returns whether LogManager is using a shutdown hook thread
	 *
	 * @return True if LogManager is using a shutdown hook thread
	 */
	public synchronized boolean getAutomaticShutdown() {
		return (mShutdownThread != null);
	}

	/**
	 * Shuts down all log targets.
	 *
	 * This should be called when the application is shutting down. It either
	 * needs to be called explicitly by the last thread of the process,
	 * or by adding a ShutdownHook to the JVM using setAutomaticShutdown.
	 */
	public void shutdown() {
        // Level-change notifications are stopped before any target is closed.
        DebugLevel.disableNativeListener();

		// All targets share one 10 second budget, and each close gets whatever remains, never less
		// than 1 ms. For example, if the first close takes 7000 ms, the next gets 3000 ms, and
		// once the deadline has passed every later target gets 1 ms.
		final long maxShutdownTimeMillis = 10000;
		long now = System.currentTimeMillis();
		final long shutdownBy = now + maxShutdownTimeMillis;
		
        // The update clause re-reads the clock after each target, so the remaining budget shrinks
        // as closes take time.
        for (Iterator it = mLogTargets.values().iterator(); it.hasNext(); now = System.currentTimeMillis()) {
            LogTarget target = (LogTarget) it.next();

            try {
                target.close( Math.max(shutdownBy - now, 1));
            } catch (Exception ex) {
                // A failing close is logged and does not stop the remaining targets from being
                // closed.
                mCat.ignoreException("Could not close log target", ex);
            }

            if (target.getName().equals("FILE") && (target instanceof FileLogTarget) &&
                    ProcessInfo.isRunningInLauncher())
            {
                FileLogTarget t = (FileLogTarget)target;
                int loglevel = 1500;
                if ( mCat.isDebugEnabled()) {
                    loglevel = 1000;
                }
                ProcessInfo.loggingShutDown( t.getFile().getAbsolutePath(),
                                             loglevel );
            }
        }
	}

	/**
	 * Adds a LogFilter to the LogManager.
	 *
	 * @param filter The LogFilter to be added.
	 */
	public synchronized boolean addFilter(LogFilter filter) {
		// Filters run in insertion order, and the same filter may be added more than once.
		return mLogFilters.add(filter);
	}

	/**
	 * Removes a LogFilter from the LogManager.
	 *
	 * @param filter The LogFilter to be removed.
	 */
	public synchronized boolean removeFilter(LogFilter filter) {
		return mLogFilters.remove(filter);
	}

	private void configureAndOpenConsoleLogTarget() {
		try {
			// in the default debug level, the implementation details are suppressed
			boolean suppressImplDetails = (DebugLevel.getDefaultDebugLevel() == 0);

			ConsoleLogTarget consoleLog = new ConsoleLogTarget(LogLevel.INFO,
				new WrappingLogMessageFormatter(79, true, suppressImplDetails));
            addLogTarget(consoleLog);
			consoleLog.open();
		} catch (IOException ex) {
			mCat.log("couldNotOpenLogTarget", new Object[] {"CONSOLE", ex.getLocalizedMessage()}, ex);
		}
	}

	/**
	 * Configures log targets using system defaults.
	 */
	public void configure() {
		configure(null, null, Collections.EMPTY_LIST);
	}

	/**
	 * Configures log targets using system defaults.
	 *
	 * @param logFilenamePrefix  The prefix to be used when creating log files
	 *                           for each applicable log target.
	 */
	public void configure(String logFilenamePrefix) {
		configure(logFilenamePrefix, null, Collections.EMPTY_LIST);
	}

	/**
	 * Configures log targets using system defaults plus custom user
	 * configuration.
	 *
	 * @param config Configuration file to use for configuring the
	 * logging.
	 */
	public void configure(Config config) {
		configure(null, config, Collections.EMPTY_LIST);
	}

	/**
	 * Configures log targets using system defaults plus custom user
	 * configuration.
	 *
	 * @param logFilenamePrefix  The prefix to be used when creating log files
	 *                           for each applicable log target.
	 * @param config Configuration file to use for configuring the
	 * logging.
	 */
	public void configure(String logFilenamePrefix, Config config) {
		configure(logFilenamePrefix, config, Collections.EMPTY_LIST);
	}

	/**
	 * Configures log targets using system defaults plus custom user
	 * configuration and a custom log target.
	 *
	 * @param config Configuration file to use for configuring the
	 * logging.
	 */
	public void configure(String logFilenamePrefix, Config config, LogTarget extraLogTarget) {

		List<LogTarget> c = new ArrayList<LogTarget>();
		c.add(extraLogTarget);
		configure(logFilenamePrefix, config, c);
	}

	/**
	 * Configures the Log Manager.
	 *
	 * @param logFilenamePrefix  The prefix to be used when creating log files
	 *                           for each applicable log target.
	 * @param config The configuration file to load the logging
	 * configuration from.
	 * @param extraLogTargets custom LogTargets to register.
	 */
	@SuppressWarnings("unchecked")
	public void configure(String logFilenamePrefix, Config config, Collection extraLogTargets) {

        // A repeated call only logs, with a stack trace for the caller, and changes nothing.
        if (mConfigured) {
            mCat.log("ignoringMultipleConfigure");
            mCat.debug(new StringBuffer().append("Ignored configuration attempt").append(" with logFilenamePrefix='").append(logFilenamePrefix).
                    append("', ").append("extraLogTargets='").append(extraLogTargets).
                    append("'").toString(), new Exception("stracktrace"));
            return;
        }
        
		if (logFilenamePrefix != null) {
			// attempt to configure a FormattedFileLogTarget
			configureFormattedFileLogTarget(logFilenamePrefix);

			// attempt to configure a SerializedFileLogTarget
			configureSerializedFileLogTarget(logFilenamePrefix);
        }
		
		// add any extra log targets
		for (Iterator it = extraLogTargets.iterator(); it.hasNext();) {

			LogTarget target = (LogTarget) it.next();
			// A name that is already registered, such as CONSOLE, makes addLogTarget throw. This
			// aborts configure before mConfigured is set.
			addLogTarget(target);
		}

		// if applicable open files and load configuration
		if (config != null) {
			try {
				loadConfig(new LogConfig(mLogTargets, config));
			} catch (InvalidConfigException ex) {
				// An invalid config is logged, and configuration continues with the targets as
				// they stand.
				mCat.log("invalidConfigFile", new Object[] {config.getFile(),
						ex.getLocalizedMessage()}, ex);
			} catch (InvalidValueException ex) {
				mCat.log("invalidConfigFile", new Object[] {config.getFile(),
						ex.getLocalizedMessage()}, ex);
			}
		} else {
			mCat.debug("No configuration provided to this log manager");
		}

		List startupBuffer;

		// swap out the buffer so that no further messages are collected
		synchronized (this) {
			// Swapped under the same lock that logToAllTargets uses to append. After this point no
			// further messages are buffered, and the local copy is replayed only to the targets
			// opened below.
			startupBuffer = mStartupBuffer;
			mStartupBuffer = null;
		}

		// the buffer holds each message as it was passed in: filter it as later messages are
		if (startupBuffer != null) {
			for (ListIterator it = startupBuffer.listIterator(); it.hasNext();) {
				it.set(filterMessage((LogMessage) it.next()));
			}
		}

		// for each target, check if the target should be "on"
		for (Iterator it = mLogTargets.values().iterator(); it.hasNext();) {
			final LogTarget logTarget = (LogTarget) it.next();

			// console target should already be opened, so skip it
			if (logTarget.getName().equals("CONSOLE")) {
				continue;
			}

			// Only targets whose threshold is below OFF are opened. All others are dropped from
			// the map and never receive messages again.
			if (logTarget.getThreshold().isLessThan(LogLevel.OFF)) {

				mCat.debug(new StringBuffer().append("Opening ").append(logTarget.getName()).append(" log target").toString());

				try {
					logTarget.open();
				} catch (IOException ex) {
					mCat.log("couldNotOpenLogTarget", new Object[] {logTarget.getName(),
							ex.getLocalizedMessage()}, ex);

					// the target could not be opened, remove it from map
					it.remove();

					// do not write out startup buffer for a unopened log target
					continue;
				}

				// if a buffer with startup messages exists feed it to the newly opened log target
				if (startupBuffer != null) {
					// The buffered messages went through the filters above, as later messages do.
					LogUtil.dumpBufferToLogTarget(startupBuffer, logTarget);
				}
			} else {
				// the target is switched off, remove it from map
				it.remove();
			}
		}

		// when running in the launcher, listen for requested changes in the
		// default global debug level
        if ( ProcessInfo.isRunningInLauncher() ) {
            // Only enabled under the launcher, while shutdown disables it unconditionally.
            DebugLevel.enableNativeListener();
            mCat.debug( "Adding native message hook to handle requested changes in the default global debug level");
        }

		// Indicate that configuration is done so that configure does not get
		// called twice in the same VM
		mConfigured = true;
	}

	private void configureFormattedFileLogTarget(String filenamePrefix) {

		// formatted logs always log everything
		addLogTarget(new FormattedFileLogTarget(LogLevel.ALL,
				new DefaultLogMessageFormatter(), filenamePrefix));
	}

	private void configureSerializedFileLogTarget(String filenamePrefix) {

		// At OFF, configure removes this target unless the log config lowers its threshold.
		LogLevel level = LogLevel.OFF;

		// if debugging then level should default to ALL
		if (DebugLevel.getDefaultDebugLevel() > 0) {
			level = LogLevel.ALL;
		}

		addLogTarget(new SerializedFileLogTarget(level, filenamePrefix));
	}

	private void loadConfig(LogConfig config) throws InvalidConfigException {

		// load system wide settings
		DebugLevel.updateDebugLevelMap( config.getDebugLevelByPackage() );
		DebugLevel.setDebugLevelLifespanSeconds(config.getDebugLevelLifespanSeconds());

		// reset the locale, if the value is present
		String locale = config.getLocale();
		
		if (locale != null) {
			// Applied before the targets are processed, so messages logged afterwards use the new
			// locale.
			configureLocale(locale);
		}

		Set targetNames = config.getTargetNames();

		for (Iterator it = targetNames.iterator(); it.hasNext();) {

			String targetName = (String) it.next();
			LogTarget target = getLogTarget(targetName);

			// if it does not exist try finding in upper case
			if (target == null) {
				// Locale.ENGLISH keeps the case mapping independent of the default locale. For
				// example, "console" finds "CONSOLE". Names matching neither form are logged and
				// skipped.
				target = getLogTarget(targetName.toUpperCase(Locale.ENGLISH));

				if (target == null) {
					mCat.log("couldNotFindLogTarget", targetName);
					continue;
				}
			}

			parseTargetProperties(config, targetName, target);
		}
		
		LogRegExpFilter filter = new LogRegExpFilter( config);
		// Added only when it has patterns. It is appended after existing filters, so it sees their
		// changes.
		if( filter.getNumPatterns() > 0)
			addFilter( filter);
	}

	private void parseTargetProperties(LogConfig config, String targetName, LogTarget target) {

		// attempt to modify the formatter for this target
		if (target instanceof FormattingLogTarget) {

			FormattingLogTarget formattingLogTarget = (FormattingLogTarget)target;
			LogMessageFormatter formatter = formattingLogTarget.getFormatter();
			String formatterClassNameFromLogConfig = config.getFormatterClassNameForTarget(targetName);

			// need to change formatter if the desired formatter class name is
			// different than the one already in play
			String existingFormatterClassname = formatter.getClass().getName();
			
			// The formatter is replaced only when the configured class differs, and the class
			// needs a public no-argument constructor. If creation fails, the method returns, so
			// none of this target's other properties are applied.
			if ((formatterClassNameFromLogConfig != null) && !existingFormatterClassname.equals(formatterClassNameFromLogConfig)) {
				try {
					Class formatterClass = Class.forName(formatterClassNameFromLogConfig);
					formatter = (LogMessageFormatter) formatterClass.newInstance();
					formattingLogTarget.setFormatter(formatter);
				} catch (Exception ex) {
					mCat.log("couldNotCreateFormatter", formatterClassNameFromLogConfig, ex);
					return;
				}
			}
		}

		// retrieve all props for this target
		Map properties = config.getPropertiesMapForTarget(targetName);

		// for all targets set props
		for (Iterator it2 = properties.entrySet().iterator(); it2.hasNext();) {
			Map.Entry entry = (Map.Entry)it2.next();

			String propName = (String)entry.getKey();
			Object propValue = entry.getValue();

			// Keys with the formatter. prefix go to the formatter. All other keys are set on the
			// target itself as bean properties.
			if (propName.startsWith("formatter.")) {
				// some property of formatter
				parseFormatterProperty(target, propName, propValue);
			} else {

				String objectName = new StringBuffer().append(targetName).append(" target").toString();
				Class propType = getObjectPropertyType(target, objectName, propName);

				propValue = getConfigValue(propValue, propType);

				setObjectProperty(target, objectName, propName, propValue);
			}
		}
	}

	private void parseFormatterProperty(LogTarget target, String propName, Object propValue) {

		if (!(target instanceof FormattingLogTarget)) {

			mCat.log("targetCannotUseFormatters", new Object[] {target.getName(), propName});
			return;
		}

		FormattingLogTarget formattingLogTarget = (FormattingLogTarget)target;
		LogMessageFormatter formatter = formattingLogTarget.getFormatter();

		String propPrefix = "formatter.";
		// Strips the prefix, so "formatter.class" becomes "class".
		String formatterPropName = propName.substring(propPrefix.length());

		// skip class property, the formatter class is handled in parseTargetProperties
		if (!"class".equals(formatterPropName)) {

			String objectName = new StringBuffer().append(target.getName()).append(" target's formatter").toString();

			Class propType = getObjectPropertyType(formatter, objectName, formatterPropName);
			propValue = getConfigValue(propValue, propType);

			setObjectProperty(formatter, objectName, formatterPropName, propValue);
		}
	}

	/**
	 * @param propertyType class of property we want.
	 * @return The propertyValue converted to a LogLevel if the property is a
	 * LogLevel, otherwise the propertyValue unchanged
	 */
	private Object getConfigValue(Object propertyValue, Class propertyType) {
		// currently the only property we read that is an enum is LogLevel
		if (propertyType != null && LogLevel.class.isAssignableFrom(propertyType)) {
			// Expects the configured value to be a String naming a LogLevel constant, in any case.
			// An unknown name gives null; the String is then kept, so setting it fails and is logged.
			LogLevel level = LogLevel.valueOf(((String) propertyValue).toUpperCase(Locale.ENGLISH));
			return (level != null) ? level : propertyValue;
		} else {
			return propertyValue;
		}
	}

	private void configureLocale(String localeString) {

		String language;
		String country;
		String variant;

		// Splits on the first two underscores. "fr_CA" gives language fr and country CA, and
		// "en_US_X_Y" gives language en, country US and variant "X_Y". A string with no underscore
		// is taken as the language alone.
		int localeSeparatorIndex = localeString.indexOf('_');

		if (localeSeparatorIndex >= 0) {

			language = localeString.substring(0, localeSeparatorIndex);

			int localeSeparatorIndex2 = localeString.indexOf('_', localeSeparatorIndex + 1);

			if (localeSeparatorIndex2 >= 0) {

				country = localeString.substring(localeSeparatorIndex + 1, localeSeparatorIndex2);
				variant = localeString.substring(localeSeparatorIndex2 + 1);
			} else {
				country = localeString.substring(localeSeparatorIndex + 1);
				variant = "";
			}
		} else {
			language = localeString;
			country = "";
			variant = "";
		}

		Locale locale = new Locale(language, country, variant);
		LogResourceBundle.setCurrentLocale(locale);

		mCat.log("logLocaleSet", locale.getDisplayName(locale));
	}

	private Class getObjectPropertyType( Object object, String objectName, String propertyName) {
		try {
			return LogUtil.getObjectPropertyType(object, propertyName);
		} catch (IntrospectionException ex) {
			mCat.log("couldNotSetPropertyOnObject", new Object[] {propertyName, objectName}, ex);
			// Returns null after logging when introspection fails.
			return null;
		}
	}
	
	private void setObjectProperty(Object object, String objectName, String propertyName, Object propertyValue) {
		try {
			// A false return means the object has no such property. Exceptions are logged and
			// never propagated.
			if (!LogUtil.setObjectProperty(object, propertyName, propertyValue)) {
				mCat.log("objectDoesNotHaveProperty", new Object[] {objectName, propertyName});
			}
		} catch (Exception ex) {
			mCat.log( "couldNotSetPropertyOnObject", new Object[] {propertyName, objectName}, ex);
		}
	}

	/**
	 * Valid only before configure completes. Names must be unique because the map is keyed by
	 * name.
	 */
	private void addLogTarget(LogTarget logTarget) {
		if (mConfigured) {
			throw new IllegalStateException( "LogTargets cannot be added after configuration");
		}
		
		if ( mLogTargets.containsKey( logTarget.getName())) {
			throw new IllegalArgumentException( new StringBuffer().append( "LogTarget '").append( logTarget.getName()).append( "' already exists").toString());
		}
		
		mLogTargets.put( logTarget.getName(), logTarget);
	}

	/**
	 * Returns a collection of the registered LogTargets.
	 *
	 * The collection returned is immutable.
	 *
	 * @return Collection of registered LogTargets.
	 */
	public Collection getLogTargets() {
		// A read-only view, so it reflects targets removed later by configure.
		return Collections.unmodifiableCollection(mLogTargets.values());
	}

	/**
	 * Returns the LogTarget registered with the given target name.
	 *
	 * @param targetName
	 * @return LogTarget with matching name or <code>null</code> if one was not found.
	 */
	public LogTarget getLogTarget( String targetName) {
		// Lookup is exact and case-sensitive.
		return (LogTarget)mLogTargets.get( targetName);
	}

	/**
	 * This method will use the currently configured TimestampSource
	 * if a TimestampSource was set via setTimestampSource().  If a 
	 * TimestampSource was not set, it will simply use the 
	 * System.currentTimeMillis() method.
	 * 
	 * @see com.raldaro.common.log.TimestampSource
	 * 
	 * @return Milliseconds since epoch
	 */
	public long getTimestamp() {
		if ( mTimestampSource != null ) {
			return mTimestampSource.getTimestamp();
		} else {
			return System.currentTimeMillis();
		}
	}

	/**
	 * Sets the TimestampSource in use as the baseline for timestamping.
	 * @param timestampSource the TimestampSource to use, or null to use the 
	 * system clock.
	 */
	public void setTimestampSource( TimestampSource timestampSource ) {
		mTimestampSource = timestampSource;
	}
	
	/**
	 * Logs a message to all targets in the log manager. Will enter the message into
	 * the start up buffer if the log manager has not been configured yet.
	 *
	 * @param message
	 */
	public void logToAllTargets(LogMessage message) {
		// keep the message for targets opened during configuration
		synchronized (this) {
			if (mStartupBuffer != null) {
				mStartupBuffer.add(message);
			}
		}

		LogMessage msgToLog = filterMessage(message);

		// Every registered target receives the message, and no threshold is checked here.
		for (Iterator it = mLogTargets.values().iterator(); it.hasNext();) {
			LogTarget target = (LogTarget)it.next();
			target.log( msgToLog);
		}
	}

	/**
	 * Filters run in list order under the lock on this, so addFilter and removeFilter cannot
	 * change the list mid-pass. A filter that returns null leaves the current message in
	 * place, so filters can replace messages but never drop them.
	 */
	private synchronized LogMessage filterMessage(LogMessage message) {
		LogMessage msgToLog = message;
		for( Iterator it = mLogFilters.iterator(); it.hasNext(); ) {
			LogFilter filter = (LogFilter)it.next();

			LogMessage newMsg = filter.filterMessage( msgToLog);

			// only change the working message if one was returned
			if( newMsg != null)
				msgToLog = newMsg;
		}
		return msgToLog;
	}

	/**
	 * Returns true if a log message with this id has been logged.
	 *
	 * @param msgId
	 * @return true if the message has been marked as logged
	 */
	boolean hasMessageBeenLogged(String msgId) {
		boolean messageHasBeenLogged;
		
		// Ensure that the cache is not modified when getting the logged once
		// status of the message
		synchronized(mMessagesLoggedOnce) {
			messageHasBeenLogged = (mMessagesLoggedOnce.get(msgId) != null);
		}
		
		return messageHasBeenLogged;
	}

	/**
	 * Marks the specified message as one that has been logged.
	 *
	 * @param msgId
	 */
	void messageHasBeenLogged(String msgId) {
		
		// Ensure that the cache is not modified when putting the message
		// in the cache
		synchronized(mMessagesLoggedOnce) {
			mMessagesLoggedOnce.put(msgId, Boolean.TRUE);
		}
	}

	/**
	 * Clears out the logOnce caches.
	 */
	public void clearLogOnceMessagesCache() {

		// Ensure that the cache is not modified when clearing the cache
		synchronized(mMessagesLoggedOnce) {
			// After clearing, messages logged once may be logged again.
			mMessagesLoggedOnce.clear();
		}
	}
}
