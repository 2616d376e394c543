package com.wiyun.game.model.payload;

import org.json.JSONObject;

/**
 * A message thread with another user: the user, the last message and how many are unread.
 */
public class ThreadItem extends UserEntry {
    private String lastMessage;
    private long time;
    private int unreadCount;

    /**
     * Returns null without a "user_id". The last message is read like a message: "body" and
     * "sent_time".
     */
    public static ThreadItem parse(JSONObject dict) {
        // The object is made first because readUser fills its inherited fields; on failure it is
        // dropped.
        ThreadItem t = new ThreadItem();
        if (t.readUser(dict)) {
            t.lastMessage = dict.optString("body");
            t.time = dict.optLong("sent_time");
            // A missing "unread_count" reads as 0, that is nothing unread.
            t.unreadCount = dict.optInt("unread_count");
        } else {
            t = null;
        }
        return t;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public long getTime() {
        return time;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Changes only this object; nothing here reaches the server.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
