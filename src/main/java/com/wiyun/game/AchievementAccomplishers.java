/*
 * Shows a paged list of players for one achievement under two tabs, rebuilding its rows from the
 * accomplishers list each time a page arrives. loadData asks for 25 entries starting at the count
 * already held, onComplete appends the page, and then the list is refreshed on the UI thread.
 * getItemType and getItem map each list position to a title, a player, an empty message or a
 * load-more row. The selfRemoved flag ties these steps together: it records that the current user
 * was dropped from all-players results, so the next request offset still counts that row. A tab
 * switch or a friend-list event resets it.
 */
package com.wiyun.game;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.Accomplisher;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the players who unlocked an achievement, with a friends tab and an all-players tab.
 * 
 * Expects the extras "achievement_id" and "achievement_name"; the name is shown in the list title.
 */
public class AchievementAccomplishers extends TabListActivity {
    /**
     * Tab ids are returned by getTabIds and compared with selectedTabId; TAB_FRIENDS is the
     * default tab and the only one reloaded on friend events.
     */
    private static final int TAB_FRIENDS = 1;
    private static final int TAB_ALL = 2;

    // row types
    private static final int TYPE_HEADER = 1;
    /**
     * Row type ids are also stored in each ViewHolder, so a recycled view is reused only by a row
     * of the same type.
     */
    private static final int TYPE_EMPTY = 2;
    private static final int TYPE_TITLE = 16;
    private static final int TYPE_ACCOMPLISHER = 17;

    private String achievementId;
    private String achievementName;
    private List<Accomplisher> accomplishers;
    /**
     * True once the current user's own entry has been removed from an all-players page; it adds
     * one to the next request offset and stops a second removal.
     */
    private boolean selfRemoved;

