/*
 * Carries a user's profile and access token from web authorisation to the JSON answer, built from
 * a WxMpUser plus the token string; Lombok generates the accessors.
 */
package cn.draleto.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import me.chanjar.weixin.mp.bean.result.WxMpUser;

/**
 * 微信网页授权用户信息
 */
@Data
@NoArgsConstructor
public class WechatUserDto {

    private String openId;

    private String unionId;

    private String nickname;

    private Integer sex;

    private String headImgUrl;

    private String city;

    private String province;

    private String country;

    private String accessToken;

    /**
     * 换取新 accessToken 用，accessToken 失效时随 token 一起传给 /wechat/token/user/info
     */
    private String refreshToken;

    /**
     * Copies only the profile fields and the access token; refreshToken is left null here, so a
     * caller that wants it in the answer has to set it.
     */
    public WechatUserDto(WxMpUser user, String accessToken) {
        this.openId = user.getOpenId();
        this.unionId = user.getUnionId();
        this.nickname = user.getNickname();
        this.sex = user.getSex();
        this.headImgUrl = user.getHeadImgUrl();
        this.city = user.getCity();
        this.province = user.getProvince();
        this.country = user.getCountry();
        this.accessToken = accessToken;
    }
}
