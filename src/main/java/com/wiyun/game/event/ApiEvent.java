package com.wiyun.game.event;

/** The one event class, com.wiyun.game.response.GameEvent, under this package's name. */
public class ApiEvent extends com.wiyun.game.response.GameEvent {
}
