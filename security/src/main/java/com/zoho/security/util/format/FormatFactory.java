package com.zoho.security.util.format;

import org.json.JSONObject;

/**
 * The data formats that configuration can be kept in.
 */
public enum FormatFactory {

    JSON {
        @Override
        public DataFormat<JSONObject> newInstance() {
            return new JSONDataFormat(new JSONObject());
        }
    };

    /**
     * @return a new, empty node of this format
     */
    public abstract DataFormat<?> newInstance();
}
