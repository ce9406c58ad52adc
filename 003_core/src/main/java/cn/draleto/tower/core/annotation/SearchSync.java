package cn.draleto.tower.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 对持久层方法添加了该注解，添加会自动完成对es的同步操作
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SearchSync {

    /**
     * 配置持久化的对象
     */
    Class<?> value();

    /**
     * 是否为删除操作
     */
    boolean deleted() default false;
}
