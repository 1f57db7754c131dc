/*
 * Loads named configurations by trying each registered lookup method in turn and wrapping the
 * first hit in a caller-chosen object. Lookup methods must be added with addLookupMethod before
 * any get call; their insertion order is the search order. getWrappedConfig is the core path:
 * every other typed getter builds a WrapperFactory and delegates to it. Versioned lookups first
 * load a version map config, take from it the name of the real config, then load that. getRawFile
 * uses the same search for an arbitrary file and returns its stream unparsed.
 */
package com.raldaro.common.config;

import com.raldaro.common.log.LogCategory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ConfigManager
{
    /**
     * The Class object is fetched once through loadClass and kept in a static field, so later
     * reads reuse it.
     */
    private static final LogCategory CAT = LogCategory.getInstance(ConfigManager.cachedConfigManagerClass == null ? (ConfigManager.cachedConfigManagerClass = loadClass("com.raldaro.common.config.ConfigManager")) : ConfigManager.cachedConfigManagerClass);

    /**
     * Ordered list of ConfigLookupMethod instances; the first one that finds a name wins.
     */
    private final List mLookupMethods = new ArrayList();

    /**
     * Returns the Config itself, which lets getConfig reuse the wrapping path without a wrapper
     * type.
     */
    private static final WrapperFactory PASSTHROUGH_WRAPPER = new WrapperFactory()
    {
        public Object createWrapper(Config config)
        {
            return config;
        }
    };

    /**
     * Used only to read version map configs, exposing getConfigName on them.
     */
    private static final WrapperFactory VERSION_CONFIG_WRAPPER = new WrapperFactory()
    {
        public Object createWrapper(Config config)
        {
            return new VersionConfig(config);
        }
    };

    public void addLookupMethod(ConfigLookupMethod method)
    {
        mLookupMethods.add(method);
    }

    /**
     * Throws ConfigNotFoundException when no method yields a usable config; its cause is the last
     * failure seen, or null if every method simply found nothing.
     */
    public Object getWrappedConfig(String name, WrapperFactory factory)
    {
        // Lower-casing with a fixed locale keeps names independent of the default locale, so
        // "Server" always becomes "server" and is then looked up as "server.config".
        name = name.toLowerCase(Locale.ENGLISH);
        Exception cause = null;
        for (Iterator it = mLookupMethods.iterator(); it.hasNext();)
        {
            ConfigLookupMethod method = (ConfigLookupMethod)it.next();
            CAT.debug("Looking up configuration '" + name + "' with method '" + method.getName() + "'");
            try
            {
                LookupResult result = method.lookup(name + ".config");
                // A null result means this method lacks the file, so the search moves on to the
                // next method.
                if (result == null)
                {
                    continue;
                }

                // Parsing or validation errors in Config or in the wrapper constructor surface
                // here and are caught below, so a broken file in one location does not stop later
                // methods from being tried.
                Config config = new Config(name, new InputStreamReader(result.getStream()), result.getLastModified());
                return factory.createWrapper(config);
            }
            catch (IOException e)
            {
                // Each failure is logged and remembered, and the loop goes on; only the most
                // recent failure ends up as the cause.
                CAT.log("errorWhileLoadingConfig", new Object[] {name, method.getName(), e.getLocalizedMessage()}, e);
                cause = e;
            }
            catch (InvalidConfigException e)
            {
                CAT.log("errorWhileLoadingConfig", new Object[] {name, method.getName(), e.getLocalizedMessage()}, e);
                cause = e;
            }
            catch (InvalidValueException e)
            {
                CAT.log("errorWhileLoadingConfig", new Object[] {name, method.getName(), e.getLocalizedMessage()}, e);
                cause = e;
            }
            catch (RuntimeException e)
            {
                CAT.log("errorWhileLoadingConfig", new Object[] {name, method.getName(), e.getLocalizedMessage()}, e);
                cause = e;
            }
        }
        ConfigNotFoundException e = new ConfigNotFoundException(name);
        e.initCause(cause);
        throw e;
    }

    /**
     * The wrapper class must have a public constructor taking a Config; otherwise the error is
     * logged and reported as the config not being found.
     */
    public Object getWrappedConfig(String name, Class wrapperClass)
    {
        final ReflectionWrapperFactory factory;
        try
        {
            factory = new ReflectionWrapperFactory(wrapperClass);
        }
        catch (NoSuchMethodException e)
        {
            CAT.errorUnexpected("Config wrapper '" + wrapperClass.getName() + "' does not have a constructor which takes a Config object", e);
            ConfigNotFoundException c = new ConfigNotFoundException(name);
            c.initCause(e);
            throw c;
        }
        return getWrappedConfig(name, factory);
    }

    public Config getConfig(String name)
    {
        return (Config)getWrappedConfig(name, PASSTHROUGH_WRAPPER);
    }

    public Object getVersionedConfig(String versionMapConfigName,
                                     String version,
                                     WrapperFactory factory)
    {
        CAT.log("lookupVersionedConfig", new Object[] {version, versionMapConfigName});
        // The map config goes through the same lookup as any other, so a missing map raises
        // ConfigNotFoundException, not the versioned variant.
        VersionConfig versionMapConfig = (VersionConfig)getWrappedConfig(versionMapConfigName, VERSION_CONFIG_WRAPPER);

        String configName = versionMapConfig.getConfigName(version);
        // A version with no entry in the map is reported separately from a map that could not be
        // loaded.
        if (configName == null)
        {
            throw new VersionedConfigNotFoundException(version, versionMapConfigName);
        }
        return getWrappedConfig(configName, factory);
    }

    public Object getVersionedConfig(String versionMapConfigName,
                                     String version,
                                     Class wrapperClass)
    {
        final ReflectionWrapperFactory factory;
        try
        {
            factory = new ReflectionWrapperFactory(wrapperClass);
        }
        catch (NoSuchMethodException e)
        {
            CAT.errorUnexpected("Config wrapper '" + wrapperClass.getName() + "' does not have a constructor which takes a Config object", e);
            RuntimeException v = new VersionedConfigNotFoundException(version, versionMapConfigName);
            v.initCause(e);
            throw v;
        }
        return getVersionedConfig(versionMapConfigName, version, factory);
    }

    /**
     * Unlike getWrappedConfig, the name is used as given: it is not lower-cased and gets no
     * ".config" suffix. The caller owns and must close the returned stream.
     */
    public InputStream getRawFile(String name)
        throws FileNotFoundException
    {
        Exception cause = null;
        for (Iterator it = mLookupMethods.iterator(); it.hasNext();)
        {
            ConfigLookupMethod method = (ConfigLookupMethod)it.next();
            CAT.debug("Looking up file '" + name + "' with method '" + method.getName() + "'");
            try
            {
                LookupResult result = method.lookup(name);
                if (result == null)
                {
                    continue;
                }

                return result.getStream();
            }
            catch (IOException e)
            {
                CAT.log("errorWhileLoadingFile", new Object[] {name, method.getName(), e.getLocalizedMessage()}, e);
                cause = e;
            }
        }
        FileNotFoundException e = new FileNotFoundException(name);
        e.initCause(cause);
        throw e;
    }

    /**
     * Wrapper for a version map config, whose VersionToConfigMap entry maps version keys to config
     * names.
     */
    private static class VersionConfig extends AbstractConfigWrapper
    {
        VersionConfig(Config config)
        {
            super(config);
        }

        protected void validate() throws InvalidValueException
        {
            // The key classes allowed are String and Regexp, and the value class is String. The
            // superclass checks run after this one.
            validateIsMap("VersionToConfigMap",
                          new Class[] {cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass, cachedRegexpClass == null ? (cachedRegexpClass = loadClass("com.raldaro.common.util.regexp.Regexp")) : cachedRegexpClass},
                          new Class[] {cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass});
            super.validate();
        }

        /**
         * Returns null when the version has no mapping, which getVersionedConfig turns into
         * VersionedConfigNotFoundException.
         */
        public String getConfigName(String version)
        {
            return (String)mConfig.getMappedValueByKey("VersionToConfigMap", version);
        }
    }

    /**
     * Adds no property mappings, so every config is built with the single Config constructor of
     * the given class.
     */
    private static class ReflectionWrapperFactory extends IntrospectingWrapperFactory
    {
        ReflectionWrapperFactory(String className) throws ClassNotFoundException, NoSuchMethodException
        {
            this(Class.forName(className));
        }

        ReflectionWrapperFactory(Class clazz) throws NoSuchMethodException
        {
            setDefaultMapping(clazz);
        }
    }

    static Class cachedConfigManagerClass;
    static Class cachedStringClass;
    static Class cachedRegexpClass;

    /**
     * Turns a missing class into NoClassDefFoundError, keeping the ClassNotFoundException as its
     * cause.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
