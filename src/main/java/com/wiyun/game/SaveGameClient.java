package com.wiyun.game;

import android.widget.Toast;

/**
 * SaveGameDialog's client: shows why a save failed before the dialog closes.
 */
public class SaveGameClient extends WiGameClient {
    private final SaveGameDialog dialog;

    public SaveGameClient(SaveGameDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onGameSaveFailed(String message) {
        // The dialog is the Toast's context; message is the failure text WiGame hands on for event
        // 81.
        Toast.makeText(dialog, message, Toast.LENGTH_SHORT).show();
    }
}
