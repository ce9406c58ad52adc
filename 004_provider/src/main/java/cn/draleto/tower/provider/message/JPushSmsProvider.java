/*
 * Sends template-based SMS through an HTTP API. Both public methods reduce their input to a phone
 * list and a parameter map and pass it to pickThenSendSms, which builds a JSON request and posts
 * it with Basic authorization from the shared Configuration. sendTemplateMsg splits large lists
 * into batches of up to 1000 numbers and returns one response text per batch. Configuration must
 * be set, by field injection or the constructor, before any send.
 */
package cn.draleto.tower.provider.message;

import cn.draleto.tower.utils.codec.Base64Helper;
import cn.draleto.tower.utils.common.HttpHelper;
import cn.draleto.tower.utils.common.JsonHelper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 极光短信推送
 *
 */
@Component
public class JPushSmsProvider implements SmsProvider {
    @Autowired
    private Configuration config;

    public JPushSmsProvider() {
    }

    /**
     * Lets callers supply the settings directly instead of relying on field injection.
     */
    public JPushSmsProvider(Configuration config) {
        this.config = config;
    }

    @Override
    public String sendVerificationCode(int tmpId, String phone, String code) {
        // The verification code becomes the template parameter under the key "code".
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        List<String> phoneList = new ArrayList<>();
        phoneList.add(phone);
        return pickThenSendSms(tmpId, phoneList, params);
    }

    @Override
    public List<String> sendTemplateMsg(Integer tmpId, List<String> phonesList, Map<String, String> params) {
        List<String> result = new ArrayList<>();
        // This guard is needed because the batch formula below gives 1 for size 0, since -1/1000
        // is 0 in Java, which would post a request with no recipients.
        if (phonesList.isEmpty()) return result;
        // Ceiling division: for 2500 numbers, 2499/1000 + 1 = 3 batches.
        int count = (phonesList.size() - 1) / 1000 + 1;
        for (int i = 0; i < count; i++) {
            // Clamps the last batch to the list size, so for 2500 numbers the batches are
            // [0,1000), [1000,2000) and [2000,2500).
            int endIndex = (i + 1) * 1000 > phonesList.size() ? phonesList.size() : (i + 1) * 1000;
            // subList is a view over the caller's list, so that list must not be structurally
            // changed while sending.
            List<String> subPhones = phonesList.subList(i * 1000, endIndex);
            String responseText = pickThenSendSms(tmpId, subPhones, params);
            result.add(responseText);
        }
        return result;
    }


    private String pickThenSendSms(int tmpId, List<String> phoneList, Map<String, String> params) {
        // Every recipient gets the same params map instance, so all numbers receive identical
        // template values.
        List<MessageRequest.RecipientsBean> recipients = Lists.newArrayList();
        for (String phone : phoneList) {
            MessageRequest.RecipientsBean recipient = MessageRequest.RecipientsBean.builder()
                    .mobile(phone)
                    .tempPara(params)
                    .build();
            recipients.add(recipient);
        }
        MessageRequest message = MessageRequest.builder()
                .signId(config.getSignId())
                .tempId(tmpId)
                .tag("tag")
                .recipients(recipients)
                .build();
        String requestBody = JsonHelper.writeValueAsString(message);
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(requestBody);

        String key = String.format("%s:%s", config.getAppKey(), config.getAppSecret());
        // Base64 of "appKey:appSecret" prefixed with "Basic " is the standard HTTP Basic
        // credential.
        String base64 = "Basic " + Base64Helper.encode(key.getBytes());
        HttpHelper.HeaderParams header = HttpHelper.HeaderParams.of().info("Authorization", base64);
        try {
            String response = HttpHelper.post(config.getTemplateUrl(), body, header);
            return response;
        } catch (Exception e) {
            // Any failure is rethrown unchecked. In sendTemplateMsg, this stops later batches and
            // discards the responses already collected.
            throw new RuntimeException(e);
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class MessageRequest {
        /**
         * Maps the camelCase fields to the snake_case names in the JSON body.
         */
        @JsonProperty("sign_id")
        private int signId;
        @JsonProperty("temp_id")
        private int tempId;
        private String tag;
        private List<RecipientsBean> recipients;

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        @Builder
        public static class RecipientsBean {
            private String mobile;
            @JsonProperty("temp_para")
            private Map<String, String> tempPara;
        }
    }

    /**
     * Settings bean filled from jpush.* properties. Missing properties default to empty strings,
     * or to 0 for signId.
     */
    @org.springframework.context.annotation.Configuration
    @Data
    public static class Configuration {
        @Value("${jpush.appSecret:}")
        private String appSecret;
        @Value("${jpush.appKey:}")
        private String appKey;
        @Value("${jpush.signId:0}")
        private int signId;
        @Value("${jpush.signUrl:}")
        private String signUrl;
        @Value("${jpush.templateUrl:}")
        private String templateUrl;
    }
}
