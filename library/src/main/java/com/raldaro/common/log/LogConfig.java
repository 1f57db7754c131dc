/*
 * Wraps a Config to expose logging settings: a locale, per-target properties named
 * "Target.<target>.<property>", a regex filter map, per-package debug levels and a debug-level
 * lifespan. The constructor validates everything against a map from target name to LogTarget.
 * First a formatter is resolved for each formatting target, then every Target.* entry is split
 * into target and property and type-checked against the JavaBeans property of the target or its
 * formatter. The optional maps and number are checked last. The getters then read mConfig, logging
 * and falling back to null, an empty map or a default when a value is absent.
 */
package com.raldaro.common.log;

import com.raldaro.common.config.AbstractConfigWrapper;
import com.raldaro.common.config.Config;
import com.raldaro.common.config.InvalidValueException;
import com.raldaro.common.config.ValueNotFoundException;

import java.beans.IntrospectionException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Logging configuration data.
 * </p>
 */
public class LogConfig
    extends AbstractConfigWrapper
{
    /**
     * Used only to record lookup exceptions that the getters deliberately swallow.
     */
    private static final LogCategory CAT = LogCategory.getInstance(LogConfig.class);

    static final String LOCALE = "Locale";
    /**
     * Target keys look like "Target.console.level"; formatter keys add this second prefix, as in
     * "Target.console.formatter.class".
     */
    static final String TARGET_PROPERTY_PREFIX = "Target.";
    static final String FORMATTER_PROPERTY_PREFIX = "formatter.";
    static final String REG_EX_LOG_FILTER = "RegExLogFilter";
    static final String DEBUG_LEVEL_BY_PACKAGE = "DebugLevelByPackage";
    static final String DEBUG_LEVEL_LIFESPAN = "DebugLevelLifespan";
    /**
     * Returned by getDebugLevelLifespanSeconds when the key is absent or cannot be read as an int.
     */
    public static final int DEFAULT_DEBUG_LEVEL_LIFESPAN = 5;

    /**
     * Constructs a log configuration and validates it against the given log targets.
     * 
     * @throws InvalidValueException if the configuration is not valid
     */
    public LogConfig(Map logTargets, Config config)
        throws InvalidValueException
    {
        super(config);
        // Validation runs in the constructor, so getTargetNames can rely on every Target.* name
        // having a dot after the target name.
        validate(logTargets);
    }

    protected void validate(Map logTargets)
        throws InvalidValueException
    {
        // Locale is optional, but if it is present it must be a non-empty string.
        if (mConfig.containsName(LOCALE)) {
            validateStringNotEmpty(LOCALE);
        }

        // Formatters are resolved first so that formatter.* properties can be checked against real
        // formatter instances; a bad formatter class name fails here.
        Map logFormatters = getFormattersFromTargets(logTargets);

        Set targetPropertyNames = mConfig.getNamesStartingWith(TARGET_PROPERTY_PREFIX);
        for (Iterator i = targetPropertyNames.iterator(); i.hasNext();) {
            validateTargetProperty(logTargets, logFormatters, (String) i.next());
        }

        if (mConfig.containsName(REG_EX_LOG_FILTER)) {
            validateIsMap(REG_EX_LOG_FILTER, String.class, String.class);
        }

        if (mConfig.containsName(DEBUG_LEVEL_BY_PACKAGE)) {
            validateIsMap(DEBUG_LEVEL_BY_PACKAGE, String.class, Number.class);
        }

        if (mConfig.containsName(DEBUG_LEVEL_LIFESPAN)) {
            validateIsNumber(DEBUG_LEVEL_LIFESPAN);
        }

        super.validate();
    }

    public String getLocale()
    {
        try {
            return mConfig.getStringValue(LOCALE);
        }
        catch (ValueNotFoundException e) {
            CAT.ignoreException("No Locale found in config", e);
            return null;
        }
    }

    /**
     * Gets the names of all defined log targets in this configuration.
     */
    public Set getTargetNames()
    {
        Set propertyNames = mConfig.getNamesStartingWith(TARGET_PROPERTY_PREFIX);
        // A LinkedHashSet keeps first-seen order and drops repeats, so "Target.file.level" and
        // "Target.file.fileName" yield one "file".
        Set targetNames = new LinkedHashSet();
        for (Iterator i = propertyNames.iterator(); i.hasNext();) {
            String targetName = (String) i.next();
            targetName = targetName.substring(TARGET_PROPERTY_PREFIX.length());
            // "Target.file.formatter.class" becomes "file.formatter.class" and then "file".
            // Without the dot that validateTargetProperty enforces, indexOf would return -1 and
            // substring would throw.
            targetName = targetName.substring(0, targetName.indexOf('.'));
            targetNames.add(targetName);
        }
        return targetNames;
    }

    /**
     * Gets the name of the formatter class for a log target, or null,
     * if the configuration does not name a formatter class for the target.
     */
    public String getFormatterClassNameForTarget(String targetName)
    {
        // Builds the same "Target.<name>.formatter.class" key that getFormattersFromTargets reads.
        // Unlike validation, there is no upper-case fallback for the target name.
        String propertyName = new StringBuffer().append(TARGET_PROPERTY_PREFIX)
                .append(targetName)
                .append('.')
                .append(FORMATTER_PROPERTY_PREFIX)
                .append("class")
                .toString();
        try {
            return mConfig.getStringValue(propertyName);
        }
        catch (ValueNotFoundException e) {
            CAT.ignoreException(new StringBuffer().append("No ")
                    .append(propertyName)
                    .append(" found in config")
                    .toString(), e);
            return null;
        }
    }

    /**
     * Gets the property map for a specified target.
     * 
     * @param targetName
     *            The name of the log target.
     */
    public Map getPropertiesMapForTarget(String targetName)
    {
        // The prefix ends in a dot, so target "file" does not pick up keys of "fileBackup". The
        // keys returned keep the rest of the name, so "Target.file.formatter.pattern" is returned
        // as "formatter.pattern" next to the target's own properties.
        String prefix = new StringBuffer().append(TARGET_PROPERTY_PREFIX)
                .append(targetName)
                .append('.')
                .toString();
        Set names = mConfig.getNamesStartingWith(prefix);
        Map result = new LinkedHashMap();
        for (Iterator i = names.iterator(); i.hasNext();) {
            String name = (String) i.next();
            Object value = mConfig.getObjectValue(name);
            result.put(name.substring(prefix.length()), value);
        }
        return result;
    }

    public Map getRegExLogFilter()
    {
        try {
            return mConfig.getMapValue(REG_EX_LOG_FILTER);
        }
        catch (ValueNotFoundException e) {
            CAT.ignoreException("No RegExLogFilter found in config", e);
            // The shared empty map is immutable, so callers must not try to add entries to the
            // result.
            return Collections.EMPTY_MAP;
        }
    }

    public Map getDebugLevelByPackage()
    {
        try {
            // No type check is done here; validate has already required a String-to-Number map
            // when the key is present.
            return mConfig.getMapValue(DEBUG_LEVEL_BY_PACKAGE);
        }
        catch (ValueNotFoundException e) {
            CAT.ignoreException("No DebugLevelByPackage found in config", e);
            return Collections.EMPTY_MAP;
        }
    }

    public int getDebugLevelLifespanSeconds()
    {
        // Checking containsName first means an absent key returns the default without logging; any
        // failure in getIntValue also falls back to the default.
        if (mConfig.containsName(DEBUG_LEVEL_LIFESPAN)) {
            try {
                return mConfig.getIntValue(DEBUG_LEVEL_LIFESPAN);
            }
            catch (Exception e) {
                CAT.ignoreException("No valid " + DEBUG_LEVEL_LIFESPAN
                        + " found in config, using default", e);
            }
        }
        return DEFAULT_DEBUG_LEVEL_LIFESPAN;
    }

    private void validateTargetProperty(Map logTargets, Map logFormatters, String name)
        throws InvalidValueException
    {
        // The search starts after the prefix, so the prefix's own dot does not count:
        // "Target.console" is rejected and "Target.console.level" passes.
        if (name.indexOf('.', TARGET_PROPERTY_PREFIX.length()) == -1) {
            throw new InvalidValueException(LogConfig.class, "invalidTargetPropertyName", name);
        }
        String targetName = name.substring(TARGET_PROPERTY_PREFIX.length());
        int splitIndex = targetName.indexOf('.');
        // The name is split at the first dot, so "Target.console.formatter.pattern" gives target
        // "console" and property "formatter.pattern"; a target name therefore cannot contain a
        // dot.
        String propertyName = targetName.substring(splitIndex + 1);
        targetName = targetName.substring(0, splitIndex);
        LogTarget target = (LogTarget) logTargets.get(targetName);
        if (target == null) {
            // LogManager also finds a target named in another case, "console" as "CONSOLE"
            targetName = targetName.toUpperCase(Locale.ENGLISH);
            target = (LogTarget) logTargets.get(targetName);
        }
        // logFormatters uses the same keys as logTargets, so the possibly upper-cased name finds
        // the matching formatter.
        LogMessageFormatter formatter = (LogMessageFormatter) logFormatters.get(targetName);

        // Properties for targets that match neither spelling are skipped, not rejected.
        if (target == null) {
            return;
        }

        if (propertyName.startsWith(FORMATTER_PROPERTY_PREFIX)) {
            propertyName = propertyName.substring(FORMATTER_PROPERTY_PREFIX.length());
            // This covers targets that are not FormattingLogTarget, and formatting targets whose
            // getFormatter returned null.
            if (formatter == null) {
                throw new InvalidValueException(LogConfig.class,
                        "targetHasNoFormatter",
                        new Object[] {
                            targetName, propertyName});
            }
            if ("class".equals(propertyName)) {
                // A standard class name property on the formatter... this is *not*
                // handled as a normal JavaBeans property.
                return;
            }
            validateObjectProperty(formatter, propertyName, name);
        }
        else {
            validateObjectProperty(target, propertyName, name);
        }
    }

    private void validateObjectProperty(Object obj, String propertyName, String configName)
        throws InvalidValueException
    {
        try {
            // A null type means the object has no JavaBeans property with this name.
            Class propType = LogUtil.getObjectPropertyType(obj, propertyName);
            if (propType == null) {
                throw new InvalidValueException(LogConfig.class, "invalidClassPropertyName",
                        new Object[] {propertyName, obj.getClass().toString()});
            }

            // LogLevel properties are configured as strings.
            if (String.class.isAssignableFrom(propType)) {
                validateIsString(configName);
            }
            else if (Number.class.isAssignableFrom(propType)) {
                validateIsNumber(configName);
            }
            else if (Boolean.class.isAssignableFrom(propType)) {
                validateIsBoolean(configName);
            }
            else if (LogLevel.class.isAssignableFrom(propType)) {
                validateIsString(configName);
            }
            else {
                // Any other property type must match the configured value's type exactly as
                // validateValueType checks it.
                validateValueType(configName, propType);
            }
        }
        catch (IntrospectionException e) {
            // Introspection failures are reported with the same message key as an unknown
            // property, with the cause attached.
            throw new InvalidValueException(LogConfig.class, "invalidClassPropertyName",
                    new Object[] {propertyName, obj.getClass().toString()}, e);
        }
    }

    private Map getFormattersFromTargets(Map logTargets)
        throws InvalidValueException
    {
        // Keyed by target name. The instances built here are used in this class only to check
        // formatter.* properties during validate.
        Map result = new HashMap();

        for (Iterator i = logTargets.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            LogTarget target = (LogTarget) entry.getValue();
            if (target instanceof FormattingLogTarget) {
                String formatterProp = new StringBuffer().append(TARGET_PROPERTY_PREFIX)
                        .append(name)
                        .append('.')
                        .append(FORMATTER_PROPERTY_PREFIX)
                        .append("class")
                        .toString();
                if (mConfig.containsName(formatterProp)) {
                    // An explicit class name must be non-empty. It is loaded with Class.forName
                    // and created through its no-argument constructor, and any failure on the way
                    // becomes invalidClassName.
                    validateStringNotEmpty(formatterProp);
                    String formatterName = mConfig.getStringValue(formatterProp);
                    try {
                        Class c = Class.forName(formatterName);
                        result.put(name, c.newInstance());
                    }
                    catch (Exception e) {
                        throw new InvalidValueException(LogConfig.class, "invalidClassName",
                                new Object[] {
                                    formatterProp, formatterName}, e);
                    }
                }
                else {
                    // With no class configured, the target's current formatter is checked instead,
                    // and it may be null.
                    result.put(name, ((FormattingLogTarget) target).getFormatter());
                }
            }
        }
        return result;
    }
}
