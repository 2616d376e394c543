/*
 * Holds a link to a store or market page, built by fromJson, which returns null unless "url" is
 * non-empty. The "icon" key becomes the icon URL, "market_name" the market name and "name" the
 * value getSubtitle returns. The package name is the one field no JSON key fills.
 */
package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

public class StoreLink {

	public StoreLink() {
	}

	public static final StoreLink fromJson(JSONObject dict) {
		StoreLink obj = null;
		final String url = dict.optString("url");
		if (!TextUtils.isEmpty(url)) {
			obj = new StoreLink();
			obj.setUrl(url);
			obj.setIconUrl(dict.optString("icon"));
			obj.setName(dict.optString("name"));
			obj.setMarketName(dict.optString("market_name"));
			obj.setNote(dict.optString("note"));
			// A missing "platform" key becomes "android"; the other missing strings become "".
			obj.setPlatform(dict.optString("platform", "android"));
		}
		return obj;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMarketName(String marketName) {
		this.marketName = marketName;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	private String url;
	private String iconUrl;
	private String name;
	private String marketName;
	private String note;
	private String platform;
	/**
	 * Stays null until setPackageName is called.
	 */
	private String packageName;

	public String getUrl() {
		return url;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * The link's "name", shown under the market's name.
	 */
	public String getSubtitle() {
		return name;
	}

	public String getMarketName() {
		return marketName;
	}

	public String getNote() {
		return note;
	}

	public String getPlatform() {
		return platform;
	}

	/**
	 * The package an opened link is limited to; set only for links through an installed
	 * market app.
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * The only place packageName gets a value; it does not change any other field.
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