    /**
     * Reuses convertView only when its tag marks it as an accomplisher row; otherwise it inflates
     * a fresh row and caches its five child views in a ViewHolder. The current user's row shows
     * the localized "me" label instead of a username.
     */
    private View getAccomplisherView(View convertView, ViewGroup parent, Accomplisher info) {
        View view;
        SingleListActivity.ViewHolder holder;
        if (convertView == null || ((SingleListActivity.ViewHolder)convertView.getTag()).type != TYPE_ACCOMPLISHER) {
            view = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_accomplisher"), null);

            holder = new SingleListActivity.ViewHolder();
            holder.type = TYPE_ACCOMPLISHER;
            holder.text1 = (TextView)view.findViewById(Res.id.wy_text);
            holder.text2 = (TextView)view.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView)view.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView)view.findViewById(Res.id.wy_text4);
            holder.image = (ImageView)view.findViewById(Res.id.wy_image);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SingleListActivity.ViewHolder)view.getTag();
        }

        if (WiGame.getMyId().equals(info.getUserId())) {
            holder.text1.setText(Res.getStringId("wy_label_me"));
        } else {
            holder.text1.setText(info.getUsername());
        }
        // The second text is shown only for entries whose status equals 1 and is hidden for every
        // other value.
        holder.text2.setVisibility(info.getStatus() == 1 ? View.VISIBLE : View.GONE);
        holder.text3.setText(String.format(Res.getString("wy_label_achieved_at_x"), LabelFormatter.formatTime(AchievementAccomplishers.this, info.getAchievedTime())));
        holder.text4.setText(String.valueOf(info.getPoints()));
        holder.image.setImageBitmap(ViewHelper.loadAvatar(AchievementAccomplishers.this.imageCache, false, "p_", info.getAvatarUrl(), info.isFemale()));
        return view;
    }

    @Override
    protected int getLayoutId() {
        return Res.getLayoutId("wy_activity_achievement_accomplishers");
    }

    @Override
    protected int getItemType(int childPosition) {
        // Position 0 is always the title. With an empty list, position 1 is the message row;
        // otherwise positions 1 to size are players and size + 1 is the load-more row. For
        // example, with 3 players, positions 1-3 are players and 4 is load-more.
        switch (childPosition) {
        case 0:
            return TYPE_TITLE;
        default:
            if (accomplishers.isEmpty()) {
                return TYPE_EMPTY;
            }

            if (childPosition - 1 < accomplishers.size()) {
                return TYPE_ACCOMPLISHER;
            }

            return TYPE_HEADER;
        }
    }

    @Override
    protected View getView(int type, int childPosition, View convertView, ViewGroup parent) {
        // getItem returns null for the load-more row, which getMoreView is never given.
        Object o = getItem(childPosition);

        switch (type) {
        case TYPE_EMPTY:
            return getMessageView(convertView, parent, (String)o);
        case TYPE_HEADER:
            return getMoreView(convertView, parent);
        case TYPE_TITLE:
            return getLabelView(convertView, parent, (String)o);
        case TYPE_ACCOMPLISHER:
            return getAccomplisherView(convertView, parent, (Accomplisher)o);
        default:
            throw new IllegalArgumentException("unknown tag");
        }
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);

        achievementId = intent.getStringExtra("achievement_id");
        achievementName = intent.getStringExtra("achievement_name");
    }

    @Override
    public void onComplete(final GameEvent event) {
        // Only event type 45 is handled. A failure shows event.result as a short message and
        // closes the screen; success stores the server's total and appends the page.
        switch (event.type) {
        case 45:
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AchievementAccomplishers.this, (String)event.result, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                totalCount = event.totalCount;
                List<Accomplisher> res = (List<Accomplisher>)event.result;
                // on the all-players tab the current user is left out of the list once
                if (!selfRemoved && selectedTabId == TAB_ALL) {
                    String myId = WiGame.getMyId();
                    for (int i = 0, size = res.size(); i < size; i++) {
                        Accomplisher info = res.get(i);
                        if (myId.equals(info.getUserId())) {
                            selfRemoved = true;
                            res.remove(i);
                            break;
                        }
                    }
                }
                accomplishers.addAll(res);

                // The list refresh and the loading view change are posted to the UI thread rather
                // than run directly in this callback.
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshList();
                        ViewHelper.hideLoading(loadingView);
                    }
                });
            }
            break;
        }
    }

    @Override
    protected int[] getTabIds() {
        return new int[] { TAB_FRIENDS, TAB_ALL };
    }

    protected Object getItem(int index) {
        switch (index) {
        case 0:
            // Index 0 formats the achievement name from the intent into the title; an empty list
            // yields a message that depends on the selected tab.
            return String.format(Res.getString("wy_label_players_achieved_x"), achievementName);
        default:
            if (accomplishers.isEmpty()) {
                return getString(selectedTabId == TAB_FRIENDS ? Res.getStringId("wy_label_no_friends_accomplish_this") : Res.getStringId("wy_label_nobody_accomplish_this"));
            }
            if (index - 1 < accomplishers.size()) {
                return accomplishers.get(index - 1);
            }
            return null;
        }
    }

    @Override
    protected void loadData() {
        // The offset adds one when the user's own entry was dropped, so the server does not resend
        // the row after it. For example, 24 shown after dropping self from the first 25 asks for
        // offset 25.
        ApiRequests.listAccomplishers(appId, achievementId, selectedTabId == TAB_FRIENDS, accomplishers.size() + (selfRemoved ? 1 : 0), 25);
    }

    @Override
    public void onResult(GameEvent event) {
        switch (event.type) {
        // a friend removed (31), or an invitation accepted (32, 33)
        case 31:
        case 32:
        case 33:
            // Friend changes matter only on the friends tab. The list is emptied and shown empty
            // under the loading view, then refetched from offset 0 with friends-only set.
            if (!event.failed && selectedTabId == TAB_FRIENDS) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ViewHelper.showLoading(loadingView);

                        totalCount = 0;
                        accomplishers.clear();
                        selfRemoved = false;
                        refreshList();
                        ApiRequests.listAccomplishers(appId, achievementId, true, 0, 25);
                    }
                });
            }
            break;
        }
    }

    @Override
    protected void initState() {
        super.initState();

        accomplishers = new ArrayList<Accomplisher>();
    }

    @Override
    protected void onTabChanged(int tabId) {
        // Clearing the flag lets the all-players tab drop the user's entry again when its data is
        // reloaded.
        selfRemoved = false;
    }

    @Override
    protected int getItemCount() {
        // Always two rows more than the data; with no accomplishers, that gives just the title and
        // the message row.
        return 1 + 1 + /* the title row and a trailing empty-or-more row */
        accomplishers.size()/* count of accomplishers */;
    }

    @Override
    protected int getDataCount() {
        return accomplishers.size();
    }

    @Override
    protected boolean isAutoLoad() {
        return true;
    }

    @Override
    protected void loadTabContent() {
        // Clears the held rows so the tab's first request starts at offset 0.
        accomplishers.clear();
    }

    @Override
    protected int getDefaultTabId() {
        return TAB_FRIENDS;
    }

    @Override
    protected int getTabCount() {
        return 2;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Player rows open that user's dashboard with id, name and avatar, and the load-more row
        // fetches the next page; title and message rows do nothing.
        switch (getItemType(position)) {
        case TYPE_ACCOMPLISHER:
            Accomplisher info = (Accomplisher)getItem(position);
            Intent i = new Intent();
            i.putExtra("user_id", info.getUserId());
            i.putExtra("username", info.getUsername());
            i.putExtra("avatar_url", info.getAvatarUrl());
            WiGame.navigator.pushActivity(UserDashboard.class, i);
            break;
        case TYPE_HEADER:
            loadMore();
            break;
        }
    }
}
