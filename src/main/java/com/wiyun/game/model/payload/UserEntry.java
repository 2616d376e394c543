package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Base of the list entries that come from one user (scores, replies, invitations, message
 * threads, accomplishers): the user's id, name, avatar and female flag, read from the same keys.
 */
public class UserEntry {
    protected String userId;
    protected String username;
    protected String avatarUrl;
    protected boolean female;

    /**
     * Reads "user_id", "username", "avatar" and "gender", where only "F", in any case, is female.
     * Returns false when "user_id" is missing or empty, so the entry is to be dropped.
     */
    protected boolean readUser(JSONObject dict) {
        // All four fields are set even when the id turns out empty, so the return value, not the
        // fields, tells success.
        userId = dict.optString("user_id");
        username = dict.optString("username");
        avatarUrl = dict.optString("avatar");
        // Calling equalsIgnoreCase on the literal needs no null check; an absent gender reads as
        // not female.
        female = "F".equalsIgnoreCase(dict.optString("gender"));
        return !TextUtils.isEmpty(userId);
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isFemale() {
        return female;
    }
}
