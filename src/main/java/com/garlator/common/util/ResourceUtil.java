package com.garlator.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read from db.properties on the classpath.
 */
public class ResourceUtil {
    /**
     * This name is resolved through the class loader, so it is relative to the classpath root.
     */
    private static final String SETTINGS = "db.properties";

    /**
     * @return the path of the SQLite key database, key db.path
     */
    public static String getDbPath() {
        return getSetting("db.path");
    }

    /**
     * @return the secret part of the key that wraps stored private keys, key key.factor
     */
    public static String getKeyFactor() {
        return getSetting("key.factor");
    }

    /**
     * The file is opened and parsed again on every call. A name absent from it gives null, and a
     * missing file gives an IllegalStateException.
     */
    private static String getSetting(String name) {
        Properties props = new Properties();
        InputStream in = ResourceUtil.class.getClassLoader().getResourceAsStream(SETTINGS);
        if (in == null) {
            throw new IllegalStateException(SETTINGS + " not found on the classpath");
        }
        try {
            props.load(in);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SETTINGS, e);
        }
        return props.getProperty(name);
    }
}
