package com.wiyun.game.event;

/** Receives request results: the CompletionListener role under this package's name. */
public interface ApiEventListener extends com.wiyun.game.response.CompletionListener {
}
