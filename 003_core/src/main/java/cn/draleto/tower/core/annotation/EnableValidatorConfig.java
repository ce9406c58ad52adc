package cn.draleto.tower.core.annotation;

import cn.draleto.tower.core.annotation.support.RequestParamValidatorInterceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;

/**
 * 通过该注解添加对Controller请求参数校验的注解支持
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(RequestParamValidatorInterceptor.class)
@ComponentScan(basePackages = "cn.draleto.tower.core.validation")
public @interface EnableValidatorConfig {
}
