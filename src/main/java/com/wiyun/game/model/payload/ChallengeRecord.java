/*
 * Describes one challenge as a record built from a single JSON object. The definition comes from
 * the app-keyed parse and the challenge from the short challenge parse. The recipient's name, id,
 * avatar, count and result are read straight from the same object, and absent recipient keys give
 * empty strings or 0.
 */
package com.wiyun.game.model.payload;

import org.json.JSONObject;

public class ChallengeRecord {
    private ChallengeDefinition definition;
    private ChallengeInfo challenge;
    private String toUsername;
    private int result;
    private int recipientCount;
    private String avatarUrl;
    /**
     * Set only by parse and read through getTargetId.
     */
    private String targetId;
    
    /**
     * Gives null when parseFromApp finds no app id or the short challenge parse fails.
     */
    public static ChallengeRecord parse(JSONObject dict) {
        ChallengeRecord cr = null;
        ChallengeDefinition definition = ChallengeDefinition.parseFromApp(dict);
        if (definition != null) {
            ChallengeInfo challenge = ChallengeInfo.fromShortJson(dict);
            if (challenge != null) {
                cr = new ChallengeRecord();
                cr.setDefinition(definition);
                cr.setChallenge(challenge);
                // user_count falls back to 0 when missing.
                cr.setRecipientCount(dict.optInt("user_count"));
                // This "username" is the recipient, exposed by getTargetName.
                cr.setToUsername(dict.optString("username"));
                // targetId has no setter, so parse assigns the field directly; it is the only
                // field set this way.
                cr.targetId = dict.optString("user_id");
                // Kept as the raw integer from "result"; this class defines no meaning for its
                // values.
                cr.setResult(dict.optInt("result"));
                cr.setAvatarUrl(dict.optString("avatar"));
            }
        }
        return cr;
    }

    public void setRecipientCount(int recipientCount) {
        this.recipientCount = recipientCount;
    }
    
    public void setDefinition(ChallengeDefinition challengeDefinition) {
        this.definition = challengeDefinition;
    }

    public void setChallenge(ChallengeInfo challenge) {
        this.challenge = challenge;
    }
    
    public void setToUsername(String toUsername) {
        this.toUsername = toUsername;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public ChallengeDefinition getDefinition() {
        return definition;
    }

    public ChallengeInfo getChallengeInfo() {
        return challenge;
    }

    public String getTargetName() {
        return toUsername;
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * The recipient's avatar; the short challenge record carries none.
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getResult() {
        return result;
    }

    /**
     * How many users the challenge went to; a single result exists only for one.
     */
    public int getRecipientCount() {
        return recipientCount;
    }
}
