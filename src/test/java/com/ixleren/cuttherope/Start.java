package com.ixleren.cuttherope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.wiyun.game.ApiClient;
import com.wiyun.game.WiGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.GameServer;
import stubs.UpdateServer;

/**
 * The README's start command: launches an activity of the app (-Dactivity, the game activity by default) in
 * the Robolectric host with the stand-ins it needs on loopback (the update server and the game server), and
 * prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // -Dupdate.version sets the served version. The default 1.1 is what a newer-version dialog
        // needs.
        UpdateServer updates = new UpdateServer()
                .set("version", System.getProperty("update.version", "1.1"))
                .set("desc", "A new version is ready.")
                .set("link", "http://updates.example/game.apk");
        // -Dactivity takes a fully qualified class name. Class.forName throws for a name that
        // doesn't resolve.
        String activityName = System.getProperty("activity", CutTheRope.class.getName());
        if (activityName.equals(CutTheRope.class.getName())) {
            // only the game's update check goes through the proxy: the SDK's requests go straight to the game server
            updates.useAsProxy();
        }
        GameServer game = new GameServer();
        // this game, as the manifest names it to the SDK
        game.addGame(WiGame.getAppId(), WiGame.getAppName());
        // Points the SDK at the stub game server.
        System.setProperty("wigame.server", game.getUrl());
        // As in CutTheRopeTest: moves the clock off its start near 0.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        // the host has no SDK-sandbox service, which Home's stacked screens ask about while its flags are on
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags((name, flags) -> false));
        try {
            // -Duser logs that user in before the activity starts.
            if (System.getProperty("user") != null) {
                // a new user of that name, logged in as the Login screen logs one in
                WiGame.init(RuntimeEnvironment.getApplication());
                ApiClient.login(System.getProperty("user"), "F", false);
                // The login reply comes back through the main looper. Allows up to 200 rounds of
                // idle plus 25 ms, about 5 s.
                for (int i = 0; i < 200 && WiGame.getCurrentUser() == null; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(25);
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activityName);
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            // About 2 s of idling and sleeping, so replies from both stubs reach the screen before
            // it is printed.
            for (int i = 0; i < 80; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            System.out.println("== " + cls.getName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), "");
            // Only the most recent dialog is printed, and only while it shows.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                if (dialog instanceof AlertDialog) {
                    System.out.println("title: " + shadowOf((AlertDialog) dialog).getTitle());
                    System.out.println("message: " + shadowOf((AlertDialog) dialog).getMessage());
                }
                print(dialog.getWindow().getDecorView(), "");
            }
        } finally {
            // Runs even when the launch throws, so neither stub's port stays open.
            game.stop();
            updates.stop();
        }
    }

    private static void print(View v, String indent) {
        // Skips views that are not VISIBLE, together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids made at run time have no resource name. The lookup then throws, and the
                // number is printed.
                line.append(" id=").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                line.append(" id=").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // A Button is also a TextView, so buttons are told apart here.
            line.append(v instanceof Button ? " button=\"" : " text=\"").append(((TextView) v).getText()).append('"');
        }
        // Prints disabled views too, but marks them.
        System.out.println(v.isEnabled() ? line : line.append(" (disabled)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
