package com.wiyun.game;

import com.wiyun.game.model.payload.UnlockedAchievement;

import java.util.List;

/**
 * The game's dashboard items: 1 leaderboard, 2 achievement, 3 challenge, 4 discussion,
 * 5 who-is-playing, 6 fan club; and the game's achievements as last known.
 */
public class DashboardMenu {
    /**
     * Shared by all screens; null until assigned.
     */
    public static List<UnlockedAchievement> cachedAchievements;

    /** The items shown until the server gives the game's own (GameSettings.getDashboardItems). */
    public static int[] getDefaultItems() {
        // A new array on each call, so a caller may change it freely.
        return new int[] { 1, 2, 3, 4, 5, 6 };
    }
}
