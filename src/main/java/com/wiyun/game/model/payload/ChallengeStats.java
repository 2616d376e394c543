/*
 * Holds a per-definition challenge tally read from one JSON object. The definition comes from the
 * id-keyed parse, and the four outcome counts and two point totals are plain ints that default to
 * 0 when absent. parse returns null only when "id" is empty.
 */
package com.wiyun.game.model.payload;

import org.json.JSONObject;

public class ChallengeStats {
    private ChallengeDefinition definition;
    private int wins;
    private int losses;
    private int ties;
    /**
     * Has no getter of its own; rejects show up only inside getTotalCount.
     */
    private int rejects;
    private int winPoints;
    private int lossPoints;
    
    public static ChallengeStats parse(JSONObject dict) {
        ChallengeStats stats = null;
        ChallengeDefinition definition = ChallengeDefinition.parseById(dict);
        if (definition != null) {
            stats = new ChallengeStats();
            stats.setDefinition(definition);
            stats.setWins(dict.optInt("win_count"));
            stats.setLosses(dict.optInt("loss_count"));
            stats.setTies(dict.optInt("tie_count"));
            stats.setRejects(dict.optInt("reject_count"));
            // win_point and loss_point are point totals, kept separate from the win and loss
            // counts.
            stats.setWinPoints(dict.optInt("win_point"));
            stats.setLossPoints(dict.optInt("loss_point"));
        }
        return stats;
    }

    public void setWins(int win) {
        this.wins = win;
    }

    public void setDefinition(ChallengeDefinition challengeDefinition) {
        this.definition = challengeDefinition;
    }

    public void setLosses(int loss) {
        this.losses = loss;
    }

    public void setTies(int tie) {
        this.ties = tie;
    }

    public void setRejects(int reject) {
        this.rejects = reject;
    }

    public void setWinPoints(int winPoints) {
        this.winPoints = winPoints;
    }

    public void setLossPoints(int lossPoints) {
        this.lossPoints = lossPoints;
    }

    public ChallengeDefinition getDefinition() {
        return definition;
    }

    /**
     * All challenges played with this definition: wins, losses, ties and rejects.
     */
    public int getTotalCount() {
        // Example: 3 wins, 2 losses, 1 tie and 4 rejects give 10; points play no part in the sum.
        return wins + losses + ties + rejects;
    }

    public int getWinCount() {
        return wins;
    }

    public int getLossCount() {
        return losses;
    }

    public int getTieCount() {
        return ties;
    }

    public int getPointsWon() {
        return winPoints;
    }

    public int getPointsLost() {
        return lossPoints;
    }
}
