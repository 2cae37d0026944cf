package com.sun.midp.midletsuite;

import java.util.Hashtable;

/**
 * A simple key/value store of the attributes read from a JAD file.
 * JadProperties fills it line by line.
 */
public class Properties {

    /** Maps each attribute name to its value. */
    private Hashtable table = new Hashtable();

    /**
     * Gets the value of an attribute.
     *
     * @param key name of the attribute
     * @return the value, or null if the attribute is not set
     */
    public String getProperty(String key) {
        return (String)table.get(key);
    }

    /**
     * Sets an attribute. A later value replaces an earlier one
     * with the same key.
     *
     * @param key name of the attribute
     * @param value value of the attribute
     */
    public void setProperty(String key, String value) {
        table.put(key, value);
    }
}
