/*
 * Slots accumulate in one list that the adapter reads directly; it grows by one page per request,
 * with the list size as the next offset, and totalSlots decides whether more can be fetched.
 * selectedPosition is set by a row tap or a context menu and read later by the load and delete
 * actions, so it must still point to the chosen row when they run. Deleting goes through confirm
 * dialog 1, onPositiveClick, ApiClient.deleteSlot and then event 80. Loading hands the blob URL to
 * DownloadBlob with a temp file, whose BLOB_DOWNLOADED broadcast reaches the receiver registered
 * in initState. UI changes from onComplete are posted with runOnUiThread.
 */
package com.wiyun.game;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.Slot;
import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.util.AlertDialogs;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists saved game slots in pages of 25 fetched through ApiClient. Results arrive as EventBus
 * events: 79 delivers a page and 80 confirms a delete. Tapping a row opens a menu to load the slot
 * through DownloadBlob or to delete it.
 */
public class LoadGameDialog extends ListActivity implements View.OnClickListener, AlertDialogs.DialogButtonListener,
        CompletionListener {
    /**
     * Formats save times relative to now; built in initState.
     */
    protected RelativeTimeFormatter timeFormatter;
    /**
     * Server-reported slot count, set from each page and decremented on delete; compared with the
     * loaded count to decide whether more pages exist.
     */
    protected int totalSlots;
    /**
     * Screenshot bitmaps keyed with the "ss_" prefix, recycled and cleared on destroy.
     */
    protected Map<String, Bitmap> bitmapCache;
    private List<Slot> slots;
    /**
     * Index into slots of the row last tapped or long-pressed.
     */
    private int selectedPosition;
    private BroadcastReceiver receiver = new SlotDownloadReceiver(this);
    private View loadingPanel;
    private ViewGroup mainPanel;

    /**
     * Reuses convertView and its ViewHolder when given, so findViewById runs only for newly
     * inflated rows. Each text comes from a resource format string filled from the slot, and the
     * screenshot is whatever BitmapLoader returns from bitmapCache for the slot's image URL.
     */
    private View bindSlotView(View convertView, ViewGroup parent, Slot slot) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(LoadGameDialog.this).inflate(ResourceIds.getLayout("wy_list_item_slot"), null);

            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(ResourceIds.getId("wy_tv_name"));
            holder.timeView = (TextView) view.findViewById(ResourceIds.getId("wy_tv_time"));
            holder.descView = (TextView) view.findViewById(ResourceIds.getId("wy_tv_desc"));
            holder.screenshotView = (ImageView) view.findViewById(ResourceIds.getId("wy_iv_screenshot"));

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameView.setText(String.format(ResourceIds.getString("wy_label_slot_name_x"), slot.getName()));
        String savedTime = timeFormatter.formatRelative(LoadGameDialog.this, slot.getTime());
        holder.timeView.setText(String.format(ResourceIds.getString("wy_label_slot_save_time_x"), savedTime));
        holder.descView.setText(String.format(ResourceIds.getString("wy_label_slot_desc_x"), slot.getDesc()));
        Bitmap bitmap = BitmapLoader.loadBitmap(bitmapCache, false, "ss_", slot.getImageUrl());
        holder.screenshotView.setImageBitmap(bitmap);
        return view;
    }

    private void initViews() {
        loadingPanel = findViewById(ResourceIds.getId("wy_ll_loading_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceIds.getId("wy_ll_main_panel"));

        Button btn = (Button) findViewById(ResourceIds.getId("wy_b_more_games"));
        btn.setOnClickListener(this);
        btn = (Button) findViewById(ResourceIds.getId("wy_b_close"));
        btn.setOnClickListener(this);

        // The adapter reads slots directly, so list changes appear once refreshList notifies it.
        setListAdapter(new SlotAdapter());

        // Long-pressing a row opens the same load-or-delete menu that a tap opens.
        getListView().setOnCreateContextMenuListener(this);
    }

    private void recycleBitmaps() {
        if (bitmapCache != null) {
            for (final Bitmap bitmap : bitmapCache.values()) {
                if ((bitmap != null) && (!bitmap.isRecycled())) {
                    bitmap.recycle();
                }
            }

            bitmapCache.clear();
        }
    }

    /**
     * Dialog id 1 matches the case in onCreateDialog and the which value handled in
     * onPositiveClick.
     */
    private void showDeleteConfirm() {
        showDialog(1);
    }

    /**
     * use_tmp_file makes DownloadBlob write to its cache file and broadcast the path instead of
     * the bytes.
     */
    private void loadSelectedSlot() {
        Slot slot = slots.get(selectedPosition);
        Intent intent = new Intent(this, DownloadBlob.class);
        intent.putExtra("blob_url", slot.getBlobUrl());
        intent.putExtra("message", ResourceIds.getString("wy_label_downloading_saved_game"));
        intent.putExtra("use_tmp_file", true);
        startActivity(intent);
    }

    /**
     * Registers the receiver for both blob and image downloads and joins EventBus; onDestroy
     * undoes both.
     */
    protected void initState() {
        slots = new ArrayList<Slot>();
        IntentFilter filter = new IntentFilter("com.wiyun.game.BLOB_DOWNLOADED");
        filter.addAction("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(receiver, filter);
        bitmapCache = new HashMap<String, Bitmap>();
        timeFormatter = new RelativeTimeFormatter(true);
        EventBus.getInstance().addListener(this);
    }

    @Override
    public void onNegativeClick(int which) {
    }

    /**
     * The cast holds because initViews sets a SlotAdapter; once onDestroy clears the adapter this
     * does nothing.
     */
    protected void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void onPositiveClick(int which) {
        switch (which) {
        // The loading panel shows and the main panel stays disabled until event 80 answers the
        // delete.
        case 1: {
            loadingPanel.setVisibility(View.VISIBLE);
            UiHelper.disableViews(mainPanel);
            final Slot slot = slots.get(selectedPosition);
            ApiClient.deleteSlot(slot.getId());
        }
            break;
        default:
            break;
        }
    }

    @Override
    public void onComplete(final GameEvent e) {
        // e.type selects the request: 79 is a page of slots, 80 a delete. Failures of either show
        // the message from e.result and close the activity.
        switch (e.type) {
        // slot list loaded
        case 79:
            if (e.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoadGameDialog.this, (String) e.result, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // Each page is appended, not swapped in. After a first page of 25 out of 60, the
                // next request asks from offset 25.
                totalSlots = e.totalCount;
                slots.addAll((List<Slot>) e.result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A total of zero means nothing is saved at all, so the activity closes
                        // with a toast instead of showing an empty list.
                        if (totalSlots == 0) {
                            Toast.makeText(LoadGameDialog.this, ResourceIds.getStringId("wy_toast_no_saved_game"),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            refreshList();

                            loadingPanel.setVisibility(View.INVISIBLE);
                            UiHelper.enableViews(mainPanel);
                        }
                    }
                });
            }
            break;
        // slot deleted
        case 80:
            if (e.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoadGameDialog.this, (String) e.result, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // After the row is removed, an empty list triggers a fresh request from offset 0;
                // if the server then reports zero slots, the 79 branch closes the activity.
                --totalSlots;
                slots.remove(selectedPosition);
                if (slots.isEmpty()) {
                    ApiClient.getSlots(null, slots.size(), 25);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();

                            loadingPanel.setVisibility(View.INVISIBLE);
                            UiHelper.enableViews(mainPanel);
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceIds.getId("wy_b_more_games")) {
            // Fetches the next 25 from offset slots.size() only while fewer than totalSlots are
            // loaded; otherwise a toast says there are no more.
            if (slots.size() < totalSlots) {
                loadingPanel.setVisibility(View.VISIBLE);
                ApiClient.getSlots(null, slots.size(), 25);
            } else {
                Toast.makeText(this, ResourceIds.getStringId("wy_toast_no_more_saved_games"), Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResourceIds.getId("wy_b_close")) {
            finish();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item 1 loads and item 2 deletes, matching the ids added in onCreateContextMenu; other
        // items go to the superclass.
        switch (item.getItemId()) {
        case 1:
            loadSelectedSlot();
            break;
        case 2:
            showDeleteConfirm();
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.getLayout("wy_activity_load_game_dialog"));
        initState();
        initViews();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // When the menu is opened through openContextMenu from onListItemClick, menuInfo may be
        // null and the position stored there is kept.
        if (info != null) {
            selectedPosition = info.position;
        }

        menu.add(0, 1, 0, ResourceIds.getStringId("wy_context_item_load_slot"));
        menu.add(0, 2, 0, ResourceIds.getStringId("wy_context_item_delete_slot"));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 1:
            // Builds the confirm dialog with this activity as button listener, so OK reaches
            // onPositiveClick with which 1.
            dialog = AlertDialogs.createDialog(this, id, android.R.drawable.ic_dialog_alert, ResourceIds
                    .getString("wy_label_confirm_delete"), ResourceIds.getString("wy_label_delete_game_slot"), ResourceIds.getStringId
                            ("wy_button_ok"), ResourceIds.getStringId("wy_button_cancel"), this);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter first means the list no longer asks for rows while the cached
        // bitmaps are recycled.
        setListAdapter(null);
        unregisterReceiver(receiver);
        EventBus.getInstance().removeListener(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Stored before opening the menu, since the menu actions read it.
        selectedPosition = position;
        openContextMenu(v);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        UiHelper.disableViews(mainPanel);
        // First page request at offset 0, since initState left slots empty; the main panel stays
        // disabled until event 79 arrives.
        ApiClient.getSlots(null, slots.size(), 25);
    }

    private final class SlotAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return slots.size();
        }

        @Override
        public Object getItem(int position) {
            return slots.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when a slot is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindSlotView(convertView, parent, slots.get(position));
        }
    }

    /**
     * Holds a row's child views in its tag so recycled rows skip the lookups.
     */
    protected static class ViewHolder {
        TextView nameView;
        TextView timeView;
        TextView descView;
        ImageView screenshotView;
    }
}
