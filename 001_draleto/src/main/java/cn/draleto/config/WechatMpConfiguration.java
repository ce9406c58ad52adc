/*
 * Builds the single WxMpService bean from WechatMpProperties. The app id and secret go into a
 * default config whose host config is fixed when the bean is made. Every API call therefore uses
 * either the configured apiHost or, when the host config is null, the library's default hosts.
 */
package cn.draleto.config;

import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;
import me.chanjar.weixin.mp.bean.WxMpHostConfig;
import me.chanjar.weixin.mp.config.impl.WxMpDefaultConfigImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
public class WechatMpConfiguration {

    @Bean
    public WxMpService wxMpService(WechatMpProperties properties) {
        // apiHost 为空时不设置 hostConfig，使用微信官方地址
        final WxMpHostConfig hostConfig = StringUtils.hasText(properties.getApiHost())
                ? WxMpHostConfig.builder().apiHost(properties.getApiHost()).build() : null;
        WxMpDefaultConfigImpl config = new WxMpDefaultConfigImpl() {
            private static final long serialVersionUID = 1L;

            @Override
            public WxMpHostConfig getHostConfig() {
                // Returns the value captured at bean creation, so later changes to the properties'
                // apiHost do not reach an existing bean.
                return hostConfig;
            }
        };
        config.setAppId(properties.getMpAppId());
        config.setSecret(properties.getMpAppSecret());

        WxMpService wxMpService = new WxMpServiceImpl();
        wxMpService.setWxMpConfigStorage(config);
        return wxMpService;
    }
}
