/*
 * Wraps a remote ticketing HTTP API: each public method builds a small JSON body, signs it and
 * posts it to a URL taken from the nested Configuration, which Spring fills from qiyu.*
 * properties. Signing is done by getCheckResult, which hashes the exact body text with the app
 * secret and the current second and yields an appKey/time/checksum query string appended to the
 * endpoint URL. All calls go through dealRequest, which returns only the "message" field of the
 * JSON reply, so callers get that text rather than the whole response. checkAccessToken verifies
 * tokens presented to this side with the app key.
 */
package cn.draleto.tower.provider.qiyu;

import cn.draleto.tower.provider.dto.QiyuTicketDto;
import cn.draleto.tower.utils.codec.CodecEnum;
import cn.draleto.tower.utils.codec.Md5Helper;
import cn.draleto.tower.utils.codec.ShaHelper;
import cn.draleto.tower.utils.common.HttpHelper;
import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.common.StringHelper;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class QiyuProvider {

    /**
     * Field-injected by Spring when the no-argument constructor is used; every request method
     * reads URLs and keys from it, so it must be set before any call.
     */
    @Autowired
    private Configuration config;

    public QiyuProvider() {

    }

    /**
     * Lets a Configuration be supplied directly without the Spring container.
     */
    public QiyuProvider(Configuration config) {
        this.config = config;
    }

    /**
     * Anonymous subclass keeps the generic List element type at runtime so getTemplateList can
     * convert parsed maps into QiyuTicketDto objects.
     */
    TypeReference<List<QiyuTicketDto>> listDtoTypeRef = new TypeReference<List<QiyuTicketDto>>() {};

    /**
     * The expected token is the MD5 hex of the app key followed by ts in decimal; for ts 42 the
     * hashed text is appKey + "42". The comparison is exact, so letter case must match what
     * Md5Helper.encodeHex produces.
     */
    public boolean checkAccessToken(String accessToken, Long ts) {
        String content = String.format("%s%s", config.getAppKey(), ts);
        String md5Content = Md5Helper.encodeHex(content);
        return md5Content.equals(accessToken);
    }

    public String getCheckResult(Object param) {
        long second = System.currentTimeMillis() / 1000;// 获取秒
        // the body text exactly as the requests send it (a JSON PostParams of the param's fields)
        String content = HttpHelper.PostParams.ofJson().add(JsonHelper.convert(param, JsonHelper.MAP_OBJ_REF)).build();
        // Lower-cased so the checksum does not depend on the hex case Md5Helper returns.
        String md5Content = Md5Helper.encodeHex(content).toLowerCase();
        // SHA-1 input is secret, then body MD5, then the second count, with no separators; the
        // same second is sent as time below, so the receiver can recompute it.
        String shaContent = String.format("%s%s%s", config.getAppSecret(), md5Content, second);
        String checkSum = ShaHelper.sha1(shaContent, CodecEnum.HEX);
        // No leading "?" or "&" is added, so each configured URL must already end where a query
        // string can begin.
        String result = String.format("appKey=%s&time=%s&checksum=%s", config.getAppKey(),second, checkSum);
        return result;
    }

    public String createTicket(QiyuTicketDto dto) throws Exception {
        // These are set before getCheckResult runs so the checksum covers the same fields the body
        // carries; setting them afterwards would sign a different text than is sent.
        dto.setTargetGroupId(config.getTargetGroupId());
        dto.setStaffId(config.getStaffId());
        String url = config.getCreateUrl() + getCheckResult(dto);
        // The body is the DTO's JSON string, while the checksum was computed from the DTO
        // converted to a map; both must serialize to the same text for the signature to match.
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(JsonHelper.writeValueAsString(dto));
        String response = dealRequest(url, body);
        return response;

    }

    public QiyuTicketDto getTicketInfo(Integer ticketId) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("ticketId", ticketId);
        String url = config.getDetailUrl() + getCheckResult(map);
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(map);
        String response = dealRequest(url, body);
        // Parses the "message" text returned by dealRequest as the ticket JSON, so detail data is
        // expected inside that field.
        return JsonHelper.readValue(response, QiyuTicketDto.class);
    }

    /**
     * Returns the reply's "message" for a lookup by mobile number.
     */
    public String getMobileInfo(String mobile) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        String url = config.getSearchUrl() + getCheckResult(map);
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(map);
        String response = dealRequest(url, body);
        return response;
    }

    public String transmitGroup(Integer ticketId, Integer staffId, String targetGroup, String comment) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("ticketId", ticketId);
        map.put("staffId", staffId);
        map.put("comment", comment);
        // targetGroup is sent as the string given, unlike the integer IDs.
        map.put("targetGroupId", targetGroup);
        String url = config.getTransferUrl() + getCheckResult(map);
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(map);
        String response = dealRequest(url, body);
        return response;
    }

    /**
    * 分配工单
    */
    public Integer applyTicket(Integer ticketId, Integer source, Integer staffId) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("ticketId", ticketId);
        // When staffId is null the source value is sent as staffId instead.
        map.put("staffId", Optional.ofNullable(staffId).orElse(source));
        String url = config.getApplyUrl() + getCheckResult(map);
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(map);
        String response = dealRequest(url, body);
        // A blank message is taken as success and yields staffId, any other message yields 0; with
        // staffId null and a blank message the result is null, not source.
        return StringHelper.isBlank(response) ? staffId: 0;
    }

    public String modifyTicket(Integer ticketId, Integer staffId, Integer customId, String value) throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("ticketId", ticketId);
        map.put("staffId", staffId);
        // Fixed flags sent with every modification; type is always 0 here.
        map.put("tricky", "true");
        map.put("type", 0);
        map.put("customId", customId);
        map.put("value", value);
        String url = config.getModifyUrl() + getCheckResult(map);
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(map);
        String response = dealRequest(url, body);
        return response;
    }

    /**
    * 回复
    */
    public String replayTicket(Integer ticketId, Integer staffId, String comment, String attachments) throws Exception {
        // Same signed-post pattern; attachments is passed through as one string.
        Map<String, Object> map = new HashMap<>();
        map.put("ticketId", ticketId);
        map.put("staffId", staffId);
        map.put("comment", comment);
        map.put("attachments", attachments);
        String url = config.getReplyUrl() + getCheckResult(map);
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(map);
        String response = dealRequest(url, body);
        return response;
    }

    /**
     * 工单自关闭接口
     */
    public String finishTicket(Integer ticketId, Integer staffId, String comment) throws Exception {
        // Closes the ticket with a comment and returns the reply's message.
        Map<String, Object> map = new HashMap<>();
        map.put("ticketId", ticketId);
        map.put("staffId", staffId);
        map.put("comment", comment);
        String url = config.getFinishUrl() + getCheckResult(map);
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(map);
        String response = dealRequest(url, body);
        return response;
    }

    /**
     * Requests templates with status 1; the message text is read as a JSON list of maps and
     * converted element by element into DTOs via listDtoTypeRef.
     */
    public List<QiyuTicketDto> getTemplateList() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("status", 1);
        String url = config.getTemplateListUrl() + getCheckResult(map);
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(map);
        String response = dealRequest(url, body);
        return JsonHelper.convert(JsonHelper.readListMapValue(response), listDtoTypeRef);
    }

    /**
     * Returns the raw message text describing one template's fields.
     */
    public String getTemplateFields(Integer tmpId) throws  Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("status", 1);
        map.put("templateId", tmpId);
        String url = config.getTemplateFieldsUrl() + getCheckResult(map);
        HttpHelper.PostParams body = HttpHelper.PostParams.ofJson().add(map);
        String response = dealRequest(url, body);
        return response;
    }

    /**
     * Shared POST path for every endpoint, with empty headers; the signature is already in the
     * URL.
     */
    private String dealRequest(String url, HttpHelper.PostParams body) throws Exception {
        HttpHelper.HeaderParams header = HttpHelper.HeaderParams.of();
        String response = HttpHelper.post(url, body, header);

        // The reply must be a JSON object; otherwise parsing fails and the exception propagates to
        // the caller.
        Map<String, Object> ret = JsonHelper.readMapValue(response);
        // String.valueOf turns a missing "message" into the text "null" rather than a null
        // reference, and non-string messages into their toString form.
        return String.valueOf(ret.get("message"));
    }


    /**
     * Registered as a Spring configuration bean so it can be autowired into QiyuProvider; Lombok
     * generates the getters the provider calls.
     */
    @org.springframework.context.annotation.Configuration
    @Data
    public static class Configuration {

        /**
         * The empty defaults let the application start without these properties, but signing would
         * then use empty key and secret strings.
         */
        @Value("${qiyu.appSecret:}")
        private String appSecret;

        @Value("${qiyu.appKey:}")
        private String appKey;

        @Value("${qiyu.appId:}")
        private String appId;

        // 新建工单接口url
        @Value("${qiyu.createUrl:}")
        private String createUrl;

        // 获取工单信息url
        @Value("${qiyu.detailUrl:}")
        private String detailUrl;


        // 查找手机号
        @Value("${qiyu.searchUrl:}")
        private String searchUrl;

        @Value("${qiyu.transferUrl:}")
        private String transferUrl;

        @Value("${qiyu.applyUrl:}")
        private String applyUrl;

        @Value("${qiyu.modifyUrl:}")
        private String modifyUrl;

        @Value("${qiyu.replyUrl:}")
        private String replyUrl;

        @Value("${qiyu.finishUrl:}")
        private String finishUrl;
        /**
         * 模板集合接口url
         */
        @Value("${qiyu.templateListUrl:}")
        private String templateListUrl;
        /**
         * 模板字段url
         */
        @Value("${qiyu.templateFieldsUrl:}")
        private String templateFieldsUrl;

        /**
         * 工单自定义字段url
         */
        @Value("${qiyu.historyFieldsUrl:}")
        private String historyFieldsUrl;

        /**
         * Numeric properties default to 0 when unset; createTicket writes targetGroupId and
         * staffId into every new ticket.
         */
        @Value("${qiyu.targetGroupId:0}")
        private Integer targetGroupId;

        @Value("${qiyu.staffId:0}")
        private Integer staffId;

        // 组
        @Value("${qiyu.targetGroup:0}")
        private Long targetGroup;
        // 来源类型
        @Value("${qiyu.source:}")
        private String source;

        @Value("${qiyu.customer:0}")
        private Long customer;

        @Value("${qiyu.afterSale:0}")
        private Long afterSale;

        @Value("${qiyu.receiving:0}")
        private Long receiving;

        @Value("${qiyu.customerStaff:0}")
        private Long customerStaff;

        @Value("${qiyu.afterSaleStaff:0}")
        private Long afterSaleStaff;

        @Value("${qiyu.receivingStaff:0}")
        private Long receivingStaff;


    }
}
