/*
 * Groups the three parts of a received challenge, each parsed by fromJson from the same JSON
 * object.
 */
package com.wiyun.game.model.payload;

import org.json.JSONObject;

/**
 * A challenge sent to the current user: its definition, the challenge and the user's result.
 */
public class ReceivedChallenge {
	
	public void setDefinition(ChallengeDefinition definition) {
		this.definition = definition;
	}
	
	public void setRecord(ChallengeInfo record) {
		this.record = record;
	}
	
	public void setToUser(ChallengeResult toUser) {
		this.toUser = toUser;
	}
	
	private ChallengeDefinition definition;
	private ChallengeInfo record;
	private ChallengeResult toUser;
	
	public ReceivedChallenge() {}
	
	/**
	 * Parsing is all-or-nothing: if the definition parser returns null, or ChallengeInfo.fromJson
	 * finds no non-empty "id", the whole result is null. No partial object is built, so all three
	 * getters on a returned object give non-null values.
	 */
	public static ReceivedChallenge fromJson(JSONObject dict) {
		ReceivedChallenge obj = null;		
		ChallengeDefinition d = ChallengeDefinition.parseByAppId(dict);
		if (d != null) {	
			ChallengeInfo r = ChallengeInfo.fromJson(dict);
			if (r != null) {
				ChallengeResult t = ChallengeResult.fromResultJson(dict);
				if (t != null) {
					obj = new ReceivedChallenge();
					obj.setDefinition(d);
					obj.setRecord(r);
					obj.setToUser(t);
				}
			}
		}		
		return obj;
	}

	public ChallengeDefinition getDefinition() {
		return definition;
	}

	public ChallengeInfo getChallengeInfo() {
		return record;
	}

	public ChallengeResult getOutcome() {
		return toUser;
	}
}
