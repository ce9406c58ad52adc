/*
 * Each constant pairs a storage code, used as the bucket name by AliyunCdnProvider, with a Chinese
 * display name.
 */
package cn.draleto.tower.provider.cdn;

public enum ResourceTypeEnum {

    TRACKS("tracks", "音频"),
    IMGS("imgs", "图片"),
    LYRICS("lyrics", "歌词"),
    VERSION("version", "版本"),
    ASSETS("assets", "ASSETS"),
    /**
     * Codes need not match constant names: ASSETS_BACKEND maps to "assetsBackend" and VOICE to
     * "voices".
     */
    ASSETS_BACKEND("assetsBackend", "ASSETS备用"),
    VIDEO("video", "视频"),
    VOICE("voices", "语音聊天"),
    LOGS("logs", "日志"),
    BOOKS("books", "绘本"),
    TRACKTIME("tracktime", "TRACKTIME"),
    DEBUGLOG("debuglog", "调试日志"),
    ALIIMG("benew-imgs", "阿里图片");

    private String code;
    private String typeName;

    private ResourceTypeEnum(String code, String typeName){
        this.code = code;
        this.typeName = typeName;
    }

    public String getCode() {
        return code;
    }

    public String getTypeName() {
        return typeName;
    }

}
