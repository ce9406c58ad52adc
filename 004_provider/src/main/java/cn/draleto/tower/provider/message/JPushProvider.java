/*
 * Sends push notifications through the JPush REST API and deletes device aliases. The public entry
 * points build an audience with pickAudience, turn the title, body and options into PromptRequest
 * JSON with pickRequestParams, and post it with sendRequest using HTTP Basic auth from the
 * injected Configuration. A broadcast is sent only if checkSignature accepts an RSA signature over
 * the body plus the timestamp. The body string is treated as JSON and parsed into one extras map
 * that both the Android and iOS payloads use.
 */
package cn.draleto.tower.provider.message;

import cn.draleto.tower.provider.common.JpushRemoteTag;
import cn.draleto.tower.provider.common.JpushRemoteTagParam;
import cn.draleto.tower.utils.codec.Base64Helper;
import cn.draleto.tower.utils.codec.RsaHelper;
import cn.draleto.tower.utils.common.HttpHelper;
import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.common.JsonMapAccessor;
import cn.draleto.tower.utils.common.StringHelper;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JPushProvider implements PushProvider {

    private static final Logger log = LoggerFactory.getLogger(JPushProvider.class);

    @Autowired
    private Configuration config;

    /**
     * Activity class name, placed in the Android payload's uri_activity field.
     */
    private static final String ANDROID_JUMP_URI = "com.benew.ntt.active.OpenNotificationActivity";

    /**
     * Compared against a difference of System.currentTimeMillis values, so it acts as 120000 ms,
     * which is two minutes.
     */
    private static final long   SIGN_EXPIRE_SECOND   = 2 * 60 * 1000L;
    /**
     * 86400 seconds (one day), used for time_to_live when the caller gives no alive value.
     */
    private static final int    DEFAULT_ALIVE_SECOND = 60 * 60 * 24;

    /**
     * Spring uses this constructor and then injects config into the field; the other constructor
     * sets config directly for use outside the container.
     */
    public JPushProvider() {}

    public JPushProvider(Configuration config) {
        this.config = config;
    }

    @Override
    public String notifyByAlias(String title, String body, List<String> userIds, Integer alive) {
        // An empty or null list returns null without a request; otherwise the ids become the
        // audience {"alias":[...]}.
        if (userIds == null || userIds.isEmpty()) return null;
        String audience = pickAudience(userIds);
        String requestBody = pickRequestParams(title, body, audience, alive, config.getIsIosProd());
        String response = sendRequest(requestBody);
        return response;
    }

    /**
     * The params object is converted to a map, gets tag.code() under "tag", is serialized and
     * passed on as the body string, which pickRequestParams parses back into extras. For example,
     * params {a:1} gives extras {"a":1,"tag":<code>}. tag must be non-null because code() is
     * called on it.
     */
    public String notifyByAlias(JpushRemoteTag tag, String title, JpushRemoteTagParam params, List<String> userIds, Integer alive) {
        if (params == null) return null;
        if (alive == null) {
            alive = DEFAULT_ALIVE_SECOND;
        }
        Map<String, Object> body = JsonHelper.convert(params, JsonHelper.MAP_OBJ_REF);
        body.put("tag", tag.code());
        String requestBody = JsonHelper.writeValueAsString(body);
        return notifyByAlias(title, requestBody, userIds, alive);
    }

    /**
     * 删除别名
     *
     * @param userId
     */
    public boolean deleteAlias(String userId) {
        // Returns true for any non-null id because the response map from deleteRequest is ignored;
        // only a failed HTTP call (a RuntimeException) stops it.
        if (userId == null) return false;
        // The userId is inserted into the path as given, without escaping.
        String url = String.format("%s/v3/aliases/%s", config.deviceUrl, userId);
        deleteRequest(null, url);
        return true;
    }

    @Override
    public String notifyByBoardcast(String title, String body, Long timestamp, String signature, Integer alive) {
        // The key file is looked up on the classpath on every call, and passed on as its URL, which
        // also reads from inside a jar. If the resource is absent, getResource returns null and
        // this line throws.
        String publicKeyPath = JPushProvider.class.getClassLoader().getResource("secure-keys.pem").toString();
        // A stale or non-matching signature returns null and nothing is sent.
        if (!checkSignature(body, timestamp, signature, publicKeyPath)) return null;
        // "all" is passed through as a plain string and stays a string in the JSON audience.
        String audience = pickAudience("all");
        String requestBody = pickRequestParams(title, body, audience, alive, config.getIsIosProd());
        String response = sendRequest(requestBody);
        return response;
    }

    /**
     * Authenticates with Base64 of "appKey:appSecret" in the platform default charset and posts to
     * pushUrl. Any exception from the HTTP call is rethrown unchecked.
     */
    private String sendRequest(String requestBody) {

        HttpHelper.PostParams postParams = HttpHelper.PostParams.ofJson()
            .add(requestBody);

        String key = String.format("%s:%s", config.getAppKey(), config.getAppSecret());
        String base64 = "Basic " + Base64Helper.encode(key.getBytes());
        HttpHelper.HeaderParams header = HttpHelper.HeaderParams.of().info("Authorization", base64);

        try {
            String response = HttpHelper.post(config.getPushUrl(), postParams, header);
            return response;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same Basic auth as sendRequest but issues a DELETE. The callback returns the
     * response map unchanged, so a JPush "error" entry is only logged and never thrown.
     */
    private Map<String, Object> deleteRequest(String requestBody, String url) {

        HttpHelper.PostParams postParams = HttpHelper.PostParams.ofJson();
        if (requestBody != null) {
            postParams.add(requestBody);
        }


        String key = String.format("%s:%s", config.getAppKey(), config.getAppSecret());
        String base64 = "Basic " + Base64Helper.encode(key.getBytes());
        HttpHelper.HeaderParams header = HttpHelper.HeaderParams.of().info("Authorization", base64);
        try {
            return HttpHelper.delete(url, postParams, header, (status, respMap) -> {
                log.debug("请求响应状态:{}", status);
                log.debug("请求响应结果:{}", respMap);
                if (respMap != null) {
                    JsonMapAccessor jma = new JsonMapAccessor(respMap);
                    Optional<Map> errorOpt = jma.getValue("error", Map.class);
                    if (errorOpt.isPresent()) {
                        log.debug("JpushRet Err:{}", respMap);
                    }
                }


                return respMap;
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private boolean checkSignature(String body, Long timestamp, String signature, String publicKeyPath) {
        // Timestamps are in milliseconds, so one older than two minutes fails. One ahead of the
        // clock gives a negative difference and passes. A null timestamp throws on unboxing.
        if (System.currentTimeMillis() - timestamp > SIGN_EXPIRE_SECOND) return false;
        try {
            // The expected plaintext is the body followed directly by the timestamp digits, so
            // body "{}" with timestamp 1000 gives "{}1000". The signature must decrypt to exactly
            // that with the public key.
            String content = String.format("%s%s", body, timestamp);
            String key = RsaHelper.decrypt(publicKeyPath, signature);
            return content.equals(key);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String pickRequestParams(String title, String body, String audience, Integer alive, Boolean isIosProd) {

        // A blank body leaves extras empty. Otherwise the body must be a JSON object string.
        Map<String, Object> extras = new HashMap<>();
        if (!StringHelper.isBlank(body)) {
            extras = JsonHelper.readMapValue(body);
        }

        PromptRequest.NotificationBean.AndroidBean android = PromptRequest.NotificationBean.AndroidBean.builder()
            .alert(title)
            .builderId(1)
            .extras(extras)
            .uriActivity(ANDROID_JUMP_URI)
            .build();
        PromptRequest.NotificationBean.IosBean ios = PromptRequest.NotificationBean.IosBean.builder()
            .alert(title)
            .badge(1)
            .extras(extras)
            .build();
        PromptRequest.NotificationBean notificationBean = PromptRequest.NotificationBean.builder()
            .alert(title)
            .android(android)
            .ios(ios)
            .build();
        // A null alive falls back to one day, and a null isIosProd falls back to false.
        PromptRequest.OptionsBean optionsBean = PromptRequest.OptionsBean.builder()
            .timeToLive(Optional.ofNullable(alive).orElse(DEFAULT_ALIVE_SECOND))
            .apnsProduction(Optional.ofNullable(isIosProd).orElse(false))
            .build();
        PromptRequest promptRequest = PromptRequest.builder()
            .platform("all")
            .audience(audience.contains("alias") ? JsonHelper.readMapValue(audience) : audience)
            .notification(notificationBean)
            .options(optionsBean)
            .build();
        String params = JsonHelper.writeValueAsString(promptRequest);
        return params;
    }

    /**
     * A List becomes alias JSON, a String is returned unchanged, and anything else gives null. The
     * unchecked cast assumes the list holds strings.
     */
    private String pickAudience(Object params) {
        if (params instanceof List) {
            Map<String, List<String>> alias = new HashMap<>();
            alias.put("alias", (List<String>) params);
            return JsonHelper.writeValueAsString(alias);
        } else if (params instanceof String) {
            return (String) params;
        }
        return null;
    }

    /**
     * The JSON payload posted to the push endpoint, serialized with Jackson from the Lombok
     * builders. The JsonProperty annotations give the snake_case keys.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PromptRequest {
        private String              platform;
        /**
         * Declared as Object because it holds either a plain string such as "all" or an alias map.
         */
        private Object              audience;
        private NotificationBean    notification;
        private OptionsBean         options;

        @Data
        @Builder
        @AllArgsConstructor
        @NoArgsConstructor
        public static class NotificationBean {
            private String alert;
            private AndroidBean android;
            private IosBean ios;

            @Data
            @Builder
            @AllArgsConstructor
            @NoArgsConstructor
            public static class AndroidBean {
                private String alert;
                private Object extras;
                @JsonProperty("builder_id")
                private Integer builderId;
                @JsonProperty("uri_activity")
                private String  uriActivity;
            }

            @Data
            @Builder
            @AllArgsConstructor
            @NoArgsConstructor
            public static class IosBean {
                private String alert;
                private Object extras;
                private Integer badge;
            }
        }

        @Data
        @Builder
        @AllArgsConstructor
        @NoArgsConstructor
        public static class OptionsBean {
            @JsonProperty("time_to_live")
            private Integer timeToLive;
            @JsonProperty("apns_production")
            private Boolean apnsProduction;
        }

    }

    /**
     * Bound from jpush.* properties. With the empty defaults, appKey, appSecret and pushUrl stay
     * empty strings unless they are configured. isDebug is never read in this class.
     */
    @org.springframework.context.annotation.Configuration
    @Data
    public static class Configuration {
        @Value("${jpush.appSecret:}")
        private String appSecret;
        @Value("${jpush.appKey:}")
        private String appKey;
        @Value("${jpush.isDebug:false}")
        private Boolean isDebug;
        @Value("${jpush.pushUrl:}")
        private String pushUrl;
        @Value("${jpush.deviceUrl:https://device.jpush.cn}")
        private String deviceUrl;
        @Value("${jpush.isIosProd:}")
        private Boolean isIosProd;
    }
}
