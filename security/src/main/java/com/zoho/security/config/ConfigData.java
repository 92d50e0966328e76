package com.zoho.security.config;

import com.zoho.security.util.format.DataFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed, validated reads of configuration data through the attributes of a schema.
 */
public class ConfigData {

    /**
     * Builds a value from a section.
     */
    public interface Mapper<R, E extends Exception> {
        R map(ConfigData data) throws E;
    }

    /**
     * Builds a map value from one key and the section that gave it.
     */
    public interface EntryMapper<K, V, E extends Exception> {
        V map(K key, ConfigData data) throws E;
    }

    private final DataFormat<?> data;

    public ConfigData(DataFormat<?> data) {
        this.data = data;
    }

    /**
     * Returns the attribute's value, or its default when absent.
     */
    public <T> T get(ConfigAttribute<T> attribute) {
        return attribute.getValidValueFrom(data);
    }

    public <R, E extends Exception> R get(ConfigAttribute<ConfigData> section, Mapper<R, E> mapper) throws E {
        return mapper.map(get(section));
    }

    /**
     * Returns defaultValue, without calling the mapper, when the section is absent.
     */
    public <R, E extends Exception> R get(ConfigAttribute<ConfigData> section, Mapper<R, E> mapper, R defaultValue) throws E {
        return data.get(section.getAttributeName()) == null ? defaultValue : get(section, mapper);
    }

    public <K, V, E extends Exception> Map<K, V> get(ConfigAttribute<Map<K, DataFormat<?>>> mapAttribute, EntryMapper<K, V, E> mapper) throws E {
        Map<K, V> values = new HashMap<>();
        for (Map.Entry<K, DataFormat<?>> entry : get(mapAttribute).entrySet()) {
            values.put(entry.getKey(), mapper.map(entry.getKey(), new ConfigData(entry.getValue())));
        }
        return values;
    }
}
