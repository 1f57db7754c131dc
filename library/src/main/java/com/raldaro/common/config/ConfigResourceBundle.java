/*
 * A ResourceBundle whose entries come from a ".config" resource parsed with the config grammar,
 * not from a properties file. getConfigBundle looks for both this config resource and a normal
 * locale-specific bundle under the same base name "<class>Resources". When both exist, the
 * ordinary bundle becomes the parent, so config entries take precedence and any other key falls
 * through to it.
 */
package com.raldaro.common.config;

import com.raldaro.common.config.parser.ConfigLexer;
import com.raldaro.common.config.parser.ConfigParser;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;
import com.obnero.pas.sandbox.antlr.ANTLRException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ConfigResourceBundle extends ResourceBundle
{
    private final Map mConfig;

    private static final LogCategory CAT = LogCategory.getInstance(ConfigResourceBundle.cachedConfigResourceBundleClass == null ? (ConfigResourceBundle.cachedConfigResourceBundleClass = loadClass("com.raldaro.common.config.ConfigResourceBundle")) : ConfigResourceBundle.cachedConfigResourceBundleClass);

    private ConfigResourceBundle(String name, ClassLoader loader)
    {
        // Dots become slashes, so base name "a.b.FooResources" is read as resource
        // "a/b/FooResources.config" from the given class loader.
        InputStream is = loader.getResourceAsStream(name.replace('.', '/') + ".config");
        if (is == null)
        {
            throw new MissingResourceException("null InputStream", name, "");
        }
        InputStreamReader isr = new InputStreamReader(is);
        try
        {
            // The whole resource is parsed into a key-to-value map up front; a syntax error is
            // reported as MissingResourceException, which the caller treats the same as an absent
            // resource.
            mConfig = new ConfigParser(new ConfigLexer(isr)).properties();
        }
        catch (ANTLRException e)
        {
            throw new MissingResourceException(e.getMessage(), name, "");
        }
        finally
        {
            // The reader is closed whether parsing succeeds or fails.
            CommonFileUtil.close(isr);
        }
    }

    public Enumeration getKeys()
    {
        // Copies into a set so keys in both this bundle and its parent appear only once.
        HashSet keys = new HashSet(mConfig.keySet());
        if (parent != null)
        {
            for(Enumeration e = parent.getKeys(); e.hasMoreElements();)
            {
                keys.add(e.nextElement());
            }
        }
        return Collections.enumeration(keys);
    }

    protected Object handleGetObject(String key)
    {
        // ResourceBundle requires a NullPointerException for a null key. A key absent here returns
        // null, which lets the parent chain be consulted.
        if (key == null)
        {
            throw new NullPointerException();
        }
        return mConfig.get(key);
    }

    public static ResourceBundle getConfigBundle(Class forClass)
    {
        return getConfigBundle(forClass, Locale.getDefault());
    }

    /**
     * The config resource has no locale variants; only the ordinary bundle is resolved for the
     * locale.
     */
    public static ResourceBundle getConfigBundle(Class forClass, Locale locale)
    {
        final String baseName = forClass.getName() + "Resources";
        final ClassLoader loader = forClass.getClassLoader();

        ConfigResourceBundle configBundle = null;
        ResourceBundle resourceBundle = null;
        try
        {
            configBundle = new ConfigResourceBundle(baseName, loader);
        }
        catch (MissingResourceException mre)
        {
            CAT.ignoreException("No config resource for " + baseName, mre);
        }
        try
        {
            resourceBundle = ResourceBundle.getBundle(baseName, locale, loader);
        }
        catch (MissingResourceException mre)
        {
            CAT.ignoreException("No resource bundle for " + baseName, mre);
        }
        // Fails only when neither source exists; the missing-key argument follows the
        // "<base>_<locale>" form, for example "a.b.FooResources_en_US".
        if (configBundle == null && resourceBundle == null)
        {
            throw new MissingResourceException("Can't find bundle for base name " + baseName, baseName + "_" + locale, "");
        }
        if (configBundle != null && resourceBundle != null)
        {
            // Parent chaining makes config entries shadow same-named keys in the ordinary bundle.
            configBundle.setParent(resourceBundle);
        }
        return configBundle != null ? (ResourceBundle)configBundle : resourceBundle;
    }

    static Class cachedConfigResourceBundleClass;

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
