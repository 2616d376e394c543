package com.wiyun.game;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The scores and achievement unlocks kept on this device, shown when the player is offline or not
 * logged in. It opens itself in the SDK's files directory when first used.
 */
public class LocalScoreStore {
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static SQLiteDatabase db;

    public static synchronized void open(File dir) {
        if (db != null) {
            return;
        }
        db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "wy_local_scores.db"), null);
        // No uniqueness on scores: every submit adds a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS scores (_id INTEGER PRIMARY KEY AUTOINCREMENT, lb TEXT,"
                + " user_id TEXT, score INTEGER, time INTEGER)");
        // achievement_id is UNIQUE, so one row per achievement.
        db.execSQL("CREATE TABLE IF NOT EXISTS achievements (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " achievement_id TEXT UNIQUE, user_id TEXT, unlock_time INTEGER)");
    }

    /** Closes the store; cursors already handed out stay readable. */
    public static synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    private static SQLiteDatabase db() {
        open(WiGame.getContext().getFilesDir());
        return db;
    }

    public static synchronized void saveScore(String lb, int score) {
        ContentValues v = new ContentValues();
        v.put("lb", lb);
        // Rows record the current id, but queryScores does not filter by user.
        v.put("user_id", WiGame.getMyId());
        v.put("score", score);
        v.put("time", System.currentTimeMillis());
        db().insert("scores", null, v);
    }

    /**
     * The board's scores in the period ("D" today, "W" this week, "M" this month, else all),
     * best first (lowest first on time boards): [0] _id, [1] lb, [2] user_id, [3] score, [4] time.
     */
    public static synchronized Cursor queryScores(String lb, String period) {
        // Example: "W" at time T gives since = T - 604,800,000 ms; any other period, null
        // included, gives since 0, so every row counts.
        long days = "D".equals(period) ? 1 : "W".equals(period) ? 7 : "M".equals(period) ? 30 : 0;
        long since = days == 0 ? 0 : System.currentTimeMillis() - days * DAY;
        com.wiyun.game.model.payload.Leaderboard board = LeaderboardRegistry.getLeaderboard(lb);
        // A board missing from the cache sorts highest first.
        String order = board != null && board.isTime() ? "score ASC" : "score DESC";
        Cursor c = db().query("scores", new String[] { "_id", "lb", "user_id", "score", "time" }, "lb = ? AND time >= ?",
                new String[] { lb, String.valueOf(since) }, null, null, order);
        // the rows are read now: ScoreList closes the store before it shows them
        c.getCount();
        return c;
    }

    public static synchronized void saveUnlockedAchievement(String achievementId) {
        ContentValues v = new ContentValues();
        v.put("achievement_id", achievementId);
        v.put("user_id", WiGame.getMyId());
        v.put("unlock_time", System.currentTimeMillis());
        // A repeated unlock is ignored, so the first unlock time is kept.
        db().insertWithOnConflict("achievements", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The unlocks: [0] _id, [1] achievement id, [2] user_id, [3] unlock time. */
    public static synchronized Cursor queryUnlockedAchievements() {
        // Oldest unlock first.
        return db().query("achievements", new String[] { "_id", "achievement_id", "user_id", "unlock_time" }, null,
                null, null, null, "_id");
    }
}
