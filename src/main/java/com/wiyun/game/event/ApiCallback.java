package com.wiyun.game.event;

/** Receives the events that report a finished flow or a change: the ResultListener role. */
public interface ApiCallback extends com.wiyun.game.response.ResultListener {
}
