/*
 * Checks two update-check helpers: how versions compare, and the query string added to an update
 * URL when the app may read the phone state.
 */
package com.ixleren.cuttherope;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Test
    public void versionsCompareByNumberPartThenByLength() {
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts before "1.9" as text.
        assertTrue(Utilities.compareVersion("1.10", "1.9") > 0);
        // With equal leading parts, the longer version is the greater one.
        assertTrue(Utilities.compareVersion("1.2", "1.2.0") < 0);
        assertTrue(Utilities.compareVersion("2.0", "2.0") == 0);
    }

    @Test
    public void firstUpdateRequestAlreadyTellsAnEmulator() {
        Application app = RuntimeEnvironment.getApplication();
        // With the permission granted, the telephony manager hands out the device id set on the
        // next line, which the o parameter is expected to report as an emulator.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");

        String url = Utilities.appendUserInfo(app, "http://updates.example/u.json");
        assertTrue(url, url.startsWith("http://updates.example/u.json?o=Android+Emulator&"));
    }
}
