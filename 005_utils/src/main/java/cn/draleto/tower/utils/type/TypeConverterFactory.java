/*
 * Keeps one instance of each converter in a static list. It picks one by comparing the type that
 * ClassHelper reports for each converter's class with the requested class, and the convert methods
 * delegate to the converter it finds.
 */
package cn.draleto.tower.utils.type;

import cn.draleto.tower.utils.clazz.ClassHelper;

import com.google.common.collect.Lists;

import java.lang.reflect.Type;
import java.util.List;

public class TypeConverterFactory {

    private static List<TypeConverter<?>> converters = Lists.newArrayList();

    static {
        // 将所有类型转换器添加进列表
        converters.add(new IntegerTypeConverter());
        converters.add(new LongTypeConverter());
        converters.add(new BooleanTypeConverter());
        converters.add(new FloatTypeConverter());
        converters.add(new DoubleTypeConverter());
        converters.add(new StringTypeConverter());
    }

    public static <T> TypeConverter<T> getConverter(Class<T> clazz) {
        for (TypeConverter<?> converter : converters) {
            Type type = ClassHelper.getGenericInterface(converter.getClass());
            // The comparison is by identity, so a class that matches none of the six registered
            // converter types, such as Short.class, finds nothing and throws.
            if (type == clazz) {
                return (TypeConverter<T>) converter;
            }
        }
        throw new RuntimeException("Not found type converter for " + clazz.getName());
    }

    public static <T> T convert(Object target, Class<T> clazz) {
        return getConverter(clazz).convert(target);
    }

    public static <T> T convert(Object target, Class<T> clazz, T defaultVal) {
        T result = getConverter(clazz).convert(target);
        // Only a null result falls back to defaultVal. The Boolean converter never returns null,
        // so convert(null, Boolean.class, true) yields false.
        if (result == null) {
            return defaultVal;
        }
        return result;
    }
}
