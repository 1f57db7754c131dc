/*
 * Serves system property lookups from a Properties object captured by init, and falls back to
 * System.getProperties on each call until init has run. Every access goes through
 * getPropertiesInternal under one lock, and getProperties hands out a copy, so changing the
 * returned object leaves the shared one alone.
 */
package com.raldaro.common.util;

import java.util.Properties;

/**
 * Caches system properties.
 */
public final class SystemProperties {

    private static final Object SYNCH = new Object();
    private static Properties sCachedProperties = null;

    public static void init() {
        synchronized(SYNCH) {
            // Meant to be called once; a second call fails this assertion only when assertions are
            // enabled, and otherwise simply captures the properties again.
            assert sCachedProperties == null;
            sCachedProperties = System.getProperties();
        }
    }

    public static Properties getProperties() {
        Properties copy = new Properties();
        synchronized(SYNCH) {
            copy.putAll(getPropertiesInternal());
        }
        return copy;
    }

    private static Properties getPropertiesInternal() {
        synchronized(SYNCH) {
            if (sCachedProperties != null) {
                return sCachedProperties;
            } else {
                return System.getProperties();
            }
        }
     }

    public static String get(String key) {
        return getPropertiesInternal().getProperty(key);
    }

    public static String get(String key, String defaultValue) {
        return getPropertiesInternal().getProperty(key, defaultValue);
    }

    public static void set(String key, String value) {
        synchronized(SYNCH) {
            getPropertiesInternal().setProperty(key, value);
        }
    }

    public static String remove(String key) {
        synchronized(SYNCH) {
            return (String) getPropertiesInternal().remove(key);
        }
    }

    private SystemProperties() {
        // Pure static util
    }
}
