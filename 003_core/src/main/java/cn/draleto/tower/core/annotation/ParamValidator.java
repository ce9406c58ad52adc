/*
 * Declares per-field validation rules for request parameter objects: a display name, null and
 * empty checks that default to on, numeric bounds, and length bounds defaulting to -1.
 */
package cn.draleto.tower.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求参数下面的基本值校验
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamValidator {
    String name();

    boolean notNull() default true;

    boolean notEmpty() default true;

    int gt() default Integer.MIN_VALUE;

    int lt() default Integer.MIN_VALUE;

    int minLen() default -1;

    int maxLen() default -1;
}
