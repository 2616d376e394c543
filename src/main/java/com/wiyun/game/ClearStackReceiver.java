package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** On "com.wiyun.game.CLEAR_STACK", takes the stack back to its root screen. */
class ClearStackReceiver extends BroadcastReceiver {
    private final ActivityStack stack;

    ClearStackReceiver(ActivityStack stack) {
        this.stack = stack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's extras are not read: every broadcast of the action pops the whole stack to
        // the root.
        stack.popToRoot();
    }
}
