/*
 * Drives Home, which stacks embedded screens in one panel, from the user's dashboard to the games
 * list and back, then through a CLEAR_STACK broadcast. At each step it checks which screen decor
 * views sit in the panel and which of Home's two header bars shows. The remaining tests cover
 * three cases: a result handed back through ActivityHost, the navigator starting real activities
 * once Home is destroyed, and a context-menu choice made on a stacked screen reaching that screen
 * through Home. Every test depends on the feature-flag swap made before it and undone after it.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Home's stack and the navigator, through the real screens, against the stand-in game server. */
public class HomeTest extends SocialTestBase {
    private Object flags;

    @Before
    public void letEmbeddedScreensStart() {
        // Robolectric's ActivityThread has no SDK-sandbox service, which a stacked screen's
        // launch (LocalActivityManager) asks about while that feature's flags are on.
        flags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
        // The lambda answers false for every flag name, so each sandbox-related check during a
        // stacked screen's launch reads as off.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags((name, flags) -> false));
    }

    @After
    public void restoreFlags() {
        // Puts back the saved value instead of the all-false set, so the static field does not
        // carry this class's setup into other test classes.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    @Test
    public void homeStacksScreensOverTheUsersDashboard() throws Exception {
        // The returned id is later compared with the user_id extra of both the dashboard and the
        // games list.
        final String me = createUser("Zed");
        server.addGame("g1", "Rope");
        server.addGame("g2", "Candy");
        server.play("g1", me);
        // Two plays give the count 2 that the dashboard's games row must show in its quantity
        // string.
        server.play("g2", me);
        // The portrait is 7 px wide, and portraitWidth waits for exactly that width.
        ApiClient.setPortrait(UiHelper.encodeBase64(png(7, 5)));
        // Home starts only after the portrait change has reached the current user, so the
        // dashboard has an avatar to load.
        waitFor(() -> WiGame.getCurrentUser().getAvatarUrl() != null);

        Home home = start(Home.class, intent(Home.class));
        final UserDashboard root = (UserDashboard) top(home);
        assertEquals(me, root.getIntent().getStringExtra("user_id"));
        final ImageView portrait = (ImageView) view(root, "wy_image");
        // Waits for three separate loads: the portrait bitmap, the name text, and row 1's label.
        // That label is the quantity string chosen for 2 and formatted with 2.
        waitFor(() -> portraitWidth(portrait) == 7 && "Zed".equals(text(root, "wy_text2"))
                && text(root.getListView(), 1, "wy_text2").equals(Res.getQuantityString("wy_label_you_played_x_games", 2, 2)));
        // On the root screen the top bar shows and the bottom bar is hidden; pushing a screen
        // reverses both.
        assertEquals(View.VISIBLE, Home.homeTop.getVisibility());
        assertEquals(View.GONE, Home.homeBottom.getVisibility());
        assertEquals(root.getTitle(), Home.homeTitle.getText());

        // the games row opens the user's games through the navigator: pushed with its extras
        shadowOf(root.getListView()).performItemClick(1);
        // Position 1 of the dashboard list is the games row, so the new top of the stack must be
        // UserAppList.
        Activity games = top(home);
        assertTrue(games instanceof UserAppList);
        assertEquals(me, games.getIntent().getStringExtra("user_id"));
        assertEquals("Zed", games.getIntent().getStringExtra("username"));
        assertEquals(Res.getString("wy_title_my_games"), Home.homeTitle.getText().toString());
        assertEquals(View.GONE, Home.homeTop.getVisibility());
        assertEquals(View.VISIBLE, Home.homeBottom.getVisibility());
        // The dashboard stays in the panel, hidden, under the pushed screen.
        assertShown(home, root, games);

        // Back pops to the dashboard
        view(home, "wy_b_back").performClick();
        assertShown(home, root);
        // Back destroys the popped screen, not just hides it.
        assertTrue(games.isDestroyed());
        assertEquals(root.getTitle(), Home.homeTitle.getText());
        assertEquals(View.VISIBLE, Home.homeTop.getVisibility());
        assertEquals(View.GONE, Home.homeBottom.getVisibility());

        // CLEAR_STACK takes two stacked screens away at once
        WiGame.navigator.open(UserAppList.class, new Intent().putExtra("user_id", me));
        Activity second = top(home);
        WiGame.launcher.launch(FriendList.class, new Intent().putExtra("user_id", me));
        assertShown(home, root, second, top(home));
        // The broadcast is handled later on the looper, so the test waits for the second screen's
        // destruction before checking the panel.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.wiyun.game.CLEAR_STACK"));
        waitFor(() -> second.isDestroyed());
        // Both stacked screens are gone and only the bottom dashboard remains.
        assertShown(home, root);
        assertEquals(root.getTitle(), Home.homeTitle.getText());
    }

    @Test
    public void aScreenOpenedForAResultGivesItBack() throws Exception {
        createUser("Yan");
        Home home = start(Home.class, intent(Home.class));
        final List<Object> got = new ArrayList<Object>();
        // Records requestCode, resultCode and the "picked" extra in that order, which is the order
        // the List.of comparison expects.
        ActivityResultListener listener = (requestCode, resultCode, data) -> {
            got.add(requestCode);
            got.add(resultCode);
            got.add(data.getStringExtra("picked"));
        };
        // While Home is up, the navigator's activity is Home, which acts as the ActivityHost here.
        ActivityHost host = (ActivityHost) WiGame.navigator.getActivity();
        host.launchForResult(listener, intent(SwitchAccount.class), 7);

        // The launch appears as Home's own startActivityForResult, so the shadow shows the
        // SwitchAccount intent.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SwitchAccount.class.getName(), started.getComponent().getClassName());
        // Delivering the result to Home must reach the listener with request code 7, the code
        // passed at launch.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("picked", "ann"));
        assertEquals(List.of(7, Activity.RESULT_OK, "ann"), got);
    }

    @Test
    public void onceHomeHasClosedTheNavigatorStartsScreensAsActivities() throws Exception {
        createUser("Xia");
        // Creating and then destroying Home leaves WiGame in standalone mode.
        Robolectric.buildActivity(Home.class, intent(Home.class)).setup().destroy();
        assertTrue(WiGame.standalone);

        WiGame.navigator.open(UserAppList.class, new Intent().putExtra("user_id", "42"));
        Intent opened = started(UserAppList.class);
        assertEquals("42", opened.getStringExtra("user_id"));
        // A nonzero masked value means the started intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aStackedScreensContextMenuChoiceReachesThatScreen() throws Exception {
        String me = createUser("Wu");
        server.addGame("g1", "Rope");
        server.play("g1", me);
        Home home = start(Home.class, intent(Home.class));
        WiGame.navigator.open(UserAppList.class, new Intent().putExtra("user_id", me));
        final UserAppList games = (UserAppList) top(home);
        // One played game means one row in the list.
        waitFor(() -> games.getDataCount() == 1);

        // the menu belongs to Home's window, so the choice comes to Home: add to favourites
        ContextMenu menu = contextMenu(games, games.getListView(), 0);
        // Making the menu records the stacked screen that owns it in HomeV3's static field.
        assertSame(games, HomeV3.contextMenuActivity);
        // Item id 1 is handled by Home, which returns true.
        assertTrue(home.onContextItemSelected(new RoboMenuItem(1)));
        // Row 0's wy_image3 becomes visible once the favourite has been applied.
        waitFor(() -> row(games.getListView(), 0).findViewById(Res.getId("wy_image3")).getVisibility() == View.VISIBLE);
        home.onContextMenuClosed(menu);
        // Closing the menu clears the static field again.
        assertNull(HomeV3.contextMenuActivity);
    }

    /** The stack holds these screens' views, bottom first, and shows only the top one. */
    private static void assertShown(Home home, Activity... screens) {
        ViewGroup container = (ViewGroup) view(home, "wy_fl_main_panel");
        assertEquals(screens.length, container.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            assertSame(screens[i].getWindow().getDecorView(), container.getChildAt(i));
            assertEquals(i == screens.length - 1 ? View.VISIBLE : View.GONE, container.getChildAt(i).getVisibility());
        }
    }

    private static Activity top(Home home) {
        // The LocalActivityManager's current activity is the top of Home's stack.
        return home.getLocalActivityManager().getCurrentActivity();
    }

    private static int portraitWidth(ImageView v) {
        // Returns -1 while no BitmapDrawable is set, so waitFor keeps polling until the decoded
        // portrait is in place.
        Bitmap b = v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
        return b == null ? -1 : b.getWidth();
    }
}
