/*
 * Holds the per-request identity of a client: family, user, baby and device ids, VIP and gray
 * flags, and platform flags, all as public fields with no validation. It also keeps a header map
 * filled through setters keyed by the "gw-*" names, and two helpers derive VIP and internal-user
 * status from the fields.
 */
package cn.draleto.tower.core;

import cn.draleto.tower.utils.common.StringHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户端上下文
 *
 */
@SuppressWarnings("serial")
public class SessionContext {
	/**
	 * These constants are the keys written into headers by the setters below.
	 */
	public static final String FAMILY_ID_HEADER = "gw-familyId";
	public static final String FAMILY_HEADER = "gw-family";
	public static final String USER_HEADER = "gw-user";
	public static final String BABY_HEADER = "gw-baby";
	public static final String USER_AGENT_HEADER = "user-agent";
	public static final String DEVICE_HEADER = "gw-device";
	public static final String PLATFORM_HEADER = "gw-platform";
	
    public Long familyId;
    public boolean isVip;
    public boolean isSuperVip;
    public String upgradeType;
    public Long userId;
    public Date appActivateDate;
    public List<Integer> userRoleIds;   // 用户角色Id
    public Long babyId;
    public Long uniformBabyId;
    public Long deviceId;
    public String deviceType;
    public String deviceChannel;
    public String deviceSwVer; // 设备软件版本
    public Map<String, String> deviceParams;
    public Date deviceActivateDate;
    public boolean isGray;
    
    public boolean isApp;
    public boolean isDevice;
    public boolean isIos;
    public boolean isAndroid;
    
    /**
     * 请求接口的客户端版本号
     */
    public String version;
    public String platformOriginValue;
    
    /**
     * A super VIP counts as a VIP here; the isVip field alone does not reflect that.
     */
    public boolean isVip() {
        return this.isVip || this.isSuperVip;
    }
    
    /**
     * Only the exact, case-sensitive value "internal" counts; a null or blank upgradeType gives
     * false.
     */
    public boolean isInnerUser() {
        if (StringHelper.isBlank(upgradeType)) {
            return false;
        }
        
        return upgradeType.equals("internal");
    }

    /**
     * The capacity of 6 is only a hint; HashMap grows when all seven setters are used.
     */
    public HeaderContainer headers = new HeaderContainer(6);
    /**
     * Each setter replaces any earlier value stored under the same key.
     */
    public void setFamilyIdHeader(String headerValue) {
        this.headers.put(FAMILY_ID_HEADER, headerValue);
    }
    
    public void setFamilyHeader(String headerValue) {
        this.headers.put(FAMILY_HEADER, headerValue);
    }

    public void setUserHeader(String headerValue) {
        this.headers.put(USER_HEADER, headerValue);
    }

    public void setBabyHeader(String headerValue) {
        this.headers.put(BABY_HEADER, headerValue);
    }

    public void setUserAgentHeader(String headerValue) {
        this.headers.put(USER_AGENT_HEADER, headerValue);
    }

    public void setDeviceHeader(String headerValue) {
        this.headers.put(DEVICE_HEADER, headerValue);
    }

    public void setPlatformHeader(String headerValue) {
        this.headers.put(PLATFORM_HEADER, headerValue);
    }

    @Override
    public String toString() {
        // uniformBabyId and deviceParams are not included in this string.
        return "SessionContext [familyId=" + familyId + ", userId=" + userId + ", appActivateDate=" + appActivateDate
                + ", userRoleIds=" + userRoleIds + ", babyId=" + babyId + ", deviceId=" + deviceId + ", deviceType="
                + deviceType + ", deviceChannel=" + deviceChannel + ", deviceSwVer=" + deviceSwVer
                + ", deviceActivateDate=" + deviceActivateDate + ", isGray=" + isGray + ", isVip=" + isVip
                + ", isSuperVip=" + isSuperVip + ", upgradeType=" + upgradeType 
                + ", isApp=" + isApp + ", isDevice=" + isDevice + ", isIos=" + isIos + ", isAndroid=" + isAndroid
                + ", version=" + version + ", platformOriginValue=" + platformOriginValue 
                + ", headers=" + headers + "]";
    }
    
    /**
     * As an inner class, each instance holds a reference to its enclosing SessionContext.
     */
    @SuppressWarnings("hiding")
    class HeaderContainer extends HashMap<String, String> {
        private static final long serialVersionUID = 6858660441125421602L;

        public HeaderContainer(int initialCapacity) {
            super(initialCapacity);
        }

    }
}
