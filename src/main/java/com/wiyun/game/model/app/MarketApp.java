package com.wiyun.game.model.app;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An Android market app through which an app's page can be opened: the packages it may be
 * installed under, the URL pattern it opens ("%pn%" stands for the wanted package) and the
 * other markets it replaces. Whether it is installed is set on the device.
 */
public class MarketApp {
    private String id;
    private String[] packageNames;
    private String[] excludedIds;
    private String targetPackage;
    private String urlPattern;
    private boolean enabled;
    private boolean installed;

    /**
     * Returns null without an "id" or "url_pattern". A missing "enabled" counts as enabled;
     * missing arrays give empty ones.
     */
    public static MarketApp parse(JSONObject dict) {
        MarketApp ma = null;
        String id = dict.optString("id");
        String pattern = dict.optString("url_pattern");
        // Both keys are required; every other key may be missing and still yields an object with
        // defaults.
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(pattern)) {
            ma = new MarketApp();
            ma.id = id;
            ma.urlPattern = pattern;
            // optString gives "" for a missing key, so the target package is never null after
            // parse.
            ma.targetPackage = dict.optString("target_package");
            ma.enabled = dict.optBoolean("enabled", true);
            ma.packageNames = toArray(dict.optJSONArray("package_names"));
            ma.excludedIds = toArray(dict.optJSONArray("excluded_ids"));
        }
        return ma;
    }

    private static String[] toArray(JSONArray array) {
        // A missing or non-array value gives a zero-length array rather than null, so callers can
        // loop over the result without a check.
        String[] s = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < s.length; i++) {
            // Numbers and other non-string elements come back as their text.
            s[i] = array.optString(i);
        }
        return s;
    }

    public String getId() {
        return id;
    }

    public String[] getPackageNames() {
        return packageNames;
    }

    /**
     * Replaces the list read from the JSON.
     */
    public void setPackageNames(String[] packageNames) {
        this.packageNames = packageNames;
    }

    /**
     * Ids of the markets this one replaces when both are installed.
     */
    public String[] getExcludedIds() {
        return excludedIds;
    }

    /**
     * The package a link opened through this market is limited to.
     */
    public String getTargetPackage() {
        return targetPackage;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * Not part of the JSON, so it is false until set.
     */
    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
