/*
 * Putting this on a configuration class imports ZookeeperProvider into the Spring context; runtime
 * retention lets Spring read it, and it applies only to types.
 */
package cn.draleto.tower.provider.annotation;

import cn.draleto.tower.provider.middleware.ZookeeperProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import({ZookeeperProvider.class})
public @interface EnableZookeeperConfig {
}
