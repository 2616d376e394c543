/*
 * Holds one participant's outcome in a challenge, built from server JSON by three static parsers
 * that require different keys. fromIdJson needs a non-empty "id", fromUserJson needs both "id" and
 * "user_id", and fromResultJson needs nothing and never returns null.
 */
package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

public class ChallengeResult {

	public String getChallengeId() {
		return challengeId;
	}
	
	public void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setFemale(boolean female) {
		this.female = female;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public ChallengeResult() {
		// -2 marks a result not yet known. It lasts only until a parser runs, because each parser
		// calls setResult with optInt, which gives 0 when the "result" key is missing.
		this.result = -2;
	}

	public static ChallengeResult fromIdJson(JSONObject dict) {
		ChallengeResult obj = null;

		final String id = dict.optString("id");

		if (!TextUtils.isEmpty(id)) {
			obj = new ChallengeResult();
			obj.setChallengeId(id);
			obj.setResult(dict.optInt("result"));
		}

		return obj;
	}
	
	/**
	 * Builds an object even from an empty JSON object; only the result is copied, so the id, user
	 * and avatar fields stay null and the score stays 0.
	 */
	public static ChallengeResult fromResultJson(JSONObject dict) {
		ChallengeResult obj = new ChallengeResult();
		obj.setResult(dict.optInt("result"));
		return obj;
	}
	
	public static ChallengeResult fromUserJson(JSONObject dict) {
		ChallengeResult obj = null;

		final String id = dict.optString("id");
		final String uid = dict.optString("user_id");

		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(uid)) {
			obj = new ChallengeResult();
			obj.setChallengeId(id);
			obj.setUserId(uid);
			obj.setUsername(dict.optString("username"));
			obj.setAvatar(dict.optString("avatar"));
			obj.setResult(dict.optInt("result"));
			obj.setScore(dict.optInt("score"));
			obj.setStatus(dict.optInt("status"));
		    // Case-insensitive match, so "f" also counts as female; any other gender, or none,
		    // gives false.
		    obj.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
		}
			
		return obj;
	}

    private String   challengeId;

    private String   username;
    private String   userId;
    private String   avatar;
    private int      score;
    private int      result;
    private boolean  female;
    private int      status;

	public String getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getAvatarUrl() {
		return avatar;
	}

	/**
	 * The participant's female flag, which picks the default avatar.
	 */
	public boolean isFemale() {
		return female;
	}

	/**
	 * The participant's "status"; 1 shows a badge label.
	 */
	public int getBadge() {
		return status;
	}

	/**
	 * -2 not played yet, -1 lost, 0 tie, 1 won, 2 rejected.
	 */
	public int getResult() {
		return result;
	}

	public int getScore() {
		return score;
	}
}
