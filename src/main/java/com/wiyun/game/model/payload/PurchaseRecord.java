package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The server's record of one item purchase: which item, how many and what was paid.
 */
public class PurchaseRecord {
    private String id;
    private String itemId;
    private int count;
    private int coins;
    private int honor;
    private long createTime;

    /**
     * Returns null without an "id", which the parser reports as a failed purchase.
     */
    public static PurchaseRecord parse(JSONObject dict) {
        PurchaseRecord pr = null;
        String id = dict.optString("id");
        // An absent "id" reads as "", so a missing and an empty id both give null.
        if (!TextUtils.isEmpty(id)) {
            pr = new PurchaseRecord();
            pr.id = id;
            pr.itemId = dict.optString("item_id");
            // Missing numeric keys read as 0, so a record can hold a count, coins or honor of 0.
            pr.count = dict.optInt("count");
            pr.coins = dict.optInt("coins");
            pr.honor = dict.optInt("honor");
            pr.createTime = dict.optLong("create_time");
        }
        return pr;
    }
}
