package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

public class ExchangeRate {

	private String id;
	private String name;
	private int exchangeRate;
	private String type;
	private String channel;

	public ExchangeRate() {
	}

	/**
	 * Returns null when "id" is missing or empty; the other fields fall back to "" and 0 when
	 * absent, so only the id gates creation. "type" names the way of paying ("szf",
	 * "alipay_wap", "alipay_ebank", "paypal_emc") and "channel" the card network of "szf".
	 */
	public static final ExchangeRate fromJson(JSONObject dict) {
		ExchangeRate obj = null;
		final String id = dict.optString("id");
		if (!TextUtils.isEmpty(id)) {
			obj = new ExchangeRate();
			obj.setId(id);
			obj.setName(dict.optString("name"));
			obj.setExchangeRate(dict.optInt("exchange"));
			obj.type = dict.optString("type");
			obj.channel = dict.optString("channel");
		}
		return obj;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setExchangeRate(int rate) {
		this.exchangeRate = rate;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Coins given for one unit of money.
	 */
	public int getRate() {
		return exchangeRate;
	}

	public String getType() {
		return type;
	}

	public String getChannel() {
		return channel;
	}
}
