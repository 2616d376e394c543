package com.wiyun.game;

import com.wiyun.game.model.ItemAttachment;

import java.util.HashMap;
import java.util.List;

/**
 * What the SDK tells the game and its own open dialogs; register one with
 * WiGame.addWiGameClient and override the callbacks wanted. They run on the main thread.
 */
public abstract class WiGameClient {
    /** A saved game was stored on the server under its name. */
    public void onGameSaved(String name) {
    }

    /**
     * Counterpart of onGameSaved when storing does not succeed; no name is passed, only the
     * message given for the failure.
     */
    public void onGameSaveFailed(String message) {
    }

    /** A saved game chosen in LoadGameDialog was downloaded. */
    public void onGameLoaded(byte[] blob) {
    }

    /** The player used an item of the bag. */
    public void onItemUsed(String name, String alias, HashMap<String, String> properties) {
    }

    /** The content of bought items was downloaded to these files. */
    public void onItemsDownloaded(List<ItemAttachment> attachments) {
    }

    /** The bag was synced with the server (ok) or the sync failed. */
    public void onBagSynced(boolean ok) {
    }

    /** The player accepted a challenge: play the definition against the challenger's score. */
    public void onPlayChallenge(String definitionId, String participantId, int score, byte[] blob) {
    }
}
