package cn.draleto.tower.provider.annotation;

import cn.draleto.tower.provider.middleware.RedisProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Putting this on a configuration class registers RedisProvider as a bean, built on the service's
 * RedisTemplate<String, Object>.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import({RedisProvider.class})
public @interface EnableRedisConfig {
}
