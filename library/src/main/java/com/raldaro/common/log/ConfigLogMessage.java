package com.raldaro.common.log;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

/**
 * Adds a sorted map of configuration entries, all converted to strings, to a localized message.
 */
public class ConfigLogMessage extends LocalizableLogMessage {

    private static final long serialVersionUID = 3252646447534047777L;

    /** Configuration string to include with message */
    private final Map mConfig;

    public ConfigLogMessage(long timestamp, String category, String threadName, String token, Object[] params,
            Map config, String source) {
        super(timestamp, category, threadName, token, params, null, source);

        // Keep a sorted copy of the caller's config
        mConfig = new TreeMap(config);
        // Keys must be mutually comparable under natural ordering for the TreeMap copy. A null map
        // throws NullPointerException.
        sanitizeConfig();
    }

    /**
     * Returns map of configuration objects, never <code>null</code>
     * 
     * @return map of configuration objects
     */
    public Map getConfig() {
        return mConfig;
    }

    /**
     * Returns the localized message followed by the formatted configuration
     * entries.
     * 
     * @return detailed message
     */
    public String getMessage() {
        return super.getMessage() + formatConfig(mConfig);
    }

    private String formatConfig(Map config) {
        // Applies one pattern per entry in key order, appended with no separator beyond what the
        // pattern holds.
        final MessageFormat f = getFormat("configMapEntry");
        final StringBuffer sb = new StringBuffer();
        for (Iterator it = config.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            f.format(new Object[] { entry.getKey(), entry.getValue() }, sb, null);
        }
        return sb.toString();
    }

    private MessageFormat getFormat(String key) {
        final String bundleName = ConfigLogMessage.class.getName() + "Resources";
        // The bundle is resolved on every call, so the locale current at formatting time is used,
        // not the one at construction.
        final ResourceBundle bundle = ResourceBundle.getBundle(bundleName, LogResourceBundle.getCurrentLocale());

        return new MessageFormat(bundle.getString(key));
    }

    private void sanitizeConfig() {

        // We need to iterate through the set and modify the map. Clone the key
        // set so that we don't get a concurrent modification error.
        final Set<Object> keys = new HashSet<Object>(mConfig.keySet());
        // Keep the original values and empty the map, so string keys are never compared with
        // keys of another type.
        final Map<Object, Object> values = new HashMap<Object, Object>(mConfig);
        mConfig.clear();

        // Iterate through keys and change them to strings if they aren't
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object key = it.next();
            final Object value = values.get(key);

            // The key needs to be a string, if it isn't, convert it
            if (key != null && !((key instanceof String))) {
                // The map was emptied above, so the old key does not remain beside its string form.
                key = key.toString();
            }
            mConfig.put(key, value);

            // The value also needs to be a string
            if (value != null && !((value instanceof String))) {
                // Replacing a value under an existing key is not a structural change.
                mConfig.put(key, value.toString());
            }
        }
    }

    public String toString() {
        return super.toString() + ", [" + mConfig + "]";
    }
}
