/*
 * Tests message threads, a single conversation and the notice list against the test server. Each
 * test seeds users, messages or notices, logs in as one user, opens a screen and waits for its
 * list to reach an expected row count. Then it checks row texts and marks and, where a row opens
 * another screen, the started intent. Notices are checked through each kind's label and target
 * screen, deletion on opening, the two context-menu deletes, and rows that have no menu. The from
 * and label helpers build the notice payloads and the expected label strings.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

/** Messages and notices, each through its screen, against the stand-in game server. */
public class MessageTest extends SocialTestBase {
    private static int unreadMark(ListView list, int position) {
        // The wy_image view's visibility is the row's unread mark.
        return row(list, position).findViewById(Res.getId("wy_image")).getVisibility();
    }

    @Test
    public void threadsAreListedNewestFirstWithUnreadMarksAndOpeningOneReadsIt() throws Exception {
        String bob = createUser("Bob");
        String ann = createUser("Ann");
        // Each message is sent right after a createUser call, and the thread rows below show Cal's
        // message under Cal's name.
        ApiRequests.sendMessage(bob, "hi Bob");
        createUser("Cal");
        ApiRequests.sendMessage(bob, "Bob, it is Cal");
        ApiRequests.sendMessage(ann, "hi Ann");
        logIn(bob);

        MessageThreads threads = start(MessageThreads.class, intent(MessageThreads.class));
        final ListView list = threads.getListView();
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Cal's thread is the newest, so it is row 0.
        assertEquals("Cal", text(list, 0, "wy_text"));
        assertEquals("Bob, it is Cal", text(list, 0, "wy_text3"));
        assertEquals("Ann", text(list, 1, "wy_text"));
        assertEquals(View.VISIBLE, unreadMark(list, 1));

        shadowOf(list).performItemClick(1);
        Intent opened = started(MessageList.class);
        assertEquals(ann, opened.getStringExtra("user_id"));
        start(MessageList.class, opened);
        // Opening Ann's conversation clears her unread mark, while Cal's thread keeps its mark.
        waitFor(() -> unreadMark(list, 1) == View.INVISIBLE);
        assertEquals(View.VISIBLE, unreadMark(list, 0));
    }

    @Test
    public void aConversationShowsLoadsOlderMessagesAndSendsButNotAnEmptyOne() throws Exception {
        String bob = createUser("Bob");
        String ann = createUser("Ann");
        for (int i = 1; i <= 27; i++) {
            // Sends 27 messages, m1 to m27.
            ApiRequests.sendMessage(bob, "m" + i);
        }
        logIn(bob);

        MessageList screen = start(MessageList.class, intent(MessageList.class).putExtra("user_id", ann)
                .putExtra("username", "Ann").putExtra("gender", false));
        final ListView list = screen.getListView();
        // 26 rows: row 0 loads older messages, and rows 1 to 25 hold the newest 25, m3 to m27.
        waitFor(() -> list.getAdapter().getCount() == 26);
        assertEquals("Ann", text(list, 1, "wy_text"));
        assertEquals("m3", text(list, 1, "wy_text3"));
        assertEquals("m27", text(list, 25, "wy_text3"));
        shadowOf(list).performItemClick(0);
        // Clicking row 0 adds m1 and m2, giving 28 rows: row 0 plus all 27 messages, with m1 at
        // row 1.
        waitFor(() -> list.getAdapter().getCount() == 28);
        assertEquals("m1", text(list, 1, "wy_text3"));

        EditText edit = (EditText) view(screen, "wy_edit");
        edit.setText("  ");
        view(screen, "wy_button").performClick();
        // Whitespace-only text sends nothing, so the list is not loading.
        assertFalse(BitmapLoader.isLoading(list));
        edit.setText("hello Ann");
        view(screen, "wy_button").performClick();
        // The sent message is appended as row 28.
        waitFor(() -> list.getAdapter().getCount() == 29);
        assertEquals("hello Ann", text(list, 28, "wy_text3"));

        logIn(ann);
        final ListView annsThreads = start(MessageThreads.class, intent(MessageThreads.class)).getListView();
        waitFor(() -> annsThreads.getAdapter().getCount() == 2);
        assertEquals("hello Ann", text(annsThreads, 0, "wy_text3"));
    }

