package com.wiyun.game;

import com.wiyun.game.model.Item;

/**
 * Looks up an item of the player's bag by its alias, the name the game knows it by.
 */
public class AliasUtil {
    /** The item's name, or null when the bag has no item with that alias. */
    public static String getName(String alias) {
        Item item = ItemStore.findByAlias(alias);
        return item == null ? null : item.getName();
    }

    public static boolean exists(String alias) {
        // Uses the same lookup as getName, and is true only when an item has this alias.
        return ItemStore.findByAlias(alias) != null;
    }

    /** The item's properties as JSON; "{}" when it has none. */
    public static String getProperties(String alias) {
        String json = ItemStore.getProperties(alias);
        // A missing item and an item without properties both give "{}", so callers get a JSON
        // object text rather than null.
        return json == null ? "{}" : json;
    }
}
