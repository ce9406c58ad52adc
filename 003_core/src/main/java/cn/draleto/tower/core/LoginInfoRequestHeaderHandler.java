/*
 * Builds a SessionContext from gateway request headers whose values carry JSON, mostly
 * URL-encoded, describing the family, user, baby, device and platform. parse reads seven headers
 * and hands each to a padding method, which decodes it and copies fields into the context; the raw
 * header text is then stored alongside. Each padding method catches its own exceptions, so a
 * malformed header keeps only the fields set before the failure and does not stop the other
 * headers. The toHeader methods go the other way, writing selected context fields back into header
 * values.
 */
package cn.draleto.tower.core;

import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.common.JsonMapAccessor;
import cn.draleto.tower.utils.common.StringHelper;
import cn.draleto.tower.utils.type.TypeConverterFactory;

import com.google.common.collect.Maps;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.web.context.request.NativeWebRequest;

public class LoginInfoRequestHeaderHandler {
    private static final String ANDROID = "android";
    private static final String IOS = "ios";

	public SessionContext parse(NativeWebRequest request) {
		final String gwFamilyId = request.getHeader("gw-familyId");
		final String gwFamily = request.getHeader("gw-family");
		final String gwUser = request.getHeader("gw-user");
		final String gwBaby = request.getHeader("gw-baby");
        final String gwDevice = request.getHeader("gw-device");
        final String gwPlatform = request.getHeader("gw-platform");
		final String userAgent = request.getHeader("user-agent");

        // familyId is first taken from gw-familyId and then overwritten by
        // paddingFamilyInformation whenever gw-family is non-blank and parses, even with null if
        // that JSON lacks uid. For example, gw-familyId 7 plus a gw-family without uid leaves
        // familyId null, while a blank gw-family keeps 7.
        SessionContext ctx = new SessionContext();

        // families header
		ctx.familyId = getFamilyId(gwFamilyId);
		ctx.setFamilyIdHeader(gwFamilyId);
        
        // family header
        paddingFamilyInformation(ctx, gwFamily);
        ctx.setFamilyHeader(gwFamily);
        
        // user header
        paddingUserInformation(ctx, gwUser);
        ctx.setUserHeader(gwUser);
        
        // baby header
        paddingBabyInformation(ctx, gwBaby);
        ctx.setBabyHeader(gwBaby);

        // device header
        paddingDeviceInformation(ctx, gwDevice);
        ctx.setDeviceHeader(gwDevice);
        
        // platform header
        paddingPlatformInfomation(ctx, gwPlatform);
        ctx.setPlatformHeader(gwPlatform);
        
        // user-agent header
        ctx.setUserAgentHeader(userAgent);
        
        return ctx;
	}

    /**
     * 家庭信息
     */
    protected void paddingFamilyInformation(SessionContext sessionCtx, String gwFamily) {
        try {
            if (StringHelper.isBlank(gwFamily)) {
                return;
            }
            
            // A bad percent sequence throws here and is caught below, leaving the context
            // untouched.
            String decodeJsonStr = URLDecoder.decode(gwFamily, StandardCharsets.UTF_8.name());
            
            JsonMapAccessor accessor = JsonMapAccessor.of(decodeJsonStr);
            
            // 家庭ID
            Optional<Long> familyIdOpt = accessor.getLongValue("uid");
            sessionCtx.familyId = familyIdOpt.orElse(null);
            
            // VIP
            Optional<Boolean> isVipOpt = accessor.getBooleanValue("vip");
            // Missing vip and superVip default to false and a missing upgradeType defaults to
            // normal, whereas the ids default to null.
            sessionCtx.isVip = isVipOpt.orElse(false);
            
            // Super VIP
            Optional<Boolean> isSuperVipOpt = accessor.getBooleanValue("superVip");
            sessionCtx.isSuperVip = isSuperVipOpt.orElse(false);
            
            // 升级类型
            Optional<String> upgradeTypeOpt = accessor.getStringValue("upgradeType");
            sessionCtx.upgradeType = upgradeTypeOpt.orElse("normal");
        } catch (Exception e) {}
    }

