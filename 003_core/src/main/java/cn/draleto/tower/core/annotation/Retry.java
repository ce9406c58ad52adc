/*
 * Marks a method to be retried after an exception, carrying a retry count that defaults to 2 and
 * an exception class that defaults to Exception.
 */
package cn.draleto.tower.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 重试注解，该方法一旦发生异常就直接重试
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Retry {

    /**
     * 重试次数
     */
    int count() default 2;

    Class<?> exception() default Exception.class;

}
