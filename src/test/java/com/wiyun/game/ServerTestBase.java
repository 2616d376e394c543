package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.GameServer;

/** Starts the stand-in game server on a free loopback port and points the SDK at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected GameServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        // The SDK reads the server address from this property, so it is set before init below.
        System.setProperty("wigame.server", server.getUrl());
        // These WiGame fields are static and would otherwise carry the profile and bindings of the
        // previous test into this one.
        WiGame.profileId = null;
        WiGame.boundUsers = null;
        WiGame.authInfos = null;
        // a screen of an earlier test may have given the SDK its (now gone) application
        WiGame.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Every screen this test started is destroyed, finished or not, before the server stops.
        for (ActivityController<?> c : controllers) {
            c.destroy();
        }
        server.stop();
        System.clearProperty("wigame.server");
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Screens that finished earlier in the test are destroyed first, as the system would do.
        destroyFinished();
        // setup() runs the activity through create, start and resume before it is returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    protected Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** Destroys the screens that have finished, as the system does. */
    private void destroyFinished() {
        for (Iterator<ActivityController<?>> i = controllers.iterator(); i.hasNext();) {
            ActivityController<?> c = i.next();
            if (c.get().isFinishing()) {
                c.destroy();
                i.remove();
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10000 ms from the first poll.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Running the main looper delivers callbacks posted from background work; without it
            // the condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Screens that finish while waiting are destroyed every round, not only at the next
            // start().
            destroyFinished();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The 20 ms pause lets background threads make progress between polls.
            Thread.sleep(20);
        }
    }

    /** The next activity that was started, by any screen. */
    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity that was started, which must be of that class. */
    protected Intent started(Class<?> cls) {
        Intent i = nextStarted();
        // Throws if nothing was started, since the next started intent is then null.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    protected static View view(Activity a, String idName) {
        return a.findViewById(Res.getId(idName));
    }

    protected static String text(Activity a, String idName) {
        return ((TextView) view(a, idName)).getText().toString();
    }

    /** The list's rows; -1 while it has no adapter. */
    protected static int rows(ListView list) {
        // -1 tells "not loaded yet" apart from a loaded but empty list.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** A black PNG of that size. */
    protected static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has all pixels zero, hence black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Makes the place the network provider last knew of this device's location. */
    protected static void locateAt(double lat, double lon) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** Creates and logs in a profile through the client, as the Login screen does. */
    protected String createUser(final String name) throws InterruptedException {
        // The old id is kept so the wait needs a new id, not just a matching name left over from
        // an earlier login.
        final String before = WiGame.getMyId();
        // Login is asynchronous; the wait below polls until the new profile is current.
        ApiClient.login(name, "F", false);
        waitFor(() -> WiGame.getCurrentUser() != null && name.equals(WiGame.getCurrentUser().getName())
                && !before.equals(WiGame.getMyId()));
        return WiGame.getMyId();
    }
}
