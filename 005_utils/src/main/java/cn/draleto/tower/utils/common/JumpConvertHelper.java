/*
 * Converts an old jump JSON object into a new object holding a code and a params map. convertUrl
 * parses the input, matches its tag to a JumpTypeEnum constant, and lets convertBaseParams copy
 * the shared fields (typeId, title, isAlert, link). A per-type switch then adds or overrides
 * params and sometimes replaces code, and the VIP and H5 builders rewrite linkUrl with query
 * parameters. The switch runs after the base copy, so its values win over the base ones.
 */
package cn.draleto.tower.utils.common;

import cn.draleto.tower.utils.type.TypeConverterFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 跳转字符串 转换，主要把老跳转json 转化为新的跳转格式
 */
public class JumpConvertHelper {

    /**
     * A VIPHome jump with no link falls back to the online default address.
     */
    public static String convertUrl(String jump) {
        return convertUrl(jump, true);
    }

    /**
     * 转化新的跳转格式
     * @param jump 老跳转json
     * @param isOnline 是否线上环境
     * @return 新跳转json
     */
    public static String convertUrl(String jump, boolean isOnline) {
        // Blank input yields an empty string rather than an exception.
        if(StringHelper.isBlank(jump)) return "";
        Map<String, Object> targetMap = new HashMap<>();
        Map<String, Object> srcMap = JsonHelper.readMapValue(jump);
        // Input that cannot be read as a JSON object, or whose tag is missing or blank, is rejected
        // with a RuntimeException.
        if(srcMap == null || srcMap.get("tag") == null || StringHelper.isBlank(srcMap.get("tag").toString())){
            throw new RuntimeException("no find this jump code");
        }
        Object tag = srcMap.get("tag");

        // code starts as the raw tag as written, e.g. "VIPHome", not the enum's code field; only
        // the Edify, CourseDetail and Commodity cases below replace it.
        targetMap.put("code", tag);
        Map<String, Object> targetParamsMap = new HashMap<>();
        JumpTypeEnum code = JumpTypeEnum.DEFAULT;
        try{
            // Matches the upper-cased tag against constant names, so "CommodityPayAlbum" becomes
            // COMMODITYPAYALBUM. A tag such as "message" matches no constant, so valueOf throws,
            // code stays DEFAULT, and only the base params are emitted.
            code = JumpTypeEnum.valueOf(String.valueOf(tag).toUpperCase());
        } catch (Exception ignored){
        }
        // 参数转换
        targetParamsMap = convertBaseParams(targetParamsMap, srcMap);

        switch (code){
            case VIPHOME:
                // 会员
                buildVipHomeLink(targetParamsMap, srcMap, isOnline);
                break;
            case APPACTIVEH5HOME:
                // 网页内容
                buildH5HomeLink(targetParamsMap, srcMap);
                break;
            case EVERYDAYALBUMDETAIL:
                // 每日必听固定 uid
                targetParamsMap.put("uid",-100);
                break;
            case SUBJECTMAIN:
                // 成长地图-英语
                targetParamsMap.put("uid",5);
                break;
            case SUBJECTPICTUREBOOK:
                // 成长地图-绘本
                targetParamsMap.put("uid",6);
                break;
            case OPENWECHATMINIPROGRAM:
                // 打开微信小程序（Native）
                targetParamsMap.put("routeaPath", srcMap.get("link"));
                targetParamsMap.put("routeName", srcMap.get("title"));
                targetParamsMap.remove("linkUrl");
                targetParamsMap.remove("title");
                break;
            case LATESTCREATEDALBUM:
                // 最新专辑
                targetParamsMap.put("sourceType", srcMap.get("all"));
                break;
            // 计划管理
            case EDIFYADDLISTCOURSE:
                // 支持早教管理的课程计划
                targetMap.put("code", "EdifyAddList");
                targetParamsMap.put("edifyType", "EDIFY_ADDLIST_COURSE");
                break;
            case EDIFYADDLISTALBUM:
                // 支持早教管理的专辑计划
                targetMap.put("code", "EdifyAddList");
                targetParamsMap.put("edifyType", "EDIFY_ADDLIST_ALBUM");
                break;
            case COURSEDETAIL:
                // 不需要做区分，使用RN 调整路径
                targetMap.put("code", "GroupDetail");
                // courseId copies the source uid field, independently of the uid derived from
                // typeId.
                targetParamsMap.put("courseId", srcMap.get("uid"));
                break;
            case COMMODITYGROUP:
                // 支付课程详情页
                // 不需要做区分，使用RN 调整路径
                targetMap.put("code", "CommodityPay");
                targetParamsMap.put("type", "group");
                break;
            case COMMODITYPAYALBUM:
                // 支付专辑详情页
                // 不需要做区分，使用RN 调整路径
                targetMap.put("code", "CommodityPay");
                targetParamsMap.put("type", "album");
                break;
            case COMMODITYPAYALBUMCOMBINE:
                // 支付专辑合集页
                // 不需要做区分，使用RN
                targetMap.put("code", "CommodityPay");
                targetParamsMap.put("type", "albumCombine");
                break;
            case COMMODITYPAYSERVICE:
                // 支付服务包页
                // 不需要做区分，使用RN 调整路径
                targetMap.put("code", "CommodityPay");
                targetParamsMap.put("type", "service");
                break;
            case QRCODESCANHOME:
                // 扫一扫（Native）
                targetParamsMap.put("canReplace", srcMap.get("canReplace"));
                targetParamsMap.put("type", srcMap.get("type"));
                break;
            default:
                break;
        }
        // The params map, possibly the parsed input's nested map, is serialized inside the new
        // object.
        targetMap.put("params", targetParamsMap);
        String targetJump = JsonHelper.writeValueAsString(targetMap);
        return targetJump;
    }

