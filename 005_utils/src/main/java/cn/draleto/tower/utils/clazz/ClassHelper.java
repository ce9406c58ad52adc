/*
 * Reflection utilities that read a class-level annotation, scan a package for top-level classes,
 * classify classes as instantiable or simple, and extract type arguments from parameterized
 * fields, types and interfaces. The Type-based getGenericType and getGenericTypes cast without
 * checking, so callers should test isGenericType first.
 */
package cn.draleto.tower.utils.clazz;

import com.google.common.collect.Lists;
import com.google.common.reflect.ClassPath;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;

public class ClassHelper {
    /**
     * 获取Class拥有某注解
     */
    public static <T>T getAnnotation(Class<?> clz, Class<T> annotationClass) {
        // Matches the annotation type exactly; getAnnotations also returns annotations inherited
        // from superclasses through @Inherited.
        for (Annotation anno: clz.getAnnotations()) {
            if (anno.annotationType() == annotationClass) {
                return (T) anno;
            }
        }
        return null;
    }

    /**
     * @param packageName e.g: cn.draleto.tower.develop
     */
    public static List<Class<?>> findAllClass(String packageName) throws Exception {
        List<Class<?>> clazzs = Lists.newArrayList();

        // Uses the thread context class loader and includes subpackages but skips nested classes.
        // Class.forName initializes each class it finds, running its static initializers, and any
        // class that fails to load aborts the whole scan.
        ClassPath cp = ClassPath.from(Thread.currentThread().getContextClassLoader());
        for (ClassPath.ClassInfo info : cp.getTopLevelClassesRecursive(packageName)) {
            clazzs.add(Class.forName(info.getName()));
        }
        return clazzs;
    }

    public static boolean isInstantiable(Class<?> clz) {
        // String and Integer are excluded by name; any other class that is not primitive,
        // abstract, an interface, an enum or an array counts as instantiable.
        if (clz.isPrimitive() ||
                Modifier.isAbstract(clz.getModifiers()) ||
                clz.isInterface() ||
                clz.isEnum() ||
                clz.isArray() ||
                String.class.getName().equals(clz.getName()) ||
                Integer.class.getName().equals(clz.getName())) {
            return false;
        }
        return true;
    }

    public static Type getGenericType(Field field) {
        Type genericType = field.getGenericType();
        if (!(genericType instanceof ParameterizedType)) {
            return null;
        }
        ParameterizedType ptype = (ParameterizedType) genericType;
        Type[] types = ptype.getActualTypeArguments();
        // Only single-argument types qualify: List<String> gives String, while Map<K, V> gives
        // null.
        if (types.length != 1) {
            return null;
        }
        return types[0];
    }

    public static Type[] getGenericTypes(Field field) {
        Type genericType = field.getGenericType();
        if (!(genericType instanceof ParameterizedType)) {
            return null;
        }
        ParameterizedType ptype = (ParameterizedType) genericType;
        return ptype.getActualTypeArguments();
    }

    public static Type getRawType(Type genericType) {
        if (!(genericType instanceof ParameterizedType)) {
            // Non-parameterized types come back unchanged, and List<String> yields List.
            return genericType;
        }
        ParameterizedType ptype = (ParameterizedType) genericType;
        return ptype.getRawType();
    }

    public static boolean isGenericType(Type genericType) {
        return genericType instanceof ParameterizedType;
    }

    public static Type getGenericType(Type genericType) {
        // Throws ClassCastException when the type is not parameterized.
        ParameterizedType ptype = (ParameterizedType) genericType;
        return ptype.getActualTypeArguments()[0];
    }

    public static Type[] getGenericTypes(Type genericType) {
        ParameterizedType ptype = (ParameterizedType) genericType;
        return ptype.getActualTypeArguments();
    }

    public static Type getGenericInterface(Class<?> clazz) {
        if (clazz.isInterface()) {
            throw new UnsupportedOperationException();
        }
        // Only interfaces the class itself declares are examined; for a class implementing
        // Runnable and Comparable<Foo>, the first parameterized one yields Foo.
        Type[] superTypes = clazz.getGenericInterfaces();
        for (Type superType: superTypes) {
            if (superType instanceof  ParameterizedType) {
               ParameterizedType ptype = (ParameterizedType) superType;
               return ptype.getActualTypeArguments()[0];
            }
        }
        return null;
    }

    public static boolean isSimpleType(Class<?> clazz) {
        if (clazz == String.class) {
            return true;
        }
        // Compared by identity, so subclasses such as BigDecimal or java.sql.Date are not simple;
        // primitives and their wrappers are covered by ClassUtils.
        if (clazz == Number.class) {
            return true;
        }
        if (clazz == Date.class) {
            return true;
        }
        return ClassUtils.isPrimitiveOrWrapper(clazz);
    }
}
