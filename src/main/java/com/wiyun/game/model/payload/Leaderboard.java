package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A leaderboard of a game. A time board holds scores in milliseconds; a unique board keeps only
 * a player's best score.
 */
public class Leaderboard {
    private String id;
    private String name;
    private String description;
    private boolean time;
    private boolean unique;

    /**
     * Returns null without an "id"; the flags default to false.
     */
    public static Leaderboard parse(JSONObject dict) {
        Leaderboard lb = null;
        String id = dict.optString("id");
        if (!TextUtils.isEmpty(id)) {
            lb = new Leaderboard();
            lb.id = id;
            lb.name = dict.optString("name");
            lb.description = dict.optString("description");
            // Both flags read as false when their keys are missing.
            lb.time = dict.optBoolean("is_time");
            lb.unique = dict.optBoolean("is_unique");
        }
        return lb;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * When true, scores are milliseconds: 83500 is 1 minute 23.5 seconds.
     */
    public boolean isTime() {
        return time;
    }

    /**
     * When true, a player holds one score on the board, their best.
     */
    public boolean isUnique() {
        return unique;
    }
}
