/*
 * Chooses a wrapper class for each Config and builds it through the class's public Config
 * constructor. Property mappings are checked first, and the first mapped property name present in
 * the config decides the class; if none matches, the default mapping is used. When neither
 * applies, or construction fails in an unexpected way, the result is null. Exceptions thrown by
 * the wrapper constructor are unwrapped so callers see the original InvalidConfigException,
 * InvalidValueException or runtime exception.
 */
package com.raldaro.common.config;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.SequencedHashMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

public class IntrospectingWrapperFactory implements WrapperFactory
{
    /**
     * Property name to constructor; its iteration order decides which mapping wins when a config
     * contains several mapped properties.
     */
    private final SequencedHashMap mConstructorsByPropertyName = new SequencedHashMap();

    /**
     * Stays null until setDefaultMapping succeeds, which means no fallback wrapper.
     */
    private Constructor mDefaultConstructor = null;

    private static final LogCategory CAT = LogCategory.getInstance(IntrospectingWrapperFactory.cachedIntrospectingWrapperFactoryClass == null ? (IntrospectingWrapperFactory.cachedIntrospectingWrapperFactoryClass = loadClass("com.raldaro.common.config.IntrospectingWrapperFactory")) : IntrospectingWrapperFactory.cachedIntrospectingWrapperFactoryClass);

    public void addMapping(String configPropertyName, Class wrapperClass)
        throws NoSuchMethodException
    {
        // Fails with NoSuchMethodException unless the class has a public constructor taking
        // exactly a Config. Adding the same property name again replaces the earlier constructor.
        Constructor cons = wrapperClass.getConstructor(new Class[] {cachedConfigClass == null ? (cachedConfigClass = loadClass("com.raldaro.common.config.Config")) : cachedConfigClass});
        mConstructorsByPropertyName.put(configPropertyName, cons);
    }

    public void setDefaultMapping(Class wrapperClass)
        throws NoSuchMethodException
    {
        mDefaultConstructor = wrapperClass.getConstructor(new Class[] {cachedConfigClass == null ? (cachedConfigClass = loadClass("com.raldaro.common.config.Config")) : cachedConfigClass});
    }

    public Object createWrapper(Config config)
        throws InvalidConfigException, InvalidValueException
    {
        // Properties are tested in map order, and the first one found returns at once.
        for (Iterator i = mConstructorsByPropertyName.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry)i.next();
            String propertyName = (String)e.getKey();
            Constructor wrapperConstructor = (Constructor)e.getValue();
            if (config.containsName(propertyName))
            {
                return createWrapper(config, wrapperConstructor);
            }
        }
        if (mDefaultConstructor != null)
        {
            return createWrapper(config, mDefaultConstructor);
        }
        // A null here reaches callers of getWrappedConfig as a null result, not as an exception.
        return null;
    }

    protected static Object createWrapper(final Config config, final Constructor constructor) throws InvalidConfigException, InvalidValueException
    {
        try
        {
            return constructor.newInstance(new Object[] { config });
        }
        catch (InvocationTargetException e)
        {
            // Reflection wraps anything the constructor throws, so the original exception is taken
            // out and rethrown with its own type.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof InvalidConfigException)
            {
                throw (InvalidConfigException)targetException;
            }
            else if(targetException instanceof InvalidValueException)
            {
                throw (InvalidValueException)targetException;
            }
            else if (targetException instanceof RuntimeException)
            {
                throw (RuntimeException)targetException;
            }
            else
            {
                // Any other checked exception from the constructor is logged and turned into a
                // null result.
                CAT.errorUnexpected("Could not create config wrapper", e);
                return null;
            }
        }
        catch (Exception e)
        {
            CAT.errorUnexpected("Could not create config wrapper", e);
            return null;
        }
    }

    static Class cachedIntrospectingWrapperFactoryClass;
    static Class cachedConfigClass;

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
