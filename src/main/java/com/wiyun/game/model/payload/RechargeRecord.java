/*
 * Parses one recharge entry from JSON and returns null when its id is empty; the raw status int is
 * exposed only through two checks against the constants below.
 */
package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

public class RechargeRecord {
    /** "status" of a recharge the money arrived for; any status but this and FAILED is pending. */
    private static final int FULFILLED = 1;
    private static final int FAILED = 2;

    private String id;
    private int status;
    private String detail;
    private String name;
    private float amount;
    private long createTime;
    /**
     * Parsed from "comment" but has no getter in this class.
     */
    private String comment;
    
    public static RechargeRecord parse(JSONObject dict) {
        RechargeRecord rr = null;
        String id = dict.optString("id");
        if (TextUtils.isEmpty(id)) {
            rr = null;
        } else {
            rr = new RechargeRecord();
            rr.setId(id);
            rr.setStatus(dict.optInt("status"));
            rr.setDetail(dict.optString("detail"));
            rr.setName(dict.optString("name"));
            // optDouble gives NaN when "amount" is absent or not numeric, and the float cast keeps
            // it NaN; 12.5 becomes 12.5f.
            rr.setAmount((float)dict.optDouble("amount"));
            // create_time becomes 0 when absent.
            rr.setCreateTime(dict.optLong("create_time"));
            rr.setComment(dict.optString("comment"));
        }
        return rr;
    }
    
    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The title is the "name" key.
     */
    public String getTitle() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public long getTime() {
        return createTime;
    }

    public float getAmount() {
        return amount;
    }

    /**
     * Example: status 1 is fulfilled, 2 is failed, and 0 or 3 is neither of the two.
     */
    public boolean isFulfilled() {
        return status == FULFILLED;
    }

    public boolean isFailed() {
        return status == FAILED;
    }
}
