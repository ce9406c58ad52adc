/*
 * Tests JumpConvertHelper.convertUrl, which turns a tagged jump JSON into a JSON object holding
 * code and params. The helpers parse that output back into maps, so the assertions compare
 * structures rather than text. Known tags each have their own branch, while unknown tags keep
 * their tag as the code.
 */
package cn.draleto.tower.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.common.JumpConvertHelper;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Test;

public class JumpConvertHelperTest {

    private static Map<String, Object> convert(String jump) {
        return JsonHelper.readMapValue(JumpConvertHelper.convertUrl(jump));
    }

    private static Object params(Map<String, Object> converted) {
        return converted.get("params");
    }

    @Test
    public void tagsWithTheirOwnBranches() {
        // A tag with no link gets a default linkUrl and keeps the tag as its code.
        assertEquals(ImmutableMap.of("code", "VIPHome", "params", ImmutableMap.of("linkUrl", "https://cloud.appvendor.example/fh5/vip")),
                convert("{\"tag\":\"VIPHome\"}"));
        // With a link given, vipType and duration are appended after the existing query with &,
        // and typeId reappears as uid.
        assertEquals(ImmutableMap.of("linkUrl", "http://v/vip?a=1&vipType=1&duration=12", "uid", 5),
                params(convert("{\"tag\":\"VIPHome\",\"link\":\"http://v/vip?a=1\",\"vipType\":1,\"duration\":12,\"typeId\":5}")));
        // The false flag selects a different default host for the link.
        assertEquals("http://cloud-demo.appvendor.example/fh5/vip?vipType=2&duration=1",
                ((Map<?, ?>) params(JsonHelper.readMapValue(JumpConvertHelper.convertUrl("{\"tag\":\"VIPHome\",\"vipType\":2,\"duration\":1}", false)))).get("linkUrl"));
        // traceId is appended as a query parameter, and the text true becomes a boolean isAlert.
        assertEquals(ImmutableMap.of("linkUrl", "http://h5/p?traceId=11", "isAlert", true),
                params(convert("{\"tag\":\"AppActiveH5Home\",\"link\":\"http://h5/p\",\"traceId\":11,\"isAlert\":\"true\"}")));
        // link and title move into routeaPath and routeName.
        assertEquals(ImmutableMap.of("routeaPath", "pages/x", "routeName", "mini"),
                params(convert("{\"tag\":\"OpenWechatMiniProgram\",\"link\":\"pages/x\",\"title\":\"mini\"}")));
        // The string typeId 7 becomes the number 7 under uid, with type album and code
        // CommodityPay.
        assertEquals(ImmutableMap.of("code", "CommodityPay", "params", ImmutableMap.of("type", "album", "uid", 7)),
                convert("{\"tag\":\"CommodityPayAlbum\",\"typeId\":\"7\"}"));
        // A typeId of 0 is not passed on as uid.
        assertEquals(ImmutableMap.of("code", "EdifyAddList", "params", ImmutableMap.of("edifyType", "EDIFY_ADDLIST_COURSE")),
                convert("{\"tag\":\"EdifyAddListCourse\",\"typeId\":0}"));
    }

    @Test
    public void unknownTagsParamsAndBadInput() {
        // A non-numeric typeId is dropped, while title is kept.
        assertEquals(ImmutableMap.of("code", "message", "params", ImmutableMap.of("title", "t")),
                convert("{\"tag\":\"message\",\"title\":\"t\",\"typeId\":\"x\"}"));
        // An unknown tag copies its params object through unchanged.
        assertEquals(ImmutableMap.of("aa", 1, "title", "11"),
                params(convert("{\"tag\":\"OtherTag\",\"params\":{\"title\":\"11\",\"aa\":1}}")));
        // Blank input yields an empty string, but a blank tag throws RuntimeException with a fixed
        // message.
        assertEquals("", JumpConvertHelper.convertUrl(" "));
        try {
            JumpConvertHelper.convertUrl("{\"tag\":\" \"}");
            fail("a blank tag");
        } catch (RuntimeException e) {
            assertEquals("no find this jump code", e.getMessage());
        }
    }
}
