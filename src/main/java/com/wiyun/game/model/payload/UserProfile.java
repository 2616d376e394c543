/*
 * Extends the shared User model with device, binding and per-app fields, and offers two ways to
 * build an instance. parse fills it from a server JSON object, while the Parcel constructor and
 * writeToParcel carry it between Android components through CREATOR. parse returns null when
 * user_id is empty; otherwise absent keys fall back to empty strings, 0, false, or the explicit
 * defaults given in each call. The parcel holds a fixed run of strings, ints and doubles with no
 * field tags.
 */
package com.wiyun.game.model.payload;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.wiyun.game.model.User;

import org.json.JSONObject;

public class UserProfile extends User implements Parcelable {
    /**
     * Not read by parse; it only travels through the parcel.
     */
    private String remark;
    private String platform;
    private String brand;
    private String model;
    /**
     * Neither this field nor boundMobile is written to the parcel, so both are null after
     * unparcelling.
     */
    private String boundEmail;
    private String boundMobile;
    private int appPoint;
  
    /**
     * Location and status sharing start on, matching the true defaults parse applies to absent
     * keys.
     */
    public UserProfile() {
        shareLocation = true;
        shareStatus = true;
    }
 
    public static UserProfile parse(JSONObject dict) {
        UserProfile user = new UserProfile();
        String uid = dict.optString("user_id");
        // user_id is the only required key; without it the instance is dropped.
        if (TextUtils.isEmpty(uid)) {
            user = null;
        } else {
            user.setId(uid);
            user.setName(dict.optString("username"));
            // "point" fills honor, while "app_point" below fills the separate appPoint.
            user.setHonor(dict.optInt("point"));
            user.setCoins(dict.optInt("coins"));
            user.setAppPoint(dict.optInt("app_point"));
            user.setAvatarUrl(dict.optString("avatar"));
            user.setShareLocation(dict.optBoolean("share_location", true));
            user.setShareStatus(dict.optBoolean("share_status", true));
            user.setAppCount(dict.optInt("app_count"));
            user.setFriendCount(dict.optInt("friends_count"));
            // is_my_friend and the other boolean keys without a default give false when absent.
            user.setMyFriend(dict.optBoolean("is_my_friend"));
            user.setLastAppName(dict.optString("last_app_name"));
            user.setLastAppId(dict.optString("last_app_id"));
            user.setStatus(dict.optInt("status"));
            user.setPendingFriendCount(dict.optInt("pending_friend_count"));
            user.setPendingSharingCount(dict.optInt("pending_sharing_count"));
            user.setPendingChallengeCount(dict.optInt("pending_challenge_count"));
            user.setPendingCurrentChallengeCount(dict.optInt("pending_current_challenge_count"));
            user.setUnreadMessageCount(dict.optInt("unread_message_count"));
            user.setNoticeCount(dict.optInt("notice_count"));
            user.setHasUsablePassword(dict.optBoolean("has_usable_password"));
            user.setBoundEmail(dict.optString("bound_email"));
            // lat and lon default to 0.0 when absent or not numeric.
            user.setLatitude(dict.optDouble("lat", 0));
            user.setLongitude(dict.optDouble("lon", 0));
            user.setScore(dict.optInt("score"));
            user.setPlatform(dict.optString("platform"));
            // brand and model fall back to the literal "unknown", and platform to an empty string.
            user.setBrand(dict.optString("brand", "unknown"));
            user.setModel(dict.optString("model", "unknown"));
            // Only "F" or "f" sets female; any other gender, or none, gives false.
            user.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
        }
        return user;
    }
    
    /**
     * Android finds a Parcelable's creator through this public static CREATOR field; it calls the
     * Parcel constructor.
     */
    public static final Creator<UserProfile> CREATOR = new UserProfileCreator();
    
