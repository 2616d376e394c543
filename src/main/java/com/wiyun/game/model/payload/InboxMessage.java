/*
 * Parses one inbox notice: id, type, body and time come from the top level, and the type string
 * picks which keys are copied from the nested "params" object. parse returns null when the id is
 * empty, when params is not a JSON object, or when the type is not one it handles, so a message
 * from parse has a recognised type. Fields a type does not read keep their defaults of null, 0 or
 * false, so which getters carry data depends on getType.
 */
package com.wiyun.game.model.payload;

import android.text.TextUtils;

import org.json.JSONObject;

public class InboxMessage {
    private String id;
    private String type;
    /**
     * Filled for every type but has no getter in this class.
     */
    private String body;
    private long time;
    private String userId;
    private String username;
    private String avatarUrl;
    private String appId;
    private String appName;
    private String appIconUrl;
    private String message;
    private String email;
    private String topicId;
    private String topicTitle;
    private String challengeId;
    private String achievementName;
    private int achievementPoint;
    /**
     * Set only by branches that carry a user; false otherwise.
     */
    private boolean female;
    
    public static InboxMessage parse(JSONObject dict) {
        InboxMessage im = new InboxMessage();
        String id = dict.optString("id");
        // Read before the id check. An absent type is an empty string, which matches no branch
        // below and so yields null.
        String type = dict.optString("type");
        if (TextUtils.isEmpty(id)) {
            im = null;
        } else {
            im.setId(id);
            im.setType(type);
            // body is read for every type but is not required; it becomes an empty string when
            // absent.
            im.setBody(dict.optString("body"));
            im.setTime(dict.optLong("time"));
            // optJSONObject gives null both for a missing key and for a non-object value.
            JSONObject params = dict.optJSONObject("params");
            if (params == null) {
                // The partly filled message, id and body included, is dropped.
                im = null;
            } else {
                if ("app_share".equals(type)) {
                    im.setUserId(params.optString("user_id"));
                    im.setUsername(params.optString("username"));
                    im.setAvatarUrl(params.optString("avatar"));
                    im.setAppId(params.optString("app_id"));
                    im.setAppName(params.optString("app_name"));
                    im.setAppIconUrl(params.optString("app_icon"));
                    im.setMessage(params.optString("message"));
                    // Gender is taken from the top-level object, not from params like the other
                    // user fields; the same holds in every branch that sets it.
                    im.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
                } else if ("friends_accept".equals(type)) {
                    im.setUserId(params.optString("user_id"));
                    im.setUsername(params.optString("username"));
                    im.setAvatarUrl(params.optString("avatar"));
                    im.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
                } else if ("friends_invite".equals(type)) {
                    im.setUserId(params.optString("user_id"));
                    im.setUsername(params.optString("username"));
                    im.setAvatarUrl(params.optString("avatar"));
                    im.setMessage(params.optString("message"));
                    im.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
                } else if ("join_accept".equals(type)) {
                    im.setUserId(params.optString("user_id"));
                    im.setUsername(params.optString("username"));
                    im.setAvatarUrl(params.optString("avatar"));
                    // Only join_accept reads an e-mail.
                    im.setEmail(params.optString("email"));
                    im.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
                } else if ("messages_received".equals(type)) {
                    im.setUserId(params.optString("user_id"));
                    im.setUsername(params.optString("username"));
                    im.setAvatarUrl(params.optString("avatar"));
                    im.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
                } else if ("comment_new_reply".equals(type)) {
                    // Reply notices carry no user, so userId, username and avatarUrl stay null and
                    // female stays false.
                    im.setAppId(params.optString("app_id"));
                    im.setTopicId(params.optString("topic_id"));
                    im.setTopicTitle(params.optString("topic_title"));
                } else if ("challenge_completed".equals(type)
                        || "challenge_to_user".equals(type)) {
                    // Both challenge types share this key set: the user plus challenge_id and
                    // app_id.
                    im.setUserId(params.optString("user_id"));
                    im.setUsername(params.optString("username"));
                    im.setAvatarUrl(params.optString("avatar"));
                    im.setChallengeId(params.optString("challenge_id"));
                    im.setAppId(params.optString("app_id"));
                    im.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
                } else if ("unlock_sys_achievement".equals(type)) {
                    // System achievement notices have no user or app fields; achievement_point
                    // becomes 0 when absent.
                    im.setAchievementName(params.optString("achievement_name"));
                    im.setAchievementPoint(params.optInt("achievement_point"));
                } else {
                    // Any other type string gives null instead of a message with only the common
                    // fields.
                    im = null;
                }
            }
        }
        return im;
    }
    
    public void setAchievementPoint(int achievementPoint) {
        this.achievementPoint = achievementPoint;
    }

    public void setTime(long time) {
        this.time = time;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setFemale(boolean female) {
        this.female = female;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setBody(String body) {
        this.body = body;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
    
    public void setAppId(String appId) {
        this.appId = appId;
    }
    
    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }
    
    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }
    
    public void setAchievementName(String achievementName) {
        this.achievementName = achievementName;
    }

    public String getId() {
        return id;
    }

    /**
     * One of the type strings parse accepts, such as "app_share" or "join_accept".
     */
    public String getType() {
        return type;
    }

    /**
     * 0 when "time" is absent or not a number.
     */
    public long getTime() {
        return time;
    }

    /**
     * Set by every type except comment_new_reply and unlock_sys_achievement.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Set for the same types as getUserId.
     */
    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * The female flag of the user the notice is about.
     */
    public boolean isFemale() {
        return female;
    }

    /**
     * Set for app_share, comment_new_reply and both challenge types.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Set only for app_share, as is getAppIconUrl.
     */
    public String getAppName() {
        return appName;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    /**
     * Set for app_share and friends_invite only.
     */
    public String getMessage() {
        return message;
    }

    /**
     * The e-mail a "join_accept" notice names: the address the invitation went to.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Set only for comment_new_reply, like getTopicTitle.
     */
    public String getTopicId() {
        return topicId;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    /**
     * Set only for challenge_completed and challenge_to_user.
     */
    public String getChallengeId() {
        return challengeId;
    }

    /**
     * Set only for unlock_sys_achievement, together with the points below.
     */
    public String getAchievementName() {
        return achievementName;
    }

    public int getAchievementPoints() {
        return achievementPoint;
    }
}