    /**
     * Copies the shared fields into the params map. A nested params object in the source replaces
     * the passed map and is modified in place. typeId becomes uid unless it is 0 or null, or fails
     * conversion. Non-blank title and link become title and linkUrl, and isAlert is converted to
     * Boolean whenever present. Returns the map actually used, which callers must keep.
     */
    private static Map<String, Object> convertBaseParams(Map<String, Object> targetParamsMap, Map<String, Object> srcMap) {
        // 优先取 params 字段
        if(srcMap.get("params") != null && srcMap.get("params") instanceof Map){
            targetParamsMap = (Map) srcMap.get("params");
        }
        Integer typeId = 0;
        try{
            // If conversion throws, typeId stays 0 and no uid is written.
            typeId = TypeConverterFactory.convert(srcMap.get("typeId"), Integer.class);
        } catch (Exception ignored){
        }

        if(typeId != null && typeId != 0){
            targetParamsMap.put("uid", typeId);
        }
        // title
        String title = TypeConverterFactory.convert(srcMap.get("title"), String.class);
        if(!StringHelper.isBlank(title)){
            targetParamsMap.put("title", title);
        }

        if(srcMap.get("isAlert") != null){
            Boolean isAlert = TypeConverterFactory.convert(srcMap.get("isAlert"), Boolean.class);
            targetParamsMap.put("isAlert", isAlert);
        }
        // linkUrl
        String link = TypeConverterFactory.convert(srcMap.get("link"), String.class);
        if(!StringHelper.isBlank(link)){
            targetParamsMap.put("linkUrl", link);
        }

        return targetParamsMap;
    }

    private static void convertLinkUrl(Map<String, Object> targetParamsMap, Map<String, Object> srcMap) {
        // Copies link as linkUrl whenever it is non-null, without the blank check that
        // convertBaseParams applies.
        Object link = srcMap.get("link");
        if(link != null){
            targetParamsMap.put("linkUrl", link);
        }
    }

    private static void convertDesc(Map<String, Object> targetMap, Map<String, Object> srcMap) {
        // Puts title into the given map as desc when its toString is non-blank, so non-string
        // titles such as numbers are accepted.
        Object title = srcMap.get("title");
        if(title != null && !StringHelper.isBlank(title.toString())) {
            targetMap.put("desc", title);
        }
    }

