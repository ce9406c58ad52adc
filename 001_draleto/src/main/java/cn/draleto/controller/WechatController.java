/*
 * Exposes a WeChat web OAuth flow over HTTP and hands every WeChat call to the injected
 * WxMpService. A client first calls /wechat/auth to get the authorization URL and sends the user
 * there. WeChat then redirects to the callback with a code, and with a state that carries the
 * return URL. /wechat/auth/user/info exchanges that code for tokens and the user profile.
 * /wechat/token/user/info lets a client that already holds tokens fetch the profile again,
 * refreshing the access token first when WeChat reports it invalid.
 */
package cn.draleto.controller;

import cn.draleto.dto.WechatUserDto;
import cn.draleto.tower.beans.exception.BizException;
import cn.draleto.tower.core.HttpResult;

import java.net.URLEncoder;

import lombok.extern.slf4j.Slf4j;
import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.result.WxMpOAuth2AccessToken;
import me.chanjar.weixin.mp.bean.result.WxMpUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/wechat")
public class WechatController {

    @Autowired
    private WxMpService wxMpService;

    @GetMapping("/auth")
    public HttpResult<String> authorize(@RequestParam String authCallbackUrl, @RequestParam String returnUrl) {
        // The return URL travels as the OAuth state and is URL-encoded so its own query characters
        // survive inside the redirect; snsapi_userinfo requests the profile scope that the later
        // oauth2getUserInfo calls rely on.
        String redirectUrl = wxMpService.oauth2buildAuthorizationUrl(authCallbackUrl, "snsapi_userinfo", URLEncoder.encode(returnUrl));
        log.info("【微信网页授权】获取code，redirectUrl = {}", redirectUrl);
        return HttpResult.of(redirectUrl);
    }

    /**
     * The state parameter is the return URL that authorize packed into the redirect, so it arrives
     * here already decoded by the request binding.
     */
    @GetMapping("/auth/user/info")
    public HttpResult<WechatUserDto> userInfo(@RequestParam("code") String code, @RequestParam("state") String returnUrl) {

        WxMpOAuth2AccessToken wxMpOAuth2AccessToken;
        WxMpUser wxMpUser;

        // Both WeChat calls share one try, so a failure in either the code exchange or the profile
        // fetch becomes the same generic BizException.
        try {
            wxMpOAuth2AccessToken = wxMpService.oauth2getAccessToken(code);
            wxMpUser = wxMpService.oauth2getUserInfo(wxMpOAuth2AccessToken, null);
        } catch (WxErrorException e) {
            log.error("微信网页授权异常:{}", e);
            throw new BizException("微信网页授权异常");
        }

        // The refresh token is returned next to the access token so the client can later call
        // /wechat/token/user/info without a new authorization.
        WechatUserDto wechatUser = new WechatUserDto(wxMpUser, wxMpOAuth2AccessToken.getAccessToken());
        wechatUser.setRefreshToken(wxMpOAuth2AccessToken.getRefreshToken());

        return HttpResult.of(wechatUser);
    }

    @GetMapping("/token/user/info")
    public HttpResult<WechatUserDto> getUserInfo(@RequestParam String openId, @RequestParam String token,
                                                 @RequestParam(required = false) String refreshToken) {
        // Rebuilds the token object only from caller-supplied values; nothing is kept on the
        // server, so the client must store openId and both tokens.
        WxMpOAuth2AccessToken wxMpOAuth2AccessToken = new WxMpOAuth2AccessToken();
        wxMpOAuth2AccessToken.setOpenId(openId);
        wxMpOAuth2AccessToken.setAccessToken(token);
        wxMpOAuth2AccessToken.setRefreshToken(refreshToken);

        // The refresh token is used only when validation fails; the refreshed object replaces the
        // rebuilt one, so the profile fetch and the response both use the new access token.
        boolean ret = wxMpService.oauth2validateAccessToken(wxMpOAuth2AccessToken);
        if(!ret) {
            try {
                wxMpOAuth2AccessToken = wxMpService.oauth2refreshAccessToken(wxMpOAuth2AccessToken.getRefreshToken());
            } catch (WxErrorException e) {
                log.error("【微信网页授权】刷新token失败，{}", e.getError().getErrorMsg());
                throw new BizException(e.getError().getErrorMsg());
            }
        }

        try {
            WxMpUser wxMpUser = wxMpService.oauth2getUserInfo(wxMpOAuth2AccessToken, null);
            WechatUserDto wechatUser = new WechatUserDto(wxMpUser, wxMpOAuth2AccessToken.getAccessToken());
            // Returning the possibly refreshed tokens lets the client overwrite the ones it
            // stored.
            wechatUser.setRefreshToken(wxMpOAuth2AccessToken.getRefreshToken());
            return HttpResult.of(wechatUser);
        } catch (WxErrorException e) {
            log.error("【微信网页授权】获取用户信息失败，{}", e.getError().getErrorMsg());
            throw new BizException(e.getError().getErrorMsg());
        }
    }
}
