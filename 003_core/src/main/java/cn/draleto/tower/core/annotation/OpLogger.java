package cn.draleto.tower.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志写入注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OpLogger {

    /**
     * 日志生成的目标对象
     */
    Class<?> value();

    /**
     * 指定日志方法描述
     */
    String msg() default "";

    /**
     * 是否为删除类操作，如果true则不能获取target参数！
     */
    boolean isDelete() default false;
}
