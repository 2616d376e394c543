package com.wiyun.game.model;

/**
 * An achievement of a game and whether the current user has unlocked it; UnlockedAchievement
 * fills the fields from the server's JSON.
 */
public class Achievement {
	/**
	 * Protected and without setters, so only a subclass such as UnlockedAchievement can fill these
	 * fields.
	 */
	protected String id;
	protected String name;
	protected String description;
	protected String iconUrl;
	protected int point;
	protected boolean completed;
	protected boolean secret;
	protected long unlockTime;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public int getPoints() {
		return point;
	}

	/**
	 * The stored flag is completed; this name reads it from the user's side.
	 */
	public boolean isUnlocked() {
		return completed;
	}

	public boolean isSecret() {
		return secret;
	}

	public long getUnlockTime() {
		return unlockTime;
	}
}
