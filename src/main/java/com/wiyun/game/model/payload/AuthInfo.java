/*
 * Copies the type, name and auth_method strings of one JSON object into an AuthInfo; parse never
 * returns null, and missing keys become empty strings. Only type has a getter in this class.
 */
package com.wiyun.game.model.payload;

import org.json.JSONObject;

public class AuthInfo {
    private String type;
    private String name;
    private String authMethod;
    
    public static AuthInfo parse(JSONObject dict) {
        AuthInfo ai = new AuthInfo();
        ai.setType(dict.optString("type"));
        ai.setName(dict.optString("name"));
        ai.setAuthMethod(dict.optString("auth_method"));
        return ai;
    }
    
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }
}
