/*
 * Reads the JWT from incoming requests using the header settings held in the nested
 * JwtConfiguration bean, which is injected into JwtProvider. JwtConfiguration keeps the secret,
 * lifetime, header name and prefix as mutable defaults, and each one has a getter and a setter.
 */
package cn.draleto.provider;

import cn.draleto.bo.AccessToken;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
public class JwtProvider {

    private static final Logger log = LoggerFactory.getLogger(JwtProvider.class);

    @Autowired
    private JwtConfiguration jwtConfig;

    /**
     * Returns the raw header value, so a prefix such as Bearer stays attached; the result is null
     * when the request lacks the header.
     */
    public String getToken(HttpServletRequest request) {

        return request.getHeader(jwtConfig.getRequestHeader());
    }

    public AccessToken createToken() {
        return null;
    }

    /**
     * Registered as a Spring configuration bean so it can be autowired into JwtProvider; the field
     * defaults apply unless something calls the setters.
     */
    @Configuration
    public static class JwtConfiguration {
        /**
         * API 访问秘钥，请申请人保留好，不要随意泄露
         */
        private String apiSecretKey = "JWT_SECRET_KEY";
        /**
         * Jwt token 过期时间[秒]，默认:1800 = 60 * 30s
         */
        private Long expirationTime = 1800L;
        /**
         * Jwt token 请求头
         */
        private String requestHeader = "Authorization";
        /**
         * Jwt token 前缀
         */
        private String tokenPrefix = "Bearer ";

        public void setApiSecretKey(String apiSecretKey) {
            this.apiSecretKey = apiSecretKey;
        }

        public void setExpirationTime(Long expirationTime) {
            this.expirationTime = expirationTime;
        }

        public void setRequestHeader(String requestHeader) {
            this.requestHeader = requestHeader;
        }

        public void setTokenPrefix(String tokenPrefix) {
            this.tokenPrefix = tokenPrefix;
        }

        public String getApiSecretKey() {
            return apiSecretKey;
        }

        public Long getExpirationTime() {
            return expirationTime;
        }

        public String getRequestHeader() {
            return requestHeader;
        }

        public String getTokenPrefix() {
            return tokenPrefix;
        }
    }
}
