/*
 * Composable checks on parsed JSON values: each validator answers true or false for one value, and
 * object and mapOf wrap other validators to check values inside a JSONObject. Both wrappers fail
 * any input that is not a JSONObject.
 */
package com.chartboost.sdk.Libraries;

import org.json.JSONObject;

import java.util.Iterator;

public abstract class JsonValidator {
    public static final JsonValidator NUMBER = new JsonValidator() {
        @Override
        public boolean validate(Object value) {
            return value instanceof Number;
        }
    };

    public static class Entry {
        private final String key;
        private final JsonValidator validator;

        private Entry(String key, JsonValidator validator) {
            this.key = key;
            this.validator = validator;
        }
    }

    public abstract boolean validate(Object value);

    public static Entry entry(String key, JsonValidator validator) {
        return new Entry(key, validator);
    }

    public static JsonValidator object(final Entry[] entries) {
        return new JsonValidator() {
            @Override
            public boolean validate(Object value) {
                if (!(value instanceof JSONObject)) {
                    return false;
                }

                for (Entry entry : entries) {
                    // opt gives null for an absent key and NUMBER rejects null, so with NUMBER
                    // every listed key is required; keys that are not listed are never looked at.
                    if (!entry.validator.validate(((JSONObject) value).opt(entry.key))) {
                        return false;
                    }
                }

                return true;
            }
        };
    }

    public static JsonValidator mapOf(final JsonValidator valueValidator) {
        return new JsonValidator() {
            @Override
            public boolean validate(Object value) {
                if (!(value instanceof JSONObject)) {
                    return false;
                }

                // Every value must pass, whatever its key, and an empty object has no values and
                // so passes: {} is a valid balance map, while {"gold":"lots"} is not.
                Iterator<String> keys = ((JSONObject) value).keys();
                while (keys.hasNext()) {
                    if (!valueValidator.validate(((JSONObject) value).opt(keys.next()))) {
                        return false;
                    }
                }

                return true;
            }
        };
    }
}
