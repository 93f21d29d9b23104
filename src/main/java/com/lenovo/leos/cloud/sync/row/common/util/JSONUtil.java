package com.lenovo.leos.cloud.sync.row.common.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON text pieces for the key-sorted checksum strings of contact fields.
 */
public final class JSONUtil {

    private JSONUtil() {
    }

    /**
     * A JSON string literal, quotes included.
     */
    public static String quote(String string) {
        return JSONObject.quote(string);
    }

    /**
     * JSON text of a value: strings are quoted; numbers, booleans, objects, arrays and null print
     * as themselves.
     */
    public static String valueToString(Object value) {
        return value instanceof String ? quote((String) value) : String.valueOf(value);
    }

    /**
     * True for null, JSON null, an empty string and an empty object or array.
     */
    public static boolean isEmpty(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return true;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).length() == 0;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() == 0;
        }
        return value.toString().length() == 0;
    }
}
