/*
 * Holds one private message built by fromJson, which returns null unless both "id" and "user_id"
 * are non-empty; the getters expose the sender id, the text and the send time.
 */
package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A message between two users, as their conversation lists it.
 */
public class PrivateMessage {
	
	private String id;
	private String userId;
	private String content;
	private long sentTime;
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}
	
	public static PrivateMessage fromJson(JSONObject dict) {
		PrivateMessage obj = null;
		final String id = dict.optString("id");
		final String uid = dict.optString("user_id");

		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(uid)) {
			obj = new PrivateMessage();
			obj.setId(id);
			obj.setUserId(uid);
			// The text comes from the "body" key; a missing body gives "" and a missing
			// "sent_time" gives 0.
			obj.setContent(dict.optString("body"));
			obj.setSentTime(dict.optLong("sent_time"));			
		}
			
		return obj;
	}

	public String getSenderId() {
		return userId;
	}

	public String getText() {
		return content;
	}

	public long getTime() {
		return sentTime;
	}
}
