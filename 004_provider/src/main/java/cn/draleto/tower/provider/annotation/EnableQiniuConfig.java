package cn.draleto.tower.provider.annotation;

import cn.draleto.tower.provider.cdn.QiniuCdnProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用七牛CDN配置
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import({QiniuCdnProvider.class})
public @interface EnableQiniuConfig {

}
