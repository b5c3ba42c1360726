/*
 * Loads synredis.properties from the classpath into one shared Properties object on first use and
 * hands out its values as raw strings or parsed to int, long or boolean. A missing or unreadable
 * file surfaces as IllegalStateException from the first getInstance call.
 */
package com.talrevex.synredis.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Singleton holding the settings read once from synredis.properties on the classpath.
 */
public class PropertyUtil {
    private static final String FILE_NAME = "synredis.properties";
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully loaded instance.
     */
    private static volatile PropertyUtil instance = null;
    private final Properties properties = new Properties();

    private PropertyUtil() {
        try (InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (in == null) {
                throw new IllegalStateException(FILE_NAME + " is not on the classpath");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + FILE_NAME, e);
        }
    }

    public static PropertyUtil getInstance() {
        if (instance == null) {
            synchronized (PropertyUtil.class) {
                if (instance == null) {
                    instance = new PropertyUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Null when the key is not set.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public int getPropertyForInt(String key) {
        // The typed getters trim before parsing, so a value of "6379 " gives 6379. The key must be
        // set, because a null value fails at trim.
        return Integer.parseInt(getProperty(key).trim());
    }

    public long getPropertyForLong(String key) {
        return Long.parseLong(getProperty(key).trim());
    }

    public boolean getPropertyForBoolean(String key) {
        // Parses to true only for "true" in any letter case; any other text gives false.
        return Boolean.parseBoolean(getProperty(key).trim());
    }
}
