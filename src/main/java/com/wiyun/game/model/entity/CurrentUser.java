package com.wiyun.game.model.entity;

/**
 * A user of the game server: the logged-in user (WiGame.getCurrentUser()) and the rows of user
 * lists. payload.UserProfile, through model.User, is this class with the parsing and the setters,
 * and is what the server's answers are read into.
 */
public class CurrentUser {
    protected String id;
    protected String name;
    protected String avatarUrl;
    protected String lastAppName;
    protected String lastAppId;
    protected int honor;
    protected int coins;
    protected int friendCount;
    protected int appCount;
    protected int status;
    /**
     * The pending, unread and notice counts, lastAppId, the sharing flags and time have no getter
     * in this class; only subclasses such as UserProfile reach them.
     */
    protected int pendingFriendCount;
    protected int pendingSharingCount;
    protected int pendingChallengeCount;
    protected int pendingCurrentChallengeCount;
    protected int unreadMessageCount;
    protected int noticeCount;
    protected int score;
    protected boolean myFriend;
    protected boolean female;
    protected boolean shareLocation;
    protected boolean shareStatus;
    /** the server's "has_usable_password": an e-mail and password are bound for retrieval */
    protected boolean hasUsablePassword;
    /**
     * Both stay 0.0 when never set, which is also a valid coordinate, so 0.0 cannot be told apart
     * from an unknown position.
     */
    protected double latitude;
    protected double longitude;
    protected long time;
    /** the name's romanisation, the key FriendList sorts and sections by; not from the server */
    protected String pinyin;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getLastAppName() {
        return lastAppName;
    }

    public int getHonor() {
        return honor;
    }

    public int getCoins() {
        return coins;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public int getAppCount() {
        return appCount;
    }

    /** 1 when the user is online. */
    public int getStatus() {
        return status;
    }

    public int getScore() {
        return score;
    }

    public boolean isMyFriend() {
        return myFriend;
    }

    public String getPinyin() {
        return pinyin;
    }

    /**
     * The only setter here, since the romanisation is filled in after parsing rather than read
     * from the server.
     */
    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public boolean isFemale() {
        return female;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Whether the account can be retrieved, i.e. has a bound e-mail and password. */
    public boolean isBound() {
        return hasUsablePassword;
    }
}
