/*
 * Fades FullImageGallery's footer out or in on a message, reading the gallery's footer, animations
 * and flag directly.
 */
package com.wiyun.game;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** FullImageGallery's footer: message 1 fades it out, message 2 fades it back in. */
class AutoHideHandler extends Handler {
    private final FullImageGallery gallery;

    AutoHideHandler(FullImageGallery gallery) {
        // The main looper makes handleMessage run on the UI thread, where views may be animated,
        // whichever thread sends the message.
        super(Looper.getMainLooper());
        this.gallery = gallery;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            gallery.footer.startAnimation(gallery.fadeOutAnim);
            gallery.footerShown = false;
        } else if (msg.what == 2) {
            gallery.footer.startAnimation(gallery.fadeInAnim);
        }
    }
}
