/*
 * Shows the player's bag of items, either as a grid of every owned item or, when an alias extra is
 * given, as one item's image, with the name, description and owned count below. onCreate calls
 * initState to read the extras, register for events, image broadcasts and client callbacks, and
 * look up the item. It then calls initViews to bind the views, fill in the details and close with
 * a toast when nothing is owned. Clicking a grid cell moves selectedPosition, which both
 * refreshDetails and setViewValue read, and a downloaded icon triggers a redraw. onDestroy removes
 * all three registrations and recycles the cached bitmaps.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.Item;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.response.ResultListener;

import java.util.HashMap;
import java.util.Map;

public class MyBagDialog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SimpleCursorAdapter.ViewBinder, ResultListener, ImageDownloadReceiver.Listener {
    /**
     * Visible only in single-item mode; hidden while the grid is shown.
     */
    ImageView singleItemView;
    /**
     * Bitmaps loaded for grid cells in setViewValue; recycled and cleared in onDestroy.
     */
    protected Map<String, Bitmap> imageCache;

    /**
     * Index of the highlighted grid cell. It starts at 0, so the first item's details show until a
     * cell is clicked.
     */
    private int selectedPosition;
    /**
     * Read from the extras, passed to the bag query and forwarded to the store screen.
     */
    private boolean showNonConsumable;
    private GridView itemGrid;
    private TextView itemNameView;
    private TextView itemDescView;
    private TextView itemCountView;
    private View progressPanel;
    private ViewGroup mainPanel;
    /**
     * Both this receiver and the client listener call back into this activity; they are registered
     * in initState and removed in onDestroy.
     */
    private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);
    private WiGameClient clientListener = new BagClientListener(this);
    /**
     * Empty or absent selects grid mode; otherwise the dialog shows only the item with this alias.
     */
    String alias;
    /**
     * Looked up from alias in initState; stays null in grid mode or when the lookup finds nothing,
     * which makes initViews close the dialog.
     */
    Item item;

    /**
     * Must run before initViews, which branches on alias and item.
     */
    private void initState() {
        final Intent intent = getIntent();
        showNonConsumable = intent.getBooleanExtra("show_non_consumable", false);
        alias = intent.getStringExtra("alias");
        imageCache = new HashMap<String, Bitmap>();
        EventBus.getInstance().addListener(this);
        final IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        WiGame.addWiGameClient(clientListener);
        if (!TextUtils.isEmpty(alias)) {
            item = ItemStore.findByAlias(alias);
        }
    }

    /**
     * Needs the layout set and initState run first. In grid mode the adapter is bound before
     * refreshDetails, because refreshDetails reads the adapter's cursor.
     */
    private void initViews() {
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        itemGrid = (GridView) findViewById(ResourceHelper.getId("wy_gv_items"));
        itemNameView = (TextView) findViewById(ResourceHelper.getId("wy_tv_item_name"));
        itemDescView = (TextView) findViewById(ResourceHelper.getId("wy_tv_item_desc"));
        itemCountView = (TextView) findViewById(ResourceHelper.getId("wy_tv_item_count"));

        singleItemView = (ImageView) findViewById(ResourceHelper.getId("wy_iv_single_item"));
        if (TextUtils.isEmpty(alias)) {
            singleItemView.setVisibility(View.INVISIBLE);
            itemGrid.setVisibility(View.VISIBLE);
            itemGrid.setOnItemClickListener(this);
            bindGridAdapter();
        } else {
            singleItemView.setVisibility(View.VISIBLE);
            itemGrid.setVisibility(View.INVISIBLE);
        }

        refreshDetails();

        Button b = (Button) findViewById(ResourceHelper.getId("wy_b_use"));
        b.setOnClickListener(this);

        b = (Button) findViewById(ResourceHelper.getId("wy_b_goto_store"));
        b.setOnClickListener(this);

        b = (Button) findViewById(ResourceHelper.getId("wy_b_close"));
        b.setOnClickListener(this);

        // The dialog closes with a toast when there is nothing to show: an empty bag cursor in
        // grid mode, or in single mode a missing item or a count of 0 or less. finish() does not
        // return early, so the rest of setup has already run.
        if (TextUtils.isEmpty(alias)) {
            if (((CursorAdapter) itemGrid.getAdapter()).getCursor().getCount() <= 0) {
                Toast.makeText(this, ResourceHelper.getString("wy_toast_no_item_in_bag"), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            if (item != null) {
                if (item.getCount() <= 0) {
                    Toast.makeText(this, ResourceHelper.getString("wy_toast_no_item_in_bag"), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(this, ResourceHelper.getString("wy_toast_no_item_in_bag"), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
    
    /**
     * Closes the current cursor and detaches the adapter. Called before each rebind so the
     * previous query's cursor is released, and again in onDestroy.
     */
    private void clearAdapter() {
        final CursorAdapter adapter = (CursorAdapter) itemGrid.getAdapter();
        if (adapter != null) {
            if (adapter.getCursor() != null) {
                adapter.getCursor().close();
                adapter.changeCursor(null);
            }
        }
        itemGrid.setAdapter(null);
    }

    /**
     * Grid mode reads the selected row from the adapter's cursor: column 3 into the name, 4 into
     * the description and 6 into the owned-count format. The bounds check leaves the labels
     * unchanged when, for example, selectedPosition is 0 and the cursor is empty.
     */
    private void refreshDetails() {
        if (TextUtils.isEmpty(alias)) {
            final Cursor c = ((CursorAdapter) itemGrid.getAdapter()).getCursor();
            if (c.getCount() > selectedPosition) {
                c.moveToPosition(this.selectedPosition);
                
                itemNameView.setText(c.getString(3));
                itemDescView.setText(c.getString(4));
                itemCountView.setText(String.format(ResourceHelper.getFormat("wy_label_owned_x"),
                        c.getInt(6)));
            }
        } else {
            if (item != null) {
                itemNameView.setText(item.getName());
                itemDescView.setText(item.getDescription());
                itemCountView.setText(String.format(ResourceHelper.getFormat("wy_label_owned_x"),
                        item.getCount()));
                
                // Loaded with null in place of imageCache, unlike the grid icons.
                singleItemView.setImageBitmap(BitmapLoader.loadBitmap(null, false, "gii_", item.getIconUrl()));
            }
        }
    }

    /**
     * Skips null and already recycled bitmaps, then empties the map.
     */
    private void recycleBitmaps() {
        if (imageCache != null) {
            for (Bitmap bmp : imageCache.values()) {
                if (bmp != null) {
                    if (!bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }
            imageCache.clear();
        }
    }

    /** A downloaded icon: the grid, or the single item's image, is drawn again. */
    public void onImageDownloaded(String key) {
        if (TextUtils.isEmpty(alias)) {
            bindGridAdapter();
        } else if (item != null) {
            singleItemView.setImageBitmap(BitmapLoader.loadBitmap(null, false, "gii_", item.getIconUrl()));
        }
    }

    /**
     * Runs a fresh bag query on every call and maps its "iu" column onto the icon view. The view
     * binder lets setViewValue draw the icon and the selection frame.
     */
    protected void bindGridAdapter() {
        clearAdapter();
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                ResourceHelper.getLayout("wy_list_item_store_item"),
                ItemStore.queryBagCursor(showNonConsumable),
                new String[] { "iu" }, new int[] { ResourceHelper.getId("wy_iv_item_icon") });
        adapter.setViewBinder(this);
        itemGrid.setAdapter(adapter);
    }

    @Override
    public void onResult(final GameEvent e) {
        // Both cases hide the progress and main panels, case 6 on success and case 91 on failure.
        // The views are changed through runOnUiThread because the event may arrive on another
        // thread.
        switch (e.type) {
        case 6:
            if (!e.failed) {
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        progressPanel.setVisibility(View.GONE);
                        UiHelper.hidePanel(mainPanel);
                    }

                });
            }
            break;
            
        case 91:
            if (e.failed) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressPanel.setVisibility(View.GONE);
                        UiHelper.hidePanel(mainPanel);
                    }
                    
                });
            }
            break;
            
        default:
            break;
        }
        
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Use sends an alias to WiGame.useItem and closes the bag. In grid mode the alias is
        // column 10 of the selected row.
        if (id == ResourceHelper.getId("wy_b_use")) {
            if (TextUtils.isEmpty(alias)) {
                final Cursor c = ((CursorAdapter) itemGrid.getAdapter()).getCursor();
                c.moveToPosition(selectedPosition);
                WiGame.useItem(c.getString(10));
            } else {
                WiGame.useItem(item.getAlias());
            }
            finish();
        } else if (id == ResourceHelper.getId("wy_b_close")) {
            finish();
        } else if (id == ResourceHelper.getId("wy_b_goto_store")) {
            // Opens the store with from_bag set and the same consumable filter, then closes the
            // bag.
            final Intent intent = new Intent(this, PurchaseDialog.class);
            intent.putExtra("from_bag", true);
            intent.putExtra("show_non_consumable", showNonConsumable);
            startActivity(intent);
            finish();
        }
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.screenOrientation);
        // requestWindowFeature must come before setContentView, and initViews needs both the
        // layout and the alias read by initState.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayout("wy_activity_my_bag"));
        initState();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Detaches the grid and unregisters every callback before recycling, so a late download or
        // event cannot redraw with recycled bitmaps.
        clearAdapter();
        WiGame.removeWiGameClient(clientListener);
        EventBus.getInstance().removeListener(this);
        unregisterReceiver(imageReceiver);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rebinding after selectedPosition moves re-runs setViewValue for every cell, so the
        // pressed frame moves to the clicked cell.
        selectedPosition = position;
        refreshDetails();
        bindGridAdapter();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only an empty grid while a login is in progress shows the main panel with the progress
        // visible. Every other case hides the main panel and the progress.
        if (TextUtils.isEmpty(alias)) {
            if (itemGrid.getAdapter().getCount() == 0) {
                if (WiGame.isLoggedIn()) {
                    UiHelper.hidePanel(mainPanel);
                    progressPanel.setVisibility(View.INVISIBLE);
                } else if (WiGame.isLoggingIn()) {
                    UiHelper.showPanel(mainPanel);
                    progressPanel.setVisibility(View.VISIBLE);
                } else {
                    UiHelper.hidePanel(mainPanel);
                    progressPanel.setVisibility(View.INVISIBLE);
                }
            } else {
                UiHelper.hidePanel(mainPanel);
                progressPanel.setVisibility(View.INVISIBLE);
            }
        } else {
            UiHelper.hidePanel(mainPanel);
            progressPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean handled = false;
        switch (columnIndex) {
            // Only column 11 is drawn here. For any other column the method returns false, which
            // leaves binding to SimpleCursorAdapter's default.
            case 11 : {
                final ImageView iconView = (ImageView) view;
                final Bitmap bmp = BitmapLoader.loadBitmap(imageCache, false, "gii_", cursor.getString(columnIndex));

                iconView.setImageBitmap(bmp);

                // The row at selectedPosition gets the pressed frame. For example, after a click
                // on cell 2, row 2 is pressed and every other row is normal.
                if (cursor.getPosition() == this.selectedPosition) {
                    iconView.setBackgroundResource(ResourceHelper.getDrawable("wy_picture_frame_pressed"));
                } else {
                    iconView.setBackgroundResource(ResourceHelper.getDrawable("wy_picture_frame_normal"));
                }
                handled = true;
                break;
            }
        }

        return handled;
    }

}
