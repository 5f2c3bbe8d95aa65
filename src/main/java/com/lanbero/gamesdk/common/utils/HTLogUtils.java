/*
 * Sends analytics events to the page as a successful htlog reply through the given response, with
 * the event name and its string arguments in extra. Each public method fixes one event name and
 * its arguments. A null response sends nothing.
 */
package com.lanbero.gamesdk.common.utils;

import com.lanbero.gamesdk.common.action.ActionResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events, sent to the page as the action "htlog" with the event's name and arguments.
 */
public class HTLogUtils {

    private static void htlog(ActionResponse response, String event, String... args) {
        if (response == null) {
            return;
        }
        Map<String, Object> extra = new HashMap<>();
        extra.put("event", event);
        // Gson writes the varargs array as a JSON array: htlogLoginFail("wechat", "cancel", r)
        // gives args ["wechat","cancel"], and htlogOpenShareClick gives [].
        extra.put("args", args);
        response.replyActionSuccess("htlog", 0, extra);
    }

    public static void htlogShareCloseClick(String type, ActionResponse response) {
        htlog(response, "share_close_click", type);
    }

    public static void htlogWechatShareClick(String type, ActionResponse response) {
        htlog(response, "share_wechat_click", type);
    }

    public static void htlogQqShareClick(String type, ActionResponse response) {
        htlog(response, "share_qq_click", type);
    }

    public static void htlogOpenShareClick(ActionResponse response) {
        htlog(response, "share_open");
    }

    public static void htlogLoginFail(String channel, String result, ActionResponse response) {
        htlog(response, "login_fail", channel, result);
    }
}
