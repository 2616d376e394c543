package com.wiyun.game.response;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of one request to the game server. type is the operation's number (the numbering of
 * ResponseParser), requestId is the id the request call returned, and ResponseParser fills result,
 * failed, totalCount, signature and appPoint from the server's answer. A listener that sets
 * propagate to false stops the event from reaching the listeners after it.
 */
public class GameEvent {
    public int type;
    public long requestId;
    public int statusCode;
    public Object result;
    public boolean failed;
    public int totalCount;
    public String signature;
    public int appPoint;
    /**
     * Starts true so the event reaches every listener until one clears it.
     */
    public boolean propagate = true;
    /** the request's parameters, by name */
    public final Map<String, String> params = new HashMap<String, String>();

    public String getParam(String name) {
        return params.get(name);
    }
}
