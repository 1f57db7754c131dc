package com.raldaro.common.config;

import com.raldaro.common.config.parser.ConfigLexer;
import com.raldaro.common.config.parser.ConfigParser;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.unit.Unit;
import com.raldaro.common.util.ClassList;
import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.MethodList;
import com.raldaro.common.util.QuestHome;
import com.raldaro.common.util.SystemProperties;
import com.raldaro.common.util.regexp.Regexp;
import com.obnero.pas.sandbox.antlr.Parser;
import com.obnero.pas.sandbox.antlr.RecognitionException;
import com.obnero.pas.sandbox.antlr.TokenStreamException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The contents of a parsed config file, along with some meta-information.
 * <p>
 * System properties provide another way to control configurations. System properties take precedence over the
 * properties in the config file.
 * <p>
 * Use the following syntax to specify the property names used to override config properties:
 * <p>
 * <code>quest.config.</code><i>configname</i><code>.</code><i>propname</i>
 * <p>
 * <i>configname</i> is the name of the config you wish to change, in lower case with "/" replaced by ".".
 * <i>propname</i> is the name of the property you wish to override, in lower case.
 * <p>
 * Unless the value is a <code>String</code>, a <code>ClassList</code> or a <code>MethodList</code>, the value of the
 * system property is parsed as a single config property value.
 */
public class Config {
    private static final LogCategory CAT = LogCategory.getInstance(Config.class);

    /**
     * The prefix used on all config-property-containing system properties.
     */
    public static final String CONFIG_PROPERTY_PREFIX = "quest.config.";

    /**
     * The default suffix for config names.
     */
    public static final String DEFAULT_CONFIG_FILE_SUFFIX = ".config";

    /** The config file name. */
    private final String mName;

    /** The config file's last modified time. */
    private final long mLastModified;

    /**
     * The file from which the contents were parsed, or <code>null</code> if the configuration was generated directly
     * from a reader.
     */
    private final File mFile;

    /** The properties as parsed, without system property overrides. */
    private final Map mProperties;

    /** The type that each property was validated as. */
    private final Map mValidatedTypes = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    /** The MD5 digest of this configuration's properties. */
    private byte[] mDigest;

    /** The internal parser, if we want to add to the config. */
    private final Parser mConfigParser;

    /**
     * Constructor.
     * 
     * @param name The config name.
     * @param file The file to parse.
     * @throws FileNotFoundException Thrown if the file could not be found.
     * @throws InvalidConfigException Thrown if the file contained invalid data.
     */
    public Config(final String name, final File file) throws FileNotFoundException, InvalidConfigException {
        // Delegates with the default lexer, token filter and parser classes, each resolved and
        // cached on first use.
        this(name, file, configLexerClass == null ? (configLexerClass = classForName("com.raldaro.common.config.parser.ConfigLexer")) : configLexerClass, configFilterClass == null ? (configFilterClass = classForName("com.raldaro.common.config.parser.ConfigFilter"))
                : configFilterClass, configParserClass == null ? (configParserClass = classForName("com.raldaro.common.config.parser.ConfigParser")) : configParserClass);
    }

