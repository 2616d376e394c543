package com.wiyun.game.model.payload;

import org.json.JSONObject;

/**
 * A post in a topic's thread: the topic itself (which has a title) or one of its replies.
 */
public class Reply extends UserEntry {
    private String title;
    private String content;
    private long time;

    /**
     * Returns null without a "user_id"; a reply has an empty title.
     */
    public static Reply parse(JSONObject dict) {
        // The object is made first because readUser fills its inherited fields; on failure it is
        // dropped.
        Reply r = new Reply();
        if (r.readUser(dict)) {
            r.title = dict.optString("title");
            r.content = dict.optString("content");
            // A missing "create_time" reads as 0.
            r.time = dict.optLong("create_time");
        } else {
            r = null;
        }
        return r;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
