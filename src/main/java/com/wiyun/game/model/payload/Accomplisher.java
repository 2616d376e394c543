package com.wiyun.game.model.payload;

import org.json.JSONObject;

/**
 * A user who unlocked an achievement, with the time and the points it gave.
 */
public class Accomplisher extends UserEntry {
    private int status;
    private int points;
    private long achievedTime;

    /**
     * Returns null without a "user_id".
     */
    public static Accomplisher parse(JSONObject dict) {
        Accomplisher a = new Accomplisher();
        // readUser fills the inherited user fields and fails without a user_id; the whole entry is
        // then dropped.
        if (a.readUser(dict)) {
            a.status = dict.optInt("status");
            // The key is the singular "point".
            a.points = dict.optInt("point");
            a.achievedTime = dict.optLong("complete_time");
        } else {
            a = null;
        }
        return a;
    }

    /**
     * 1 while the user is online.
     */
    public int getStatus() {
        return status;
    }

    public int getPoints() {
        return points;
    }

    public long getAchievedTime() {
        return achievedTime;
    }
}
