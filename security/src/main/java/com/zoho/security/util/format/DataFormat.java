package com.zoho.security.util.format;

import java.util.Collection;

/**
 * A node of structured configuration data, independent of the format it is kept in.
 *
 * @param <T> the format's own object type
 */
public interface DataFormat<T> {

    /**
     * @return the value under the key, or null when the key is absent
     */
    Object get(String key);

    void put(String key, Object value);

    /**
     * @return the child under the key (the first one when the key holds a list), or null when the
     *         key is absent
     */
    DataFormat<T> getFirstChildAsFormat(String key);

    /**
     * @return every child under the key, or null when the key is absent
     */
    Collection<DataFormat<T>> getAllChildAsFormat(String key);

    void putChildViaFormat(String key, DataFormat<?> child);

    void putChildViaFormat(String key, Collection<? extends DataFormat> children);

    T getOriginal();
}
