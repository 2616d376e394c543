/*
 * Drives the save-game, load-game, blob-download, store, bag and DLC screens under Robolectric
 * against the GameServer that ServerTestBase starts, then checks both the server's records and
 * what the game was told. A WiGameClient is added before each test and removed after it; it
 * records saves and item uses in told, and keeps the last loaded blob and the last downloaded
 * attachments in fields. ItemStore is closed on both sides of each test so no bag carries over. A
 * typical test creates a user, seeds the server directly or through ApiClient, starts a screen,
 * then uses waitFor to run the main looper until the asynchronous result shows.
 */
package com.wiyun.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.model.ItemAttachment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Saved games, the store, the bag and downloads, through their screens and the stand-in server. */
public class ShopTest extends SocialTestBase {
    /**
     * The bytes every save test uploads and expects back; they are only compared with
     * assertArrayEquals, so their content carries no meaning.
     */
    private final byte[] blob = { 7, 1, 2, 3 };
    /** what the game was told through its client */
    private final List<String> told = new ArrayList<String>();
    /**
     * Set by onGameLoaded and null until a load reaches the game, which is the condition the load
     * test waits on.
     */
    private byte[] loaded;
    /**
     * Set by onItemsDownloaded; it stays null when no download succeeds, which the not-bought test
     * asserts.
     */
    private List<ItemAttachment> downloaded;
    /**
     * Registered in addGame and removed in removeGame, so each test's callbacks land in that
     * test's own fields.
     */
    private final WiGameClient game = new WiGameClient() {
        public void onGameSaved(String name) {
            // Only saves and item uses go into told, so comparing told.toString() with a literal
            // such as "[saved Castle]" also proves that no other save or use was reported.
            told.add("saved " + name);
        }

        public void onGameLoaded(byte[] data) {
            loaded = data;
        }

        // The properties map prints through HashMap.toString, so the sword's single property shows
        // as {power=3} in the expected string.
        public void onItemUsed(String name, String alias, HashMap<String, String> properties) {
            told.add("used " + name + " " + alias + " " + properties);
        }

        public void onItemsDownloaded(List<ItemAttachment> attachments) {
            downloaded = attachments;
        }
    };

    @Before
    public void addGame() {
        ItemStore.close();
        WiGame.addWiGameClient(game);
    }

    /**
     * The client is removed before ItemStore is closed, so closing the store cannot produce a
     * callback into this test.
     */
    @After
    public void removeGame() {
        WiGame.removeWiGameClient(game);
        ItemStore.close();
    }

    /**
     * Reads the whole stream into a byte array in 4096-byte chunks and then closes it.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // InputStream.read returns -1 at end of stream; with a non-empty buffer it does not return
        // 0, so "> 0" ends the loop only at the end.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * No button is pressed: starting the dialog with these extras is enough for it to save and
     * finish, after which the game, the server's slot list and the slot's blob are checked.
     */
    @Test
    public void saveGameDialogSavesTheSlotAndTellsTheGame() throws Exception {
        String me = createUser("Saver");
        Intent i = intent(SaveGameDialog.class).putExtra("message", "Saving").putExtra("name", "Castle")
                .putExtra("description", "level 3").putExtra("blob", blob).putExtra("image", new byte[] { 9 });
        final SaveGameDialog d = start(SaveGameDialog.class, i);
        waitFor(() -> d.isFinishing());

        assertEquals("[saved Castle]", told.toString());
        List<JSONObject> slots = server.getSlots(me);
        assertEquals(1, slots.size());
        assertEquals("level 3", slots.get(0).getString("description"));
        // The slot's "blob" field is a URL served by the test server; reading it back proves the
        // upload arrived byte for byte.
        assertArrayEquals(blob, read(new URL(slots.get(0).getString("blob")).openStream()));
    }

