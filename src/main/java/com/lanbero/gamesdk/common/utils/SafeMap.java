package com.lanbero.gamesdk.common.utils;

import java.util.Map;

/**
 * Typed reads from maps whose values came from JSON.
 */
public class SafeMap {

    /**
     * The value under key, or defaultValue when the map is null, the key is missing or the value is
     * of another kind. A number is converted to the default's number class, since JSON numbers
     * arrive as Double. With a null default the value is returned as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T transformTo(Map<String, ?> map, String key, T defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue == null || defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        if (defaultValue instanceof Number && value instanceof Number) {
            Number number = (Number) value;
            if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(number.intValue());
            } else if (defaultValue instanceof Long) {
                return (T) Long.valueOf(number.longValue());
            } else if (defaultValue instanceof Double) {
                return (T) Double.valueOf(number.doubleValue());
            } else if (defaultValue instanceof Float) {
                return (T) Float.valueOf(number.floatValue());
            }
        }
        return defaultValue;
    }
}
