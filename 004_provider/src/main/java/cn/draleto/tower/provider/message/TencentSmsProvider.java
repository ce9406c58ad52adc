/*
 * Sends SMS through an HTTP JSON API, either a verification code to one number or a template
 * message to many numbers in batches. Both public methods build the recipient data and then call
 * pickThenSendMsg. That method signs the request with a SHA-256 hash of the app key, a random
 * number, the current time and the recipient string, then posts the JSON. Endpoint URLs and
 * credentials come from the nested Configuration bean, which is filled from `tencent.*`
 * properties.
 */
package cn.draleto.tower.provider.message;

import cn.draleto.tower.utils.codec.CodecEnum;
import cn.draleto.tower.utils.codec.ShaHelper;
import cn.draleto.tower.utils.common.HttpHelper;
import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.common.StringHelper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.RandomUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TencentSmsProvider implements SmsProvider {

    @Autowired
    private Configuration config;

    private RandomUtils random = new RandomUtils();

    public TencentSmsProvider() {
    }

    /**
     * Lets callers supply the configuration directly instead of relying on field injection.
     */
    public TencentSmsProvider(Configuration config) {
        this.config = config;
    }

    /**
     * send verification code to given phone
     * phone necessary(+86)
     * code optional
     */
    @Override
    public String sendVerificationCode(int tmpId, String phone, String code) {
        if (StringHelper.isBlank(phone)) {
            throw new RuntimeException("phone is blank");
        }
        // Every number is sent with nation code 86, so the phone string is expected to hold only
        // the national part.
        TencentSmsRequest.TelBean telBean = TencentSmsRequest.TelBean.builder().mobile(phone).nationcode("86").build();
        String[] param = StringHelper.isBlank(code) ? new String[]{} : new String[]{code};
        // A single TelBean object is passed as tel, unlike the template path, which passes a list.
        String result = pickThenSendMsg(config.getSignUrl(), tmpId, telBean, phone, param);
        return result;
    }

    @Override
    public List<String> sendTemplateMsg(Integer tmpId, List<String> phones, Map<String, String> params) {

        List<String> result = new ArrayList<>();
        // An empty list returns no responses and sends nothing; a null list throws.
        if (phones.isEmpty()) {
            return result;
        }
        // Template placeholders are filled in the map's iteration order, so the caller's map
        // ordering decides which value goes where.
        String[] param = params.isEmpty() ? new String[]{} : params.values().toArray(new String[params.values().size()]);

        List<String> phonesList = new ArrayList<>(phones);
        // 此逻辑为将总发送数量按200条分隔
        int count = (phonesList.size() - 1) / 200 + 1;
        for (int i = 0; i < count; i++) {
            // With 450 phones, count is 449/200+1 = 3, and the batches cover indexes 0–200,
            // 200–400 and 400–450.
            int endIndex = (i + 1) * 200 > phonesList.size() ? phonesList.size() : (i + 1) * 200;
            List<String> subPhones = phonesList.subList(i * 200, endIndex);
            List<TencentSmsRequest.TelBean> telBeanList = Lists.newArrayList();
            String[] mobile = {""};
            subPhones.forEach(v -> {
                mobile[0] = mobile[0] + v + ",";
                TencentSmsRequest.TelBean telBean = TencentSmsRequest.TelBean.builder().mobile(v).nationcode("86").build();
                telBeanList.add(telBean);
            });
            // Drops the trailing comma. Each batch holds at least one number, so the string is
            // never empty here.
            String mobileStr = mobile[0].substring(0, mobile[0].length() - 1);
            String responseText = pickThenSendMsg(config.getTemplateUrl(), tmpId, telBeanList, mobileStr, param);
            result.add(responseText);
        }
        return result;
    }

    /**
     * phone is serialized as the tel field as given, either one TelBean or a list of them;
     * mobileStr is the comma-joined form used only in the signature.
     */
    private String pickThenSendMsg(String baseUrl, int tmpId, Object phone, String mobileStr, String[] param) {
        // The same seconds value goes into both the signature and the body time field, so they
        // must match.
        Long second = System.currentTimeMillis() / 1000;
        // A ten-digit random value that is reused in both the signature and the URL query.
        Long randomNum = RandomUtils.nextLong(1000000000L, 9999999999L);
        String sig = String.format("appkey=%s&random=%s&time=%s&mobile=%s", config.getAppKey(), randomNum, second, mobileStr);
        TencentSmsRequest message = TencentSmsRequest.builder()
                .ext("")
                .extend("")
                .params(param)
                .sig(ShaHelper.sha256(sig, CodecEnum.HEX))
                .sign("")
                .tel(phone)
                .time(second)
                .tplId(tmpId)
                .build();
        String body = JsonHelper.writeValueAsString(message);
        HttpHelper.PostParams postParams = HttpHelper.PostParams.ofJson().add(body);
        HttpHelper.HeaderParams header = HttpHelper.HeaderParams.of();
        // The values are appended directly after baseUrl, so the configured URL must already end
        // with its query separator.
        String sendUrl = String.format("%ssdkappid=%s&random=%s", baseUrl, config.getAppId(), randomNum);
        try {
            String response = HttpHelper.post(sendUrl, postParams, header);
            return response;
        } catch (Exception e) {
            // Any HTTP failure is rethrown unchecked, so one failed batch aborts the rest of the
            // loop.
            throw new RuntimeException(e);
        }
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TencentSmsRequest {
        private String ext;
        private String extend;
        private String sig;
        private String sign;
        private Long time;
        @JsonProperty("tpl_id")
        private Integer tplId;
        private String[] params;
        private Object tel;

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class TelBean {
            private String mobile;

            private String nationcode;
        }
    }

    @org.springframework.context.annotation.Configuration
    @Data
    public static class Configuration {
        /**
         * Each property defaults to an empty string when it is unset.
         */
        @Value("${tencent.appKey:}")
        private String appKey;
        @Value("${tencent.appId:}")
        private String appId;
        @Value("${tencent.signUrl:}")
        private String signUrl;
        @Value("${tencent.templateUrl:}")
        private String templateUrl;
    }
}
