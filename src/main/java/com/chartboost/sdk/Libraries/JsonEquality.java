/*
 * Compares two JSON values by content rather than by identity or number type. Java null and
 * JSONObject.NULL count as the same value, and any two Numbers are equal when their double values
 * are, so 3 equals 3.0. Objects must be the same size and every key of the first must be in the
 * second with an equal value; together with the size check this means the same key set. Arrays
 * match element by element in order, and everything else falls back to equals.
 */
package com.chartboost.sdk.Libraries;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class JsonEquality {
    public static boolean areEqual(Object a, Object b) {
        if (a == null || a == JSONObject.NULL) {
            return b == null || b == JSONObject.NULL;
        }

        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }

        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject objectA = (JSONObject) a;
            JSONObject objectB = (JSONObject) b;

            if (objectA.length() != objectB.length()) {
                return false;
            }

            Iterator<String> keys = objectA.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!objectB.has(key) || !areEqual(objectA.opt(key), objectB.opt(key))) {
                    return false;
                }
            }

            return true;
        }

        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray arrayA = (JSONArray) a;
            JSONArray arrayB = (JSONArray) b;

            if (arrayA.length() != arrayB.length()) {
                return false;
            }

            for (int i = 0; i < arrayA.length(); ++i) {
                if (!areEqual(arrayA.opt(i), arrayB.opt(i))) {
                    return false;
                }
            }

            return true;
        }

        return a.equals(b);
    }
}
