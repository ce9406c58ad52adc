/*
 * Putting this on a Spring configuration class imports AliyunCdnProvider as a bean; runtime
 * retention lets Spring read it, and it fits only on types.
 */
package cn.draleto.tower.provider.annotation;

import cn.draleto.tower.provider.cdn.AliyunCdnProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import({AliyunCdnProvider.class})
public @interface EnableAliConfig {
}
