package cn.draleto.tower.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使用该注解对controller进行标记，需要进行管理员登录验证
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RouteAdmin {

    /**
     * 标注 一级菜单入口位置
     */
    String m() default "";

    /**
     * 标注 二级菜单入口位置
     */
    String s() default "";
}
