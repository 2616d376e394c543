/*
 * Exercises the user dashboard, friend list, user search, who-is-playing, neighbor list, game
 * sharing, fan club, control panel and account-setting screens against GameServer. createUser
 * leaves the newly made user logged in, so the order of createUser and logIn calls decides who
 * acts; for example, each sendFriendInvitation comes from the user created just before it. Data is
 * seeded through ApiClient as the current user or directly on the server with addGame and play.
 * Results are read from list rows through their adapters, from intents recorded by started, from
 * ShadowToast, and from the server's stored records.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The user, friend and account-settings screens, against the stand-in server. */
public class UserTest extends SocialTestBase {
    /**
     * Bob has one friend (Carl) and plays one game, and Ann views him; the "username" extra of
     * "B." is replaced by the name the server returns.
     */
    @Test
    public void userDashboardShowsAUserAndItsFriendButtonInvitesAndRemoves() throws Exception {
        final String carl = createUser("Carl");
        final String bob = createUser("Bob");
        befriend(bob, carl);
        server.addGame("g1", "Rope");
        server.play("g1", bob);
        final String ann = createUser("Ann");
        Intent intent = intent(UserDashboard.class).putExtra("user_id", bob).putExtra("username", "B.");
        final UserDashboard screen = start(UserDashboard.class, intent);
        // The end of image loading in the center area is used as the sign that the user's data has
        // been shown.
        waitFor(() -> !BitmapLoader.isLoading(view(screen, "wy_center_area")));
        assertEquals("Bob", text(screen, "wy_text2"));
        ListView list = screen.getListView();
        // Row 0 holds the friend count and row 1 the game count, both formatted as quantity
        // strings for 1.
        assertEquals(Res.getQuantityString("wy_label_x_has_y_friends", 1, "Bob", 1), text(list, 0, "wy_text2"));
        assertEquals(Res.getQuantityString("wy_label_x_played_y_games", 1, "Bob", 1), text(list, 1, "wy_text2"));

        // Row 0 leads to Bob's friends, row 1 to his games, and the main button to his messages,
        // each carrying his id.
        shadowOf(list).performItemClick(0);
        assertEquals(bob, started(FriendList.class).getStringExtra("user_id"));
        shadowOf(list).performItemClick(1);
        assertEquals(bob, started(UserAppList.class).getStringExtra("user_id"));
        view(screen, "wy_button").performClick();
        assertEquals(bob, started(MessageList.class).getStringExtra("user_id"));

        // The add and remove labels are captured once so that the button's text shows the
        // friendship state.
        final String add = screen.getString(Res.getStringId("wy_button_add_friend"));
        final String remove = screen.getString(Res.getStringId("wy_button_remove_friend"));
        assertEquals(add, text(screen, "wy_button2"));
        view(screen, "wy_button2").performClick();
        assertEquals(View.VISIBLE, view(screen, "wy_panel").getVisibility());
        ((EditText) view(screen, "wy_edit")).setText(" play? ");
        view(screen, "wy_button4").performClick();
        waitFor(() -> server.getFriendInvitations(bob).size() == 1);
        assertEquals("play?", server.getFriendInvitations(bob).get(0).getString("message"));

        // Bob accepts Ann's invitation in his own session, then Ann logs back in and a fresh
        // dashboard shows the remove label, which in turn removes the friendship.
        logIn(bob);
        ApiClient.acceptAllFriendInvitations();
        logIn(ann);
        final UserDashboard again = start(UserDashboard.class, intent);
        final Button button = (Button) view(again, "wy_button2");
        waitFor(() -> remove.equals(button.getText().toString()));
        button.performClick();
        waitFor(() -> add.equals(button.getText().toString()));
        assertFalse(server.areFriends(ann, bob));
        assertEquals(again.getString(Res.getStringId("wy_toast_friend_is_removed")), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Ann ends with three friends, whose rows are ordered amy, then the Chinese name, then Bob,
     * plus two pending invitations. Accepting and deleting them changes the invitation tab, and
     * removing a friend from elsewhere updates the open list.
     */
    @Test
    public void friendListSortsFriendsAnswersInvitationsAndFollowsChanges() throws Exception {
        final String ann = createUser("Ann");
        String zed = createUser("\u5b89"); // an: sorts by its pinyin
        ApiClient.sendFriendInvitation(ann, "");
        createUser("amy");
        ApiClient.sendFriendInvitation(ann, "");
        final String bob = createUser("Bob");
        ApiClient.sendFriendInvitation(ann, "");
        logIn(ann);
        ApiClient.acceptAllFriendInvitations();
        // Only two friendships are awaited because amy's id is not kept; the rows checked next
        // still show all three.
        waitFor(() -> server.areFriends(ann, bob) && server.areFriends(ann, zed));
        final String carl = createUser("Carl");
        ApiClient.sendFriendInvitation(ann, "from Carl");
        createUser("Dan");
        ApiClient.sendFriendInvitation(ann, "from Dan");
        logIn(ann);

        final FriendList screen = start(FriendList.class, intent(FriendList.class).putExtra("user_id", ann));
        final ListView list = screen.getListView();
        waitFor(() -> rows(list) == 3 && !BitmapLoader.isLoading(list));
        assertEquals("amy", text(list, 0, "wy_text"));
        assertEquals("\u5b89", text(list, 1, "wy_text"));
        assertEquals("Bob", text(list, 2, "wy_text"));

        view(screen, "wy_tab2").performClick();
        // Two invitations give 3 rows here; the text and message of row 0 belong to Carl, the
        // later invitation.
        waitFor(() -> rows(list) == 3 && !BitmapLoader.isLoading(list));
        assertEquals(String.format(Res.getString("wy_friend_list_label_x_want_to_add_you"), "Carl"), text(list, 0, "wy_text"));
        assertEquals("from Carl", text(list, 0, "wy_text3"));
        shadowOf(list).performItemClick(0);
        // Menu item 2 on the tapped invitation accepts it, and item 5 then deletes the next one;
        // once both are gone, a single row reports that there are no invitations.
        screen.onContextItemSelected(new RoboMenuItem(2));
        waitFor(() -> server.areFriends(ann, carl) && rows(list) == 2);
        shadowOf(list).performItemClick(0);
        screen.onContextItemSelected(new RoboMenuItem(5));
        waitFor(() -> server.getFriendInvitations(ann).isEmpty() && rows(list) == 1);
        assertEquals(Res.getString("wy_label_no_friend_invitations"), text(list, 0, "wy_text"));

        view(screen, "wy_tab").performClick();
        // Carl's acceptance makes 4 friends; Bob's removal through ApiClient then drops the open
        // list to 3 without the screen being restarted, leaving Carl last.
        waitFor(() -> rows(list) == 4 && !BitmapLoader.isLoading(list));
        ApiClient.removeFriend(bob);
        waitFor(() -> rows(list) == 3 && "Carl".equals(text(list, 2, "wy_text")));

        // The screen's button leads to the user search.
        view(screen, "wy_button").performClick();
        started(SearchUser.class);
    }

    /**
     * An empty search is refused with a toast; " ali " is trimmed and matches Alice and Alina but
     * not Bob, so 2 rows appear with Alice first.
     */
    @Test
    public void findFriendsLeadsToSearchWhichFindsUsersByKeyword() throws Exception {
        String alice = createUser("Alice");
        createUser("Alina");
        createUser("Bob");
        FindFriends find = start(FindFriends.class, intent(FindFriends.class));
        view(find, "wy_button2").performClick();
        final SearchUser screen = start(SearchUser.class, started(SearchUser.class));
        view(screen, "wy_button").performClick();
        assertEquals(screen.getString(Res.getStringId("wy_toast_please_enter_searched_name")),
                ShadowToast.getTextOfLatestToast());

        ((EditText) view(screen, "wy_edit")).setText(" ali ");
        view(screen, "wy_button").performClick();
        final ListView list = screen.getListView();
        waitFor(() -> rows(list) == 2);
        assertEquals("Alice", text(list, 0, "wy_text"));
        shadowOf(list).performItemClick(0);
        assertEquals(alice, started(UserDashboard.class).getStringExtra("user_id"));
    }

    /**
     * Ann, Bob and Carl play g1 and only Ann and Bob are friends. The first tab gives 5 rows with
     * Ann at row 1 and Bob at row 3, the other tab gives 6 with Carl at row 4. For g2, which only
     * Carl plays, row 3 offers sharing the game instead.
     */
    @Test
    public void whoIsPlayingListsFriendsOrEveryoneAndOffersSharing() throws Exception {
        String carl = createUser("Carl");
        final String bob = createUser("Bob");
        final String ann = createUser("Ann");
        befriend(ann, bob);
        server.addGame("g1", "Rope");
        server.addGame("g2", "Cut");
        server.play("g1", ann);
        server.play("g1", bob);
        server.play("g1", carl);
        server.play("g2", carl);

        final WhoIsPlaying screen = start(WhoIsPlaying.class, intent(WhoIsPlaying.class).putExtra("app_id", "g1"));
        final ListView list = screen.getListView();
        waitFor(() -> rows(list) == 5);
        assertEquals("Ann", text(list, 1, "wy_text"));
        assertEquals("Bob", text(list, 3, "wy_text"));
        view(screen, "wy_tab2").performClick();
        waitFor(() -> rows(list) == 6);
        assertEquals("Carl", text(list, 4, "wy_text"));
        shadowOf(list).performItemClick(4);
        assertEquals(carl, started(UserDashboard.class).getStringExtra("user_id"));

        final WhoIsPlaying other = start(WhoIsPlaying.class, intent(WhoIsPlaying.class).putExtra("app_id", "g2"));
        final ListView list2 = other.getListView();
        waitFor(() -> !BitmapLoader.isLoading(list2));
        assertEquals(Res.getString("wy_label_share_game_to_your_friends"), text(list2, 3, "wy_text"));
        shadowOf(list2).performItemClick(3);
        assertEquals("g2", started(ShareGame.class).getStringExtra("app_id"));
    }

    /**
     * getNearbyUsers stores each caller's position on the server, which places Carl and Bob before
     * Ann looks for neighbours.
     */
    @Test
    public void neighborListShowsNearbyUsersWithDistanceOrSaysItCannotLocate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        createUser("Carl");
        ApiClient.getNearbyUsers(31.23, 121.47, 0, 1);
        createUser("Bob");
        ApiClient.getNearbyUsers(39.91, 116.40, 0, 1);
        final String ann = createUser("Ann");

        // With no known location the list has a single row saying it cannot locate the device.
        NeighborList blind = start(NeighborList.class, intent(NeighborList.class));
        ListView list = blind.getListView();
        assertEquals(1, rows(list));
        assertEquals(Res.getString("wy_label_cannot_locate_myself"), text(list, 0, "wy_text"));

        // At 39.90, 116.39, Bob is about 0.01 degrees away in each direction, roughly 1.4 km,
        // while Carl is hundreds of kilometres away, so Bob's row comes first.
        locateAt(39.90, 116.39);
        NeighborList screen = start(NeighborList.class, intent(NeighborList.class));
        final ListView near = screen.getListView();
        waitFor(() -> rows(near) == 3);
        assertEquals("Bob", text(near, 0, "wy_text"));
        assertEquals("Carl", text(near, 1, "wy_text"));
        double km = BitmapLoader.distance(39.90, 116.39, 39.91, 116.40);
        // The expected distance uses the same BitmapLoader.distance call, so the label's format is
        // checked rather than a rounded figure.
        assertEquals(String.format(Res.getString("wy_label_now_from_me_x_kilometers"), km), text(near, 0, "wy_text4"));
        // Opening the list also stores Ann's own position on the server.
        assertEquals(39.90, server.getUser(ann).getDouble("lat"), 1e-9);
    }

    /**
     * The message field starts from the join-this-game label with the game's name; sending with no
     * friend picked is refused with a toast, and after tapping Bob the send finishes the screen
     * and stores one share for him.
     */
    @Test
    public void shareGameSendsTheInvitationToPickedFriends() throws Exception {
        final String bob = createUser("Bob");
        String ann = createUser("Ann");
        befriend(ann, bob);
        server.addGame("g1", "Rope");
        final ShareGame screen = start(ShareGame.class,
                intent(ShareGame.class).putExtra("app_id", "g1").putExtra("app_name", "Rope"));
        final ListView list = screen.getListView();
        waitFor(() -> "Bob".equals(text(list, 0, "wy_text")));
        assertEquals(String.format(Res.getString("wy_label_join_this_game"), "Rope"), text(screen, "wy_edit"));
        view(screen, "wy_button").performClick();
        assertEquals(screen.getString(Res.getStringId("wy_share_game_toast_select_one_friend_at_least")),
                ShadowToast.getTextOfLatestToast());

        shadowOf(list).performItemClick(0);
        view(screen, "wy_button").performClick();
        waitFor(() -> screen.isFinishing());
        assertEquals(1, server.getGameShares(bob).size());
        assertEquals("Come and play Rope with me", server.getGameShares(bob).get(0).getString("message"));
    }

    /**
     * Row 1 toggles the favourite, and its label flips between the remove and add texts as the
     * server's record changes; row 0 opens sharing for the same game.
     */
    @Test
    public void fanClubShowsAndTogglesTheFavouriteAndOpensSharing() throws Exception {
        final String ann = createUser("Ann");
        server.addGame("g1", "Rope");
        ApiClient.addFavoriteApp("g1", null);
        final FanClub screen = start(FanClub.class, intent(FanClub.class).putExtra("app_id", "g1").putExtra("app_name", "Rope"));
        final ListView list = screen.getListView();
        final String add = String.format(Res.getString("wy_item_add_app_to_favorite"), "Rope");
        final String remove = String.format(Res.getString("wy_item_remove_app_from_favorite"), "Rope");
        waitFor(() -> remove.equals(((TextView) row(list, 1)).getText().toString()));

        shadowOf(list).performItemClick(1);
        waitFor(() -> add.equals(((TextView) row(list, 1)).getText().toString()));
        assertFalse(server.isFavorite(ann, "g1"));
        shadowOf(list).performItemClick(1);
        waitFor(() -> remove.equals(((TextView) row(list, 1)).getText().toString()));
        assertTrue(server.isFavorite(ann, "g1"));

        shadowOf(list).performItemClick(0);
        assertEquals("g1", started(ShareGame.class).getStringExtra("app_id"));
    }

    /**
     * Both panels have 6 rows, but row 3 depends on state: unbound it opens the embedded account
     * switch, bound with switching forbidden it opens unbinding.
     */
    @Test
    public void controlPanelRowsOpenTheSettingsTheConditionsAllow() throws Exception {
        createUser("Ann");
        ControlPanel unbound = start(ControlPanel.class, intent(ControlPanel.class));
        ListView list = unbound.getListView();
        assertEquals(6, rows(list));
        shadowOf(list).performItemClick(1);
        started(ChangeMyName.class);
        shadowOf(list).performItemClick(3);
        assertTrue(started(SwitchAccount.class).getBooleanExtra("embedded", false));

        ApiClient.bindAccount("ann@example.com", "digest");
        waitFor(() -> WiGame.getCurrentUser().isBound());
        // The flag is static on WiGame, so the finally block resets it to keep later tests
        // unaffected even when an assertion fails.
        WiGame.switchAccountForbidden = true;
        try {
            ControlPanel bound = start(ControlPanel.class, intent(ControlPanel.class));
            list = bound.getListView();
            assertEquals(6, rows(list));
            shadowOf(list).performItemClick(3);
            started(UnbindAccount.class);
            shadowOf(list).performItemClick(4);
            started(PrivacyAndOtherSettings.class);
            shadowOf(list).performItemClick(5);
            started(SearchUser.class);
        } finally {
            WiGame.switchAccountForbidden = false;
        }
    }

    /**
     * Submitting without a portrait is refused; after picking the second portrait, the server
     * receives the Base64 of that drawable and the current user takes the avatar URL the server
     * then holds.
     */
    @Test
    public void changeMyPortraitUploadsTheChosenPortrait() throws Exception {
        final String ann = createUser("Ann");
        final ChangeMyPortrait screen = start(ChangeMyPortrait.class, intent(ChangeMyPortrait.class));
        view(screen, "wy_b_submit").performClick();
        assertEquals(Res.getString("wy_toast_please_select_portrait"), ShadowToast.getTextOfLatestToast());

        view(screen, "wy_ib_portrait_2").performClick();
        view(screen, "wy_b_submit").performClick();
        waitFor(() -> screen.isFinishing());
        String sent = server.getUser(ann).getString("portrait");
        assertEquals(UiHelper.encodeBase64(UiHelper.loadDrawable(screen, Res.getDrawableId("wy_portrait_female_2"))), sent);
        assertEquals(server.getUser(ann).getString("avatar"), WiGame.getCurrentUser().getAvatarUrl());
    }

    /**
     * "  " is refused as empty and " Ann " as the same name, so both checks trim first; "Annie" is
     * saved on the server and on the current user.
     */
    @Test
    public void changeMyNameRenamesOnTheServerAndRefusesEmptyOrSame() throws Exception {
        final String ann = createUser("Ann");
        final ChangeMyName screen = start(ChangeMyName.class, intent(ChangeMyName.class));
        assertEquals("Ann", text(screen, "wy_text"));
        EditText edit = (EditText) view(screen, "wy_edit");
        edit.setText("  ");
        view(screen, "wy_button").performClick();
        assertEquals(Res.getString("wy_toast_new_name_cannot_be_empty"), ShadowToast.getTextOfLatestToast());
        edit.setText(" Ann ");
        view(screen, "wy_button").performClick();
        assertEquals(Res.getString("wy_toast_new_name_is_same_as_old"), ShadowToast.getTextOfLatestToast());

        edit.setText("Annie");
        view(screen, "wy_button").performClick();
        waitFor(() -> screen.isFinishing());
        assertEquals("Annie", server.getUser(ann).getString("username"));
        assertEquals("Annie", WiGame.getCurrentUser().getName());
    }

    /**
     * The map is only created, started and post-created, and the test joins each thread whose
     * class is GeocodeThread for up to 10 s. Pins stay at 0 until the main looper runs, which
     * shows the geocoder's result is posted to the UI thread.
     */
    @Test
    public void aPlacesMapGetsItsPinOnTheUiThread() throws Exception {
        ActivityController<UserMap> c = Robolectric.buildActivity(UserMap.class, intent(UserMap.class)
                .putExtra("mode", 1).putExtra("latitude", 39.9).putExtra("longitude", 116.4)).create().start().postCreate(null);
        UserMap map = c.get();
        ItemizedOverlay<?> pins = (ItemizedOverlay<?>) ((MapView) view(map, "wy_mapview")).getOverlays().get(0);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getSimpleName().equals("GeocodeThread")) {
                t.join(10000);
            }
        }
        // the geocoder's thread has ended; the map, which the UI thread draws, is not changed yet
        assertEquals(0, pins.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pins.size());
        c.destroy();
    }

    /**
     * updateUserSettings(false, true) followed by getUserInfo refreshes the current user, so the
     * screen opens with the first box off and the second on; ticking the first and saving sets
     * both to true on the server and locally.
     */
    @Test
    public void privacySettingsShowTheUsersValuesAndSaveAChange() throws Exception {
        final String ann = createUser("Ann");
        ApiClient.updateUserSettings(false, true);
        ApiClient.getUserInfo(ann);
        waitFor(() -> !WiGame.getCurrentUser().isShareLocation());
        final PrivacyAndOtherSettings screen = start(PrivacyAndOtherSettings.class, intent(PrivacyAndOtherSettings.class));
        CheckBox privacy = (CheckBox) view(screen, "wy_checkbox");
        assertFalse(privacy.isChecked());
        assertTrue(((CheckBox) view(screen, "wy_checkbox2")).isChecked());

        privacy.performClick();
        view(screen, "wy_button").performClick();
        waitFor(() -> screen.isFinishing());
        assertTrue(server.getUser(ann).getBoolean("share_location"));
        assertTrue(server.getUser(ann).getBoolean("share_status"));
        assertTrue(WiGame.getCurrentUser().isShareLocation());
    }

    /**
     * Two failure kinds: a refusal with a reason closes the unbind screen and toasts that reason,
     * while no answer leaves each screen open with its button usable again.
     */
    @Test
    public void refusedOrUnansweredSettingsAreToastedWithTheirReason() throws Exception {
        // a refusal closes the unbind screen with the server's reason
        createUser("Ann");
        final UnbindAccount unbind = start(UnbindAccount.class, intent(UnbindAccount.class));
        view(unbind, "wy_button").performClick();
        waitFor(() -> unbind.isFinishing());
        assertEquals("the account is not bound", ShadowToast.getTextOfLatestToast());

        // no answer: the settings and the name screens stay open, usable again
        final PrivacyAndOtherSettings settings = start(PrivacyAndOtherSettings.class, intent(PrivacyAndOtherSettings.class));
        final ChangeMyName rename = start(ChangeMyName.class, intent(ChangeMyName.class));
        // The server is stopped only after both screens are open, so their initial loads succeed
        // and only the save and the rename fail.
        server.stop();
        final String serverError = Res.getString("wy_toast_server_error");
        boolean status = WiGame.getCurrentUser().isShareStatus();
        view(settings, "wy_checkbox2").performClick();
        view(settings, "wy_button").performClick();
        waitFor(() -> serverError.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings.isFinishing() || BitmapLoader.isLoading(view(settings, "wy_button")));
        // the unsaved change stays off the current user
        assertEquals(status, WiGame.getCurrentUser().isShareStatus());
        // Clearing the toast keeps the next wait from matching the toast the settings screen
        // already showed.
        ShadowToast.reset();
        ((EditText) view(rename, "wy_edit")).setText("Annie");
        view(rename, "wy_button").performClick();
        waitFor(() -> serverError.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rename.isFinishing() || BitmapLoader.isLoading(view(rename, "wy_button")));
    }

    /**
     * The bound account's name is shown; unbinding clears the usable password on the server and
     * the bound state locally, then toasts and finishes.
     */
    @Test
    public void unbindAccountShowsTheBoundAccountAndUnbindsIt() throws Exception {
        final String ann = createUser("Ann");
        ApiClient.bindAccount("ann@example.com", "digest");
        waitFor(() -> WiGame.getCurrentUser().isBound());
        final UnbindAccount screen = start(UnbindAccount.class, intent(UnbindAccount.class));
        assertEquals(String.format(Res.getString("wy_label_current_account_is_x"), "ann@example.com"), text(screen, "wy_text"));

        view(screen, "wy_button").performClick();
        waitFor(() -> screen.isFinishing());
        assertFalse(server.getUser(ann).getBoolean("has_usable_password"));
        assertFalse(WiGame.getCurrentUser().isBound());
        assertEquals(Res.getString("wy_toast_account_is_removed"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Carl and Dan each invite Ann and Dan's invitation is in row 1; tapping it and choosing
     * accept befriends Dan only, so the menu acts on the tapped row.
     */
    @Test
    public void friendListMenuOfATappedInvitationActsOnThatInvitation() throws Exception {
        final String ann = createUser("Ann");
        final String carl = createUser("Carl");
        ApiClient.sendFriendInvitation(ann, "");
        final String dan = createUser("Dan");
        ApiClient.sendFriendInvitation(ann, "");
        logIn(ann);
        final FriendList screen = start(FriendList.class, intent(FriendList.class).putExtra("user_id", ann));
        final ListView list = screen.getListView();
        view(screen, "wy_tab2").performClick();
        waitFor(() -> rows(list) == 3 && !BitmapLoader.isLoading(list));
        assertEquals(String.format(Res.getString("wy_friend_list_label_x_want_to_add_you"), "Dan"), text(list, 1, "wy_text"));

        shadowOf(list).performItemClick(1);
        screen.onContextItemSelected(new RoboMenuItem(2));
        waitFor(() -> server.areFriends(ann, dan));
        assertFalse(server.areFriends(ann, carl));
    }

    /**
     * Without extras the screen uses this game's name, and the server's record shows g1 added as a
     * favourite while the screen stays open.
     */
    @Test
    public void fanClubWithoutExtrasIsThisGamesFanClub() throws Exception {
        final String ann = createUser("Ann");
        server.addGame("g1", "Rope");
        final FanClub screen = start(FanClub.class, intent(FanClub.class));
        final ListView list = screen.getListView();
        final String remove = String.format(Res.getString("wy_item_remove_app_from_favorite"), WiGame.getAppName());
        shadowOf(list).performItemClick(1);
        waitFor(() -> remove.equals(((TextView) row(list, 1)).getText().toString()));
        assertTrue(server.isFavorite(ann, "g1"));
        assertFalse(screen.isFinishing());
    }

    /**
     * Bob, the user just created, is shown with the visible online label.
     */
    @Test
    public void userDashboardMarksAnOnlineUser() throws Exception {
        final String bob = createUser("Bob");
        createUser("Ann");
        final UserDashboard screen = start(UserDashboard.class, intent(UserDashboard.class).putExtra("user_id", bob));
        waitFor(() -> "Bob".equals(text(screen, "wy_text2")));
        assertEquals(View.VISIBLE, view(screen, "wy_text").getVisibility());
        assertEquals(Res.getString("wy_label_online"), text(screen, "wy_text"));
    }
}
