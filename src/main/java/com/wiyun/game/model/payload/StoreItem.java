/*
 * Represents a store item, built from server JSON by fromJson or rebuilt from an Android Parcel;
 * it sets the fields inherited from Item, such as id, name, coins and type, directly. Its own
 * state adds the purchase limit, active flag, buy count and screenshots, plus the item's
 * properties, kept both as raw JSON text and as a key-to-value map. loadProperties merges more
 * entries into that map later, while parseProperties builds a separate map without touching any
 * item.
 */
package com.wiyun.game.model.payload;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.wiyun.game.model.Item;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItem extends Item implements Parcelable {
    
	/**
	 * Creates the empty property map that fromJson and loadProperties put into; screenshots stays
	 * null here.
	 */
	public StoreItem() {
		super();
		propertyMap = new HashMap<String, String>();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one method without the
	 * other makes every later field read from the wrong position.
	 */
	public StoreItem(Parcel in) {
		count = in.readInt();
		myBuyCount = in.readInt();
		coins = in.readInt();
		honor = in.readInt();
		type = in.readInt();
		maxUserPurchaseCount = in.readInt();
		active = in.readInt() == 1;
		id = in.readString();
		name = in.readString();
		alias = in.readString();
		iconUrl = in.readString();
		description = in.readString();
		propertiesJson = in.readString();

		dlcId = in.readString();

		// The array is sized from the length written first, because readStringArray fills an array
		// that already has the right length.
		int size = in.readInt();
		screenshots = new String[size];
	    in.readStringArray(screenshots);

		propertyMap = (HashMap<String, String>) in.readSerializable();
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(count); // count
		out.writeInt(myBuyCount); // my buy count
        out.writeInt(coins); // coins
        out.writeInt(honor); // honor
        out.writeInt(type); // type
        out.writeInt(maxUserPurchaseCount);
        out.writeInt(active ? 1 : 0);
        out.writeString(id); // id
        out.writeString(name); // name
        out.writeString(alias); // alias
        out.writeString(iconUrl); // icon url
        out.writeString(description); // description
        out.writeString(propertiesJson); // properties

        out.writeString(dlcId); // dlc id
        out.writeInt(screenshots.length);
        out.writeStringArray(screenshots);

        out.writeSerializable(propertyMap);
	}

	/**
	 * Android looks up this public static field to recreate StoreItem objects from a Parcel.
	 */
	public static final Parcelable.Creator<StoreItem> CREATOR = new StoreItemCreator();
 
    /**
     *  This also parses the properties field.
     */
	public static StoreItem fromJson(JSONObject dict) {
		StoreItem obj = null;

		final String id = dict.optString("id");
		final String name = dict.optString("name");

		// Both "id" and "name" must be non-empty or null is returned; "active" then defaults to
		// true when absent, unlike the other fields, which default to "" or 0.
		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
			obj = new StoreItem();
			obj.setId(id);
			obj.setName(name);
			obj.setDescription(dict.optString("description"));
			obj.setAlias(dict.optString("alias"));
			obj.setCoins(dict.optInt("coins"));
			obj.setHonor(dict.optInt("honor"));
			obj.setType(dict.optInt("type"));
			obj.setMaxUserPurchaseCount(dict.optInt("max_quantity"));
			obj.setIconUrl(dict.optString("icon"));
			obj.setActive(dict.optBoolean("active", true));
			obj.setCount(dict.optInt("count"));
			obj.setMyBuyCount(dict.optInt("my_buy_count"));
			obj.setDlcId(dict.optString("dlc_id"));

			final JSONObject properties = dict.optJSONObject("properties");
			if (properties != null) {
				// propertiesJson keeps every key, while the map skips empty values: for
				// {"color":"red","size":""} the text holds both keys but the map holds only
				// color=red.
				obj.propertiesJson = properties.toString();

                Iterator<?> iter = properties.keys();
                while (iter.hasNext()) {
                    final String k = (String) iter.next();
					final String v = properties.optString(k);
					if (!TextUtils.isEmpty(v)) {
						obj.propertyMap.put(k, v);
					}
                }
			}

			final JSONArray screenshots = dict.optJSONArray("screenshots");

			// A missing "screenshots" array gives an empty array, not null.
			final int len = screenshots == null ? 0 : screenshots.length();
			obj.screenshots = new String[len];
			for (int i = 0; i < len; i++) {
				obj.screenshots[i] = screenshots.optString(i);
			}
		}

		return obj;
	}

	/**
	 * Returns a new map and does not throw on malformed JSON: the JSONException is caught and an
	 * empty map comes back.
	 */
	public static HashMap<String, String> parseProperties(String json) {
		HashMap<String, String> properties = new HashMap<String, String>();
        try {
        	final JSONObject dict = new JSONObject(json);

            Iterator<?> iter = dict.keys();
            while (iter.hasNext()) {
                final String k = (String) iter.next();
                final String v = dict.optString(k);
                if (!TextUtils.isEmpty(v)) {
                    properties.put(k, v);
                }
            }
        } catch (JSONException e) {
		}

		return properties;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public void setHonor(int honor) {
		this.honor = honor;
	}

	public void setDlcId(String dlcId) {
		this.dlcId = dlcId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public int getMaxUserPurchaseCount() {
		return maxUserPurchaseCount;
	}

	public void setMaxUserPurchaseCount(int maxUserPurchaseCount) {
		this.maxUserPurchaseCount = maxUserPurchaseCount;
	}

	public void setMyBuyCount(int myBuyCount) {
		this.myBuyCount = myBuyCount;
	}

	public String getPropertiesJson() {
		return propertiesJson;
	}

	/**
	 * Merges into the existing map without clearing it: an existing key is overwritten, other keys
	 * are kept and empty values are skipped. Malformed JSON leaves the map unchanged, and
	 * propertiesJson is never updated here.
	 */
	public void loadProperties(String json) {
		try {
			final JSONObject properties = new JSONObject(json);
        	if (properties != null) {
                Iterator<?> iter = properties.keys();
                while (iter.hasNext()) {
                    final String k = (String) iter.next();
					final String v = properties.optString(k);
					if (!TextUtils.isEmpty(v)) {
						propertyMap.put(k, v);
					}
                }
        	}
		} catch (JSONException e) {
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	private boolean active;
	private int myBuyCount;
	private String propertiesJson;
	private String[] screenshots;
	private HashMap<String, String> propertyMap;
	private int maxUserPurchaseCount;
}
