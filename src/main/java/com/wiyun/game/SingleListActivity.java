package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.response.ResultListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen built around one list. onCreate runs the hooks in this order: getLayoutId,
 * readIntent, initState, bindViews, bindButtons, initViews; then the adapter is set and the
 * screen listens on the bus (onComplete, onResult) and for downloaded images
 * (onImageDownloaded) while it lives. onPostCreate calls requestData (the progress on
 * loadingView, then loadData) when isAutoLoad().
 * The adapter fills the list from getItemCount/getItemType/getView; getMessageView (type 2),
 * getMoreView (type 1) and getLabelView (type 16) are the stock rows.
 */
public abstract class SingleListActivity extends ListActivity
        implements View.OnClickListener, CompletionListener, ResultListener, ImageDownloadReceiver.Listener {
    /** the rows of every list screen; each screen sets the fields its rows have */
    static class ViewHolder {
        int type;
        TextView text1;
        TextView text2;
        TextView text3;
        TextView text4;
        TextView text5;
        TextView text6;
        TextView text7;
        TextView text8;
        ImageView image;
        ImageView image2;
        ImageView image3;
        ImageView image4;
        CheckBox checkBox;
    }

    /** images by key (BitmapLoader.loadBitmap/loadAvatar), recycled when the screen closes */
    protected Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

    /** the extra "app_id", read by readIntent */
    protected String appId;

    /** the number of items the server holds, for paging */
    protected int totalCount;

    /** the view the progress shows over (BitmapLoader.showProgress); the content frame unless bindViews sets another */
    protected View loadingView;

    /**
     * One receiver per screen: registered at the end of onCreate and unregistered first thing in
     * onDestroy.
     */
    private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

    /**
     * getItem always gives null and the item id is the position; rows come only from getView, so
     * data must be read by position.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
            return getItemCount();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // getViewTypeCount is not overridden, so convertView may be a row built for another
            // type; every getView must check it, as getTextRow does with holder.type.
            return SingleListActivity.this.getView(getItemType(position), position, convertView, parent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.screenOrientation);
        // requestWindowFeature must come before setContentView, or the platform throws.
        if (!usesDefaultTitle()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // When false, no content view is set here and ListActivity falls back to its plain list
        // when getListView is first called.
        if (useListLayout()) {
            setContentView(getLayoutId());
        }
        // The hooks run in this order so initState can use appId and initViews finds the views
        // that bindViews stored.
        readIntent(getIntent());
        initState();
        bindViews();
        bindButtons();
        initViews();
        // The adapter is attached only after the hooks, so its first getItemCount sees the state
        // initState filled.
        setListAdapter(adapter);
        registerForContextMenu(getListView());
        getListView().setFastScrollEnabled(hasFastScroll());
        // Hides the list at once when it starts empty, before any data arrives.
        refreshList();
        EventBus.getInstance().addListener((CompletionListener) this);
        EventBus.getInstance().addListener((ResultListener) this);
        registerReceiver(imageReceiver, new IntentFilter(BitmapLoader.IMAGE_DOWNLOADED));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onStart, so the load starts with loadingView already bound.
        super.onPostCreate(savedInstanceState);
        if (isAutoLoad()) {
            requestData();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver and listeners go before the bitmaps are recycled, so no late image or event
        // redraws rows with recycled bitmaps.
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeListener((CompletionListener) this);
        EventBus.getInstance().removeListener((ResultListener) this);
        // The cache owns what it holds: every bitmap in it is recycled here, so none may be shared
        // with another screen or used after this.
        for (Bitmap b : imageCache.values()) {
            b.recycle();
        }
        imageCache.clear();
        super.onDestroy();
    }

    /** Redraws the list; an empty list is hidden unless keepsListVisible(). */
    protected void refreshList() {
        adapter.notifyDataSetChanged();
        getListView().setVisibility(keepsListVisible() || getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** The layout, which holds a ListView with the id android.R.id.list. */
    protected abstract int getLayoutId();

    /** Whether getLayoutId() is the screen's layout; else the plain list is used. */
    protected boolean useListLayout() {
        return true;
    }

    protected boolean keepsListVisible() {
        return false;
    }

    /** Whether the window keeps its title bar. */
    protected boolean usesDefaultTitle() {
        return true;
    }

    protected boolean hasFastScroll() {
        return false;
    }

    /** Whether onPostCreate loads the first page. */
    protected boolean isAutoLoad() {
        return true;
    }

    /** Reads the extras; the base reads "app_id" into appId. */
    protected void readIntent(Intent intent) {
        appId = intent.getStringExtra("app_id");
    }

    /** Fills the list's data before the views are bound. */
    protected void initState() {
    }

    /** Finds the views; the base takes the content frame as loadingView. */
    protected void bindViews() {
        loadingView = findViewById(android.R.id.content);
    }

    protected void bindButtons() {
    }

    /** Sets the views up once they are bound. */
    protected void initViews() {
    }

    protected abstract int getItemCount();

    protected int getItemType(int position) {
        return 0;
    }

    protected abstract View getView(int type, int position, View convertView, ViewGroup parent);

    /** Sends the request for the next page (or the first); its answer comes to onComplete. */
    protected void loadData() {
    }

    /** The number of items loaded so far. */
    protected int getDataCount() {
        return 0;
    }

    protected int getTotalCount() {
        return totalCount;
    }

    protected boolean hasMoreItems() {
        // With getDataCount left at 0, any totalCount above 0 counts as more to load.
        return getTotalCount() > getDataCount();
    }

    /** Shows the progress on loadingView and calls loadData. */
    protected void requestData() {
        BitmapLoader.showProgress(loadingView);
        loadData();
    }

    /** Loads the next page (the more row's click). */
    protected void loadMore() {
        requestData();
    }

    /** A row holding one line of text (type 2). */
    protected View getMessageView(View convertView, ViewGroup parent, String message) {
        return getTextRow(convertView, parent, 2, message);
    }

    /** A header row (type 16). */
    protected View getLabelView(View convertView, ViewGroup parent, String label) {
        return getTextRow(convertView, parent, 16, label);
    }

    /** The trailing row (type 1): how many more can be loaded, or that there are no more. */
    protected View getMoreView(View convertView, ViewGroup parent) {
        // For example 50 held and 20 loaded gives left = 30, and the second line shows 20 and 50;
        // at 0 or below the no-more text is shown.
        int left = getTotalCount() - getDataCount();
        String text = left > 0 ? String.format(Res.getString("wy_single_list_label_load_next_x_more"), left)
                : Res.getString("wy_single_list_label_no_more_to_load");
        View v = getTextRow(convertView, parent, 1, text);
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.text2.setVisibility(View.VISIBLE);
        holder.text2.setText(String.format(Res.getString("wy_single_list_label_showing_x_of_y"), getDataCount(), getTotalCount()));
        return v;
    }

    private View getTextRow(View convertView, ViewGroup parent, int type, String text) {
        View v = convertView;
        // Every row's tag is cast to ViewHolder, so a row tagged with anything else throws here
        // when recycled into this row.
        ViewHolder holder = v == null ? null : (ViewHolder) v.getTag();
        if (holder == null || holder.type != type) {
            v = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_load_hint"), parent, false);
            holder = new ViewHolder();
            holder.type = type;
            holder.text1 = (TextView) v.findViewById(Res.getId("wy_text"));
            holder.text2 = (TextView) v.findViewById(Res.getId("wy_text2"));
            v.setTag(holder);
        }
        holder.text1.setText(text);
        // Hidden on every use so a reused more row drops its count line; getMoreView turns it back
        // on after.
        holder.text2.setVisibility(View.GONE);
        return v;
    }

    /** An image arrived: the rows are drawn again so they pick it up. */
    public void onImageDownloaded(String key) {
        // The key is not used: every downloaded image redraws the whole list.
        refreshList();
    }

    public void onClick(View v) {
    }

    public void onComplete(GameEvent event) {
    }

    public void onResult(GameEvent event) {
    }
}
