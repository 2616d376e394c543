package com.wiyun.game.model.payload;

import org.json.JSONObject;

/**
 * A challenge sent to one user: definition, challenge record and target user.
 */
public class ChallengeRequest {
    private ChallengeDefinition definition;
    private ChallengeRecord2 challenge;
    private ChallengeResult challengeToUser;
   
    /**
     * Returns null if any of the three parts fails to parse; no partial requests are built.
     */
    public static ChallengeRequest parse(JSONObject dict) {
        ChallengeRequest cr = null;
        ChallengeDefinition definition = ChallengeDefinition.parseDefinition(dict);
        if (definition != null) {
            ChallengeRecord2 challenge = ChallengeRecord2.fromChallengeJson(dict);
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

    public void setChallenge(ChallengeRecord2 challenge) {
        this.challenge = challenge;
    }

    public void setChallengeToUser(ChallengeResult challengeToUser) {
        this.challengeToUser = challengeToUser;
    }

    public ChallengeDefinition getUserInfo() {
        return definition;
    }

    public ChallengeRecord2 getChallengeInfo() {
        return challenge;
    }
}
