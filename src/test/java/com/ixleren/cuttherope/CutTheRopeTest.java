/*
 * Robolectric tests of the CutTheRope activity. ShadowCutTheRope counts native starts and story
 * scenes, and the stub UpdateServer, used as the HTTP proxy, answers the update check with the
 * version, description and link each test sets. Each test starts the activity and runs pending
 * main-looper work. Where the check runs on another thread, the test waits for the server's
 * request count and then idles the looper so the resulting broadcast gets delivered.
 */
package com.ixleren.cuttherope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lmmob.ad.sdk.LmMobAdView;
import com.mirerio.sdk.MireRioLayout;
import com.wiyun.engine.nodes.Director;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Locale;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCutTheRope.class)
public class CutTheRopeTest {
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        // the host's clock starts near 0; the game first starts on a day of its own
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        // A fresh server is made for every test, and the request counts the tests assert start
        // from zero.
        server = new UpdateServer();
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
        // Also clearing the proxy properties means a later test does not send its requests to a
        // server that has been stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private ActivityController<CutTheRope> start() {
        // setup takes the activity through create, start and resume. Idling then runs the work
        // those steps posted.
        ActivityController<CutTheRope> c = Robolectric.buildActivity(CutTheRope.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Waits for the update check to reach the server and its broadcast to come back. */
    private void awaitUpdateCheck(int requests) throws Exception {
        // Polls for up to 5 s (200 × 25 ms). The following assert needs the exact count, so an
        // extra request fails it as well.
        for (int i = 0; i < 200 && server.getRequestCount() < requests; i++) {
            Thread.sleep(25);
        }
        assertEquals(requests, server.getRequestCount());
        // About 1 s of sleeping and idling, so a broadcast sent from the checking thread is
        // delivered on the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Looks only at the actions of the registered filters, not at which senders a receiver
     * accepts.
     */
    private boolean receives(String action) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            IntentFilter f = w.getIntentFilter();
            if (f.hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsFullScreenGameWithAdFooter() throws Exception {
        server.set("version", "1.0").set("desc", "same").set("link", "http://x.example/");
        // The shadow counters are static and keep counting across tests, so each check compares
        // against the value read before the start.
        int starts = ShadowCutTheRope.nativeStarts;
        CutTheRope a = start().get();
        assertEquals(starts + 1, ShadowCutTheRope.nativeStarts);

        assertFalse(a.getWindow().hasFeature(Window.FEATURE_ACTION_BAR));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        LinearLayout footer = a.findViewById(R.id.adLayout);
        MireRioLayout mediation = (MireRioLayout) footer.getChildAt(0);
        assertTrue(mediation.getChildAt(0) instanceof LmMobAdView);
        assertTrue(receives(UpdateChecker.ACTION_UPDATE_INFO_RETRIEVED));
        assertTrue(receives("ACTION_INTRO_PLAYED"));

        int scenes = ShadowCutTheRope.storyScenes;
        // A broadcast sent by the app itself plays one story scene.
        a.sendBroadcast(new Intent("ACTION_INTRO_PLAYED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(scenes + 1, ShadowCutTheRope.storyScenes);

        // another installed app's broadcasts reach neither the intro nor the update dialog
        PackageInfo other = new PackageInfo();
        // Installs a second package and sends from a context of that package, so the broadcasts
        // come from another app.
        other.packageName = "com.other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(a.getPackageManager()).installPackage(other);
        Context otherApp = a.createPackageContext(other.packageName, 0);
        otherApp.sendBroadcast(new Intent("ACTION_INTRO_PLAYED"));
        otherApp.sendBroadcast(new Intent(UpdateChecker.ACTION_UPDATE_INFO_RETRIEVED)
                .putExtra(UpdateChecker.EXTRA_OUT_VERSION, "9.0").putExtra(UpdateChecker.EXTRA_OUT_DESCRIPTION, "forged")
                .putExtra(UpdateChecker.EXTRA_OUT_URI, "http://evil.example/"));
        shadowOf(Looper.getMainLooper()).idle();
        // The scene count is unchanged and no dialog exists, so neither the intro broadcast nor
        // the newer update info from the other app was acted on.
        assertEquals(scenes + 1, ShadowCutTheRope.storyScenes);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newerVersionShowsDescriptionInDeviceLanguageAndYesOpensLink() throws Exception {
        // The description keyed by the device language must win over the plain "desc", which is
        // there only as the value that must not be shown.
        server.set("version", "1.2").set("desc", "other language")
                .set("desc_" + Locale.getDefault().getLanguage(), "Faster levels")
                .set("link", "http://updates.example/game.apk");
        CutTheRope a = start().get();
        awaitUpdateCheck(1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Faster levels", shadowOf(dialog).getMessage().toString());
        assertEquals(a.getString(R.string.update_info), shadowOf(dialog).getTitle().toString());

        // Yes starts an ACTION_VIEW activity for the link.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://updates.example/game.apk", opened.getDataString());
    }

    @Test
    public void sameVersionShowsNothingAndSecondStartSameDayDoesNotAsk() throws Exception {
        server.set("version", "1.0").set("desc", "nothing new").set("link", "http://updates.example/game.apk");
        start();
        awaitUpdateCheck(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The first check stored its time. The second start is 23 hours later, still within a day,
        // so the stored time stays the same and the server still has only 1 request.
        long checked = PrefUtil.getLongPref(RuntimeEnvironment.getApplication(), PrefUtil.P_LAST_UPDATE_CHECKING_TIME, 0);
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        start();
        // a check would have stored its time before it asked
        assertEquals(checked, PrefUtil.getLongPref(RuntimeEnvironment.getApplication(), PrefUtil.P_LAST_UPDATE_CHECKING_TIME, 0));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void onWifiTheUpdateCheckSkipsTheProxy() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network. With it, the check must leave the proxy unused, so
        // the server counts 0 requests.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Clears the logs so messages from earlier tests cannot satisfy updateHostLogged; the loop
        // below waits for up to 10 s.
        ShadowLog.clear();

        server.set("version", "1.2").set("desc", "new").set("link", "http://updates.example/game.apk");
        start();
        // the check goes straight to the update host, which can't be reached from here, and logs why
        for (int i = 0; i < 400 && !updateHostLogged(); i++) {
            Thread.sleep(25);
        }
        assertTrue(updateHostLogged());
        assertEquals(0, server.getRequestCount());
    }

    private static boolean updateHostLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DevConfig.LOG_TAG)) {
            if (item.msg.contains("updates.example")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void lifeCycleReachesDirectorAndDestroyReleasesReceiverAndAds() {
        server.set("version", "1.0").set("desc", "same").set("link", "http://x.example/");
        ActivityController<CutTheRope> c = start();
        MireRioLayout mediation = (MireRioLayout) ((LinearLayout) c.get().findViewById(R.id.adLayout)).getChildAt(0);

        c.pause();
        // Pausing and resuming the activity pauses and resumes the Director.
        assertTrue(Director.getInstance().isPaused());
        c.resume();
        assertFalse(Director.getInstance().isPaused());

        // Takes the instance before destroy, so the ended check is made on the same Director the
        // game ran with.
        Director director = Director.getInstance();
        c.pause().stop().destroy();
        assertTrue(director.isEnded());
        // Destroy unregisters the update receiver.
        assertFalse(receives(UpdateChecker.ACTION_UPDATE_INFO_RETRIEVED));
        View ad = mediation.getChildAt(0);
        // After a minute of posted work, the mediation layout still holds the same single ad view,
        // so no ad was swapped in after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, mediation.getChildCount());
        assertSame(ad, mediation.getChildAt(0));
    }
}
