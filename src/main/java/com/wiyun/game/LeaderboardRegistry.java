package com.wiyun.game;

/** LeaderboardCache under the name SubmitScore uses. */
public class LeaderboardRegistry extends LeaderboardCache {
}
