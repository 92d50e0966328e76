/*
 * Turns raw values from a DataFormat into typed configuration values, failing with
 * ConfigValidationException on a wrong type or an unknown enum name. Each attribute pairs a name
 * with a default and a Reader lambda. getValidValueFrom looks the name up and runs the reader only
 * when a value is present; otherwise it throws if the attribute is required, or returns the
 * default. ofMap reads its entries through an ofSectionList attribute of the same name.
 */
package com.zoho.security.config;

import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named value of configuration data with its type and its default for when it is absent.
 *
 * @param <T> the type of the value
 */
public final class ConfigAttribute<T> {

    /**
     * The reader gets the whole data as well as the raw value because section readers fetch their
     * children through the format rather than from the value.
     */
    private interface Reader<T> {
        T read(DataFormat<?> data, String name, Object value);
    }

    /**
     * Derives the map keys of one entry of a map attribute.
     */
    public interface KeyDeriver<K> {
        Collection<K> keysOf(DataFormat<?> entry);
    }

    private final String attributeName;
    private final T defaultValue;
    private final boolean required;
    private final Reader<T> reader;

    private ConfigAttribute(String attributeName, T defaultValue, boolean required, Reader<T> reader) {
        this.attributeName = attributeName;
        this.defaultValue = defaultValue;
        this.required = required;
        this.reader = reader;
    }

    /**
     * A String, Integer or Boolean value.
     */
    public static <V> ConfigAttribute<V> of(String name, Class<V> type, V defaultValue) {
        return new ConfigAttribute<>(name, defaultValue, false, (data, n, value) -> {
            if (!type.isInstance(value)) {
                throw invalid(n, type.getSimpleName(), value);
            }
            return type.cast(value);
        });
    }

    /**
     * An enum constant given by its name.
     */
    public static <E extends Enum<E>> ConfigAttribute<E> ofEnum(String name, Class<E> type, E defaultValue) {
        return new ConfigAttribute<>(name, defaultValue, false, (data, n, value) -> toEnum(n, type, value));
    }

    /**
     * A list of enum constant names; absent means every constant.
     */
    public static <E extends Enum<E>> ConfigAttribute<Collection<E>> ofEnumList(String name, Class<E> type) {
        // The absent default is an EnumSet of every constant. A present list instead yields an
        // ArrayList in list order, keeping any duplicate names.
        return new ConfigAttribute<>(name, EnumSet.allOf(type), false, (data, n, value) -> {
            if (!(value instanceof Iterable)) {
                throw invalid(n, "list", value);
            }
            List<E> constants = new ArrayList<>();
            for (Object element : (Iterable<?>) value) {
                constants.add(toEnum(n, type, element));
            }
            return constants;
        });
    }

    /**
     * A nested section; absent means an empty one.
     */
    public static ConfigAttribute<ConfigData> ofSection(String name) {
        // The empty JSON-backed default is built once per ofSection call, so every read of this
        // attribute that finds the section absent returns the same instance.
        return new ConfigAttribute<>(name, new ConfigData(FormatFactory.JSON.newInstance()), false, (data, n, value) -> {
            DataFormat<?> section = data.getFirstChildAsFormat(n);
            // A present value that the format cannot give as a child section, such as a plain
            // string, is rejected here.
            if (section == null) {
                throw invalid(n, "section", value);
            }
            return new ConfigData(section);
        });
    }

    /**
     * A list of sections; absent means none.
     */
    public static ConfigAttribute<Collection<DataFormat<?>>> ofSectionList(String name) {
        return new ConfigAttribute<>(name, Collections.emptyList(), false, (data, n, value) -> {
            Collection<? extends DataFormat<?>> sections = data.getAllChildAsFormat(n);
            if (sections == null) {
                throw invalid(n, "list of sections", value);
            }
            // Copies the format's collection so that later changes to the returned list do not
            // reach it.
            return new ArrayList<>(sections);
        });
    }

    /**
     * A list of sections keyed by what each one gives; absent means none.
     */
    public static <K> ConfigAttribute<Map<K, DataFormat<?>>> ofMap(String name, KeyDeriver<K> keyDeriver) {
        // Built once, outside the lambda, and reused on every read.
        ConfigAttribute<Collection<DataFormat<?>>> sections = ofSectionList(name);
        return new ConfigAttribute<>(name, Collections.emptyMap(), false, (data, n, value) -> {
            Map<K, DataFormat<?>> entries = new LinkedHashMap<>();
            for (DataFormat<?> entry : sections.getValidValueFrom(data)) {
                for (K key : keyDeriver.keysOf(entry)) {
                    // When two entries derive the same key, the later entry wins while the key
                    // keeps its first position. For example, entry A giving keys x and y, then
                    // entry B giving y, results in x→A and y→B.
                    entries.put(key, entry);
                }
            }
            return entries;
        });
    }

    /**
     * The same attribute, failing when the value is absent.
     */
    public ConfigAttribute<T> required() {
        // The copy shares the reader but drops the default, since a required attribute throws
        // before it could return one.
        return new ConfigAttribute<>(attributeName, null, true, reader);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public T getValidValueFrom(DataFormat<?> data) {
        Object value = data.get(attributeName);
        // Presence is a null check only, so a name that maps to null counts as absent and gets the
        // default.
        if (value != null) {
            return reader.read(data, attributeName, value);
        }
        if (required) {
            throw new ConfigValidationException("Missing required attribute " + attributeName);
        }
        return defaultValue;
    }

    private static <E extends Enum<E>> E toEnum(String name, Class<E> type, Object value) {
        try {
            // A non-String value raises ClassCastException and an unknown name raises
            // IllegalArgumentException. Both become the same validation error, for example
            // "Attribute mode expects Mode, found 3".
            return Enum.valueOf(type, (String) value);
        } catch (IllegalArgumentException | ClassCastException e) {
            throw invalid(name, type.getSimpleName(), value);
        }
    }

    private static ConfigValidationException invalid(String name, String expected, Object value) {
        return new ConfigValidationException("Attribute " + name + " expects " + expected + ", found " + value);
    }
}
