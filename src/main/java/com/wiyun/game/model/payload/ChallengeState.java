package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Where a challenge stands for the current user after playing it: the result and the score.
 */
public class ChallengeState {
    private String challengeId;
    private int result;
    private int score;

    /**
     * Returns null without an "id", which the parser reports as a failure.
     */
    public static ChallengeState parse(JSONObject dict) {
        ChallengeState cs = null;
        String id = dict.optString("id");
        if (!TextUtils.isEmpty(id)) {
            cs = new ChallengeState();
            cs.challengeId = id;
            // optInt gives 0 for a missing result or score, so 0 cannot be told apart from
            // absence.
            cs.result = dict.optInt("result");
            cs.score = dict.optInt("score");
        }
        return cs;
    }
}
