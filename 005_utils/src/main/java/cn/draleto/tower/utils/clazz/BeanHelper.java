/*
 * Null-tolerant comparisons, reflective field reads, and copying a value from a supplier into a
 * consumer under null and blank rules; every method is static and stateless.
 */
package cn.draleto.tower.utils.clazz;

import cn.draleto.tower.utils.common.StringHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class BeanHelper {
    /**
     * A null left side is never greater, and a null right side loses to any non-null left: gt(5L,
     * null) is true, gt(null, null) is false.
     */
    public static boolean gt(Long o1, Integer o2) {
        if (o1 == null) {
            return false;
        }
        if (o2 == null) {
            return true;
        }
        return o1 > o2;
    }
    public static boolean gt(Integer o1, Integer o2) {
        if (o1 == null) {
            return false;
        }
        if (o2 == null) {
            return true;
        }
        return o1 > o2;
    }
    public static Object getFieldValue(Object o, Field field, boolean ignoreStatic) {
        try {
            // When ignoreStatic is set, static fields yield null rather than their value.
            if (ignoreStatic && Modifier.isStatic(field.getModifiers())) {
                return null;
            }
            field.setAccessible(true);
            Object val = field.get(o);
            return val;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> void copyProperty(Supplier<T> supply, Consumer<T> consumer, boolean allowNull) {
        T value = supply.get();
        // When nulls are disallowed, a null value or a String that StringHelper.isBlank rejects
        // leaves the consumer uncalled.
        if (! allowNull) {
            if (value == null) {
                return;
            }
            if (value instanceof String && StringHelper.isBlank(value.toString())) {
                return;
            }
        }
        consumer.accept(value);
    }

    public static <T> void copyProperty(Supplier<T> supply, Consumer<T> consumer) {
       copyProperty(supply, consumer, true);
    }

    public static <T> void copyMissProperty(Supplier<T> supply, Consumer<T> consumer, Object originValue) {
        // Copies only when the origin is null or a blank String; any other origin returns before
        // the supplier is called.
        if (originValue != null) {
            if (! (originValue instanceof String)) {
                return;
            }
            if (! StringHelper.isBlank(originValue.toString())) {
                return;
            }
        }
        T value = supply.get();
        consumer.accept(value);
    }

    public static Object getValue(Object target, String fieldName) {
        try {
            // Searches only the runtime class, not its superclasses; any failure returns null,
            // which cannot be told apart from a field holding null.
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(target);
            return value;
        }catch (Exception e) {

        }
        return null;
    }

    public static boolean isEqual(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return true;
        }
        if (o1 == null && o2 != null) {
            return false;
        }
        return o1.equals(o2);
    }

    public static boolean shouldChanged(Object oldValue, Object newValue) {
        // A null new value never counts as a change: old "a" with new "b" gives true, and old "a"
        // with new "a" gives false.
        if (newValue == null) {
            return false;
        }
        return ! newValue.equals(oldValue);
    }
}
