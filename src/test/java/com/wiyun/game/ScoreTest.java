/*
 * Exercises the dashboard, leaderboard, score, map, achievement and challenge screens against the
 * test server. Each test seeds users, scores and challenges through the server and ApiClient, and
 * starts a screen from an intent. It then waits for the screen's list, grid or map overlay to fill
 * and checks rows by their view ids and the intents the screen starts. The @Before method resets
 * static SDK state (login flag, local stores, cached leaderboards and achievements) so tests do
 * not see each other's data, and registers a game client that records challenges it is asked to
 * play. Helpers set the login flag by reflection, submit scores and wait for the server to hold
 * them, and build or click grid cells.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.ResultListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The leaderboard, score, achievement and challenge screens, each driven against the stand-in server. */
public class ScoreTest extends SocialTestBase {
    /** the challenges the game was given to play */
    private final List<String> played = new ArrayList<String>();
    /**
     * Added in addGame and removed in removeGame. Each entry is the definition id and score joined
     * by a space, such as "d1 300".
     */
    private final WiGameClient game = new WiGameClient() {
        public void onPlayChallenge(String definitionId, String participantId, int score, byte[] blob) {
            played.add(definitionId + " " + score);
        }
    };

    @Before
    public void addGame() throws Exception {
        // Every test starts logged out with no login in progress, and tests that need a player log
        // one in themselves.
        setLoggedIn(false);
        WiGame.cancelLogin();
        LocalScoreStore.close();
        ItemStore.close();
        // These static caches outlive a test, so they are cleared to keep values loaded by an
        // earlier test from being reused.
        LeaderboardCache.leaderboards = null;
        DashboardMenu.cachedAchievements = null;
        WiGame.addWiGameClient(game);
        server.addGame("g1", "Rope");
        server.addLeaderboard("g1", "lb1", "Stars", false, true);
        server.addChallengeDefinition("g1", "d1", "Duel", 0, 100);
    }

    @After
    public void removeGame() {
        WiGame.removeWiGameClient(game);
        LocalScoreStore.close();
        ItemStore.close();
    }

    /** The SDK has no log-out: a test that needs the player offline sets the state itself. */
    private static void setLoggedIn(boolean on) throws Exception {
        // loggedIn is static, so it is set with a null receiver. getDeclaredField with
        // setAccessible reaches it whatever its access modifier.
        Field f = WiGame.class.getDeclaredField("loggedIn");
        f.setAccessible(true);
        f.setBoolean(null, on);
    }

    private void submit(String userId, int score) throws InterruptedException {
        // Counting first lets the wait below end exactly when this one submission has reached the
        // server, so the next step sees it.
        final int before = server.getScores("lb1").size();
        logIn(userId);
        ApiClient.submitScore("lb1", score, null, null, null, null);
        waitFor(() -> server.getScores("lb1").size() == before + 1);
    }

    private static View cell(GridView grid, int position) {
        // The adapter is given no view to reuse, so the cell reflects only the adapter's current
        // state.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static void click(GridView grid, int position) {
        // The position doubles as the item id.
        grid.performItemClick(cell(grid, position), position, position);
    }

