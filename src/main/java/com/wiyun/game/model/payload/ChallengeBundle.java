/*
 * Groups a challenge definition and its challenge info, both parsed from the same JSON object,
 * with a list of participant results. parse returns null unless both sub-parses succeed, and it
 * never fills the list, so entries arrive only through addUser.
 */
package com.wiyun.game.model.payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChallengeBundle {
    private ChallengeDefinition definition;
    private ChallengeInfo challenge;
    private List<ChallengeResult> users;
    
    /**
     * Creating the list here means addUser and getReceivers never meet a null list, even for a
     * bundle built without parse.
     */
    public ChallengeBundle() {
        users = new ArrayList<ChallengeResult>();
    }
  
    public static ChallengeBundle parse(JSONObject dict) {
        ChallengeBundle cb = null;
        // The definition is checked first, so the challenge parse runs only when it succeeds.
        ChallengeDefinition definition = ChallengeDefinition.parseDefault(dict);
        if (definition != null) {
            ChallengeInfo challenge = ChallengeInfo.fromJsonDefault(dict);
            if (challenge != null) {
                cb = new ChallengeBundle();
                cb.setDefinition(definition);
                cb.setChallenge(challenge);
            }
        }
        return cb;
    }

    public void setDefinition(ChallengeDefinition challengeDefinition) {
        this.definition = challengeDefinition;
    }

    public void setChallenge(ChallengeInfo challenge) {
        this.challenge = challenge;
    }

    public void addUser(ChallengeResult user) {
        users.add(user);
    }

    public ChallengeDefinition getDefinition() {
        return definition;
    }

    public ChallengeInfo getInfo() {
        return challenge;
    }

    /**
     * The live list, so callers may remove participants from it.
     */
    public List<ChallengeResult> getReceivers() {
        return users;
    }
}