    /**
     * One early slot plus 25 later ones make 26; the first page shows 25 rows and "more" brings
     * the 26th, which is "First", so the oldest slot ends up last.
     */
    @Test
    public void loadGameDialogListsPagesAndLoadsASlotThroughDownloadBlob() throws Exception {
        String me = createUser("Loader");
        ApiClient.uploadSave(null, "First", "oldest", blob, null);
        for (int n = 0; n < 25; n++) {
            ApiClient.uploadSave(null, "Slot " + n, "", new byte[] { (byte) n }, null);
        }
        // Uploads are asynchronous; waiting until the server holds all 26 keeps the dialog from
        // loading a partial list.
        waitFor(() -> server.getSlots(me).size() == 26);

        final LoadGameDialog d = start(LoadGameDialog.class, intent(LoadGameDialog.class));
        waitFor(() -> d.getListAdapter().getCount() == 25);
        view(d, "wy_b_more_games").performClick();
        waitFor(() -> d.getListAdapter().getCount() == 26);
        ListView list = d.getListView();
        assertEquals(String.format(Res.getString("wy_label_slot_name_x"), "First"), text(list, 25, "wy_tv_name"));

        // a long press on the row opens its menu; "load" is item 1
        contextMenu(d, list, 25);
        d.onContextItemSelected(new RoboMenuItem(1));
        // Robolectric records started activities without launching them, so the DownloadBlob the
        // dialog asked for is started by hand with the same intent.
        Intent download = started(DownloadBlob.class);
        start(DownloadBlob.class, download);
        waitFor(() -> loaded != null);
        assertArrayEquals(blob, loaded);
        // The dialog finishes as it hands the load to DownloadBlob, so by the time the blob
        // reaches the game it is already finishing.
        assertTrue(d.isFinishing());
    }

