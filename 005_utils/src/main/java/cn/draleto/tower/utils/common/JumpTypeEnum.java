/*
 * Lists the jump types the converter recognises, each with a code and a Chinese description. Each
 * constant name is its code upper-cased, so convertUrl can find a constant by upper-casing the
 * incoming tag; code() and desc() only return the stored strings.
 */
package cn.draleto.tower.utils.common;

public enum JumpTypeEnum {
    CREATEBABYHOME("CreateBabyHome", "创建宝宝（Native）"),
    SEARCHCONTENTHOME("SearchContentHome", "全局搜索页（Native）"),
    RECHARGEHOME("RechargeHome", "牛币充值"),
    COUPONHOME("CouponHome", "我的优惠券"),

    MALLHOME("MallHome", "牛币商城"),
    VIPHOME("VIPHome", "会员"),
    GROUPHOME("GroupHome", "打卡主页"),
    MINECLOUDSTORAGEHOME("MineCloudStorageHome", "我的云盘（Native）"),
    APPACTIVEH5HOME("AppActiveH5Home", "网页内容"),
    EVERYDAYALBUMDETAIL("EveryDayAlbumDetail", "每日必听"),
    SUBJECTMAIN("SubjectMain", "成长地图--英语（RN）"),
    SUBJECTPICTUREBOOK("SubjectPictureBook", "成长地图--绘本（RN）"),
    LATESTCREATEDALBUM("LatestCreatedAlbum", "最新专辑"),
    // 计划管理
    EDIFYADDLISTCOURSE("EdifyAddListCourse", "课程计划"),
    EDIFYADDLISTALBUM("EdifyAddListAlbum", "专辑计划"),

    // 课程详情 - 按课程跳转
    COURSEDETAIL("CourseDetail", "课程详情（指定课程）"),
    COMMODITYPAY("CommodityPay", "支付界面"),
    COMMODITYGROUP("CommodityGroup", "课程支付界面"),
    COMMODITYPAYALBUM("CommodityPayAlbum", "专辑支付界面"),
    COMMODITYPAYALBUMCOMBINE("CommodityPayAlbumCombine", "合集支付界面"),
    COMMODITYPAYSERVICE("CommodityPayService", "服务包支付界面"),


    // 扫一扫
    QRCODESCANHOME("QrcodeScanHome", "扫一扫（Native）"),

    OPENWECHATMINIPROGRAM("OpenWechatMiniProgram", "打开微信小程序（Native）"),

    /**
     * The converter keeps this fallback when a tag matches no constant; the tag "default" also
     * reaches it.
     */
    DEFAULT("default", "预留处理没有定义的跳转");

    private String code;
    private String desc;

    public String code() {
        return code;
    }

    public String desc() {
        return desc;
    }

    JumpTypeEnum(String code, String desc) {
        this.desc = desc;
        this.code = code;
    }

}
