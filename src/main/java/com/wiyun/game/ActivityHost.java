package com.wiyun.game;

import android.content.Context;
import android.content.Intent;

/** A window that shows the SDK's screens on a stack (Home). */
public interface ActivityHost {
    /** Shows a screen of that class on top, with the extras of extra (may be null). */
    void pushActivity(Class<?> cls, Intent extra);

    /** Starts intent for a result, which goes to listener. */
    void launchForResult(ActivityResultListener listener, Intent intent, int requestCode);

    /**
     * popToRoot leaves only the bottom screen of the stack, while popTop removes just the top one.
     */
    void popToRoot();

    void popTop();

    Context getContext();
}