    @Test
    public void noticesOfEachKindOpenWhatTheyAreAboutAndAreDeleted() throws Exception {
        String ann = createUser("Ann");
        String bob = createUser("Bob");
        // Each entry holds the notice type, its payload, the screen the notice opens, and the
        // expected row label.
        Object[][] kinds = {
                { "app_share", from(ann).put("app_id", "a1").put("app_name", "Rope"), AppDetail.class,
                        label("wy_label_x_recommend_y", "Ann", "Rope") },
                { "friends_accept", from(ann), UserDashboard.class, label("wy_label_x_accept_you", "Ann") },
                { "friends_invite", from(ann), FriendList.class, label("wy_label_x_want_to_add_you", "Ann") },
                { "join_accept", from(ann).put("email", "ann@example.com"), UserDashboard.class,
                        label("wy_label_x_join_wiyun", "Ann", "ann@example.com") },
                { "messages_received", from(ann), MessageList.class, label("wy_label_x_send_message_to_you", "Ann") },
                { "comment_new_reply", new JSONObject().put("app_id", "a1").put("topic_id", "7").put("topic_title", "Levels"),
                        PostList.class, label("wy_label_x_has_new_reply", "Levels") },
                { "challenge_to_user", from(ann).put("challenge_id", "c1").put("app_id", "a1"), ChallengeDetail.class,
                        label("wy_label_x_send_challenge_to_you", "Ann") },
                { "challenge_completed", from(ann).put("challenge_id", "c2").put("app_id", "a1"), ChallengeDetail.class,
                        label("wy_label_x_complete_challenge", "Ann") },
                { "unlock_sys_achievement", new JSONObject().put("achievement_name", "First").put("achievement_point", 10),
                        AchievementList.class, label("wy_label_complete_x_sys_achievement", "First", 10) } };
        for (int i = 0; i < 3; i++) {
            // Three extra friends_accept notices are added first and are left over after the loop
            // below.
            server.addNotice(bob, "friends_accept", from(ann));
        }
        // Added in reverse order, so the list shows the kinds in array order at rows 0 to 8.
        for (int i = kinds.length - 1; i >= 0; i--) {
            server.addNotice(bob, (String) kinds[i][0], (JSONObject) kinds[i][1]);
        }

        NoticeList screen = start(NoticeList.class, intent(NoticeList.class));
        final ListView list = screen.getListView();
        // 9 kinds plus 3 extras give 12 notices, plus one row after them (13), just as one notice
        // gives two rows in the next test.
        waitFor(() -> list.getAdapter().getCount() == kinds.length + 4);
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i][3], text(list, i, "wy_text"));
        }
        for (int i = 0; i < kinds.length; i++) {
            // Each opened notice is deleted: after the notice at i = 0 is opened, 9 - 0 + 3 = 12
            // rows remain.
            final int rows = kinds.length - i + 3;
            // Row 0 is always clicked, because the notice just opened is removed and the next one
            // moves up.
            shadowOf(list).performItemClick(0);
            started((Class<?>) kinds[i][2]);
            waitFor(() -> list.getAdapter().getCount() == rows);
        }

        ContextMenu menu = contextMenu(screen, list, 0);
        assertEquals(2, menu.size());
        screen.onContextItemSelected(menu.findItem(Menu.FIRST));
        // Menu.FIRST deletes one notice, leaving 2 notices and the trailing row.
        waitFor(() -> list.getAdapter().getCount() == 3);
        screen.onContextItemSelected(contextMenu(screen, list, 0).findItem(Menu.FIRST + 1));
        // Menu.FIRST + 1 removes the two remaining notices, leaving only the empty-list row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Res.getString("wy_label_no_system_notices"), text(list, 0, "wy_text"));
    }

    @Test
    public void theMoreAndEmptyRowsOfNoticesAndInvitationsHaveNoRowMenu() throws Exception {
        String ann = createUser("Ann");
        String bob = createUser("Bob");
        server.addNotice(bob, "friends_accept", from(ann));
        NoticeList notices = start(NoticeList.class, intent(NoticeList.class));
        final ListView list = notices.getListView();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 1, the row after the single notice, has an empty menu.
        assertEquals(0, contextMenu(notices, list, 1).size());

        FriendList friends = start(FriendList.class, intent(FriendList.class).putExtra("user_id", bob)
                .putExtra("init_tab_id", 2));
        final ListView invitations = friends.getListView();
        waitFor(() -> !BitmapLoader.isLoading(invitations));
        assertEquals(Res.getString("wy_label_no_friend_invitations"), text(invitations, 0, "wy_text"));
        assertEquals(0, contextMenu(friends, invitations, 0).size());
    }

    private static JSONObject from(String userId) throws Exception {
        // The username is always "Ann", whatever id is given.
        return new JSONObject().put("user_id", userId).put("username", "Ann");
    }

    private static String label(String name, Object... args) {
        // Fills the named resource string with the arguments, giving the text a row should show.
        return String.format(Res.getString(name), args);
    }
}
