/*
 * Builds a challenge definition from JSON objects of several shapes. Each static parser reads its
 * own key names, returns null when its required identifier is empty, and leaves the fields it does
 * not read null or 0. Two of the parsers only delegate to others, so several call sites share one
 * key mapping. Getters and setters then give plain access to the fields.
 */
package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

public class ChallengeDefinition {
    private String id;
    private String name;
    private int minBid;
    private int maxBid;
    private String iconUrl;
    private String appId;
    /**
     * Raw challenge_type code; this class does not interpret its values.
     */
    private int type;
    private String desc;
    
    /**
     * Reads the prefixed keys definition_id, definition_name and definition_icon; both
     * definition_id and app_id must be non-empty, and description, bids and type stay unset.
     */
    public static ChallengeDefinition parseDefinition(JSONObject dict) {
        ChallengeDefinition cd = new ChallengeDefinition();
        String id = dict.optString("definition_id");
        String appId = dict.optString("app_id");
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(appId)) {
            cd = null;
        } else {
            cd.setId(id);
            cd.setAppId(appId);
            cd.setName(dict.optString("definition_name"));
            cd.setIconUrl(dict.optString("definition_icon"));
        }
        return cd;
    }

    /**
     * Needs only a non-empty "id" and reads the unprefixed name and icon keys; app id stays null.
     */
    public static ChallengeDefinition parseById(JSONObject dict) {
        ChallengeDefinition cd = new ChallengeDefinition();
        String id = dict.optString("id");
        if (TextUtils.isEmpty(id)) {
            cd = null;
        } else {
            cd.setId(id);
            cd.setName(dict.optString("name"));
            cd.setIconUrl(dict.optString("icon"));
        }
        return cd;
    }
    
    /**
     * Sets app id, name and icon; the id stays null. Returns null when app_id is empty.
     */
    public static ChallengeDefinition parseByAppId(JSONObject dict) {
        ChallengeDefinition cd = new ChallengeDefinition();
        String appId = dict.optString("app_id");
        if (TextUtils.isEmpty(appId)) {
            cd = null;
        } else {
            cd.setAppId(appId);
            cd.setName(dict.optString("name"));
            cd.setIconUrl(dict.optString("icon"));
        }
        return cd;
    }
    
    /**
     * Alias of parseByAppId.
     */
    public static ChallengeDefinition parseFromApp(JSONObject dict) {
        return parseByAppId(dict);
    }
    
    /**
     * Identical to parseDefinition, so a bundle and a request accept the same keys.
     */
    public static ChallengeDefinition parseDefault(JSONObject dict) {
        return parseDefinition(dict);
    }
    
    /**
     * Extends parseById with description, min_point and max_point as the bid range, and
     * challenge_type. Absent numbers become 0, so a missing range reads as 0 to 0, and app id
     * stays null.
     */
    public static ChallengeDefinition parseDetail(JSONObject dict) {
        ChallengeDefinition cd = new ChallengeDefinition();
        String id = dict.optString("id");
        if (TextUtils.isEmpty(id)) {
            cd = null;
        } else {
            cd.setId(id);
            cd.setName(dict.optString("name"));
            cd.setIconUrl(dict.optString("icon"));
            cd.setDesc(dict.optString("description"));
            cd.setMinBid(dict.optInt("min_point"));
            cd.setMaxBid(dict.optInt("max_point"));
            cd.setType(dict.optInt("challenge_type"));
        }
        return cd;
    }

    public String getId() {
        return id;
    }
    
    public void setType(int type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMinBid() {
        return minBid;
    }

    public void setMinBid(int minBid) {
        this.minBid = minBid;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getMaxBid() {
        return maxBid;
    }

    public void setMaxBid(int maxBid) {
        this.maxBid = maxBid;
    }
    
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAppId() {
        return appId;
    }
}
