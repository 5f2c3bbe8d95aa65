package com.lanbero.gamesdk.common.action;

import java.util.Map;

/**
 * One message between the page and the SDK, or between two native modules.
 */
public class Action {
    public String action;
    public int tag;
    public Map<String, Object> extra;
    public ActionMeta meta;
    // 创建时间(毫秒)
    public long timestamp;

    // Gson creates the page's actions through this constructor, so they get a timestamp too.
    private Action() {
        this(null, 0, null);
    }

    public Action(String action, int tag, Map<String, Object> extra) {
        this.action = action;
        this.tag = tag;
        this.extra = extra;
        this.timestamp = System.currentTimeMillis();
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public static class ActionMeta {
        public int errCode;
        public String errMsg;

        public ActionMeta(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }
    }
}
