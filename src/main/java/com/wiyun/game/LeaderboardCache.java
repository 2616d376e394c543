package com.wiyun.game;

import com.wiyun.game.model.payload.Leaderboard;

import java.util.List;

/** The game's leaderboards as last known (GameSettings.getLeaderboards). */
public class LeaderboardCache {
    /**
     * Null until assigned; getLeaderboard then finds nothing.
     */
    public static List<Leaderboard> leaderboards;

    /** The leaderboard with that id, or null. */
    public static Leaderboard getLeaderboard(String id) {
        if (leaderboards != null) {
            for (Leaderboard lb : leaderboards) {
                // The first leaderboard with that id wins.
                if (lb.getId().equals(id)) {
                    return lb;
                }
            }
        }
        return null;
    }
}
