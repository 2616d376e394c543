package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;

import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.response.ResultListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen built around one list. It sets up the screen through the hooks below, fills the list
 * from getItemCount/getItemType/getView, and receives the bus's events in onComplete and
 * onResult while it lives.
 */
public abstract class SingleListActivity extends ListActivity
        implements View.OnClickListener, CompletionListener, ResultListener {
    /** avatars by key, recycled when the screen closes */
    protected Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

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
            return SingleListActivity.this.getView(getItemType(position), position, convertView, parent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.screenOrientation);
        if (!usesDefaultTitle()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (useListLayout()) {
            setContentView(getLayoutId());
        }
        readIntentExtras(getIntent());
        initAccounts();
        bindViews();
        bindButtons();
        setListAdapter(adapter);
        refreshList();
        EventBus.getInstance().addListener((CompletionListener) this);
        EventBus.getInstance().addListener((ResultListener) this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (hasNoAccounts()) {
            showCheckingProgress();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeListener((CompletionListener) this);
        EventBus.getInstance().removeListener((ResultListener) this);
        for (Bitmap b : bitmaps.values()) {
            b.recycle();
        }
        bitmaps.clear();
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

    protected void readIntentExtras(Intent intent) {
    }

    /** Fills the list's data before the views are bound. */
    protected void initAccounts() {
    }

    protected void bindViews() {
    }

    protected void bindButtons() {
    }

    protected abstract int getItemCount();

    protected int getItemType(int position) {
        return 0;
    }

    protected abstract View getView(int type, int position, View convertView, ViewGroup parent);

    /** Whether the list has nothing yet, so the screen must fetch it (showCheckingProgress). */
    protected boolean hasNoAccounts() {
        return false;
    }

    protected void showCheckingProgress() {
    }

    public void onClick(View v) {
    }

    public void onComplete(GameEvent event) {
    }

    public void onResult(GameEvent event) {
    }
}
