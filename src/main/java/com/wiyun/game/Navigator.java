package com.wiyun.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the SDK's screens (WiGame.navigator, also named launcher and activityStarter): on the
 * running Home's stack, or as an activity of its own when no Home runs.
 */
public class Navigator {
    /** the running Home (set while it lives), or null */
    ActivityHost host;

    public void open(Class<?> cls, Intent extra) {
        if (host != null) {
            // The screen is stacked inside the running Home, not started as its own activity.
            host.pushActivity(cls, extra);
            return;
        }
        Context context = WiGame.getContext();
        // Copied, so setClass does not change the caller's intent.
        Intent intent = extra == null ? new Intent() : new Intent(extra);
        intent.setClass(context, cls);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void launch(Class<?> cls, Intent extra) {
        open(cls, extra);
    }

    public void start(Class<?> cls, Intent extra) {
        open(cls, extra);
    }

    public void pushActivity(Class<?> cls, Intent extra) {
        open(cls, extra);
    }

    /** The running Home, or null. */
    public Activity getActivity() {
        // Null when no Home is running.
        return (Activity) host;
    }
}
