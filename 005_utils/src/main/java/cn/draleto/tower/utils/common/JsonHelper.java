/*
 * Wraps one shared ObjectMapper so every JSON read, write and conversion uses the same settings.
 * Typed, Map and List-of-Map reads each build a JavaType and pass through one private readValue,
 * which holds the blank check and the exception wrapping. convert maps an object that is already
 * parsed onto another type without going through text.
 */
package cn.draleto.tower.utils.common;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jackson 读写 JSON. 未知字段被忽略（网关请求头带的字段比目标类多），空白文本读成 null.
 */
public class JsonHelper {

    /**
     * Public so callers can hand it to convert and get a Map<String, Object> back.
     */
    public static final TypeReference<Map<String, Object>> MAP_OBJ_REF = new TypeReference<Map<String, Object>>() {};

    /**
     * The anonymous subclass keeps the full generic type, so Jackson fills each element as a Map
     * rather than leaving the list raw.
     */
    private static final TypeReference<List<Map<String, Object>>> LIST_MAP_OBJ_REF = new TypeReference<List<Map<String, Object>>>() {};

    /**
     * Configured once at class load and never changed afterwards, so every static method sees the
     * same settings.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T readValue(String content, Class<T> clazz) {
        // Every public read ends up in the private readValue below, so blank input gives null for
        // all of them.
        return readValue(content, MAPPER.getTypeFactory().constructType(clazz));
    }

    public static Map<String, Object> readMapValue(String content) {
        return readValue(content, MAPPER.getTypeFactory().constructType(MAP_OBJ_REF));
    }

    public static List<Map<String, Object>> readListMapValue(String content) {
        return readValue(content, MAPPER.getTypeFactory().constructType(LIST_MAP_OBJ_REF));
    }

    public static <T> T convert(Object value, Class<T> clazz) {
        // Unlike the read and write methods, this does not wrap failures: Jackson's
        // IllegalArgumentException reaches the caller unchanged.
        return MAPPER.convertValue(value, clazz);
    }

    public static <T> T convert(Object value, TypeReference<T> typeRef) {
        return MAPPER.convertValue(value, typeRef);
    }

    private static <T> T readValue(String content, JavaType type) {
        if (StringHelper.isBlank(content)) {
            return null;
        }
        try {
            return MAPPER.readValue(content, type);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
