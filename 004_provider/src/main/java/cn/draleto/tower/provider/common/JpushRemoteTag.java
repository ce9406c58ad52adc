/*
 * Each push tag pairs a code with a Chinese title, read through code() and title() rather than
 * getter-style accessors.
 */
package cn.draleto.tower.provider.common;

/**
 * 极光推送标签
 */
public enum JpushRemoteTag {

    //专辑
    ALBUM("album", "专辑"),

    //音频
    TRACK("track", "音频"),

    //主播
    ANNOUNCER("announcer", "主播"),

    //听单
    SHEET("sheet", "听单"),

    //熏陶
    EDIFY("edify", "熏陶"),

    //升级
    UPGRADE("upgrade", "升级"),

    //录音
    RECORD("record", "录音"),

    //课表
    CALENDAR("calendar", "课表"),

    //客服
    CUSTOMER("customer", "客服"),

    //有赞商城
    YOUZAN("youzan", "有赞商城"),

    //家庭
    FAMILY("family", "家庭"),

    //聊天
    CHAT("chat", "聊天"),

    //通知
    MESSAGE("message", "通知"),

    //推介
    LINK("link", "推介"),

    //勋章
	RN_MEDALMAIN("RN_MedalMain", "勋章"),

    //签到
	RN_MISSIONSCOREHOME("RN_MissionScoreHome", "签到"),

	//社区
	SOCIAL("social", "通知"),

	//话题
	TOPIC("topic", "话题"),

	//电量
	BATTERY("battery", "设备电量"),
	
    /**
     * This lone semicolon ends the constant list after the trailing comma on BATTERY; it must stay
     * before the fields.
     */
    ;
    private String code;

    private String title;

    public String code() {
        return code;
    }

    public String title() {
        return title;
    }

    private JpushRemoteTag(String code, String title) {
        this.code = code;
        this.title = title;
    }

}
