/*
 * Type-checked readers for loosely typed maps, plus one shared Gson instance. Each getter looks up
 * a single key and then returns a default, throws IllegalArgumentException naming the key and the
 * type it found, or returns the converted value. The isNecessary flag decides whether a missing
 * key is an error or yields the default.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter.utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    private static Gson sGson;

    /**
     * Creates the Gson on first call. The method is synchronized so that concurrent first calls
     * cannot each create their own instance.
     */
    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }

    /**
     * A missing key returns null unless isNecessary is set. Null elements stay null, HashMap
     * elements are returned as the same instances, and other Map types are copied into new
     * HashMaps after every key is checked to be a String. Any other element type throws.
     */
    public static List<HashMap<String, Object>> getHashMapList(Map<?, ?> map, String key,
                                                               boolean isNecessary) {
        Object value = map.get(key);
        if (value == null) {
            if (isNecessary) {
                throw new IllegalArgumentException(
                        "Expected non-null list for key '" + key + "'");
            }
            return null;
        }

        if (!(value instanceof List<?>)) {
            throw new IllegalArgumentException(
                    "Expected list for key '" + key + "', but found "
                            + value.getClass().getSimpleName());
        }

        List<?> rawList = (List<?>) value;
        List<HashMap<String, Object>> result = new ArrayList<>();

        for (Object element : rawList) {
            if (element == null) {
                result.add(null);
                continue;
            }

            if (element instanceof HashMap) {
                // Only the element's class is checked; its keys and values are not inspected on
                // this path.
                @SuppressWarnings("unchecked")
                HashMap<String, Object> elementMap = (HashMap<String, Object>) element;
                result.add(elementMap);
                continue;
            }

            if (!(element instanceof Map<?, ?>)) {
                throw new IllegalArgumentException(
                        "Expected elements of list '" + key + "' to be Map instances, but found "
                                + element.getClass().getSimpleName());
            }

            Map<?, ?> rawMap = (Map<?, ?>) element;
            HashMap<String, Object> casted = new HashMap<>();
            for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                Object entryKey = entry.getKey();
                if (!(entryKey instanceof String)) {
                    throw new IllegalArgumentException(
                            "Expected map key to be String, but found "
                                    + (entryKey == null ? "null" : entryKey.getClass().getSimpleName()));
                }
                casted.put((String) entryKey, entry.getValue());
            }
            result.add(casted);
        }

        return result;
    }

    /**
     * Any Number is accepted and narrowed with intValue, so 2.9 gives 2 and a Long above
     * Integer.MAX_VALUE wraps around. A non-number value throws instead of falling back to the
     * default.
     */
    public static Integer getInteger(Map<?, ?> map, String key, Integer defaultValue, boolean isNecessary) {
        Object value = map.get(key);
        if (value == null) {
            if (isNecessary) {
                throw new IllegalArgumentException(
                        "Expected non-null integer value for key '" + key + "'");
            }
            return defaultValue;
        }

        if (!(value instanceof Number)) {
            throw new IllegalArgumentException(
                    "Expected integer for key '" + key + "', but found "
                            + value.getClass().getSimpleName());
        }

        return ((Number) value).intValue();
    }

    /**
     * Same rules as getInteger, narrowed with longValue, so 5.0 gives 5L.
     */
    public static Long getLong(Map<?, ?> map, String key, Long defaultValue, boolean isNecessary) {
        Object value = map.get(key);
        if (value == null) {
            if (isNecessary) {
                throw new IllegalArgumentException(
                        "Expected non-null long value for key '" + key + "'");
            }
            return defaultValue;
        }

        if (!(value instanceof Number)) {
            throw new IllegalArgumentException(
                    "Expected long for key '" + key + "', but found "
                            + value.getClass().getSimpleName());
        }

        return ((Number) value).longValue();
    }

    public static String getNonNullString(String value) {
        return value == null ? "" : value;
    }

    /**
     * An empty string is rejected only when isNecessary is set; otherwise it is returned as is and
     * is not replaced by defaultValue.
     */
    public static String getString(Map<?, ?> map, String key, String defaultValue, boolean isNecessary) {
        Object value = map.get(key);
        if (value == null) {
            if (isNecessary) {
                throw new IllegalArgumentException(
                        "Expected non-null string value for key '" + key + "'");
            }
            return defaultValue;
        }

        if (!(value instanceof String)) {
            throw new IllegalArgumentException(
                    "Expected string for key '" + key + "', but found "
                            + value.getClass().getSimpleName());
        }

        String v = (String) value;
        if (isNecessary && v.isEmpty()) {
            throw new IllegalArgumentException("Expected non-empty string for key '" + key + "'");
        }

        return v;
    }

    /**
     * A missing key gives Collections.emptyList(), which cannot be modified. A present list is
     * copied into a new ArrayList after each element, including any null, is checked to be a
     * String.
     */
    public static List<String> getStringList(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return Collections.emptyList();
        }

        if (!(value instanceof List<?>)) {
            throw new IllegalArgumentException(
                    "Expected list for key '" + key + "', but found "
                            + value.getClass().getSimpleName());
        }

        List<?> rawList = (List<?>) value;
        List<String> result = new ArrayList<>();
        for (Object element : rawList) {
            if (!(element instanceof String)) {
                throw new IllegalArgumentException(
                        "Expected elements of list '" + key + "' to be strings, but found "
                                + (element == null ? "null" : element.getClass().getSimpleName()));
            }
            result.add((String) element);
        }

        return result;
    }

    /**
     * Any non-string value, null included, maps to an empty string.
     */
    public static String objectToString(Object object) {
        if (object instanceof String) {
            return (String) object;
        }

        return "";
    }

    /**
     * Optional forms of the getters: a missing key returns defaultValue and never throws.
     */
    public static Integer getInteger(Map<?, ?> map, String key, Integer defaultValue) {
        return getInteger(map, key, defaultValue, false);
    }

    public static String getString(Map<?, ?> map, String key, String defaultValue) {
        return getString(map, key, defaultValue, false);
    }
}
