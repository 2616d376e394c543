package com.wiyun.game;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wiyun.game.model.Item;
import com.wiyun.game.model.payload.StoreItem;

import java.io.File;
import java.util.List;

/**
 * The local store of this device: the items in the player's bag and the best score submitted on
 * each leaderboard. It opens itself in the SDK's files directory when first used.
 */
public class ItemStore {
    /**
     * The bag's columns, in the order MyBagDialog reads them by index: [3] name, [4] description,
     * [6] count, [10] alias, [11] "iu" (icon address); "iid" is the item's id.
     */
    private static final String[] BAG_COLUMNS = {
            "_id", "iid", "type", "name", "description", "coins", "count", "honor", "dlc_id", "properties", "alias",
            "iu"
    };

    /**
     * One connection shared by all callers; every public method is synchronized on the class, so
     * only one uses it at a time.
     */
    private static SQLiteDatabase db;

    public static synchronized void open(File dir) {
        // Later calls are no-ops, even with another directory, until close() clears the
        // connection.
        if (db != null) {
            return;
        }
        db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "wy_item_store.db"), null);
        // iid is UNIQUE: one row per item, which put updates in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS items (_id INTEGER PRIMARY KEY AUTOINCREMENT, iid TEXT UNIQUE,"
                + " type INTEGER, name TEXT, description TEXT, coins INTEGER, count INTEGER, honor INTEGER,"
                + " dlc_id TEXT, properties TEXT, alias TEXT, iu TEXT)");
        // lb is the key: one stored score per leaderboard.
        db.execSQL("CREATE TABLE IF NOT EXISTS high_scores (lb TEXT PRIMARY KEY, score INTEGER)");
    }

    public static synchronized void close() {
        if (db != null) {
            db.close();
            // Nulled so that the next call through db() opens the store again.
            db = null;
        }
    }

    private static SQLiteDatabase db() {
        // Before any open, or after close(), this opens the store in the app's files directory.
        open(WiGame.getContext().getFilesDir());
        return db;
    }

    /** Adds bought items to the bag: a consumable's count grows by the count bought. */
    public static synchronized void saveItems(List<StoreItem> items) {
        for (StoreItem item : items) {
            Item old = find("iid", item.getId());
            // Example: buying 3 of a consumable already held twice stores 5; a non-consumable is
            // always stored as 1.
            int count = item.isConsumable() ? item.getCount() + (old == null ? 0 : old.getCount()) : 1;
            put(item, count);
        }
    }

    /** Makes the bag hold exactly the items the server lists, with their counts. */
    public static synchronized void replaceItems(List<StoreItem> items) {
        // Clears every row first, so items missing from the server's list leave the bag.
        db().delete("items", null, null);
        for (StoreItem item : items) {
            put(item, item.getCount());
        }
    }

    private static void put(StoreItem item, int count) {
        ContentValues v = new ContentValues();
        v.put("iid", item.getId());
        // 0 marks a consumable; queryBagCursor without non-consumables keeps only type 0.
        v.put("type", item.isConsumable() ? 0 : 1);
        v.put("name", item.getName());
        v.put("description", item.getDescription());
        v.put("coins", item.getCoins());
        v.put("count", count);
        v.put("honor", item.getHonor());
        v.put("dlc_id", item.getAttachmentId());
        v.put("properties", item.getPropertiesJson());
        v.put("alias", item.getAlias());
        v.put("iu", item.getIconUrl());
        // Update first, insert only when no row matched, so an item keeps its _id and its place in
        // the bag's _id order.
        if (db().update("items", v, "iid = ?", new String[] { item.getId() }) == 0) {
            db().insert("items", null, v);
        }
    }

    /** The bag's item with that alias, or null. */
    public static synchronized Item findByAlias(String alias) {
        return find("alias", alias);
    }

    private static Item find(String column, String value) {
        // The column name goes into the SQL text; the callers here pass only "iid" and "alias".
        Cursor c = db().query("items", BAG_COLUMNS, column + " = ?", new String[] { value }, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            StoreItem item = new StoreItem();
            item.setId(c.getString(1));
            item.setType(c.getInt(2));
            item.setName(c.getString(3));
            item.setDescription(c.getString(4));
            item.setCoins(c.getInt(5));
            item.setCount(c.getInt(6));
            item.setHonor(c.getInt(7));
            item.setDlcId(c.getString(8));
            // Properties are parsed only when some are stored.
            if (c.getString(9) != null) {
                item.loadProperties(c.getString(9));
            }
            item.setAlias(c.getString(10));
            item.setIconUrl(c.getString(11));
            return item;
        } finally {
            c.close();
        }
    }

    /** The item's properties as the server sent them (JSON), or null. */
    public static synchronized String getProperties(String alias) {
        Cursor c = db().query("items", new String[] { "properties" }, "alias = ?", new String[] { alias }, null,
                null, null);
        try {
            // Null both when no item has that alias and when its properties are empty.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The items owned (count above 0); only the consumable ones unless non-consumables are asked for. */
    public static synchronized Cursor queryBagCursor(boolean includeNonConsumable) {
        Cursor c = db().query("items", BAG_COLUMNS, includeNonConsumable ? "count > 0" : "count > 0 AND type = 0",
                null, null, null, "_id");
        c.getCount(); // reads the rows now: another screen may close the shared store
        return c;
    }

    /** The best score submitted from this device on the leaderboard; 0 if none. */
    public static synchronized int getHighScore(String lb) {
        Cursor c = db().query("high_scores", new String[] { "score" }, "lb = ?", new String[] { lb }, null, null,
                null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public static synchronized void saveHighScore(String lb, int score) {
        ContentValues v = new ContentValues();
        v.put("lb", lb);
        v.put("score", score);
        // Overwrites without comparing: the caller decides whether the score beats the stored one.
        db().insertWithOnConflict("high_scores", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