    /**
     * 会员跳转 linkUrl，拼接一个vipType，和 duration 参数
     * @param targetParamsMap
     * @param srcMap
     */
    private static void buildVipHomeLink(Map<String, Object> targetParamsMap, Map<String, Object> srcMap, boolean isOnline) {
        // A blank link falls back to the environment default. The query is appended only when both
        // vipType and duration are non-blank; otherwise the link is written unchanged. e.g. link
        // "/vip?a=1", vipType "2" and duration "12" give "/vip?a=1&vipType=2&duration=12"; when
        // the link has no "?", the first separator is "?".
        String link = TypeConverterFactory.convert(srcMap.get("link"), String.class);
        String vipType = TypeConverterFactory.convert(srcMap.get("vipType"), String.class);
        String duration = TypeConverterFactory.convert(srcMap.get("duration"), String.class);
        // 空，则跳转到默认 会员地址
        link = StringHelper.isBlank(link) ? getDefaultVipHomeLink(isOnline) : link;
        // link 的 base 路径
        if(!StringHelper.isBlank(vipType) && !StringHelper.isBlank(duration)) {
            // 拼 query pam
            if(link.contains("?")){
                link = String.format("%s&vipType=%s&duration=%s", link, vipType, duration);
            }else{
                link = String.format("%s?vipType=%s&duration=%s", link, vipType, duration);
            }
        }
        // 转换完成，返回
        targetParamsMap.put("linkUrl", link);
    }

    // 默认会员跳转 空地址时
    private static String getDefaultVipHomeLink(boolean isOnline){
        // isOnline selects one of two fixed default addresses; the one-argument convertUrl always
        // passes true.
        if(isOnline){
            return "https://cloud.appvendor.example/fh5/vip";
        }else{
            return "http://cloud-demo.appvendor.example/fh5/vip";
        }
    }

    /**
     * 网页内容 跳转 linkUrl，拼接一个 traceId 参数
     * @param targetParamsMap
     * @param srcMap
     */
    private static void buildH5HomeLink(Map<String, Object> targetParamsMap, Map<String, Object> srcMap) {
        // When link or traceId is blank nothing is written, so the linkUrl copied by
        // convertBaseParams stays. e.g. link "/vip?a=1" with traceId 11 gives
        // "/vip?a=1&traceId=11".
        String link = TypeConverterFactory.convert(srcMap.get("link"), String.class);
        String traceId = TypeConverterFactory.convert(srcMap.get("traceId"), String.class);
        if(!StringHelper.isBlank(link) && !StringHelper.isBlank(traceId)){
            // link 的 base 路径
            // 拼 query pam
            if(link.contains("?")){
                link = String.format("%s&traceId=%s", link, traceId);
            }else{
                link = String.format("%s?traceId=%s", link, traceId);
            }
            // 转换完成，返回
            targetParamsMap.put("linkUrl", link);
        }
    }


    /**
     * Prints sample conversions: an unknown tag, VIP with no link, a tag with no switch case, a
     * payment tag, an H5 link with traceId, and a mini program with top-level and with nested
     * params. It then prints the base params alone for the nested case.
     */
    public static void main(String[] args) {
        String jump = "{\"tag\":\"message\",\"title\":\"不跳转\",\"type\":null}";
        System.out.println(convertUrl(jump));
        jump = "{\"tag\":\"VIPHome\"}";
        System.out.println(convertUrl(jump));
        jump = "{\"tag\":\"MineCloudStorageHome\"}";
        System.out.println(convertUrl(jump));
        jump = "{\"tag\":\"CommodityPayAlbum\"}";
        System.out.println(convertUrl(jump));

        jump = "{\"tag\":\"AppActiveH5Home\", \"link\": \"https://cloud.appvendor.example/fh5/vip?a=1\", \"traceId\": 11}";
        System.out.println(convertUrl(jump));
        jump = "{\"tag\":\"OpenWechatMiniProgram\", \"link\": \"https://cloud.appvendor.example/fh5/vip?a=1\", \"title\": 11}";
        System.out.println(convertUrl(jump));
        jump = "{\"tag\":\"OpenWechatMiniProgram\", \"params\": {\"title\": \"11\", \"aa\":1}}";
        System.out.println(convertUrl(jump));
        Map<String, Object> targetParamsMap = new HashMap<>();
        targetParamsMap = convertBaseParams(targetParamsMap, JsonHelper.readMapValue(jump));
        System.out.println(targetParamsMap);
    }
}
