/*
 * Callback interface with one method that is handed a GameEvent.
 */
package com.wiyun.game.response;

public interface CompletionListener {
	public void onComplete(GameEvent event);
}
