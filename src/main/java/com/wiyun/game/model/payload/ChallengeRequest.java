/*
 * Parses an incoming challenge request as three parts read from one JSON object: the prefixed
 * definition, the challenge info and the targeted user's result. Each part is parsed only if the
 * previous one succeeded, and null is returned at the first failure.
 */
package com.wiyun.game.model.payload;

import org.json.JSONObject;

public class ChallengeRequest {
    private ChallengeDefinition definition;
    private ChallengeInfo challenge;
    private ChallengeResult challengeToUser;
   
    public static ChallengeRequest parse(JSONObject dict) {
        ChallengeRequest cr = null;
        // Uses the definition_id/app_id shape, the same one ChallengeBundle reaches through
        // parseDefault.
        ChallengeDefinition definition = ChallengeDefinition.parseDefinition(dict);
        if (definition != null) {
            ChallengeInfo challenge = ChallengeInfo.fromChallengeJson(dict);
            if (challenge != null) {
                ChallengeResult ctu = ChallengeResult.fromIdJson(dict);
                if (ctu != null) {
                    cr = new ChallengeRequest();
                    cr.setDefinition(definition);
                    cr.setChallenge(challenge);
                    cr.setChallengeToUser(ctu);
                }
            }
        }
        return cr;
    }

    public void setDefinition(ChallengeDefinition challengeDefinition) {
        definition = challengeDefinition;
    }

    public void setChallenge(ChallengeInfo challenge) {
        this.challenge = challenge;
    }

    /**
     * The targeted user is stored here but has no getter in this class.
     */
    public void setChallengeToUser(ChallengeResult challengeToUser) {
        this.challengeToUser = challengeToUser;
    }

    public ChallengeDefinition getDefinition() {
        return definition;
    }

    public ChallengeInfo getChallengeInfo() {
        return challenge;
    }
}