    /**
     * 宝贝信息
     */
    protected void paddingBabyInformation(SessionContext sessionCtx, String gwContent) {
        try {
            if (StringHelper.isBlank(gwContent)) {
                return;
            }
            
            String decodeJsonStr = URLDecoder.decode(gwContent, StandardCharsets.UTF_8.name());
            
            JsonMapAccessor accessor = JsonMapAccessor.of(decodeJsonStr);
            
            // 宝贝ID
            Optional<Long> uidOptional = accessor.getLongValue("uid");
            // uid and uniformBabyId are read independently, so either may be null while the other
            // is set.
            sessionCtx.babyId = uidOptional.orElse(null);

            Optional<Long> optional = accessor.getLongValue("uniformBabyId");
            sessionCtx.uniformBabyId = optional.orElse(null);
        } catch (Exception e) {}
    }

    /**
     * 将宝贝信息转成请求头形式
     */
    protected String babyToHeader(SessionContext sessionCtx) {
        // Returns plain JSON holding only uid, without URL encoding, whereas userToHeader and
        // deviceToHeader encode their output.
        if (sessionCtx.babyId == null) {
            return null;
        }
        
        Map<String, Object> headers = Maps.newHashMapWithExpectedSize(1);
        headers.put("uid", sessionCtx.babyId);
        
        return JsonHelper.writeValueAsString(headers);
    }

    /**
     * 用户信息
     */
    protected void paddingUserInformation(SessionContext sessionCtx, String gwUser) {
        try {
            if (StringHelper.isBlank(gwUser)) {
                return;
            }
            
            String decodeJsonStr = URLDecoder.decode(gwUser, StandardCharsets.UTF_8.name());
            
            JsonMapAccessor accessor = JsonMapAccessor.of(decodeJsonStr);
            
            // 用户ID
            Optional<Long> userIdOpt = accessor.getLongValue("uid");
            sessionCtx.userId = userIdOpt.orElse(null);
            
            // 用户角色IDS
            Optional<List<Integer>> roleIdsOpt = accessor.getList("roleIds", Integer.class);
            sessionCtx.userRoleIds = roleIdsOpt.orElse(null);

            // 激活日期
            Optional<Date> appActivateDateOpt = accessor.getValue("activateDate", Date.class);
            sessionCtx.appActivateDate = appActivateDateOpt.orElse(null);
            // When activateDate is absent, created is used as the activation date instead.
            if (sessionCtx.appActivateDate == null) {
                appActivateDateOpt = accessor.getValue("created", Date.class);
                sessionCtx.appActivateDate = appActivateDateOpt.orElse(null);
            }
        } catch (Exception e) {}
    }

    /**
     * 将用户信息转成请求头形式
     */
    protected String userToHeader(SessionContext sessionCtx) {
        // Writes back only uid and roleIds; the activation date is not carried.
        if (sessionCtx.userId == null) {
            return null;
        }
        
        try {
            Map<String, Object> headers = Maps.newHashMapWithExpectedSize(2);
            headers.put("uid", sessionCtx.userId);
            headers.put("roleIds", sessionCtx.userRoleIds);
            
            String headerValue = JsonHelper.writeValueAsString(headers);
            // URL-encoded so the value decodes again through URLDecoder in paddingUserInformation.
            return URLEncoder.encode(headerValue, StandardCharsets.UTF_8.name());
        } catch (Exception e) {}
        
        return null;
    }

