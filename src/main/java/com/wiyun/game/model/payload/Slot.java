package com.wiyun.game.model.payload;

import android.text.TextUtils;

import com.wiyun.game.model.SavedGame;

import org.json.JSONObject;

/**
 * A saved game slot on the server: its screenshot ("image") and saved data ("blob") are URLs.
 */
public class Slot extends SavedGame {

    /**
     * Returns null without an "id"; a missing "time" gives 0.
     */
    public static Slot parse(JSONObject dict) {
        Slot slot = null;
        String id = dict.optString("id");
        if (!TextUtils.isEmpty(id)) {
            slot = new Slot();
            // These fields are SavedGame's; only the keys read here are filled.
            slot.id = id;
            slot.name = dict.optString("name");
            slot.desc = dict.optString("description");
            slot.time = dict.optLong("time");
            // The URLs are kept as given; an absent key leaves "".
            slot.imageUrl = dict.optString("image");
            slot.blobUrl = dict.optString("blob");
        }
        return slot;
    }
}
