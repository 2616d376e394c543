package com.wiyun.game.model.payload;

import org.json.JSONObject;

/**
 * One score on a leaderboard with the player who made it. The rank is not in the JSON: the
 * lists set it from the position.
 */
public class ScoreEntry extends UserEntry {
    private double latitude;
    private double longitude;
    private long time;
    private int value;
    private int status;
    private int badgeType;
    private int badgeLevel;
    private int rank;

    /**
     * Returns null without a "user_id". Missing coordinates give 0, which hasLocation reads as
     * no location.
     */
    public static ScoreEntry parse(JSONObject dict) {
        ScoreEntry se = new ScoreEntry();
        if (se.readUser(dict)) {
            // The default of 0 makes absent coordinates match the "no location" test of
            // hasLocation.
            se.latitude = dict.optDouble("lat", 0);
            se.longitude = dict.optDouble("lon", 0);
            se.time = dict.optLong("time");
            // The JSON key is "score"; a missing score reads as 0.
            se.value = dict.optInt("score");
            se.status = dict.optInt("status");
            se.badgeType = dict.optInt("badge_type");
            se.badgeLevel = dict.optInt("badge_level");
        } else {
            se = null;
        }
        return se;
    }

    /**
     * A point at exactly latitude 0 and longitude 0 also counts as no location.
     */
    public boolean hasLocation() {
        return latitude != 0 || longitude != 0;
    }

    /**
     * The rank stays 0 until a list sets it.
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    public int getValue() {
        return value;
    }

    /**
     * 1 while the player is online.
     */
    public int getStatus() {
        return status;
    }

    public int getBadgeType() {
        return badgeType;
    }

    public int getBadgeLevel() {
        return badgeLevel;
    }
}
