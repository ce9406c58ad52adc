package cn.draleto.tower.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解，对方法调用结果进行缓存的 注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CleverCache {
    /**
     * 缓存键的prefix
     */
    String prefix();

    /**
     * 缓存键直接的Spring EL 表达式
     */
    String key();

    /**
     * 超时时间，单位为毫秒。 0或负数表示永久，默认是永久
     */
    int expires() default 0;

    /**
     * 是否使用本地缓存
     */
    boolean isLocal() default false;

}
