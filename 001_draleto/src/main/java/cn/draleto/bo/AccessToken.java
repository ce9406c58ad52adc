package cn.draleto.bo;

/**
 * JwtProvider.createToken 的返回类型
 */
public class AccessToken {
}
