/*
 * Callback interface with one method that is handed a GameEvent.
 */
package com.wiyun.game.response;

public interface ResultListener {
    public void onResult(GameEvent event);
}
