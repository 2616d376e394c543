package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A forum topic of a game: its author, its last reply and whether the user follows it.
 */
public class Topic {
    private String id;
    private String title;
    private String category;
    private String authorName;
    private long createdTime;
    private String lastPosterName;
    private long lastPostTime;
    private boolean starred;

    /**
     * Returns null without an "id". A topic without replies has an empty last poster.
     */
    public static Topic parse(JSONObject dict) {
        Topic t = null;
        String id = dict.optString("id");
        if (!TextUtils.isEmpty(id)) {
            t = new Topic();
            t.id = id;
            t.title = dict.optString("title");
            t.category = dict.optString("category");
            // The author's name comes from "username", the key UserEntry also reads.
            t.authorName = dict.optString("username");
            // Missing times read as 0; a topic without replies also has a last post time of 0
            // unless the server sends one.
            t.createdTime = dict.optLong("create_time");
            t.lastPosterName = dict.optString("last_poster");
            t.lastPostTime = dict.optLong("last_post_time");
            // optBoolean is false unless the value is true or the string "true", so an absent key
            // means not followed.
            t.starred = dict.optBoolean("is_focused");
        }
        return t;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * "idea", "praise", "problem" or "question"; anything else is a plain topic.
     */
    public String getCategory() {
        return category;
    }

    public String getAuthorName() {
        return authorName;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getLastPosterName() {
        return lastPosterName;
    }

    public long getLastPostTime() {
        return lastPostTime;
    }

    /**
     * True while the user follows the topic.
     */
    public boolean isStarred() {
        return starred;
    }

    /**
     * Changes only this object; nothing here reaches the server.
     */
    public void setStarred(boolean starred) {
        this.starred = starred;
    }
}
