/*
 * Builds a JSONObject from key/value pairs in the order given, so a repeated key keeps its last
 * value. A null value leaves the key out, since JSONObject.put removes the mapping, and a value
 * JSONObject rejects, such as a NaN double, becomes an IllegalArgumentException naming the key.
 */
package com.chartboost.sdk.Libraries;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {
    public static class JsonPair {
        private final String key;
        private final Object value;

        private JsonPair(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    public static JsonPair pair(String key, Object value) {
        return new JsonPair(key, value);
    }

    public static JSONObject object(JsonPair... pairs) {
        JSONObject result = new JSONObject();

        for (JsonPair pair : pairs) {
            try {
                result.put(pair.key, pair.value);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON value for '" + pair.key + "'", e);
            }
        }

        return result;
    }
}
