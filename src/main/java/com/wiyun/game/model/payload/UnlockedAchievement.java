/*
 * Builds an Achievement from server JSON through fromJson, writing the inherited fields with its
 * own setters; null is returned unless "id" is non-empty.
 */
package com.wiyun.game.model.payload;

import android.text.TextUtils;

import com.wiyun.game.model.Achievement;

import org.json.JSONObject;

public class UnlockedAchievement extends Achievement {

	public UnlockedAchievement() {
	}

	public static UnlockedAchievement fromJson(JSONObject dict) {
		UnlockedAchievement obj = null;
		final String id = dict.optString("id");

		if (!TextUtils.isEmpty(id)) {
			obj = new UnlockedAchievement();
			obj.setId(id);
			obj.setName(dict.optString("name"));
			obj.setDescription(dict.optString("description"));
			obj.setPoint(dict.optInt("point"));
			obj.setIconUrl(dict.optString("icon"));
			obj.setCompleted(dict.optBoolean("completed"));
			obj.setSecret(dict.optBoolean("secret"));
			// The unlock time comes from "complete_time" and is 0 when absent; "completed" and
			// "secret" default to false and "point" to 0.
			obj.setUnlockTime(dict.optLong("complete_time"));
		}

		return obj;
	}

	/**
	 * The setters assign Achievement's fields directly, so those fields must stay visible to this
	 * class.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}

	public void setUnlockTime(long unlockTime) {
		this.unlockTime = unlockTime;
	}
}
