package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The server's answer to a login: the user the session now belongs to. The screens only check
 * that it parsed.
 */
public class StatusDetail {
    private String userId;
    private String sessionKey;

    /**
     * Returns null without a "user_id", which the parser reports as a failed login.
     */
    public static StatusDetail parse(JSONObject dict) {
        StatusDetail sd = null;
        String uid = dict.optString("user_id");
        if (!TextUtils.isEmpty(uid)) {
            sd = new StatusDetail();
            sd.userId = uid;
            // The session key is kept even when empty; only the user id decides whether parsing
            // succeeded.
            sd.sessionKey = dict.optString("session_key");
        }
        return sd;
    }
}
