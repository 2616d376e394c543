/*
 * Holds one challenge and builds it from a server JSON object through three static parsers, which
 * differ in the key the id is read from and in how many fields they copy. Each parser returns null
 * unless that id is non-empty, and otherwise fills the fields through the setters. Only opt
 * getters are used, so a missing string becomes "", a missing number 0 and a missing flag false.
 * fromJsonDefault simply forwards to fromJson.
 */
package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A challenge itself: its challenger, message, bid, score to beat and saved game.
 */
public class ChallengeInfo {

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getBidPoint() {
		return bidPoint;
	}

	public void setBidPoint(int bidPoint) {
		this.bidPoint = bidPoint;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}

	public void setBlob(String blob) {
		this.blob = blob;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setFemale(boolean female) {
		this.female = female;
	}

	public ChallengeInfo() {
	}

	/**
	 * Reads the id from "challenge_id" rather than "id", and is the only parser here that sets the
	 * gender flag; it leaves the blob field null.
	 */
	public static ChallengeInfo fromChallengeJson(JSONObject dict) {
		ChallengeInfo obj = null;

		final String id = dict.optString("challenge_id");
		if (!TextUtils.isEmpty(id)) {
			obj = new ChallengeInfo();
			obj.setChallengeId(id);
			obj.setUsername(dict.optString("username"));
			obj.setUserId(dict.optString("user_id"));
			obj.setMessage(dict.optString("message"));
			obj.setBidPoint(dict.optInt("bid_point"));
			obj.setScore(dict.optInt("score"));
			obj.setHasBlob(dict.optBoolean("has_blob"));
			obj.setType(dict.optInt("type"));
			obj.setAvatar(dict.optString("avatar"));
		    // Case-insensitive, so "F" and "f" both give true; "M", "" or a missing key give
		    // false.
		    obj.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		}

		return obj;
	}

	public static ChallengeInfo fromJson(JSONObject dict) { // full fields
		ChallengeInfo obj = null;

		// Unlike fromChallengeJson this keys on "id" and copies "blob" but not "gender", so
		// isFemale stays false for objects built here.
		final String id = dict.optString("id");
		if (!TextUtils.isEmpty(id)) {
			obj = new ChallengeInfo();
			obj.setChallengeId(id);
			obj.setUsername(dict.optString("username"));
			obj.setUserId(dict.optString("user_id"));
			obj.setMessage(dict.optString("message"));
			obj.setBidPoint(dict.optInt("bid_point"));
			obj.setScore(dict.optInt("score"));
			obj.setHasBlob(dict.optBoolean("has_blob"));
			obj.setBlob(dict.optString("blob"));
			obj.setType(dict.optInt("type"));
			obj.setAvatar(dict.optString("avatar"));
		}

		return obj;
	}

	/* Short fields */
	public static ChallengeInfo fromShortJson(JSONObject dict) {
		ChallengeInfo obj = null;

		// Username, userId, avatar and blob are left unset here, so they stay null rather than "",
		// and type stays 0.
		final String id = dict.optString("id");
		if (!TextUtils.isEmpty(id)) {
			obj = new ChallengeInfo();
			obj.setChallengeId(id);
			obj.setMessage(dict.optString("message"));
			obj.setBidPoint(dict.optInt("bid_point"));
			obj.setScore(dict.optInt("score"));
			obj.setHasBlob(dict.optBoolean("has_blob"));
		}

		return obj;
	}

	public static ChallengeInfo fromJsonDefault(JSONObject dict) { // full fields
		return fromJson(dict);
	}

	public void setHasBlob(boolean hasBlob) {
		this.hasBlob = hasBlob;
	}

	private String username;
	private String userId;
	private String message;
	private String challengeId;
	private String blob;
	private String avatar;
	private int bidPoint;
	private int score;
	private boolean female;
	private boolean hasBlob;
	private int type;

	public String getId() {
		return challengeId;
	}

	public String getMessage() {
		return message;
	}

	public boolean hasBlob() {
		return hasBlob;
	}

	/**
	 * Only fromJson fills this; the other parsers leave it null even when hasBlob() returns true.
	 */
	public String getBlobUrl() {
		return blob;
	}

	/**
	 * The challenge "type": 0 is played once, after a confirmation.
	 */
	public int getPlayMode() {
		return type;
	}

	/**
	 * The challenger's female flag, which picks the default avatar.
	 */
	public boolean isFemale() {
		return female;
	}
}
