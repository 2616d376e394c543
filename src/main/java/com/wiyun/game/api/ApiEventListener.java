package com.wiyun.game.api;

/** Receives request results: the CompletionListener role under this package's name. */
public interface ApiEventListener extends com.wiyun.game.event.ApiEventListener {
}
