/*
 * Runs the forum screens (topic list, post list and both composers) against the local game server,
 * starting from content posted through the API. Tests wait on adapter counts to see when a page
 * has loaded, then check paging, the focus state that context-menu items toggle, and that a post
 * from a composer finishes it and reloads the list it came from.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.model.payload.Topic;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The forum (topics, posts, new topics and replies), through the screens, against the stand-in game server. */
public class ForumTest extends SocialTestBase {
    /**
     * The row's star is VISIBLE when the topic is focused and GONE otherwise.
     */
    private static int star(ListView list, int position) {
        return row(list, position).findViewById(Res.getId("wy_image2")).getVisibility();
    }

    @Test
    public void topicsArePagedFocusedFromTheMenuAndANewTopicAppears() throws Exception {
        createUser("Ann");
        // 26 topics make one page more than fits: the later check against getTopics with 25
        // matches that page size.
        for (int i = 1; i <= 26; i++) {
            Api.postTopic("a1", "t" + i, "text " + i);
        }
        // A topic in another game must not be listed under a1.
        result(Api.postTopic("a2", "another game", "text"));

        TopicList screen = start(TopicList.class, intent(TopicList.class).putExtra("app_id", "a1"));
        final ListView list = screen.getListView();
        // 26 rows: t26 down to t2 on rows 0 to 24, then a row that loads more.
        waitFor(() -> list.getAdapter().getCount() == 26);
        assertEquals("t26", text(list, 0, "wy_text"));
        shadowOf(list).performItemClick(25);
        // Clicking that row adds t1 at position 25 and keeps a trailing row, giving 27.
        waitFor(() -> list.getAdapter().getCount() == 27);
        assertEquals("t1", text(list, 25, "wy_text"));

        ContextMenu menu = contextMenu(screen, list, 0);
        // An unfocused topic offers only item 1, which is focus; once focused, item 1 goes away
        // and item 2 unfocuses it.
        assertEquals(1, menu.size());
        screen.onContextItemSelected(menu.findItem(1));
        waitFor(() -> star(list, 0) == View.VISIBLE);
        assertEquals(Res.getString("wy_topic_list_toast_topic_is_focused"), ShadowToast.getTextOfLatestToast());
        menu = contextMenu(screen, list, 0);
        assertNull(menu.findItem(1));
        screen.onContextItemSelected(menu.findItem(2));
        waitFor(() -> star(list, 0) == View.GONE);

        view(screen, "wy_button").performClick();
        Intent compose = started(ComposeTopic.class);
        assertEquals("a1", compose.getStringExtra("app_id"));
        final ComposeTopic composer = start(ComposeTopic.class, compose);
        // A post is refused with a toast while the title is empty, then while the content is
        // empty.
        view(composer, "wy_b_post").performClick();
        assertEquals(Res.getString("wy_toast_title_cannot_be_empty"), ShadowToast.getTextOfLatestToast());
        ((EditText) view(composer, "wy_et_title")).setText("Levels");
        view(composer, "wy_b_post").performClick();
        assertEquals(Res.getString("wy_toast_content_cannot_be_empty"), ShadowToast.getTextOfLatestToast());
        ((EditText) view(composer, "wy_et_content")).setText("Which is hardest?");
        view(composer, "wy_b_post").performClick();
        // Posting closes the composer and reloads the first page, so the count goes back to 26 and
        // the new topic is on top.
        waitFor(() -> composer.isFinishing() && list.getAdapter().getCount() == 26
                && "Levels".equals(text(list, 0, "wy_text")));
    }

    @Test
    public void postsArePagedByFloorAReplyAppearsAndFocusFollowsTheServer() throws Exception {
        String ann = createUser("Ann");
        Topic topic = (Topic) result(Api.postTopic("a1", "Levels", "Which is hardest?"));
        createUser("Bob");
        // Bob posts the replies, so the topic ends with a host post plus 26 floors.
        for (int i = 1; i <= 26; i++) {
            ApiClient.replyTopic("a1", topic.getId(), "r" + i);
        }
        // Logs back in as the topic's author before the screen opens.
        logIn(ann);

        PostList screen = start(PostList.class, intent(PostList.class).putExtra("app_id", "a1")
                .putExtra("topic_id", topic.getId()).putExtra("topic_title", "Levels"));
        final ListView list = screen.getListView();
        // The first page holds the host post and floors 1 to 25, 26 rows in all.
        waitFor(() -> list.getAdapter().getCount() == 26);
        assertEquals(Res.getString("wy_label_floor_host"), text(list, 0, "wy_text4"));
        assertEquals("Which is hardest?", text(list, 0, "wy_text3"));
        assertEquals(Res.getString("wy_label_first_floor"), text(list, 1, "wy_text"));
        assertEquals("r1", text(list, 1, "wy_text4"));
        assertEquals(floor(3), text(list, 3, "wy_text"));
        TextView pages = (TextView) view(screen, "wy_panel").findViewById(Res.getId("wy_text"));
        // 27 posts over two pages; the page label reads "1/2".
        assertEquals("1/2", pages.getText().toString());
        view(screen, "wy_button2").performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The second page has only floor 26.
        assertEquals(floor(26), text(list, 0, "wy_text"));
        assertEquals("r26", text(list, 0, "wy_text4"));

        screen.onContextItemSelected(contextMenu(screen, list, 0).findItem(1));
        Intent reply = started(ComposeReply.class);
        final ComposeReply composer = start(ComposeReply.class, reply);
        ((EditText) view(composer, "wy_edit")).setText("Level 9");
        view(composer, "wy_button").performClick();
        // The reply comes back on the second page as floor 27, which brings it to two rows.
        waitFor(() -> composer.isFinishing() && list.getAdapter().getCount() == 2);
        assertEquals("Level 9", text(list, 1, "wy_text3"));
        assertEquals(floor(27), text(list, 1, "wy_text4"));

        ContextMenu menu = contextMenu(screen, list, 0);
        assertNull(menu.findItem(4));
        // Item 3 focuses the topic; once the server reports it as focused, the menu offers item 4
        // instead, and getTopics shows it starred.
        screen.onContextItemSelected(menu.findItem(3));
        waitFor(() -> contextMenu(screen, list, 0).findItem(4) != null);
        assertNull(contextMenu(screen, list, 0).findItem(3));
        assertTrue(((List<Topic>) result(Api.getTopics("a1", 0, 25))).get(0).isStarred());
    }

    /**
     * Builds the expected floor label, for example the text for floor 3, from the same format
     * string the screen uses.
     */
    private static String floor(int n) {
        return String.format(Res.getString("wy_label_x_floor"), n);
    }
}
