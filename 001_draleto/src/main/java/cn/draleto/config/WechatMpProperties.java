/*
 * Holds the WeChat official-account settings bound from configuration keys under the wechat
 * prefix, such as app id and secret.
 */
package cn.draleto.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "wechat")
@Data
public class WechatMpProperties {

    private String mpAppId;

    private String mpAppSecret;

    /**
     * 微信 API 地址，为空时使用官方地址
     */
    private String apiHost;

}
