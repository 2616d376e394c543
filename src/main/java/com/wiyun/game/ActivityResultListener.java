package com.wiyun.game;

import android.content.Intent;

/** Receives the result of a screen started through ActivityHost.launchForResult. */
public interface ActivityResultListener {
    /**
     * requestCode is the one passed to launchForResult, so several launches can be told apart.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
