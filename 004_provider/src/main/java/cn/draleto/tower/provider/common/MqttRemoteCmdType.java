/*
 * Each command kind maps to the code string read through code(); codes differ from constant names,
 * so REPORT_LOG yields "getlog" and NOTIFY_UPDATE "update".
 */
package cn.draleto.tower.provider.common;

/**
 * mqtt远程命令--主题层类型
 */
public enum MqttRemoteCmdType {

    //音箱升级
    UPGRADE("upgrade"),

    //音箱日志上传
    REPORT_LOG("getlog"),

    //音箱wifi信号上报
    REPORT_WIFI_SIGNAL("getWifiSignal"),

    //通知音箱更新
    NOTIFY_UPDATE("update"),

    //播放信息上报
    PLAY_INFO("playInfo"),

    //播放控制
    PLAY_CTRL("playCtrl"),

    //音箱绘本等资源使用失败上报
    SYS_NOTIFY("sysNotify"),

    //远程shell命令
    SHELL("shell");

    private String code;

    public String code() {
        return code;
    }

    MqttRemoteCmdType(String code) {
        this.code = code;
    }
}
