package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A friend invitation waiting for the current user's answer.
 */
public class PendingInvite extends UserEntry {
    private String id;
    private String message;
    private long time;

    /**
     * Returns null unless "id" and "user_id" are both non-empty.
     */
    public static PendingInvite parse(JSONObject dict) {
        PendingInvite pi = new PendingInvite();
        // The id is read before the check because both it and the user id must be present; when
        // either is missing the object is discarded.
        pi.id = dict.optString("id");
        if (pi.readUser(dict) && !TextUtils.isEmpty(pi.id)) {
            pi.message = dict.optString("message");
            // The key is "sent_time"; 0 when missing.
            pi.time = dict.optLong("sent_time");
        } else {
            pi = null;
        }
        return pi;
    }

    /**
     * The invitation's id, which accepting or declining it names.
     */
    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }
}
