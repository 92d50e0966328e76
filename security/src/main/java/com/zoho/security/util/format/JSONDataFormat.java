/*
 * Wraps a JSONObject as a DataFormat whose reads and writes act directly on the wrapped object, so
 * child wrappers share state with their parent and getOriginal returns the live object.
 * getFirstChildAsFormat builds on getAllChildAsFormat, and both putChildViaFormat methods store
 * children by their getOriginal objects.
 */
package com.zoho.security.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DataFormat over an org.json JSONObject. A child is a nested object; an array of objects gives
 * one child per element.
 */
public class JSONDataFormat implements DataFormat<JSONObject> {

    private final JSONObject jsonObject;

    public JSONDataFormat(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public Object get(String key) {
        // opt gives null for an absent key, and JSON null is mapped to null as well, so callers
        // cannot tell an absent key from an explicit null.
        Object value = jsonObject.opt(key);
        return JSONObject.NULL.equals(value) ? null : value;
    }

    @Override
    public void put(String key, Object value) {
        jsonObject.put(key, value);
    }

    @Override
    public DataFormat<JSONObject> getFirstChildAsFormat(String key) {
        Collection<DataFormat<JSONObject>> children = getAllChildAsFormat(key);
        return children == null || children.isEmpty() ? null : children.iterator().next();
    }

    @Override
    public Collection<DataFormat<JSONObject>> getAllChildAsFormat(String key) {
        Object value = jsonObject.opt(key);
        if (value instanceof JSONObject) {
            return Collections.singletonList(new JSONDataFormat((JSONObject) value));
        }
        // A scalar or missing value has no children, which is signalled by null rather than by an
        // empty list.
        if (!(value instanceof JSONArray)) {
            return null;
        }
        // Elements that are not objects are skipped: [{A:1},2] gives one child, while [1,2] gives
        // an empty list, which getFirstChildAsFormat also turns into null.
        List<DataFormat<JSONObject>> children = new ArrayList<>();
        for (Object element : (JSONArray) value) {
            if (element instanceof JSONObject) {
                children.add(new JSONDataFormat((JSONObject) element));
            }
        }
        return children;
    }

    @Override
    public void putChildViaFormat(String key, DataFormat<?> child) {
        jsonObject.put(key, child.getOriginal());
    }

    @Override
    public void putChildViaFormat(String key, Collection<? extends DataFormat> children) {
        JSONArray array = new JSONArray();
        for (DataFormat<?> child : children) {
            array.put(child.getOriginal());
        }
        jsonObject.put(key, array);
    }

    @Override
    public JSONObject getOriginal() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
