package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * LoadGameDialog's receiver: a downloaded thumbnail draws the list again; the downloaded saved
 * game (DownloadBlob's BLOB_DOWNLOADED, in memory or in a temporary file) goes to the game and
 * the dialog closes.
 */
public class SlotDownloadReceiver extends BroadcastReceiver {
    private final LoadGameDialog dialog;

    public SlotDownloadReceiver(LoadGameDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A thumbnail only redraws the list; the dialog stays open.
        if (BitmapLoader.IMAGE_DOWNLOADED.equals(intent.getAction())) {
            dialog.refreshList();
            return;
        }
        byte[] blob = intent.getByteArrayExtra("blob");
        String path = intent.getStringExtra("tmp_path");
        // The in-memory blob wins; the temporary file is read only without one, and deleted after
        // reading.
        if (blob == null && path != null) {
            File file = new File(path);
            blob = DownloadReceiver.read(file);
            file.delete();
        }
        if (blob != null) {
            WiGame.gameLoaded(blob);
        }
        // The dialog closes even when no data came.
        dialog.finish();
    }
}
