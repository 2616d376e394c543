package com.wiyun.game;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;

import org.junit.After;
import org.junit.Before;

import java.util.HashMap;
import java.util.Map;

/** Base of the tests of the social features: answers by request id, sessions, friends, rows and context menus of list screens. */
public abstract class SocialTestBase extends ServerTestBase {
    /**
     * One answer per request id; a later event with the same id replaces the earlier one.
     */
    private final Map<Long, GameEvent> answers = new HashMap<Long, GameEvent>();
    private final CompletionListener recorder = e -> answers.put(e.requestId, e);

    @Before
    public void recordAnswers() {
        // Registered before each test and removed after it, so a listener from an earlier test
        // never keeps filling this map.
        EventBus.getInstance().addListener(recorder);
    }

    @After
    public void stopRecording() {
        EventBus.getInstance().removeListener(recorder);
    }

    /** Waits for the request's answer and gives its result. */
    protected Object result(final long requestId) throws InterruptedException {
        waitFor(() -> answers.containsKey(requestId));
        GameEvent e = answers.get(requestId);
        // A failed answer fails the test, with its result text as the message.
        assertFalse(String.valueOf(e.result), e.failed);
        return e.result;
    }

    /** Starts a session for a user that exists. */
    protected void logIn(final String userId) throws InterruptedException {
        ApiClient.loginUser(userId);
        // Both ids must match, because getMyId can change before the current user is loaded.
        waitFor(() -> userId.equals(WiGame.getMyId()) && WiGame.getCurrentUser() != null
                && userId.equals(WiGame.getCurrentUser().getId()));
    }

    /** a invites b and b accepts; ends logged in as a. */
    protected void befriend(final String a, final String b) throws InterruptedException {
        logIn(a);
        // The invitation is sent as a, so b has one to accept.
        ApiClient.sendFriendInvitation(b, "");
        logIn(b);
        ApiClient.acceptAllFriendInvitations();
        waitFor(() -> server.areFriends(a, b));
        logIn(a);
    }

    protected static View row(ListView list, int position) {
        // Builds a fresh row from the adapter (no view to reuse), not the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(ListView list, int position, String idName) {
        return ((TextView) row(list, position).findViewById(Res.getId(idName))).getText().toString();
    }

    /** The context menu that the screen builds for a long press on the row. */
    protected static ContextMenu contextMenu(Activity screen, ListView list, int position) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        // The menu info's id is the position.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row(list, position), position, position));
        return menu;
    }
}