    /**
     * 设备信息
     */
    protected void paddingDeviceInformation(SessionContext sessionCtx, String gwDevice) {
        try {
            if (StringHelper.isBlank(gwDevice)) {
                return;
            }
            
            String decodeJsonStr = URLDecoder.decode(gwDevice, StandardCharsets.UTF_8.name());
            
            JsonMapAccessor accessor = JsonMapAccessor.of(decodeJsonStr);
            // 设备ID
            Optional<Long> deviceIdOpt = accessor.getLongValue("uid");
            sessionCtx.deviceId = deviceIdOpt.orElse(null);
            
            // 设备类型
            Optional<String> typeOpt = accessor.getStringValue("codeName");
            sessionCtx.deviceType = typeOpt.orElse(null);
            
            // 设备软件版本
            Optional<String> swVerOpt = accessor.getStringValue("swVer");
            sessionCtx.deviceSwVer = swVerOpt.orElse(null);
            
            // 是否灰度
            Optional<Boolean> isGrayOpt = accessor.getBooleanValue("isGray");
            // A missing isGray counts as false.
            sessionCtx.isGray = isGrayOpt.orElse(false);
            
            // 通道
            Optional<String> channelOpt = accessor.getStringValue("channelVendor");
            sessionCtx.deviceChannel = channelOpt.orElse(null);

            // 激活日期
            Optional<Date> deviceActivateDateOpt = accessor.getValue("firstBound", Date.class);
            sessionCtx.deviceActivateDate = deviceActivateDateOpt.orElse(null);

            // 参数
            Optional<List<Parameter>> parametersOpt = accessor.getList("parameters", Parameter.class);
            List<Parameter> params = parametersOpt.orElse(Collections.emptyList());
            // Parameters become a code-to-value map, so a repeated code keeps its last value.
            // Without a parameters list the map is empty rather than null.
            Map<String, String> deviceParams = Maps.newHashMap();
            for (Parameter param : params) {
                deviceParams.put(param.getCode(), param.getValue());
            }
            // Assigned only after all earlier fields, so a failure anywhere above leaves
            // deviceParams at its previous value.
            sessionCtx.deviceParams = deviceParams;
        } catch (Exception e) {}
    }

    /**
     * 将设备信息转成请求头形式
     */
    protected String deviceToHeader(SessionContext sessionCtx) {
        // Without a device id, no header is produced.
        if (sessionCtx.deviceId == null) {
            return null;
        }
        
        try {
            // Only uid, codeName, swVer and isGray are written. Channel, activation date and
            // parameters are not carried.
            Map<String, Object> headers = Maps.newHashMapWithExpectedSize(3);
            headers.put("uid", sessionCtx.deviceId);
            headers.put("codeName", sessionCtx.deviceType);
            headers.put("swVer", sessionCtx.deviceSwVer);
            headers.put("isGray", sessionCtx.isGray);
            
            String headerValue = JsonHelper.writeValueAsString(headers);
            return URLEncoder.encode(headerValue, StandardCharsets.UTF_8.name());
        } catch (Exception e) {}
        
        return null;
    }
    
	/**
	 * gw-familyId holds a bare value rather than JSON; blank or unconvertible text yields null.
	 */
	protected Long getFamilyId(String gwFamily) {
		if (StringHelper.isBlank(gwFamily)) {
            return null;
        }
        
		try {
		    return TypeConverterFactory.convert(gwFamily, Long.class);
		} catch (Exception e) {}
		
		return null;
	}
	
	protected void paddingPlatformInfomation(SessionContext sessionCtx, String gwPlatform) {
		try {
		    if (StringHelper.isBlank(gwPlatform)) {
		        return;
		    }
		    
		    // The raw value is kept before parsing, so it survives invalid JSON. Unlike the other
		    // headers, this one is parsed without URL decoding.
		    sessionCtx.platformOriginValue = gwPlatform;

		    JsonMapAccessor accessor = JsonMapAccessor.of(gwPlatform);

            Optional<String> typeOpt = accessor.getStringValue("type");
            String type = typeOpt.orElse(null);
            // A type of android or ios, in any letter case, marks an app of that kind, and any
            // other non-null type marks a device. A missing type sets no flag, and these flags are
            // only ever set to true here.
            if (type != null) {
                if (type.equalsIgnoreCase(ANDROID)) {
                    sessionCtx.isAndroid = true;
                    sessionCtx.isApp = true;
                } else if (type.equalsIgnoreCase(IOS)) {
                    sessionCtx.isIos = true;
                    sessionCtx.isApp = true;
                } else {
                    sessionCtx.isDevice = true;
                }
            }
		
            Optional<String> versionOpt = accessor.getStringValue("version");
            // A missing version leaves version null.
            sessionCtx.version = versionOpt.orElse(null);
		} catch (Exception e) {}
	}

    /**
     * Element type of the device parameters list; each code and value pair ends up in
     * deviceParams.
     */
    public static class Parameter {
        private String code;
        private String value;

        public void setCode(String code) {
            this.code = code;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }

        public String toString() {
            return "LoginInfoRequestHeaderHandler.Parameter(code=" + this.getCode() + ", value=" + this.getValue() + ")";
        }
    }
}
