package com.wiyun.game.api;

/**
 * The one event class under this package's name. ApiClient creates its events as this class, so
 * that listeners that name any of GameEvent, event.ApiEvent or api.ApiEvent accept them.
 */
public class ApiEvent extends com.wiyun.game.event.ApiEvent {
}
