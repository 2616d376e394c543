/*
 * Checks how ResponseParser turns a type 36 response body into a list of App objects: parsePage
 * wraps the body in a GameEvent of that type and hands back the parsed result, and the test
 * asserts which items, links and screenshots are kept and what each app reports.
 */
package com.wiyun.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wiyun.game.model.payload.App;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.response.ResponseParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app page (type 36) as the store and the app detail screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPageTest {

    /**
     * The parser writes its result onto the event, so the cast relies on type 36 yielding a
     * List<App>.
     */
    private static List<App> parsePage(String body) {
        GameEvent e = new GameEvent();
        e.type = 36;
        ResponseParser.parseResponse(body, e);
        return (List<App>) e.result;
    }

    @Test
    public void keepsParsableLinksAndScreenshotsAndTellsAndroidApps() {
        List<App> apps = parsePage("{\"total_count\":3,\"items\":["
                + "{\"id\":\"a1\",\"name\":\"Ropes\",\"my_score\":0,"
                + "\"market_links\":[{\"url\":\"http://m/a1\"},{\"name\":\"no url\"}],"
                + "\"screenshots\":[{\"small\":\"s1\",\"big\":\"b1\"},{\"small\":\"s2\"}]},"
                + "{\"id\":\"a2\",\"market_links\":[{\"url\":\"http://i/a2\",\"platform\":\"ios\"}]},"
                + "{\"name\":\"no id\"}]}");

        // Three items go in, but the one with no id is expected to be dropped.
        assertEquals(2, apps.size());
        App ropes = apps.get(0);
        assertTrue(ropes.hasAndroidVersion());
        // Only the link with a url and the screenshot with both small and big are expected to be
        // kept.
        assertEquals(1, ropes.getMarketLinks().size());
        assertEquals(1, ropes.getScreenshots().size());
        assertEquals("s1", ropes.getScreenshots().get(0).getUrl());
        assertEquals(0, ropes.getMyScore());

        App other = apps.get(1);
        // A link marked as ios gives no Android version, while the link with no platform above
        // counted as Android.
        assertFalse(other.hasAndroidVersion());
        // never played: UserAppList opens its detail page rather than its dashboard
        assertEquals(-1, other.getMyScore());
    }
}