    // read order must match writeToParcel
    public UserProfile(Parcel in) {
        id = in.readString();
        name = in.readString();
        honor = in.readInt();
        coins = in.readInt();
        appPoint = in.readInt();
        avatarUrl = in.readString();
        // Booleans arrive as ints, and only the exact value 1 reads back as true.
        shareLocation = in.readInt() == 1;
        shareStatus = in.readInt() == 1;
        hasUsablePassword = in.readInt() == 1;
        friendCount = in.readInt();
        appCount = in.readInt();
        myFriend = in.readInt() == 1;
        lastAppName = in.readString();
        lastAppId = in.readString();
        status = in.readInt();
        remark = in.readString();
        pendingFriendCount = in.readInt();
        pendingSharingCount = in.readInt();
        pendingChallengeCount = in.readInt();
        pendingCurrentChallengeCount = in.readInt();
        unreadMessageCount = in.readInt();
        noticeCount = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        score = in.readInt();
        platform = in.readString();
        brand = in.readString();
        model = in.readString();
        female = in.readInt() == 1;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public void setHonor(int honor) {
        this.honor = honor;
    }

    public void setAppPoint(int appPoint) {
        this.appPoint = appPoint;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setShareLocation(boolean shareLocation) {
        this.shareLocation = shareLocation;
    }

    public void setAppCount(int appCount) {
        this.appCount = appCount;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public void setShareStatus(boolean shareStatus) {
        this.shareStatus = shareStatus;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setBoundEmail(String boundEmail) {
        this.boundEmail = boundEmail;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setLastAppName(String lastAppName) {
        this.lastAppName = lastAppName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setNoticeCount(int noticeCount) {
        this.noticeCount = noticeCount;
    }

    public void setMyFriend(boolean myFriend) {
        this.myFriend = myFriend;
    }
    
    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    /**
     * Sets the inherited time field, which neither parse nor the parcel touches.
     */
    public void setTime(long time) {
        this.time = time;
    }
    
    public boolean isShareLocation() {
        return shareLocation;
    }

    public boolean isShareStatus() {
        return shareStatus;
    }
    
    public void setPendingFriendCount(int pendingFriendCount) {
        this.pendingFriendCount = pendingFriendCount;
    }

    public void setPendingSharingCount(int count) {
        pendingSharingCount = count;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }
    
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    public void setFemale(boolean female) {
        this.female = female;
    }

    @Override
    public int describeContents() {
        // 0 declares no file descriptors among the parcelled values.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Example: swapping the coins and appPoint writes without touching the reader would
        // silently swap those two values after unparcelling, since the parcel carries no names.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(honor);
        dest.writeInt(coins);
        dest.writeInt(appPoint);
        dest.writeString(avatarUrl);
        // true goes out as 1 and false as 0, the encoding that the constructor's == 1 checks
        // expect.
        dest.writeInt(shareLocation ? 1 : 0);
        dest.writeInt(shareStatus ? 1 : 0);
        dest.writeInt(hasUsablePassword ? 1 : 0);
        dest.writeInt(friendCount);
        dest.writeInt(appCount);
        dest.writeInt(myFriend ? 1 : 0);
        dest.writeString(lastAppName);
        dest.writeString(lastAppId);
        dest.writeInt(status);
        dest.writeString(remark);
        dest.writeInt(pendingFriendCount);
        dest.writeInt(pendingSharingCount);
        dest.writeInt(pendingChallengeCount);
        dest.writeInt(pendingCurrentChallengeCount);
        dest.writeInt(unreadMessageCount);
        dest.writeInt(noticeCount);
        // Doubles take a larger slot than ints, so a mismatch here misaligns every later read, not
        // just these two.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(score);
        dest.writeString(platform);
        dest.writeString(brand);
        dest.writeString(model);
        dest.writeInt(female ? 1 : 0);
    }

    public void setHasUsablePassword(boolean hasUsablePassword) {
        this.hasUsablePassword = hasUsablePassword;
    }
    
    /**
     * Reflects has_usable_password from the JSON, which is false when absent.
     */
    public boolean hasUsablePassword() {
        return hasUsablePassword;
    }

    public void setPendingChallengeCount(int pendingChallengeCount) {
        this.pendingChallengeCount = pendingChallengeCount;
    }

    public void setPendingCurrentChallengeCount(int count) {
        pendingCurrentChallengeCount = count;
    }

    public void setLastAppId(String lastAppId) {
        this.lastAppId = lastAppId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getBoundEmail() {
        return boundEmail;
    }

    public void setBoundMobile(String boundMobile) {
        this.boundMobile = boundMobile;
    }

    /**
     * Only setBoundMobile fills this; parse reads no mobile key.
     */
    public String getBoundMobile() {
        return boundMobile;
    }
}
