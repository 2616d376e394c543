package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/**
 * The SDK's window: the screens opened through WiGame.navigator are stacked in its container,
 * with the current user's UserDashboard at the root. The top bar shows at the root, the bottom
 * bar (Back) above it, and the title is the top screen's.
 */
public class Home extends ActivityStack implements View.OnClickListener {
    static View homeTop;
    static View homeBottom;
    static TextView homeTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content view is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        WiGame.init(this);
        setContentView(Res.getLayoutId("wy_activity_home"));
        homeTop = findViewById(Res.getId("wy_ll_header_center"));
        homeBottom = findViewById(Res.getId("wy_ll_footer"));
        homeTitle = (TextView) findViewById(Res.getId("wy_tv_title"));
        findViewById(Res.getId("wy_b_back")).setOnClickListener(this);
        findViewById(Res.getId("wy_b_close")).setOnClickListener(this);
        // While host is set, Navigator.open pushes screens onto this stack instead of starting
        // activities.
        WiGame.navigator.host = this;
        WiGame.standalone = false;
        // Only on first creation, so a recreated window does not push a second root.
        if (savedInstanceState == null) {
            Intent root = new Intent();
            root.putExtra("user_id", WiGame.getMyId());
            // With no current user the root screen gets only the user id.
            if (WiGame.getCurrentUser() != null) {
                root.putExtra("username", WiGame.getCurrentUser().getName());
                root.putExtra("avatar_url", WiGame.getCurrentUser().getAvatarUrl());
            }
            pushActivity(UserDashboard.class, root);
        }
    }

    @Override
    protected ViewGroup createContainer() {
        return (ViewGroup) findViewById(Res.getId("wy_fl_main_panel"));
    }

    public void onClick(View v) {
        if (v.getId() == Res.getId("wy_b_back")) {
            // Back pops only the top screen; Close finishes the whole window.
            popTop();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer Home that took over keeps its place.
        if (WiGame.navigator.host == this) {
            WiGame.navigator.host = null;
            WiGame.standalone = true;
        }
        super.onDestroy();
    }

    // The context menu of a stacked screen belongs to this window; its calls go to that screen.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Activity a = HomeV3.contextMenuActivity;
        // With no screen recorded, the window handles the item itself.
        return a != null ? a.onContextItemSelected(item) : super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        Activity a = HomeV3.contextMenuActivity;
        // Cleared before forwarding, so the next menu is not sent to this screen.
        HomeV3.contextMenuActivity = null;
        if (a != null) {
            a.onContextMenuClosed(menu);
        }
        super.onContextMenuClosed(menu);
    }
}
