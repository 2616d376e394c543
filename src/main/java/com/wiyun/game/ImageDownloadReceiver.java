package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BitmapLoader.IMAGE_DOWNLOADED for a screen and hands it the downloaded image's key;
 * the screen draws again and finds the image.
 */
public class ImageDownloadReceiver extends BroadcastReceiver {
    /** A screen that shows downloaded images. */
    public interface Listener {
        void onImageDownloaded(String key);
    }

    private final Listener listener;

    public ImageDownloadReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The key is null when the broadcast carries no "key" extra, so listeners must accept
        // null.
        listener.onImageDownloaded(intent.getStringExtra("key"));
    }
}
