package com.wiyun.game.model.payload;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An app of the game network, as listed in the store and a user's games, with the details its
 * page shows: price, seller, texts, market links and screenshots.
 */
public class App {
    private String id;
    private String name;
    private String iconUrl;
    private int markedCount;
    private int score;
    private int myScore;
    private boolean favorite;
    private boolean highlighted;
    private String seller;
    private float price;
    private String currency;
    private String summary;
    private String whatsNew;
    private String packageName;
    private List<StoreLink> marketLinks;
    private ArrayList<ImageInfo> screenshots;

    /**
     * Returns null without an "id". A missing "my_score" gives -1, the user has not played the
     * app; market links and screenshots that do not parse are skipped.
     */
    public static App parse(JSONObject dict) {
        App app = null;
        // optString returns "" for a missing id, so the empty check also covers an absent key.
        String id = dict.optString("id");
        if (!TextUtils.isEmpty(id)) {
            app = new App();
            app.id = id;
            app.name = dict.optString("name");
            app.iconUrl = dict.optString("icon");
            app.markedCount = dict.optInt("marked_count");
            app.score = dict.optInt("score");
            // -1 rather than 0, since 0 is a real score; getMyScore reads any negative value as
            // never played.
            app.myScore = dict.optInt("my_score", -1);
            app.favorite = dict.optBoolean("is_favorite");
            app.highlighted = dict.optBoolean("is_highlighted");
            app.seller = dict.optString("seller");
            // A missing or non-numeric price reads as 0, the free case.
            app.price = (float) dict.optDouble("price", 0);
            app.currency = dict.optString("currency");
            app.summary = dict.optString("summary");
            app.whatsNew = dict.optString("whats_new");
            app.packageName = dict.optString("package_name");
            // Always a non-null list after parse, even without links, so hasAndroidVersion can
            // iterate it directly.
            app.marketLinks = new ArrayList<StoreLink>();
            JSONArray links = dict.optJSONArray("market_links");
            // The null check in the loop condition covers a missing or non-array key.
            for (int i = 0; links != null && i < links.length(); i++) {
                JSONObject o = links.optJSONObject(i);
                // Entries that are not objects, or that fromJson rejects, are left out, so list
                // positions may not match those in the JSON.
                StoreLink link = o == null ? null : StoreLink.fromJson(o);
                if (link != null) {
                    app.marketLinks.add(link);
                }
            }
            // An ArrayList as well, for the intent use noted on getScreenshots.
            app.screenshots = new ArrayList<ImageInfo>();
            JSONArray shots = dict.optJSONArray("screenshots");
            for (int i = 0; shots != null && i < shots.length(); i++) {
                JSONObject o = shots.optJSONObject(i);
                ImageInfo ii = o == null ? null : ImageInfo.parse(o);
                if (ii != null) {
                    app.screenshots.add(ii);
                }
            }
        }
        return app;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * How many users marked the app as a favourite.
     */
    public int getMarkedCount() {
        return markedCount;
    }

    public int getScore() {
        return score;
    }

    /**
     * The current user's score in the app; negative when the user never played it.
     */
    public int getMyScore() {
        return myScore;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public String getSeller() {
        return seller;
    }

    /**
     * 0 for a free app.
     */
    public float getPrice() {
        return price;
    }

    /**
     * "rmb" or "usd".
     */
    public String getCurrency() {
        return currency;
    }

    public String getSummary() {
        return summary;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<StoreLink> getMarketLinks() {
        return marketLinks;
    }

    /**
     * An ArrayList, so it can go into an intent as it is.
     */
    public ArrayList<ImageInfo> getScreenshots() {
        return screenshots;
    }

    /**
     * True when one of the market links is for Android.
     */
    public boolean hasAndroidVersion() {
        // Depends on marketLinks set by parse; the platform comparison is case-sensitive.
        for (StoreLink link : marketLinks) {
            // The literal comes first, so a link with a null platform gives false.
            if ("android".equals(link.getPlatform())) {
                return true;
            }
        }
        return false;
    }
}