    /**
     * Constructs a Config from a file using the specified lexer, token filter, and parser classes. These classes are
     * instantiated reflectively and must follow the ANTLR API.
     * <p>
     * The {@link ConfigLexer} class is good enough for most purposes.
     * 
     * @param name The config name.
     * @param file The file to parse.
     * @param lexerClass The lexer class.
     * @param filterClass The token filter class.
     * @param parserClass The parser class.
     * @throws FileNotFoundException Thrown if the file could not be found.
     * @throws InvalidConfigException Thrown if the file contained invalid data.
     */
    protected Config(final String name, final File file, final Class lexerClass, final Class filterClass, final Class parserClass) throws FileNotFoundException, InvalidConfigException {
        mName = name;
        mFile = file;
        // Read before the stream is opened; for a missing file this is 0, and the FileInputStream
        // on the next line then throws FileNotFoundException.
        mLastModified = mFile.lastModified();
        final FileInputStream configStream = new FileInputStream(file);
        try {
            final Reader configReader;
            try {
                configReader = new InputStreamReader(configStream, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                CAT.errorUnexpected("UTF-8 encoding unsupported", e);
                throw new InvalidConfigException(file, e);
            }

            try {
                Constructor c = lexerClass.getConstructor(readerClass == null ? (readerClass = classForName("java.io.Reader")) : readerClass);
                // getConstructor matches parameter types exactly, so the lexer must declare a
                // constructor taking java.io.Reader itself.
                final Object lexer = c.newInstance(new Object[] { configReader });

                // Order matters: the lexer reads characters, the filter wraps the lexer and is
                // given the token-types class, and the parser reads tokens from the filter.
                c = filterClass.getConstructor(tokenStreamClass == null ? (tokenStreamClass = classForName("com.obnero.pas.sandbox.antlr.TokenStream")) : tokenStreamClass,
                        classClass == null ? (classClass = classForName("java.lang.Class")) : classClass);
                // The filter constructor must take (TokenStream, Class). The Class passed is
                // always ConfigParserTokenTypes, whichever parser class was chosen.
                final Object filter = c.newInstance(new Object[] {
                        lexer,
                        tokenTypesClass == null ? (tokenTypesClass = classForName("com.raldaro.common.config.parser.ConfigParserTokenTypes"))
                                : tokenTypesClass });

                c = parserClass.getConstructor(tokenStreamClass == null ? (tokenStreamClass = classForName("com.obnero.pas.sandbox.antlr.TokenStream")) : tokenStreamClass);
                final Object parser = c.newInstance(new Object[] { filter });

                // getDeclaredMethod finds only a properties() declared on parserClass itself; one
                // inherited from a superclass gives NoSuchMethodException. Invoking it runs the
                // whole parse.
                final Method propertiesMethod = parserClass.getDeclaredMethod("properties", null);

                // A parser class that does not extend Parser throws ClassCastException here, which
                // none of the catches below handle, so it leaves the constructor unwrapped.
                mConfigParser = (Parser) parser;
                mProperties = (Map) propertiesMethod.invoke(parser, null);

            } catch (final InvocationTargetException e) {
                // The parser's own parse errors arrive wrapped; unwrapping makes them the cause of
                // the InvalidConfigException instead of the reflection wrapper. Every catch
                // throws, which keeps the final fields definitely assigned.
                CAT.ignoreException("Unwrapping InvocationTargetException, rethrowing cause in an InvalidConfigException", e);
                if (e.getCause() instanceof RecognitionException) {
                    throw new InvalidConfigException(file, (RecognitionException) e.getCause());
                }
                throw new InvalidConfigException(file, e.getCause());
            } catch (final IllegalAccessException e) {
                throw new InvalidConfigException(file, e);
            } catch (final NoSuchMethodException e) {
                throw new InvalidConfigException(file, e);
            } catch (final InstantiationException e) {
                throw new InvalidConfigException(file, e);
            }
        } finally {
            // Runs whether parsing succeeded or threw; closing the byte stream releases the file
            // that the reader above was built on.
            CommonFileUtil.close(configStream);
        }

        CAT.config("loadedConfigFromFile", new Object[] { mName, mFile.getAbsolutePath() }, mProperties);
        // Overrides are only logged here; the getters read system properties again on every call,
        // so later changes still take effect.
        CAT.config("overrides", new Object[] { mName }, getSysPropOverrides());
    }

    /**
     * Constructs a Config from a reader of a config file. The config is contained in memory and keeps no references to
     * the contents of the reader.
     * 
     * @param name The config name.
     * @param input A reader that will be passed directly to a {@link ConfigLexer}.
     * @param lastModified The time that the {@link #getLastModified()} method will return.
     * @throws InvalidConfigException If the config was invalid.
     */
    public Config(final String name, final Reader input, final long lastModified) throws InvalidConfigException {
        this(name, input, lastModified, configLexerClass == null ? (configLexerClass = classForName("com.raldaro.common.config.parser.ConfigLexer")) : configLexerClass, configFilterClass == null ? (configFilterClass = classForName("com.raldaro.common.config.parser.ConfigFilter"))
                : configFilterClass, configParserClass == null ? (configParserClass = classForName("com.raldaro.common.config.parser.ConfigParser")) : configParserClass);
    }

    /**
     * Constructs a Config from a reader using the specified lexer, token filter, and parser classes. These classes are
     * instantiated reflectively and must follow the ANTLR API.
     * <p>
     * The {@link ConfigLexer} class is good enough for most purposes. The config is contained in memory and keeps no
     * references to the contents of the reader.
     * 
     * @param name The config name.
     * @param input A reader that will be passed directly to the lexer.
     * @param lastModified The time that the {@link #getLastModified()} method will return.
     * @param lexerClass The lexer class.
     * @param filterClass The token filter class.
     * @param parserClass The parser class.
     * @throws InvalidConfigException If the config was invalid.
     */
    protected Config(final String name, final Reader input, final long lastModified, final Class lexerClass, final Class filterClass, final Class parserClass) throws InvalidConfigException {
        /* Save the arguments. */
        mName = name;
        mLastModified = lastModified;
        mFile = null;

        // Same chain as the file constructor. The reader is neither closed nor kept, so the caller
        // still owns it.
        try {
            Constructor c = lexerClass.getConstructor(readerClass == null ? (readerClass = classForName("java.io.Reader")) : readerClass);
            final Object lexer = c.newInstance(new Object[] { input });

            c = filterClass.getConstructor(tokenStreamClass == null ? (tokenStreamClass = classForName("com.obnero.pas.sandbox.antlr.TokenStream")) : tokenStreamClass,
                    classClass == null ? (classClass = classForName("java.lang.Class")) : classClass);
            final Object filter = c.newInstance(new Object[] {
                    lexer,
                    tokenTypesClass == null ? (tokenTypesClass = classForName("com.raldaro.common.config.parser.ConfigParserTokenTypes"))
                            : tokenTypesClass });

            c = parserClass.getConstructor(tokenStreamClass == null ? (tokenStreamClass = classForName("com.obnero.pas.sandbox.antlr.TokenStream")) : tokenStreamClass);
            final Object parser = c.newInstance(new Object[] { filter });
            final Method propertiesMethod = parserClass.getDeclaredMethod("properties", null);

            mConfigParser = (Parser) parser;
            mProperties = (Map) propertiesMethod.invoke(parser, null);
        } catch (final InvocationTargetException e) {
            CAT.ignoreException("Unwrapping InvocationTargetException, rethrowing cause in an InvalidConfigException", e);
            // Errors carry the config name because there is no file to report.
            if (e.getCause() instanceof RecognitionException) {
                throw new InvalidConfigException(name, (RecognitionException) e.getCause());
            }
            throw new InvalidConfigException(name, e.getCause());
        } catch (final IllegalAccessException e) {
            throw new InvalidConfigException(name, e);
        } catch (final NoSuchMethodException e) {
            throw new InvalidConfigException(name, e);
        } catch (final InstantiationException e) {
            throw new InvalidConfigException(name, e);
        }

        CAT.config("loadedConfig", new Object[] { mName }, mProperties);
        CAT.config("overrides", new Object[] { mName }, getSysPropOverrides());
    }

    // ----------------------------------------------------------------------
    // Queries
    // ----------------------------------------------------------------------
    /**
     * Gets the config file name.
     * 
     * @return The config name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the config file.
     * 
     * @return The file the config was read from, or <code>null</code> if the contents were read from a reader.
     */
    public File getFile() {
        return mFile;
    }

    /**
     * Returns the last modified time of the config file, or the time passed into the constructor if the config was
     * read from a reader.
     * 
     * @return The last modified timestamp.
     */
    public long getLastModified() {
        return mLastModified;
    }

    /**
     * Gets the message digest of this configuration's properties.
     * 
     * @return The MD5 digest.
     * @throws NoSuchAlgorithmException Thrown if the MD5 algorithm is not supported by this JVM.
     */
    public byte[] getDigest() throws NoSuchAlgorithmException {
        // Built once from the parsed properties and then cached; system property overrides never
        // enter it, and the bytes fed follow the map's key iteration order.
        if (mDigest == null) {
            final MessageDigest md = MessageDigest.getInstance("MD5");

            for (final Iterator it = mProperties.keySet().iterator(); it.hasNext();) {
                final String key = (String) it.next();
                /* Uses the platform default encoding. */
                md.update(key.getBytes());

                final Object value = mProperties.get(key);
                // Each value contributes only its toString text.
                md.update(value.toString().getBytes());
            }

            mDigest = md.digest();
        }
        return mDigest;
    }

    /**
     * Gets the number of entries in this config.
     * 
     * @return The number of entries in this config.
     */
    public int size() {
        return mProperties.size();
    }

    /**
     * Gets a set of names that have been defined either in this file or through the system properties.
     * 
     * @return The name set.
     */
    public Set getNames() {
        final Set names = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        names.addAll(mProperties.keySet());

        // An empty property name yields the config's own prefix with a trailing dot, e.g.
        // "quest.config.monitorinit.config." for "MonitorInit/config".
        final String sysPropEmptyPrefix = getSystemPropertyName(mName, "");
        final Set allSysPropNames = SystemProperties.getProperties().keySet();
        for (final Iterator it = allSysPropNames.iterator(); it.hasNext();) {
            final String key = (String) it.next();
            if (key.startsWith(sysPropEmptyPrefix)) {
                // Override names come back lower case. When one equals a config key ignoring case,
                // the case-insensitive set keeps the config's spelling added above.
                names.add(key.substring(sysPropEmptyPrefix.length()));
            }
        }

        return names;
    }

    /**
     * Creates a set of config property names that start with the given prefix.
     * 
     * @param prefix The prefix the names must start with.
     * @return The set of names, or an empty set if no names are available.
     */
    public Set getNamesStartingWith(final String prefix) {
        final Set names = new TreeSet(String.CASE_INSENSITIVE_ORDER);

        for (final Iterator it = mProperties.keySet().iterator(); it.hasNext();) {
            final String name = (String) it.next();
            // Config keys match the prefix case-sensitively, while system property keys are
            // matched against the lower-cased prefix below.
            if (name.startsWith(prefix)) {
                names.add(name);
            }
        }

        final String sysPropEmptyPrefix = getSystemPropertyName(mName, "");
        final String sysPropPrefix = getSystemPropertyName(mName, prefix);

        final Set allSysPropNames = SystemProperties.getProperties().keySet();
        for (final Iterator it = allSysPropNames.iterator(); it.hasNext();) {
            final String key = (String) it.next();
            if (key.startsWith(sysPropPrefix)) {
                // Stripping only the config part keeps the caller's prefix in the result: prefix
                // "Poll" and key "quest.config.monitorinit.config.pollinterval" give
                // "pollinterval".
                names.add(key.substring(sysPropEmptyPrefix.length()));
            }
        }

        return names;
    }

    /**
     * Checks to see whether this config file contains the given property (or if it contains a matching system
     * property).
     * 
     * @param name The key name to look for.
     * @return <code>true</code> if and only if there is an entry for the given <code>name</code> or if the system
     *         property is set.
     */
    public boolean containsName(final String name) {
        // Any set system property counts, even one whose value would fail to parse and be ignored
        // by getObjectValue.
        final String sysPropValue = SystemProperties.get(getSystemPropertyName(mName, name));
        return mProperties.containsKey(name) || sysPropValue != null;
    }

    /**
     * Gets the value of the given property (or from the matching system property).
     * 
     * @param name The name to get the value for.
     * @param expectedType The expected type of the value, or <code>null</code>.
     * @return The value of the name value pair.
     * @throws ValueNotFoundException Thrown if the name is neither in the config nor overridden by a system property.
     */
    Object getObjectValue(final String name, final Class expectedType) throws ValueNotFoundException {
        Object sysPropValue;
        // Strings take the override text verbatim, ClassList and MethodList merge it with the
        // config entry, and every other type, including a null expectedType, parses it as one
        // config value.
        if ((stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).equals(expectedType)) {
            sysPropValue = SystemProperties.get(getSystemPropertyName(mName, name));
        } else if ((classListClass == null ? (classListClass = classForName("com.raldaro.common.util.ClassList")) : classListClass).equals(expectedType)) {
            // getClassList and getMethodList always return an object, so for these types the
            // override branch always wins. A missing name then yields a list built from the flags
            // and defaults below instead of ValueNotFoundException.
            sysPropValue = getClassList(name, null, false);
        } else if ((methodListClass == null ? (methodListClass = classForName("com.raldaro.common.util.MethodList")) : methodListClass).equals(expectedType)) {
            sysPropValue = getMethodList(name, null, false);
        } else {
            sysPropValue = parseSystemProperty(name);
        }

        // An override that fails to parse comes back null and falls through to the value from the
        // config itself.
        if (sysPropValue != null) {
            return sysPropValue;
        }

        return getObjectValueNoOverride(name);
    }

    /**
     * Gets the value of the given property (or from the matching system property), considering the type this
     * property was validated as.
     * 
     * @param name The name to get the value for.
     * @return The value of the name value pair.
     * @throws ValueNotFoundException Thrown if the name is neither in the config nor overridden by a system property.
     */
    public Object getObjectValue(final String name) throws ValueNotFoundException {
        // mValidatedTypes ignores case, so a type recorded under any spelling of the name applies.
        // A name never validated passes null and takes the parsed-override path.
        return getObjectValue(name, (Class) mValidatedTypes.get(name));
    }

    /**
     * Gets the given property (without overriding with the matching system property).
     * 
     * @param name The property name.
     * @return The unmodified config property.
     * @throws ValueNotFoundException Thrown if the name isn't in the config.
     */
    private Object getObjectValueNoOverride(final String name) {
        final Object value = mProperties.get(name);
        // A key mapped to null is treated the same as an absent key.
        if (value == null) {
            throw new ValueNotFoundException(mName, name);
        }

        return value;
    }

    /**
     * Gets the <code>String</code> value for the given property key.
     * 
     * @param name The name to get the value for.
     * @return The value of the name value pair.
     * @throws ValueNotFoundException Thrown if the name is neither in the config nor overridden by a system property.
     */
    public String getStringValue(final String name) throws ValueNotFoundException {
        return (String) getObjectValue(name, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
    }

    /**
     * Gets the <code>Boolean</code> value for the given property key.
     * 
     * @param name The name to get the value for.
     * @return The value of the name value pair.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public boolean getBooleanValue(final String name) throws ValueNotFoundException {
        // Unboxes the value; one of another type fails with ClassCastException, not
        // ValueNotFoundException.
        return ((Boolean) getObjectValue(name, booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass));
    }

    /**
     * Gets the <code>Number</code> value for the given property key.
     * 
     * @param name The name to get the value for.
     * @return The value of the name value pair.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public Number getNumberValue(final String name) throws ValueNotFoundException {
        return ((Number) getObjectValue(name, numberClass == null ? (numberClass = classForName("java.lang.Number")) : numberClass));
    }

    /**
     * Gets the <code>int</code> value for the given property key.
     * 
     * @param name The name to get the value for.
     * @return The value of the name value pair.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public int getIntValue(final String name) throws ValueNotFoundException {
        // Narrows without a range check: a Long of 3000000000 yields -1294967296.
        return getNumberValue(name).intValue();
    }

    /**
     * Gets the <code>long</code> value for the given property key.
     * 
     * @param name The name to get the value for.
     * @return The value of the name value pair.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public long getLongValue(final String name) throws ValueNotFoundException {
        return getNumberValue(name).longValue();
    }

    /**
     * Gets the <code>double</code> value for the given property key.
     * 
     * @param name The name to get the value for.
     * @return The value of the name value pair.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public double getDoubleValue(final String name) throws ValueNotFoundException {
        return getNumberValue(name).doubleValue();
    }

    /**
     * Gets the <code>Unit</code> value for the given property key.
     * 
     * @param name The name to get the value for.
     * @return The unit named by the value of the name value pair.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public Unit getUnitValue(final String name) throws ValueNotFoundException {
        return Unit.getUnit(getStringValue(name));
    }

    /**
     * Gets the <code>File</code> value for the given property key. The value is resolved by
     * {@link QuestHome#getAbsoluteOrRelativeStateFile(String)}.
     * 
     * @param name The name to get the value for.
     * @return The file named by the value of the name value pair.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public File getFileValue(final String name) throws ValueNotFoundException {
        return QuestHome.getAbsoluteOrRelativeStateFile(getStringValue(name));
    }

    /**
     * Gets the <code>Regexp</code> value for the given property key.
     * 
     * @param name The name to get the value for.
     * @return The value of the name value pair.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public Regexp getRegexpValue(final String name) throws ValueNotFoundException {
        return (Regexp) getObjectValue(name, regexpClass == null ? (regexpClass = classForName("com.raldaro.common.util.regexp.Regexp")) : regexpClass);
    }

    /**
     * Gets the <code>List</code> value for the given property key.
     * 
     * @param name The name to get the value for.
     * @return The value of the name value pair.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public List getList(final String name) throws ValueNotFoundException {
        return (List) getObjectValue(name, listClass == null ? (listClass = classForName("java.util.List")) : listClass);
    }

    /**
     * Gets the value for the given key as a <code>ClassList</code>, combining the system property override, the
     * config entry and the defaults.
     * 
     * @param name The key to get the <code>ClassList</code> for.
     * @param defaultClassList The list that is the <i>defaults</i> for this Config.
     * @param defaultAllowAllClasses Whether the <code>ClassList</code> should allow all classes not explicitly
     *            listed.
     * @return The <code>ClassList</code> for the given property key. This method always returns a non-<code>null</code>
     *         <code>ClassList</code> object.
     */
    public ClassList getClassList(final String name, final List defaultClassList, final boolean defaultAllowAllClasses) {
        ClassList listFromConfig = null;
        try {
            listFromConfig = (ClassList) getObjectValueNoOverride(name);
        } catch (final ValueNotFoundException e) {
            CAT.ignoreException("No " + name + " in config", e);
        }
        // Passes the raw override string (null if unset), the config entry (null if absent) and
        // the defaults, leaving the merge to ClassList.
        return new ClassList(defaultAllowAllClasses, SystemProperties.get(getSystemPropertyName(mName, name)), listFromConfig, defaultClassList);
    }

    /**
     * Gets the value for the given key as a <code>MethodList</code>, combining the system property override, the
     * config entry and the defaults.
     * 
     * @param name The key to get the <code>MethodList</code> for.
     * @param defaultMethodList The list that is the <i>defaults</i> for this Config.
     * @param defaultAllowAllMethods Whether the <code>MethodList</code> should allow all methods not explicitly
     *            listed.
     * @return The <code>MethodList</code> for the given property key. This method always returns a
     *         non-<code>null</code> <code>MethodList</code> object.
     */
    public MethodList getMethodList(final String name, final List defaultMethodList, final boolean defaultAllowAllMethods) {
        MethodList listFromConfig = null;
        try {
            listFromConfig = (MethodList) getObjectValueNoOverride(name);
        } catch (final ValueNotFoundException e) {
            CAT.ignoreException("No " + name + " in config", e);
        }
        // Same merge as getClassList, with the method list and its defaults.
        return new MethodList(defaultAllowAllMethods, SystemProperties.get(getSystemPropertyName(mName, name)), listFromConfig, defaultMethodList);
    }

    /**
     * Gets the value for the given key as a <code>Map</code>.
     * 
     * @param name The key to get the <code>Map</code> for.
     * @return The value of the name value pair as a <code>Map</code>.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public Map getMapValue(final String name) {
        return (Map) getObjectValue(name, mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass);
    }

    /**
     * Gets the first value in the named Map whose String key equals the given key or whose Regexp key matches it.
     * 
     * @param name The name of the Map property.
     * @param key The key to get the value for.
     * @return The matching value, or <code>null</code> if no key matches.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public Object getMappedValueByKey(final String name, final String key) {
        final Map m = getMapValue(name);
        final Set entries = m.entrySet();
        for (final Iterator it = entries.iterator(); it.hasNext();) {
            final Map.Entry entry = (Map.Entry) it.next();

            // Which entry matches first depends on the map's iteration order. String keys compare
            // exactly, including case; a non-null match result from a Regexp key counts as a hit;
            // keys of any other type are skipped.
            if (entry.getKey() instanceof String) {
                final String pattern = (String) entry.getKey();
                if (pattern.equals(key)) {
                    return entry.getValue();
                }
            } else if (entry.getKey() instanceof Regexp) {
                final Regexp pattern = (Regexp) entry.getKey();
                if (pattern.match(key) != null) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Gets all of the values in the named Map whose String key equals the given key or whose Regexp key matches it.
     * 
     * @param name The name of the Map property.
     * @param key The key to get the values for.
     * @return All of the matching values.
     * @throws ValueNotFoundException Thrown if the given name isn't in the properties.
     */
    public List getAllMappedValuesByKey(final String name, final String key) {
        final Map m = getMapValue(name);
        // Sized for the case where every entry matches.
        final List result = new ArrayList(m.size());
        final Set entries = m.entrySet();
        for (final Iterator it = entries.iterator(); it.hasNext();) {
            final Map.Entry entry = (Map.Entry) it.next();

            if (entry.getKey() instanceof String) {
                final String pattern = (String) entry.getKey();
                if (pattern.equals(key)) {
                    result.add(entry.getValue());
                }
            } else if (entry.getKey() instanceof Regexp) {
                final Regexp pattern = (Regexp) entry.getKey();
                if (pattern.match(key) != null) {
                    result.add(entry.getValue());
                }
            }
        }
        return result;
    }

    // ----------------------------------------------------------------------
    // Package-private queries
    // ----------------------------------------------------------------------
    void addValidatedType(final String name, final Class type) {
        mValidatedTypes.put(name, type);
    }

    /**
     * Constructs the name of a system property. The <i>configName</i> and <i>propName</i> will be converted to
     * {@link Locale#ENGLISH English} lower case and "/" will be replaced with "." in configName before creating the
     * property name. For example:
     * <p>
     * <code>getSystemPropertyName("MonitorInit/config", "PollInterval")</code>
     * <p>
     * ...returns the value <code>"quest.config.monitorinit.config.pollinterval"</code>.
     * 
     * @param configName The config name.
     * @param name The property name that the config name applies to.
     * @return A lowercase <i>CONFIG_PROPERTY_PREFIX</i>.[configname and propname] string.
     */
    public static String getSystemPropertyName(final String configName, final String name) {
        // Locale.ENGLISH keeps lower-casing independent of the default locale, so "I" never
        // becomes a dotless i under a Turkish default. Only the config name has "/" replaced; a
        // "/" in the property name stays.
        return CONFIG_PROPERTY_PREFIX + configName.toLowerCase(Locale.ENGLISH).replace('/', '.') + '.' + name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Tries to get a value from a system property with the given name.
     * 
     * @param name The name to retrieve.
     * @return The object at that system property, or <code>null</code> if either the property does not exist or a parse
     *         error occurred.
     */
    private Object parseSystemProperty(final String name) {
        // Always uses the default ConfigLexer and ConfigParser directly, with no token filter and
        // regardless of which classes built this config, and parses one single value.
        final String sysPropValue = SystemProperties.get(getSystemPropertyName(mName, name));
        if (sysPropValue == null) {
            return null;
        } else {
            try {
                final StringReader reader = new StringReader(sysPropValue);
                final ConfigParser parser = new ConfigParser(new ConfigLexer(reader));
                return parser.value();
            } catch (final TokenStreamException e) {
                CAT.log("ignoringInvalidSystemPropertyValue", new Object[] { mName, name, sysPropValue }, e);
            } catch (final RecognitionException e) {
                CAT.log("ignoringInvalidSystemPropertyValue", new Object[] { mName, name, sysPropValue }, e);
            }

            // Parse errors are logged and reported as null so the caller falls back to the config
            // value.
            return null;
        }
    }

    /**
     * Dumps the contents of this <code>Config</code> object. For example, the following:
     * 
     * <pre>
     * log.status(config.toString());
     * </pre>
     * 
     * ...may display...
     * 
     * <pre>
     * <code>
     * 'command/config': {alerter=\"alerter\", authlist=\"localhost\", checksizes=[\u00A7.*\u00A7=\"yes\",binary=\"\",\u00A7.*\\.h\u00A7=\"yes\"], connector=\"connector\", dorequests=\"yes\", sendinterval=\"1\"}
     * </code>
     * </pre>
     * 
     * @return A description of this <code>Config</code> object. This string is suitable for use in logging or debugging
     *         messages, and the specific contents are not guaranteed to remain the same in the future.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("'");
        sb.append(mName);
        sb.append("': ");
        // Shows the parsed properties only; system property overrides are not included.
        sb.append(mProperties.toString());
        return sb.toString();
    }

    /**
     * Strips a prefix from each of the names contained in a set. Names without the prefix are kept as they are. For
     * example, with the prefix <code>"agents/"</code>:
     * 
     * <pre>
     *      set --> "agents/alerter", "agents/monitor", "command"
     *      stripped --> "alerter", "monitor", "command"
     * </pre>
     * 
     * @param prefix The prefix to strip from each of the names.
     * @param set The set that contains the items to operate on.
     * @return The stripped set.
     */
    public static Set stripPrefixFromNames(final String prefix, final Set set) {
        final Set ret = new HashSet(set.size());
        for (final Iterator it = set.iterator(); it.hasNext();) {
            final String s = (String) it.next();

            // Names that strip to the same text merge: "agents/command" and "command" both become
            // "command". The HashSet keeps no order.
            if (s.startsWith(prefix)) {
                ret.add(s.substring(prefix.length()));
            } else {
                ret.add(s);
            }
        }

        return ret;
    }

    /**
     * Creates a map of override names to override values.
     * 
     * @return A map of override names to overridden values, never <code>null</code>.
     */
    private Map getSysPropOverrides() {
        // Keys are full system property names; values are the raw, unparsed strings.
        final Map ret = new HashMap();

        final String sysPropPrefix = getSystemPropertyName(mName, "");
        final Properties sysProps = SystemProperties.getProperties();
        for (final Iterator it = sysProps.keySet().iterator(); it.hasNext();) {
            final String key = (String) it.next();

            if (key.startsWith(sysPropPrefix)) {
                ret.put(key, sysProps.getProperty(key));
            }
        }

        return ret;
    }

    /**
     * Determines whether this config is equivalent to the given config.
     * 
     * @param config The config object to compare with.
     * @return <code>true</code> if this config has the same name and properties as the given config.
     */
    public boolean isEquivalentConfig(final Config config) {
        if (config == this) {
            return true;
        }
        if (config == null) {
            if (CAT.getDebugLevel() >= 2) {
                CAT.debug2("The given config is null.");
            }
            return false;
        }

        // Two null names count as equal; otherwise names must match exactly, including case.
        if (getName() != null && !getName().equals(config.getName()) || getName() == null && config.getName() != null) {
            if (CAT.getDebugLevel() >= 2) {
                CAT.debug2("The name of this config: " + getName() + " is different from the name of that config: " + config.getName());
            }
            return false;
        }

        // With equal sizes and every key of this map found in the other, the key sets are the
        // same. Only parsed properties are compared; file, timestamp and overrides are ignored.
        if (mProperties.size() != config.mProperties.size()) {
            if (CAT.getDebugLevel() >= 2) {
                CAT.debug2("The properties maps differ in size.");
            }
            return false;
        }

        for (final Iterator it = mProperties.keySet().iterator(); it.hasNext();) {
            final String key = (String) it.next();
            final Object thatValue = config.mProperties.get(key);
            // A missing key and a key mapped to null both count as a difference.
            if (thatValue == null) {
                if (CAT.getDebugLevel() >= 2) {
                    CAT.debug2("Key " + key + " not found in 'that' properties map.");
                }
                return false;
            }

            final Object thisValue = mProperties.get(key);
            if (!thisValue.equals(thatValue)) {
                if (CAT.getDebugLevel() >= 2) {
                    CAT.debug2("The values for " + key + " differ. this." + key + " is a " + thisValue.getClass().getName() + " that." + key + " is a " + thatValue.getClass().getName());
                }
                return false;
            }
        }

        if (CAT.getDebugLevel() >= 2) {
            CAT.debug2("Config " + mName + " is equivalent to config " + config.mName);
        }
        return true;
    }

    /**
     * Returns the parser for this config.
     * 
     * @return The parser that generated this config.
     */
    protected Parser getParser() {
        return mConfigParser;
    }

    /**
     * Turns a missing class into an Error instead of a checked exception, so it can be called
     * inside the this(...) argument lists, which cannot be wrapped in try. NoClassDefFoundError
     * has no cause-taking constructor, hence initCause and the cast back.
     */
    static Class classForName(final String name) {
        try {
            return Class.forName(name);
        } catch (final ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Class handles resolved on first use and shared by all instances; each use site fills its
     * field once and reuses it afterwards.
     */
    static Class configLexerClass;

    static Class configFilterClass;

    static Class configParserClass;

    static Class readerClass;

    static Class tokenStreamClass;

    static Class classClass;

    static Class tokenTypesClass;

    static Class stringClass;

    static Class classListClass;

    static Class methodListClass;

    static Class booleanClass;

    static Class numberClass;

    static Class regexpClass;

    static Class listClass;

    static Class mapClass;
}
