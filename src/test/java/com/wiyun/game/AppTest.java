/*
 * Drives the game SDK's app screens (a user's game list with its tabs, the store catalogue and an
 * app's detail page) against the local game server. Each test seeds users, games, shares and
 * details on the server, starts a screen, then waits until the server's rows have loaded. It then
 * checks the labels, the context-menu actions whose effects reach the server, and the activities a
 * click starts.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** A user's games, shared games, the store's catalogues and an app's page, against the stand-in server. */
public class AppTest extends SocialTestBase {
    /** A long press on the row, then the menu item. */
    private static void choose(SingleListActivity a, int position, int item) {
        // The long press builds the menu for that row, so the chosen item then applies to that
        // row.
        contextMenu(a, a.getListView(), position);
        a.onContextItemSelected(new RoboMenuItem(item));
    }

    private static boolean star(SingleListActivity a) {
        // The star on the first row reflects whether the game is a favourite.
        return row(a.getListView(), 0).findViewById(Res.getId("wy_image3")).getVisibility() == View.VISIBLE;
    }

    @Test
    public void myGamesAreAddedToAndRemovedFromFavouritesOnTheServer() throws Exception {
        String me = createUser("Gamer");
        server.addGame("g1", "Rope");
        server.play("g1", me);

        UserAppList list = myGames(me);
        assertEquals("Rope", text(list.getListView(), 0, "wy_text"));
        // Menu item 1 marks the game as a favourite; item 2 below clears it.
        choose(list, 0, 1);
        waitFor(() -> star(list));
        // a new list reads the flag the server keeps
        UserAppList again = myGames(me);
        assertTrue(star(again));
        choose(again, 0, 2);
        waitFor(() -> !star(again));
        // A fresh list without the star shows that the removal reached the server, not just the
        // screen.
        assertTrue(!star(myGames(me)));
    }

    private UserAppList myGames(String me) throws Exception {
        final UserAppList list = start(UserAppList.class, intent(UserAppList.class).putExtra("user_id", me));
        // The user has played exactly one game, so one row means the list has loaded.
        waitFor(() -> list.getDataCount() == 1);
        return list;
    }

    @Test
    public void sharedGamesAreListedAndCleared() throws Exception {
        String friend = createUser("Friend");
        String me = createUser("Gamer");
        server.addGame("g1", "Rope");
        server.shareGame(me, friend, "g1", "");
        server.addGame("g2", "Maze");
        server.shareGame(me, friend, "g2", "try it");

        // init_tab_id 2 opens the tab that lists games others have shared with this user.
        final UserAppList list = start(UserAppList.class,
                intent(UserAppList.class).putExtra("user_id", me).putExtra("init_tab_id", 2));
        waitFor(() -> list.getDataCount() == 2);
        // Maze, shared last, is on row 0, and g1 is on row 1.
        assertEquals(String.format(Res.getString("wy_user_app_list_label_x_recommend_y"), "Friend", "Maze"),
                text(list.getListView(), 0, "wy_text"));
        // viewing a shared game opens its page and clears it; the list shows the one left
        choose(list, 1, 7);
        // Item 7 on row 1 opens g1's page and also removes that share, leaving one share on the
        // server and one row on screen.
        assertEquals("g1", started(AppDetail.class).getStringExtra("app_id"));
        waitFor(() -> server.getGameShares(me).size() == 1 && list.getDataCount() == 1);
        // Item 3 clears the remaining share, emptying both the server and the list.
        choose(list, 0, 3);
        waitFor(() -> server.getGameShares(me).isEmpty() && list.getDataCount() == 0);
    }

    @Test
    public void anotherUsersGamesOpenTheAppPageOfAGameNotPlayed() throws Exception {
        String other = createUser("Other");
        createUser("Gamer");
        server.addGame("g2", "Maze");
        server.play("g2", other);

        // A username in the intent opens another user's list; this user has not played g2, so the
        // click goes to its app page.
        final UserAppList list = start(UserAppList.class,
                intent(UserAppList.class).putExtra("user_id", other).putExtra("username", "Other"));
        waitFor(() -> list.getDataCount() == 1);
        // The single game sits at list position 1, so another row takes position 0.
        assertEquals("Maze", text(list.getListView(), 1, "wy_text3"));
        list.onListItemClick(list.getListView(), null, 1, 1);
        assertEquals("g2", started(AppDetail.class).getStringExtra("app_id"));
    }

    @Test
    public void storeAppListShowsACatalogueAndOpensAnApp() throws Exception {
        createUser("Shopper");
        server.addGame("g1", "Rope");
        server.addGame("g2", "Maze");
        // Both games are in the featured catalogue, and g2 is in popular as well; g1 carries a
        // marked count of 3 for the second label.
        server.setGameDetails("g1", new JSONObject().put("marked_count", 3), "featured");
        server.setGameDetails("g2", new JSONObject(), "featured", "popular");

        final StoreAppList list = start(StoreAppList.class, intent(StoreAppList.class).putExtra("catalog", "featured"));
        waitFor(() -> list.getDataCount() == 2);
        assertEquals("Rope", text(list.getListView(), 0, "wy_text"));
        assertEquals(String.format(Res.getString("wy_label_marked_by_x_users"), 3), text(list.getListView(), 0, "wy_text2"));
        list.onListItemClick(list.getListView(), null, 1, 1);
        assertEquals("g2", started(AppDetail.class).getStringExtra("app_id"));
    }

    @Test
    public void appDetailShowsTheAppItsMarketLinkAndScreenshots() throws Exception {
        createUser("Viewer");
        server.addGame("g1", "Rope");
        // One screenshot and one Android market link, so the detail page should build one link
        // view and one gallery entry.
        server.setGameDetails("g1", new JSONObject().put("seller", "Acme").put("price", 0.99).put("currency", "usd")
                .put("package_name", "com.example.rope")
                .put("screenshots", new JSONArray().put(new JSONObject().put("small", "/s1.png").put("big", "/b1.png")))
                .put("market_links", new JSONArray().put(new JSONObject().put("url", "http://market.example/rope")
                        .put("market_name", "Market").put("platform", "android"))));

        final AppDetail d = start(AppDetail.class, intent(AppDetail.class).putExtra("app_id", "g1"));
        final TextView title = (TextView) view(d, "wy_text");
        waitFor(() -> "Rope".equals(title.getText().toString()));
        // A price of 0.99 in usd appears as "$0.99".
        assertEquals("$0.99", text(d, "wy_text3"));

        ViewGroup links = (ViewGroup) view(d, "wy_panel4");
        assertEquals(1, links.getChildCount());
        links.getChildAt(0).performClick();
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://market.example/rope", market.getDataString());

        // Tapping the first screenshot opens the full-size gallery with the whole screenshot list,
        // one entry here.
        d.onItemClick((AdapterView<?>) view(d, "wy_gallery"), null, 0, 0);
        Intent gallery = started(FullImageGallery.class);
        assertEquals(1, ((List<?>) gallery.getSerializableExtra("screenshots")).size());
    }
}
