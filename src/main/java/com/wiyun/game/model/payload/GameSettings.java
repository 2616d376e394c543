/*
 * parse reads a settings object in one pass: two registration flags with their own defaults, an
 * int array of dashboard item codes, and two lists. The lists are made by handing each object
 * element of "achievements" and "leaderboards" to their own parsers. A missing array yields an
 * empty array or empty list rather than null, so the getters of a parsed instance never return
 * null.
 */
package com.wiyun.game.model.payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-game settings together with the achievement and leaderboard lists and the codes of the
 * items the game's dashboard shows.
 */
public class GameSettings {
    private List<UnlockedAchievement> achievements;
    private List<Leaderboard> leaderboards;
    private boolean hintRegister;
    private boolean registerCancelable;
    /**
     * getDashboardItems returns this array itself, so changes made by callers show here.
     */
    private int[] dashboardItems;

    public static GameSettings parse(JSONObject dict) {
        GameSettings ps = new GameSettings();
        // Absent keys give hint_register true and register_cancelable false.
        ps.setHintRegister(dict.optBoolean("hint_register", true));
        ps.setRegisterCancelable(dict.optBoolean("register_cancelable", false));
        JSONArray items = dict.optJSONArray("dashboard_items");
        // A missing or non-array value sizes the array at 0, so the loop below never touches the
        // null items.
        ps.dashboardItems = new int[items == null ? 0 : items.length()];
        for (int i = 0; i < ps.dashboardItems.length; i++) {
            // optInt coerces each entry; for example, [3, "x", 5] becomes {3, 0, 5}.
            ps.dashboardItems[i] = items.optInt(i);
        }
        {
            // The enclosing block scopes len, i and o, so the leaderboard block can reuse the
            // names.
            List<UnlockedAchievement> achievements = new ArrayList<UnlockedAchievement>();
            JSONArray achievementArray = dict.optJSONArray("achievements");
            if (achievementArray != null) {
                int len = achievementArray.length();
                for (int i = 0; i < len; ++i) {
                    // Elements that are not JSON objects are skipped, so a list can end up shorter
                    // than its source array.
                    JSONObject o = achievementArray.optJSONObject(i);
                    if (o != null) {
                        UnlockedAchievement ach = UnlockedAchievement.fromJson(o);
                        achievements.add(ach);
                    }
                }
            }
            ps.setAchievements(achievements);
        }
        {
            List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
            JSONArray leaderboardArray = dict.optJSONArray("leaderboards");
            if (leaderboardArray != null) {
                int len = leaderboardArray.length();
                for (int i = 0; i < len; ++i) {
                    JSONObject o = leaderboardArray.optJSONObject(i);
                    if (o != null) {
                        Leaderboard lb = Leaderboard.parse(o);
                        leaderboards.add(lb);
                    }
                }
            }
            ps.setLeaderboards(leaderboards);
        }
        return ps;
    }
    
    public void setAchievements(List<UnlockedAchievement> achievements) {
        this.achievements = achievements;
    }

    public void setHintRegister(boolean hintRegister) {
        this.hintRegister = hintRegister;
    }
    
    public boolean isHintRegister() {
        return hintRegister;
    }

    public void setLeaderboards(List<Leaderboard> leaderboards) {
        this.leaderboards = leaderboards;
    }
    
    public void setRegisterCancelable(boolean registerCancelable) {
        this.registerCancelable = registerCancelable;
    }
    
    public boolean isRegisterCancelable() {
        return registerCancelable;
    }
    
    public List<UnlockedAchievement> getAchievements() {
        return achievements;
    }
    
    public List<Leaderboard> getLeaderboards() {
        return leaderboards;
    }

    /**
     * Empty when the server sends no "dashboard_items".
     */
    public int[] getDashboardItems() {
        return dashboardItems;
    }
}
