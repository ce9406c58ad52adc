/*
 * Reads values out of a parsed JSON object by dotted path, such as "user.address.city", and
 * returns them as Optional. Each public getter calls the private getValue. That method first calls
 * locateValueTmpResult, which walks every segment but the last and leaves the map holding the last
 * segment in tmpResult, then reads the last key from that map. Scalar getters convert the raw
 * value with TypeConverterFactory. getValue with a class and getList fall back on
 * JsonHelper.convert for object types. A missing key or missing intermediate object yields an
 * empty Optional, and an intermediate value that is not a map throws IllegalAccessError.
 */
package cn.draleto.tower.utils.common;

import cn.draleto.tower.utils.type.TypeConverter;
import cn.draleto.tower.utils.type.TypeConverterFactory;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class JsonMapAccessor {

    private static final String TYPE_ERROR_MSG = "JSON field type error, expected map type, but is %s";

    private Map<String, Object> jsonValue;

    /**
     * Lookup cursor shared by every lookup on this instance. Each locateValueTmpResult call resets
     * it before walking, so one lookup's leftover state never affects the next.
     */
    private Map<String, Object> tmpResult;

    /**
     * Keeps the given map itself, so later changes to that map show up in lookups.
     */
    public JsonMapAccessor(Map<String, Object> jsonValue) {
        this.jsonValue = jsonValue;
        this.tmpResult = jsonValue;
    }

    public static JsonMapAccessor of(String jsonString) {
        Map<String, Object> jsonValue = JsonHelper.readMapValue(jsonString);
        JsonMapAccessor jsonMapHelper = new JsonMapAccessor(jsonValue);
        return jsonMapHelper;
    }

    /**
     * The Optional is empty both when the path is missing and when TypeConverterFactory.convert
     * returns null.
     */
    public Optional<Integer> getIntValue(String xpath) {
        Object result = getValue(xpath);
        Integer value = TypeConverterFactory.convert(result, Integer.class);
        return Optional.ofNullable(value);
    }

    public Optional<Long> getLongValue(String xpath) {
        Object result = getValue(xpath);
        Long value = TypeConverterFactory.convert(result, Long.class);
        return Optional.ofNullable(value);
    }

    public Optional<Boolean> getBooleanValue(String xpath) {
        Object result = getValue(xpath);
        Boolean value = TypeConverterFactory.convert(result, Boolean.class);
        return Optional.ofNullable(value);
    }

    public Optional<Float> getFloatValue(String xpath) {
        Object result = getValue(xpath);
        Float value = TypeConverterFactory.convert(result, Float.class);
        return Optional.ofNullable(value);
    }

    public Optional<Double> getDoubleValue(String xpath) {
        Object result = getValue(xpath);
        Double value = TypeConverterFactory.convert(result, Double.class);
        return Optional.ofNullable(value);
    }

    public Optional<String> getStringValue(String xpath) {
        Object result = getValue(xpath);
        String value = TypeConverterFactory.convert(result, String.class);
        return Optional.ofNullable(value);
    }

    /**
     * For clazz Integer, the list [1, "2"] goes through the Integer converter item by item. For a
     * class with no registered converter, every item must be a JSON object and is mapped with
     * JsonHelper.convert; any other item throws RuntimeException.
     */
    public <T> Optional<List<T>> getList(String xpath, Class<T> clazz) {
        Object value = getValue(xpath);

        if (value == null) {
            return Optional.empty();
        }

        if (!(value instanceof List)) {
            throw new IllegalAccessError(String.format(TYPE_ERROR_MSG,
                    value.getClass().getName()));
        }

        List<Object> genericValue = (List<Object>) value;

        List<T> result = Lists.newArrayList();

        // A failure to find a converter comes back as null and selects the object-mapping branch
        // below.
        TypeConverter<T> typeConverter = safeGetTypeConverter(clazz);

        if (typeConverter != null) {
            for (Object item : genericValue) {
                result.add(typeConverter.convert(item));
            }
        } else {
            for (Object item : genericValue) {
                if (item instanceof Map) {
                    result.add(JsonHelper.convert(item, clazz));
                } else {
                    throw new RuntimeException("JSON array struct is invalid, that is not consistent");
                }
            }
        }
        return Optional.of(result);
    }

    /**
     * Maps the raw value at the path, whether scalar, list or map, to clazz through
     * JsonHelper.convert.
     */
    public <T> Optional<T> getValue(String xpath, Class<T> clazz) {
        Object value = getValue(xpath);

        if (value == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(JsonHelper.convert(value, clazz));
    }

    private <T> TypeConverter<T> safeGetTypeConverter(Class<?> clazz) {
        try {
            TypeConverter<T> converter = TypeConverterFactory.getConverter((Class<T>) clazz);
            return converter;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For "a.b.c": locateValueTmpResult leaves the map found under "a" then "b" in tmpResult, and
     * this reads "c" from it. For a single segment "x", it reads "x" from the root.
     */
    private Object getValue(String xpath) {
        String[] paths = paths(xpath);
        locateValueTmpResult(paths);
        if (this.tmpResult == null) {
            return null;
        }

        int len = paths.length;
        Object result = this.tmpResult.get(paths[len - 1]);
        return result;
    }

    // Walks the dotted path down to the map that holds the last segment
    private Map<String, Object> locateValueTmpResult(String[] paths) {
        if (paths.length == 1) {
            this.tmpResult = this.jsonValue;
            return this.jsonValue;
        }

        this.tmpResult = null;

        // i advances only when a map is found. The other two branches throw or break, so the loop
        // ends after at most length - 1 steps.
        for (int i = 0; i < paths.length - 1; ) {
            Object result = this.tmpResult == null ? jsonValue.get(paths[i]) :
                    this.tmpResult.get(paths[i]);
            if (result instanceof Map) {
                this.tmpResult = (Map<String, Object>) result;
                i++;
            } else if (result != null) {
                throw new IllegalAccessError(String.format(TYPE_ERROR_MSG,
                        result.getClass().getName()));
            } else {
                this.tmpResult = null;
                break;
            }
        }
        return this.tmpResult;
    }

    /**
     * The argument is a regex, so the dot is escaped. String.split drops trailing empty segments,
     * so "a." is treated as "a".
     */
    private String[] paths(String xpath) {
        return xpath.split("\\.");
    }
}
