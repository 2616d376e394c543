/*
 * Serializable holder for a small and a big image URL plus a name. parse reads the "small", "big"
 * and "name" keys and returns null unless both URLs are non-empty, so any instance it returns
 * carries both.
 */
package com.wiyun.game.model.payload;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ImageInfo implements Serializable {
    private String smallUrl;
    private String bigUrl;
    private String name;
    
    public static final ImageInfo parse(JSONObject dict) {
        ImageInfo ii = new ImageInfo();
        String small = dict.optString("small");
        String big = dict.optString("big");
        if (TextUtils.isEmpty(small) || TextUtils.isEmpty(big)) {
            ii = null;
        } else {
            ii.setSmallUrl(small);
            ii.setBigUrl(big);
            // name is optional and becomes an empty string when absent.
            ii.setName(dict.optString("name"));
        }
        return ii;
    }
    
    /**
     * Returns the "big" URL that parse read.
     */
    public String getBigUrl() {
        return bigUrl;
    }

    public void setSmallUrl(String smallImageUrl) {
        this.smallUrl = smallImageUrl;
    }

    public void setBigUrl(String bigImageUrl) {
        this.bigUrl = bigImageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The small image's URL.
     */
    public String getUrl() {
        return smallUrl;
    }
}
