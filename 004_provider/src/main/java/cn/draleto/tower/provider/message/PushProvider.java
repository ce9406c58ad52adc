/*
 * Sends push notifications either to listed user ids by alias or as a broadcast. The shorter
 * overload forwards with a null extra.
 */
package cn.draleto.tower.provider.message;

import java.util.List;

public interface PushProvider {
    String notifyByAlias(String title, String body, List<String> userIds, Integer extra);

    default String notifyByAlias(String title, String body, List<String> userIds) {
        return this.notifyByAlias(title, body, userIds, null);
    }


    String notifyByBoardcast(String title, String body, Long id, String event, Integer inspectType);
}
