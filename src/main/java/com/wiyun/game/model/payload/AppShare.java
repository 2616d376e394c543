/*
 * Turns one JSON object about an app a user shared into an AppShare, or null when its id, app id
 * or user id is empty or absent. Every key is read with the opt accessors, so missing optional
 * keys give empty strings, 0 or false instead of exceptions. The setters fill the fields, and the
 * getters expose them, several under sender-oriented names.
 */
package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

public class AppShare {
    private String id;
    private String appId;
    private String appName;
    private String userId;
    private String username;
    private String avatarUrl;
    private String message;
    private String appIcon;
    private boolean female;
    private long sentTime;
    
    public static AppShare parse(JSONObject dict) {
        AppShare as = new AppShare();
        String id = dict.optString("id");
        String appId = dict.optString("app_id");
        String userId = dict.optString("user_id");
        // All three ids are required; when any is empty, the instance made above is discarded and
        // null is returned.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)) {
            as = null;
        } else {
            as.setId(id);
            as.setAppId(appId);
            as.setUserId(userId);
            as.setAppName(dict.optString("app_name"));
            as.setAppIcon(dict.optString("app_icon"));
            as.setUsername(dict.optString("username"));
            as.setAvatarUrl(dict.optString("avatar"));
            as.setMessage(dict.optString("message"));
            // sent_time becomes 0 when absent or not a number.
            as.setSentTime(dict.optLong("sent_time"));
            // Only a gender of "F" or "f" sets the flag; an absent key reads as an empty string
            // and gives false.
            as.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
        }
        return as;
    }
    
    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setFemale(boolean female) {
        this.female = female;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppIconUrl() {
        return appIcon;
    }

    /**
     * Comes from the "username" key of the shared object.
     */
    public String getSenderName() {
        return username;
    }

    public String getSenderAvatarUrl() {
        return avatarUrl;
    }

    /**
     * The sender's female flag, which picks the default avatar.
     */
    public boolean isSenderFemale() {
        return female;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns sentTime, which is 0 when the JSON had no usable sent_time.
     */
    public long getTime() {
        return sentTime;
    }
}