    @Test
    public void dashboardShowsItsGridOrTheGamesOwnAndOpensItsCells() throws Exception {
        // Gives game g1 its own dashboard items, which are used only when the screen is opened
        // with that app id.
        server.setDashboardItems("g1", 1, 3, 4);
        Dashboard offline = start(Dashboard.class, intent(Dashboard.class));
        GridView grid = (GridView) view(offline, "wy_grid");
        // Without an app id the screen shows its own six-cell grid. Cell 2 is disabled, so
        // clicking it starts nothing.
        assertEquals(6, grid.getAdapter().getCount());
        assertTrue(cell(grid, 0).isEnabled());
        assertFalse(cell(grid, 2).isEnabled());
        click(grid, 0);
        started(LeaderboardList.class);
        click(grid, 2);
        assertNull(nextStarted());

        createUser("Ann");
        Dashboard screen = start(Dashboard.class, intent(Dashboard.class).putExtra("app_id", "g1"));
        final GridView own = (GridView) view(screen, "wy_grid");
        // With g1 the grid becomes, once loaded, the three items set above. Cell 1 is the
        // challenge item, and the cells pass the app id on to the screens they open.
        waitFor(() -> own.getAdapter().getCount() == 3);
        assertEquals(Res.getString("wy_item_challenge"), ((TextView) cell(own, 1)).getText().toString());
        assertTrue(cell(own, 1).isEnabled());
        click(own, 1);
        assertEquals("g1", started(ChallengeList.class).getStringExtra("app_id"));
        click(own, 2);
        assertEquals("g1", started(TopicList.class).getStringExtra("app_id"));

        // An unknown app id ends the screen with the server's message shown as a toast.
        final Dashboard failed = start(Dashboard.class, intent(Dashboard.class).putExtra("app_id", "nope"));
        waitFor(failed::isFinishing);
        assertEquals("no such game", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaderboardListShowsTheGamesBoardsAndOpensTheirScores() throws Exception {
        server.addLeaderboard("g1", "lb2", "Fastest", true, false);
        LeaderboardList screen = start(LeaderboardList.class, intent(LeaderboardList.class).putExtra("app_id", "g1"));
        final ListView list = screen.getListView();
        // There is one row per leaderboard, in the order the boards were added.
        waitFor(() -> rows(list) == 2);
        assertEquals("Stars", text(list, 0, "wy_text"));
        assertEquals("Fastest", text(list, 1, "wy_text"));
        // The click passes the board's id and name, plus the app id, to ScoreList.
        shadowOf(list).performItemClick(1);
        Intent i = started(ScoreList.class);
        assertEquals("lb2", i.getStringExtra("leaderboard_id"));
        assertEquals("Fastest", i.getStringExtra("leaderboard_name"));
        assertEquals("g1", i.getStringExtra("app_id"));
    }

    @Test
    public void scoreListShowsScopesPeriodsMyRankAndLocalScoresOffline() throws Exception {
        String carl = createUser("Carl");
        submit(carl, 200);
        final String bob = createUser("Bob");
        submit(bob, 300);
        // Called right after Bob is created; this gives the nearby tab a place to find him later.
        ApiClient.getNearbyUsers(39.91, 116.40, 0, 1);
        String dan = createUser("Dan");
        // Dan's score is ten days old (10 × 24 × 3600 × 1000 ms before now). It is therefore left
        // out of the default tab and appears only under wy_tab4.
        server.addScore("lb1", dan, 900, System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
        String ann = createUser("Ann");
        befriend(ann, bob);
        submit(ann, 250);

        Intent intent = intent(ScoreList.class).putExtra("app_id", "g1").putExtra("leaderboard_id", "lb1");
        ScoreList screen = start(ScoreList.class, intent);
        final ListView list = screen.getListView();
        // Row 0 is the my-score header and row 1 is Ann's 250, with a silver medal since only
        // Bob's 300 is higher. Rows 3 to 5 hold Bob, Ann and Carl by score, and row 6 is a footer
        // showing 3 of 3.
        waitFor(() -> rows(list) == 7);
        assertEquals(Res.getString("wy_label_my_score"), text(list, 0, "wy_text"));
        assertEquals("250", text(list, 1, "wy_text4"));
        ImageView medal = (ImageView) row(list, 1).findViewById(Res.getId("wy_image3"));
        assertEquals(Res.getDrawableId("wy_icon_medal_silver"), shadowOf(medal.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("Bob", "Ann", "Carl"),
                Arrays.asList(text(list, 3, "wy_text"), text(list, 4, "wy_text"), text(list, 5, "wy_text")));
        assertEquals(String.format(Res.getString("wy_label_showing_x_of_y"), 3, 3), text(list, 6, "wy_text2"));

        view(screen, "wy_tab4").performClick();
        // Adding Dan's 900 makes the list one row longer, and he leads it at row 3.
        waitFor(() -> rows(list) == 8);
        assertEquals("Dan", text(list, 3, "wy_text"));
        view(screen, "wy_tab2").performClick();
        // On the friends tab, clicking Bob, Ann's friend, opens his user dashboard with his id.
        waitFor(() -> rows(list) == 6);
        assertEquals(Res.getString("wy_label_my_friends"), text(list, 2, "wy_text"));
        assertEquals("Bob", text(list, 3, "wy_text"));
        shadowOf(list).performItemClick(3);
        assertEquals(bob, started(UserDashboard.class).getStringExtra("user_id"));
        // Granting the permission and placing the device near Bob's stored place lets the nearby
        // tab find him.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locateAt(39.90, 116.39);
        view(screen, "wy_tab3").performClick();
        waitFor(() -> rows(list) == 3);
        assertEquals("Bob", text(list, 1, "wy_text"));

        // While logged out the score is kept on the device. The offline list hides the tab bar and
        // shows only that local score, ranked under Ann's name.
        setLoggedIn(false);
        WiGame.submitScore("lb1", 120, null, null, null, null);
        ScoreList offline = start(ScoreList.class, intent);
        final ListView local = offline.getListView();
        waitFor(() -> rows(local) == 1);
        assertEquals(View.GONE, view(offline, "wy_tab_bar").getVisibility());
        assertEquals("1. Ann", text(local, 0, "wy_text"));
        assertEquals("120", text(local, 0, "wy_text4"));
    }

    @Test
    public void submitScoreSendsThePendingScoreShowsTodaysRankAndOpensTheBoard() throws Exception {
        submit(createUser("Bob"), 300);
        String ann = createUser("Ann");
        ApiClient.queryAppInfo("g1");
        // Loading the app info fills LeaderboardCache, from which the board's name "Stars" is
        // later passed to ScoreList.
        waitFor(() -> LeaderboardCache.getLeaderboard("lb1") != null);

        WiGame.submitScore("lb1", 250, null, null, null, null);
        // submitScore starts SubmitScore by itself, and the test then runs the intent it started.
        final SubmitScore screen = start(SubmitScore.class, started(SubmitScore.class));
        waitFor(() -> view(screen, "wy_ll_progress_panel").getVisibility() != View.VISIBLE);
        // Today's rank is 2, since Bob's 300 beats 250. Ann's score is the second the server
        // received, and it becomes the stored high score.
        assertEquals(String.format(Res.getString("wy_label_your_today_rank_is_x"), 2), text(screen, "wy_tv_rank"));
        JSONObject sent = server.getScores("lb1").get(1);
        assertEquals(ann, sent.getString("user_id"));
        assertEquals(250, sent.getInt("score"));
        assertEquals(250, ItemStore.getHighScore("lb1"));

        view(screen, "wy_b_open_leaderboard").performClick();
        Intent board = started(ScoreList.class);
        assertEquals("lb1", board.getStringExtra("leaderboard_id"));
        assertEquals("Stars", board.getStringExtra("leaderboard_name"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void submitScoreRefusedByTheServerSaysTheScoreIsCached() throws Exception {
        createUser("Ann");
        WiGame.ScoreRecord unknown = new WiGame.ScoreRecord();
        unknown.leaderboardId = "nope";
        unknown.score = 5;
        // A score for a leaderboard the server does not know. The screen reports it as cached and
        // leaves the close button enabled.
        final SubmitScore screen = start(SubmitScore.class, intent(SubmitScore.class).putExtra("pending_score", unknown));
        waitFor(() -> view(screen, "wy_ll_progress_panel").getVisibility() != View.VISIBLE);
        assertEquals(Res.getString("wy_label_your_score_cached"), text(screen, "wy_tv_rank"));
        assertTrue(view(screen, "wy_b_close").isEnabled());
    }

    @Test
    public void userMapShowsAUserOrNearbyScoresAsItemsWithTheirDetails() throws Exception {
        String bob = createUser("Bob");
        ApiClient.getNearbyUsers(39.91, 116.40, 0, 1);
        submit(bob, 300);
        createUser("Ann");

        // Mode 2 shows a single user. Bob's latitude 39.91 comes back as 39910000, in millionths
        // of a degree.
        UserMap one = start(UserMap.class, intent(UserMap.class).putExtra("mode", 2).putExtra("user_id", bob));
        final ItemizedOverlay<?> pins = (ItemizedOverlay<?>) ((MapView) view(one, "wy_mapview")).getOverlays().get(0);
        waitFor(() -> pins.size() == 1);
        assertEquals("Bob", pins.getItem(0).getTitle());
        assertEquals(39910000, pins.getItem(0).getPoint().getLatitudeE6());

        Intent nearby = intent(UserMap.class).putExtra("mode", 4).putExtra("leaderboard_id", "lb1")
                .putExtra("timespan", "A").putExtra("app_id", "g1");
        UserMap scores = start(UserMap.class, nearby);
        MapView map = (MapView) view(scores, "wy_mapview");
        final ItemizedOverlay<?> layer = (ItemizedOverlay<?>) map.getOverlays().get(0);
        waitFor(() -> layer.size() == 1);
        // Tapping the item is handled, and it adds a second item titled with the name and rank,
        // here Bob at 1.
        assertTrue(layer.onTap(layer.getItem(0).getPoint(), map));
        assertEquals(String.format(Res.getString("wy_name_x_rank_y"), "Bob", 1), layer.getItem(1).getTitle());
    }

    @Test
    public void achievementListMarksUnlocksOnlineAndLocalAndOpensTheAccomplishers() throws Exception {
        server.addAchievement("g1", "a1", "First", 10, false);
        server.addAchievement("g1", "a2", "Hidden", 20, true);
        String carl = createUser("Carl");
        // Carl, Bob and Ann each unlock a1, with Ann befriending Bob. a2 is left locked and
        // secret.
        server.unlock(carl, "a1");
        String bob = createUser("Bob");
        server.unlock(bob, "a1");
        String ann = createUser("Ann");
        befriend(ann, bob);
        server.unlock(ann, "a1");

        AchievementList screen = start(AchievementList.class, intent(AchievementList.class).putExtra("app_id", "g1"));
        final ListView list = screen.getListView();
        // Row 0 is a1 with its marker view visible. Row 1 is the secret a2, whose description is
        // replaced and whose marker view is gone.
        waitFor(() -> rows(list) == 3);
        assertEquals("First", text(list, 0, "wy_text2"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(Res.getId("wy_text")).getVisibility());
        assertEquals(Res.getString("wy_label_secret_achievement_desc"), text(list, 1, "wy_text3"));
        assertEquals(View.GONE, row(list, 1).findViewById(Res.getId("wy_text")).getVisibility());
        view(screen, "wy_tab2").performClick();
        waitFor(() -> rows(list) == 2);
        // Clicking the first row of the second tab opens the accomplishers of a1.
        shadowOf(list).performItemClick(0);
        Intent i = started(AchievementAccomplishers.class);
        assertEquals("a1", i.getStringExtra("achievement_id"));

        AchievementAccomplishers who = start(AchievementAccomplishers.class, i);
        final ListView players = who.getListView();
        // The first tab has Bob, the friend, at row 1. The second tab has both other players,
        // compared as a set so their order does not matter.
        waitFor(() -> rows(players) == 3);
        assertEquals("Bob", text(players, 1, "wy_text"));
        view(who, "wy_tab2").performClick();
        waitFor(() -> rows(players) == 4);
        assertEquals(new HashSet<String>(Arrays.asList("Bob", "Carl")),
                new HashSet<String>(Arrays.asList(text(players, 1, "wy_text"), text(players, 2, "wy_text"))));

        ApiClient.queryAppInfo("g1");
        waitFor(() -> DashboardMenu.cachedAchievements != null);
        setLoggedIn(false);
        // While logged out the unlock is applied to the achievements cached above. The local list
        // then shows a2's unlocked text.
        WiGame.unlockAchievement("a2");
        AchievementList local = start(AchievementList.class, intent(AchievementList.class));
        final ListView mine = local.getListView();
        waitFor(() -> DashboardMenu.cachedAchievements.get(1).isUnlocked());
        assertEquals(2, rows(mine));
        assertEquals("Hidden!", text(mine, 1, "wy_text3"));
    }

    @Test
    public void challengeListShowsPendingChallengesAndResultsAndOpensTheChallenge() throws Exception {
        final String ann = createUser("Ann");
        createUser("Bob");
        // Two challenges are made to Ann. She then rejects the second, and the server records
        // result 2 for it before the list opens.
        ApiClient.createChallenge("d1", "beat me", ann, 300, 0, null);
        ApiClient.createChallenge("d1", "again", ann, 400, 0, null);
        logIn(ann);
        final List<JSONObject> sent = server.getChallengesTo(ann);
        ApiClient.rejectChallenge(sent.get(1).getJSONObject("participant").getString("id"));
        waitFor(() -> server.getChallengesTo(ann).get(1).optJSONObject("participant").optInt("result") == 2);

        ChallengeList screen = start(ChallengeList.class, intent(ChallengeList.class));
        final ListView list = screen.getListView();
        waitFor(() -> rows(list) == 2);
        // The first row is the pending challenge from Bob with its message. Clicking it opens
        // ChallengeDetail with the challenge id and app id.
        assertEquals("Duel", text(list, 0, "wy_text"));
        assertEquals(String.format(Res.getString("wy_challenge_list_label_challenge_from_x"), "Bob"), text(list, 0, "wy_text2"));
        assertEquals("beat me", text(list, 0, "wy_text3"));
        shadowOf(list).performItemClick(0);
        Intent detail = started(ChallengeDetail.class);
        assertEquals(sent.get(0).getString("id"), detail.getStringExtra("challenge_id"));
        assertEquals("g1", detail.getStringExtra("app_id"));

        view(screen, "wy_tab2").performClick();
        // On the second tab, row 0 is the definition with the count "1". Clicking it opens the
        // history for d1.
        waitFor(() -> rows(list) == 2);
        assertEquals("Duel", text(list, 0, "wy_text"));
        assertEquals("1", text(list, 0, "wy_text2"));
        shadowOf(list).performItemClick(0);
        assertEquals("d1", started(ChallengeHistoryList.class).getStringExtra("challenge_defid"));
    }

    @Test
    public void challengeDetailAcceptsRejectsOrClosesRefusesABidAboveThePointsAndFailsOnAnAnswerThatIsNoJson() throws Exception {
        String ann = createUser("Ann");
        String bob = createUser("Bob");
        ApiClient.createChallenge("d1", "beat me", ann, 300, 0, null);
        ApiClient.createChallenge("d1", "big bet", ann, 300, 50, null);
        logIn(ann);
        List<JSONObject> sent = server.getChallengesTo(ann);

        ChallengeDetail screen = start(ChallengeDetail.class, intent(ChallengeDetail.class)
                .putExtra("challenge_id", sent.get(0).getString("id")));
        final ListView list = screen.getListView();
        // Row 0 holds the definition name, row 1 the challenger's score, bid and state, row 2 the
        // action buttons and row 4 the receiver.
        waitFor(() -> rows(list) == 5);
        assertEquals("Duel", text(list, 0, "wy_text"));
        assertEquals(String.format(Res.getString("wy_label_x_score_is_y"), "Bob", "300"), text(list, 1, "wy_text"));
        assertEquals(String.format(Res.getString("wy_label_bid_x"), 0), text(list, 1, "wy_text3"));
        assertEquals(Res.getString("wy_label_challenge_not_completed"), text(list, 1, "wy_text2"));
        assertEquals("Ann", text(list, 4, "wy_text"));
        row(list, 2).findViewById(Res.getId("wy_button")).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !played.isEmpty());
        assertEquals(Arrays.asList("d1 300"), played);

        final ChallengeDetail big = start(ChallengeDetail.class, intent(ChallengeDetail.class)
                .putExtra("challenge_id", sent.get(1).getString("id")));
        final ListView bigList = big.getListView();
        waitFor(() -> rows(bigList) == 5);
        row(bigList, 2).findViewById(Res.getId("wy_button")).performClick();
        // Ann has no points, so accepting a bid of 50 is refused with a toast naming the 50 and
        // the 0.
        assertEquals(String.format(Res.getString("wy_toast_no_point_to_accept_challenge"), 50, 0),
                ShadowToast.getTextOfLatestToast());
        // Rejecting instead closes the screen and sets the participant's result to 2.
        row(bigList, 2).findViewById(Res.getId("wy_button2")).performClick();
        waitFor(big::isFinishing);
        assertEquals(Res.getString("wy_toast_challenge_rejected"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.getChallengesTo(ann).get(1).getJSONObject("participant").getInt("result"));

        logIn(bob);
        ChallengeDetail own = start(ChallengeDetail.class, intent(ChallengeDetail.class)
                .putExtra("challenge_id", sent.get(0).getString("id")));
        final ListView ownList = own.getListView();
        waitFor(() -> rows(ownList) == 5);
        // The sender's view offers wy_button4. Pressing it removes the challenge, which leaves Ann
        // one challenge and the list four rows.
        row(ownList, 2).findViewById(Res.getId("wy_button4")).performClick();
        waitFor(() -> rows(ownList) == 4);
        assertEquals(1, server.getChallengesTo(ann).size());

        server.on("/challenge/info", call -> "busy"); // a success status with no JSON
        // Any challenge id will do, since every answer is replaced. A body that is not JSON ends
        // the screen with the server-error toast.
        final ChallengeDetail busy = start(ChallengeDetail.class, intent(ChallengeDetail.class).putExtra("challenge_id", "1"));
        waitFor(busy::isFinishing);
        assertEquals(Res.getString("wy_toast_server_error"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void challengeHistoryListShowsChallengesReceivedAndSent() throws Exception {
        String carl = createUser("Carl");
        final String ann = createUser("Ann");
        final String bob = createUser("Bob");
        ApiClient.createChallenge("d1", "beat me", ann, 300, 0, null);
        logIn(ann);
        // Ann sends one challenge to two users, joining their ids with a comma.
        ApiClient.createChallenge("d1", "your turn", bob + "," + carl, 100, 0, null);
        waitFor(() -> server.getChallengesTo(bob).size() == 1);

        ChallengeHistoryList screen = start(ChallengeHistoryList.class, intent(ChallengeHistoryList.class)
                .putExtra("challenge_defid", "d1").putExtra("challenge_defname", "Duel"));
        final ListView list = screen.getListView();
        waitFor(() -> rows(list) == 3);
        // On the received tab, row 1 is Bob's challenge to Ann. On the sent tab, row 1 is Ann's
        // challenge to Bob, and clicking it opens Bob's copy.
        assertEquals(String.format(Res.getString("wy_label_challenge_from_x"), "Bob"), text(list, 1, "wy_text2"));
        assertEquals("beat me", text(list, 1, "wy_text3"));
        view(screen, "wy_tab2").performClick();
        waitFor(() -> rows(list) == 4);
        assertEquals(String.format(Res.getString("wy_label_challenge_to_x"), "Bob"), text(list, 1, "wy_text2"));
        shadowOf(list).performItemClick(1);
        assertEquals(server.getChallengesTo(bob).get(0).getString("id"),
                started(ChallengeDetail.class).getStringExtra("challenge_id"));
        View sentToTwo = row(list, 1); // no result icon; the received tab's row made from it shows one
        view(screen, "wy_tab").performClick();
        waitFor(() -> rows(list) == 3);
        // Passing the sent tab's row as the view to recycle checks that the received row shows its
        // result icon instead of keeping the recycled row's state.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, sentToTwo, list).findViewById(Res.getId("wy_image2")).getVisibility());
    }

    @Test
    public void sendChallengePicksOpponentsMessageAndBetAndCreatesTheChallenge() throws Exception {
        final String bob = createUser("Bob");
        submit(bob, 300);
        String ann = createUser("Ann");
        server.setBalance(ann, 0, 80);
        befriend(ann, bob);

        final SendChallenge screen = start(SendChallenge.class, intent(SendChallenge.class).putExtra("def_id", "d1")
                .putExtra("score", 250).putExtra("leaderboard_id", "lb1"));
        final ListView list = screen.getListView();
        // Ann's friends load first; with no one selected, sending is refused by a toast.
        waitFor(() -> view(screen, "wy_ll_progress_panel").getVisibility() != View.VISIBLE);
        assertEquals("Duel", text(screen, "wy_tv_challenge_name"));
        assertEquals("Bob", text(list, 0, "wy_text"));
        view(screen, "wy_b_send").performClick();
        assertEquals(screen.getString(Res.getStringId("wy_toast_select_one_friend_at_least")),
                ShadowToast.getTextOfLatestToast());

        // Bob is listed on wy_tab3 as well, and he is selected there before the message is typed.
        view(screen, "wy_tab3").performClick();
        waitFor(() -> view(screen, "wy_ll_progress_panel").getVisibility() != View.VISIBLE);
        assertEquals("Bob", text(list, 0, "wy_text"));
        shadowOf(list).performItemClick(0);
        ((EditText) view(screen, "wy_et_challenge_message")).setText("beat this");
        view(screen, "wy_b_bet").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // BidPicker is started for a result with a maximum of 100. Ann has 80 points, so 90 is
        // refused and 30 is accepted.
        assertEquals(100, pick.intent.getIntExtra("max", 0));
        BidPicker picker = start(BidPicker.class, pick.intent);
        ((EditText) view(picker, "wy_edit")).setText("90");
        view(picker, "wy_button").performClick();
        assertEquals(String.format(Res.getString("wy_toast_bid_is_larger_than_your_points"), 80),
                ShadowToast.getTextOfLatestToast());
        ((EditText) view(picker, "wy_edit")).setText("30");
        view(picker, "wy_button").performClick();
        // The picker's result is handed straight to the screen, whose header then shows score 250
        // and bid 30.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(String.format(Res.getString("wy_label_score_is_x_bet_is_y"), "250", 30), text(screen, "wy_tv_score_and_bet"));

        view(screen, "wy_b_send").performClick();
        waitFor(screen::isFinishing);
        JSONObject challenge = server.getChallengesTo(bob).get(0);
        assertEquals("beat this", challenge.getString("message"));
        assertEquals(30, challenge.getInt("bid_point"));
        // The created challenge keeps the message and bid, and its participant starts at result
        // -2.
        assertEquals(-2, challenge.getJSONObject("participant").getInt("result"));
    }

    @Test
    public void leaderboardOpenedWithNoUserListsThisDevicesScores() throws Exception {
        Field user = WiGame.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        // With currentUser cleared, the score for an unknown board is kept on the device. The list
        // shows it as "1." followed by the "me" label.
        user.set(null, null);
        WiGame.submitScore("lb-reef", 4200, null, null, null, null);
        WiGame.openLeaderboard("lb-reef");
        ScoreList screen = start(ScoreList.class, started(ScoreList.class));
        final ListView list = screen.getListView();
        waitFor(() -> rows(list) == 1);
        assertEquals("1. " + Res.getString("wy_score_list_label_me"), text(list, 0, "wy_text"));
        assertEquals("4200", text(list, 0, "wy_text4"));
    }

    @Test
    public void challengeOfThisGameOpenedFromChallengeListOffersAcceptAndRejectToItsReceiverOnly() throws Exception {
        String ann = createUser("Ann");
        createUser("Bob");
        ApiClient.createChallenge("d1", "beat me", ann, 300, 0, null);
        logIn(ann);
        ChallengeList screen = start(ChallengeList.class, intent(ChallengeList.class));
        final ListView list = screen.getListView();
        waitFor(() -> rows(list) == 2);
        shadowOf(list).performItemClick(0);
        Intent opened = started(ChallengeDetail.class);
        ChallengeDetail detail = start(ChallengeDetail.class, opened);
        final ListView rows = detail.getListView();
        waitFor(() -> rows(rows) == 5);
        // Ann, the receiver, opening it from the list sees wy_panel and not wy_panel2.
        assertEquals(View.VISIBLE, row(rows, 2).findViewById(Res.getId("wy_panel")).getVisibility());
        assertEquals(View.GONE, row(rows, 2).findViewById(Res.getId("wy_panel2")).getVisibility());

        createUser("Carl"); // of this game, but neither its owner nor its receiver
        // Carl, created last, opens the same intent and gets no wy_panel.
        final ListView other = start(ChallengeDetail.class, opened).getListView();
        waitFor(() -> rows(other) == 5);
        assertEquals(View.GONE, row(other, 2).findViewById(Res.getId("wy_panel")).getVisibility());
    }

    @Test
    public void userMapOfNearbyUsersSendsTheDevicesPlaceNow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        createUser("Bob");
        ApiClient.getNearbyUsers(39.91, 116.40, 0, 1);
        String ann = createUser("Ann");
        // Each opening must send the device's current place. After the move from 31.23 to 39.90,
        // the server holds Ann's new latitude.
        for (double lat : new double[] { 31.23, 39.90 }) {
            locateAt(lat, 116.39);
            UserMap map = start(UserMap.class, intent(UserMap.class).putExtra("mode", 3));
            final ItemizedOverlay<?> pins = (ItemizedOverlay<?>) ((MapView) view(map, "wy_mapview")).getOverlays().get(0);
            waitFor(() -> pins.size() == 1);
            assertEquals(lat, server.getUser(ann).getDouble("lat"), 1e-9);
        }
    }

    @Test
    public void challengeDetailOfAnotherGameDrawsNoRowBeforeThatGameArrives() throws Exception {
        server.addGame("g2", "Cut");
        server.addChallengeDefinition("g2", "d2", "Race", 0, 100);
        String ann = createUser("Ann");
        createUser("Bob");
        ApiClient.createChallenge("d2", "catch me", ann, 300, 0, null);
        logIn(ann);
        Intent intent = intent(ChallengeDetail.class).putExtra("app_id", "g2")
                .putExtra("challenge_id", server.getChallengesTo(ann).get(0).getString("id"));
        final ChallengeDetail screen;
        synchronized (server) { // no answer before the layout pass is hooked in
            screen = start(ChallengeDetail.class, intent);
        }
        final ListView list = screen.getListView();
        // a layout pass draws the rows counted once the challenge (54) is stored, before its game (37) arrives
        ResultListener layout = e -> {
            for (int i = 0; e.type == 54 && i < rows(list); i++) {
                row(list, i);
            }
        };
        // Removed in finally, because the shared EventBus outlives this test.
        EventBus.getInstance().addListener(layout);
        try {
            waitFor(() -> rows(list) == 5);
        } finally {
            EventBus.getInstance().removeListener(layout);
        }
        // Once the other game has arrived, row 2 names it.
        assertEquals(String.format(Res.getString("wy_label_view_challenge_related_app"), "Cut"), text(list, 2, "wy_text3"));
    }

    @Test
    public void challengeHistoryListShowsTheResultOfAChallengeISentToOneUser() throws Exception {
        final String bob = createUser("Bob");
        String ann = createUser("Ann");
        // Ann challenges Bob with a bid of 30. Bob rejects it, setting result 2, and Ann then
        // views her sent tab.
        ApiClient.createChallenge("d1", "your turn", bob, 100, 30, null);
        waitFor(() -> server.getChallengesTo(bob).size() == 1);
        logIn(bob);
        ApiClient.rejectChallenge(server.getChallengesTo(bob).get(0).getJSONObject("participant").getString("id"));
        waitFor(() -> server.getChallengesTo(bob).get(0).optJSONObject("participant").optInt("result") == 2);
        logIn(ann);

        ChallengeHistoryList screen = start(ChallengeHistoryList.class, intent(ChallengeHistoryList.class)
                .putExtra("challenge_defid", "d1").putExtra("challenge_defname", "Duel"));
        final ListView list = screen.getListView();
        view(screen, "wy_tab2").performClick();
        waitFor(() -> rows(list) == 3);
        // A challenge sent to a single user shows that user's result icon and score text, here
        // "0".
        assertEquals(View.VISIBLE, row(list, 1).findViewById(Res.getId("wy_image2")).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(Res.getId("wy_text4")).getVisibility());
        assertEquals("0", text(list, 1, "wy_text4"));
    }
}