    /**
     * Slots are listed newest first, so row 0 is "Drop"; item 2 is delete, and it only takes
     * effect after the confirmation dialog's positive button. "Keep" surviving proves the right
     * row was deleted.
     */
    @Test
    public void loadGameDialogDeletesASlotOnTheServer() throws Exception {
        String me = createUser("Deleter");
        ApiClient.uploadSave(null, "Keep", "", blob, null);
        ApiClient.uploadSave(null, "Drop", "", blob, null);
        waitFor(() -> server.getSlots(me).size() == 2);

        final LoadGameDialog d = start(LoadGameDialog.class, intent(LoadGameDialog.class));
        waitFor(() -> d.getListAdapter().getCount() == 2);
        shadowOf(d.getListView()).performItemClick(0);
        d.onContextItemSelected(new RoboMenuItem(2));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> d.getListAdapter().getCount() == 1);
        assertEquals(1, server.getSlots(me).size());
        assertEquals("Keep", server.getSlots(me).get(0).getString("name"));
    }

    /**
     * Checks both outcomes of DownloadBlob: a good URL ends in a BLOB_DOWNLOADED broadcast
     * carrying the bytes, and a URL on the same server that yields no slot data ends in the
     * failure toast; both screens finish.
     */
    @Test
    public void downloadBlobBroadcastsTheBlobOrShowsItsFailure() throws Exception {
        String me = createUser("Downloader");
        ApiClient.uploadSave(null, "One", "", blob, null);
        waitFor(() -> server.getSlots(me).size() == 1);
        // A one-element array lets the anonymous receiver store a value that the waitFor lambda
        // can read, because captured locals must be effectively final.
        final byte[][] got = new byte[1][];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                got[0] = intent.getByteArrayExtra("blob");
            }
        }, new IntentFilter("com.wiyun.game.BLOB_DOWNLOADED"));
        String url = server.getSlots(me).get(0).getString("blob");

        final DownloadBlob ok = start(DownloadBlob.class, intent(DownloadBlob.class).putExtra("blob_url", url));
        waitFor(() -> got[0] != null);
        assertArrayEquals(blob, got[0]);
        waitFor(() -> ok.isFinishing());

        final DownloadBlob bad = start(DownloadBlob.class,
                intent(DownloadBlob.class).putExtra("blob_url", server.getUrl() + "/slot/data?part=none"));
        waitFor(() -> bad.isFinishing());
        assertEquals(Res.getString("wy_toast_failed_to_download_blob"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Adds the store item i1: a coin-priced sword costing 5, with DLC d1 whose content is the two
     * bytes {4, 2} and one property, power=3.
     */
    private void addSword() throws Exception {
        server.addStoreItem(new JSONObject().put("id", "i1").put("name", "Sword").put("alias", "sword")
                .put("description", "sharp").put("coins", 5).put("type", 0).put("dlc_id", "d1")
                .put("properties", new JSONObject().put("power", "3")), new byte[] { 4, 2 });
    }

    /**
     * The crown costs 50 honor and the user has 10, so buying it is refused with a toast and the
     * bag on the server stays empty.
     */
    @Test
    public void purchaseDialogListsTheItemsAndRefusesTooLittleHonor() throws Exception {
        String me = createUser("Browser");
        addSword();
        server.addStoreItem(new JSONObject().put("id", "i2").put("name", "Crown").put("alias", "crown")
                .put("honor", 50).put("type", 1), null);
        server.setBalance(me, 0, 10);

        final PurchaseDialog d = start(PurchaseDialog.class, intent(PurchaseDialog.class));
        final GridView grid = (GridView) view(d, "wy_gv_items");
        waitFor(() -> grid.getAdapter().getCount() == 2 && "10".equals(text(d, "wy_tv_my_honor")));
        // Position 1 is the crown, the second item added; selecting it fills the detail area and
        // hides the count buttons.
        grid.performItemClick(null, 1, 1);
        assertEquals("Crown", text(d, "wy_tv_item_name"));
        assertEquals(View.GONE, view(d, "wy_ll_count_buttons").getVisibility());
        view(d, "wy_b_buy").performClick();
        assertEquals(Res.getString("wy_toast_not_enough_honor"), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getBag(me).isEmpty());
    }

    /** A new user buys swords through the client; the next login syncs the bag with the server. */
    private void buySwords(String name, int count) throws Exception {
        String me = createUser(name);
        addSword();
        server.setBalance(me, 5 * count, 0);
        // The ":c" and ":h" suffixes of the purchase strings go with the coin-priced sword here
        // and the honor-priced crown later; the balance of 5 per sword covers the count exactly.
        ApiClient.purchaseItem("sword:" + count + ":c");
        // The purchase alone leaves the local ItemStore without the sword; it only appears after
        // loginUser syncs the bag from the server.
        assertNull(ItemStore.findByAlias("sword"));
        ApiClient.loginUser(me);
        waitFor(() -> ItemStore.findByAlias("sword") != null);
    }

    /**
     * With 12 coins, an initial count of 3 costs 15 and is refused with a dialog; one decrease
     * makes it 2 swords for 10, which succeeds and leaves 12 - 10 = 2 coins.
     */
    @Test
    public void purchaseDialogRefusesMoreThanTheBalanceThenBuysIntoTheBag() throws Exception {
        String me = createUser("Buyer");
        addSword();
        server.setBalance(me, 12, 0);

        final PurchaseDialog d = start(PurchaseDialog.class,
                intent(PurchaseDialog.class).putExtra("alias", "sword").putExtra("init_count", 3));
        final TextView coins = (TextView) view(d, "wy_tv_my_coins");
        // Waiting for the progress panel to hide as well keeps the clicks from landing while the
        // store is still loading.
        waitFor(() -> "12".equals(coins.getText().toString()) && view(d, "wy_ll_progress_panel").getVisibility() != View.VISIBLE);
        assertEquals(String.format(Res.getString("wy_label_x_coins"), 5), text(d, "wy_tv_price"));

        view(d, "wy_b_buy").performClick();
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(server.getBag(me).isEmpty());

        view(d, "wy_ib_decrease").performClick();
        view(d, "wy_b_buy").performClick();
        waitFor(() -> d.isFinishing());
        assertEquals(Integer.valueOf(2), server.getBag(me).get("i1"));
        assertEquals(2, server.getUser(me).getInt("coins"));
        assertEquals(2, ItemStore.findByAlias("sword").getCount());
        // A purchase of an item that has a DLC id ends by starting DLCDownloader with that id.
        Intent dlc = started(DLCDownloader.class);
        assertArrayEquals(new String[] { "d1" }, dlc.getStringArrayExtra("dlc_ids"));
    }

    /**
     * With "use" set, the downloader both hands the saved file to the game and reports the item as
     * used with its properties.
     */
    @Test
    public void dlcDownloaderSavesBoughtContentAndTellsTheGame() throws Exception {
        buySwords("Player", 1);

        final DLCDownloader d = start(DLCDownloader.class, intent(DLCDownloader.class)
                .putExtra("dlc_ids", new String[] { "d1" }).putExtra("alias_array", new String[] { "sword" })
                .putExtra("use", true));
        waitFor(() -> d.isFinishing() && downloaded != null);
        assertEquals("sword", downloaded.get(0).getAlias());
        assertArrayEquals(new byte[] { 4, 2 }, read(new FileInputStream(new File(downloaded.get(0).getPath()))));
        assertEquals("[used Sword sword {power=3}]", told.toString());
    }

    /**
     * With unsizedDownloads set, the server sends the content without a length, and the saved file
     * must still hold the exact bytes.
     */
    @Test
    public void dlcDownloaderSavesContentSentWithoutALength() throws Exception {
        buySwords("Streamer", 1);
        server.unsizedDownloads = true;
        final DLCDownloader d = start(DLCDownloader.class, intent(DLCDownloader.class)
                .putExtra("dlc_ids", new String[] { "d1" }).putExtra("alias_array", new String[] { "sword" }));
        waitFor(() -> d.isFinishing());
        assertArrayEquals(new byte[] { 4, 2 }, read(new FileInputStream(new File(downloaded.get(0).getPath()))));
    }

    /**
     * Without a purchase the server refuses the content: the failure toast shows, the game gets no
     * attachments and no file named after the DLC id is left in the files directory.
     */
    @Test
    public void dlcDownloaderGetsNoContentThatWasNotBought() throws Exception {
        createUser("Nonbuyer");
        addSword();
        final DLCDownloader d = start(DLCDownloader.class, intent(DLCDownloader.class)
                .putExtra("dlc_ids", new String[] { "d1" }).putExtra("alias_array", new String[] { "sword" }));
        waitFor(() -> d.isFinishing());
        assertEquals(Res.getString("wy_toast_failed_to_download_dlc"), ShadowToast.getTextOfLatestToast());
        assertNull(downloaded);
        assertTrue(!new File(d.getFilesDir(), "d1").exists());
    }

    /**
     * After 3 swords are synced, the bag shows one entry owned 3 times; "use" reports it to the
     * game and closes the bag.
     */
    @Test
    public void myBagDialogShowsTheSyncedBagUsesAnItemAndOpensTheStore() throws Exception {
        buySwords("Owner", 3);

        MyBagDialog bag = start(MyBagDialog.class, intent(MyBagDialog.class));
        assertEquals(1, ((GridView) view(bag, "wy_gv_items")).getAdapter().getCount());
        assertEquals("Sword", text(bag, "wy_tv_item_name"));
        assertEquals(String.format(Res.getString("wy_label_owned_x"), 3), text(bag, "wy_tv_item_count"));
        view(bag, "wy_b_use").performClick();
        assertEquals("[used Sword sword {power=3}]", told.toString());
        assertTrue(bag.isFinishing());

        server.addStoreItem(new JSONObject().put("id", "i2").put("name", "Crown").put("alias", "crown")
                .put("honor", 5).put("type", 1), null);
        server.setBalance(WiGame.getMyId(), 0, 10);
        // Although 4 crowns are asked for, the synced bag holds a count of 1, as the next
        // assertion checks.
        ApiClient.purchaseItem("crown:4:h");
        ApiClient.loginUser(WiGame.getMyId());
        waitFor(() -> ItemStore.findByAlias("crown") != null);
        assertEquals(1, ItemStore.findByAlias("crown").getCount());
        // The default bag still lists only the sword; only show_non_consumable adds the crown,
        // giving 2 entries.
        bag = start(MyBagDialog.class, intent(MyBagDialog.class));
        assertEquals(1, ((GridView) view(bag, "wy_gv_items")).getAdapter().getCount());
        bag = start(MyBagDialog.class, intent(MyBagDialog.class).putExtra("show_non_consumable", true));
        assertEquals(2, ((GridView) view(bag, "wy_gv_items")).getAdapter().getCount());
        // The bag's store button opens PurchaseDialog marked as coming from the bag.
        view(bag, "wy_b_goto_store").performClick();
        Intent store = started(PurchaseDialog.class);
        assertTrue(store.getBooleanExtra("from_bag", false));
    }
}
