package com.wiyun.game.api;

/** The one event bus, com.wiyun.game.response.EventBus, under this package's name. */
public class EventBus extends com.wiyun.game.response.EventBus {
}
