package cn.draleto.tower.provider.annotation;

import cn.draleto.tower.provider.middleware.ZookeeperProvider;

import org.springframework.context.annotation.Import;

/**
 * Putting this on a configuration class registers ZookeeperProvider as a bean.
 */
@Import({ZookeeperProvider.class})
public @interface EnableZookeeperConfig {
}
