/*
 * Lists achievements for a game or for the player, paging server results in blocks of 25 or,
 * without a login, marking unlock state from the local store. initState sets localMode once and
 * may seed the list from DashboardMenu's cached achievements; loadData then picks the game or the
 * player request by tab. Server pages arrive in onComplete and are appended before a UI-thread
 * refresh. Local mode does its lookup on a background daemon thread and refreshes the same way.
 * Row mapping in getItemType, getItem and getItemCount adds a trailing load-more row only when
 * online.
 */
package com.wiyun.game;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.UnlockedAchievement;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of achievements and their unlock state.
 * 
 * Without a login the unlock state is read from the local store.
 */
public class AchievementList extends TabListActivity {
    // row types
    private static final int TYPE_HEADER = 1;
    /**
     * Row type ids are stored in each ViewHolder, so a recycled view is matched by type before
     * reuse.
     */
    private static final int TYPE_EMPTY = 2;
    private static final int TYPE_ACHIEVEMENT = 15;

    private List<UnlockedAchievement> achievements;
    /**
     * Set from the login state in initState. It hides each row's second image, drops the load-more
     * row, disables opening accomplishers, and routes the game tab to the local store.
     */
    private boolean localMode;

    /**
     * A recycled view is kept only when its ViewHolder type is TYPE_ACHIEVEMENT; otherwise a row
     * is inflated and its six child views are cached.
     */
    private View getAchievementView(View convertView, ViewGroup parent, UnlockedAchievement info) {
        View view;
        SingleListActivity.ViewHolder holder;
        if (convertView == null || ((SingleListActivity.ViewHolder)convertView.getTag()).type != TYPE_ACHIEVEMENT) {
            view = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_achievement"), null);

            holder = new SingleListActivity.ViewHolder();
            holder.type = TYPE_ACHIEVEMENT;
            holder.text1 = (TextView)view.findViewById(Res.id.wy_text);
            holder.text2 = (TextView)view.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView)view.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView)view.findViewById(Res.id.wy_text4);
            holder.image = (ImageView)view.findViewById(Res.id.wy_image);
            holder.image2 = (ImageView)view.findViewById(Res.id.wy_image2);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SingleListActivity.ViewHolder)view.getTag();
        }

        // The unlock time line appears only for unlocked achievements and is hidden otherwise.
        if (info.isUnlocked()) {
            holder.text1.setVisibility(View.VISIBLE);
            holder.text1.setText(String.format(
                Res.getString("wy_achievement_list_label_achieved_at_x"), 
                LabelFormatter.formatTime(AchievementList.this, info.getUnlockTime())));
        } else {
            holder.text1.setVisibility(View.GONE);
        }

        holder.text2.setText(info.getName());
        // A secret achievement hides its real description until unlocked, but its name is still
        // shown.
        if (info.isSecret() && !info.isUnlocked()) {
            holder.text3.setText(Res.getStringId("wy_label_secret_achievement_desc"));
        } else {
            holder.text3.setText(info.getDescription());
        }
        holder.text4.setText(String.valueOf(info.getPoints()));
        // Unlocked achievements load their icon through the image cache; locked ones show the
        // bundled locked icon.
        if (info.isUnlocked()) {
            holder.image.setImageBitmap(ViewHelper.loadBitmap(this.imageCache, false, "ach_", info.getIconUrl()));
        } else {
            holder.image.setImageResource(Res.drawable.wy_icon_locked);
        }

        holder.image2.setVisibility(localMode ? View.GONE : View.VISIBLE);

        return view;
    }

    /**
     * Requests the player's achievements with no app id, starting after the rows already held.
     */
    private void loadMyAchievements() {
        ApiRequests.listAchievements(achievements.size(), 25);
    }

    /**
     * Online, this requests the next 25 achievements of appId. Offline, no request is made and the
     * rows already in the list are marked from the local store.
     */
    private void loadGameAchievements() {
        if (!localMode) {
            ApiRequests.listAchievements(appId, achievements.size(), 25);
        } else {
            Thread t = new Thread() {
                @Override
                public void run() {
                    // Indexing by id lets each cursor row find its achievement in one lookup; ids
                    // in the store that are not in the list are skipped.
                    Map<String, UnlockedAchievement> map = new HashMap<String, UnlockedAchievement>();
                    for (UnlockedAchievement i : achievements) {
                        map.put(i.getId(), i);
                    }
                    Cursor c = null;
                    try {
                        c = LocalScoreStore.queryUnlockedAchievements();
                        if (c.moveToFirst()) {
                            do {
                                // Column 1 is read as the achievement id and column 3 as the
                                // unlock time.
                                String id = c.getString(1);
                                UnlockedAchievement i = map.get(id);
                                if (i != null) {
                                    i.setCompleted(true);
                                    i.setUnlockTime(c.getLong(3));
                                }
                            } while (c.moveToNext());
                        }
                    } catch (Exception e) {
                        // the list is shown with whatever was read
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    // The refresh runs even when the query threw, so the loading view is hidden
                    // either way.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshList();
                            ViewHelper.hideLoading(loadingView);
                        }
                    });
                }
            };
            // A low-priority daemon thread keeps the query off the UI thread and does not hold the
            // process open.
            t.setName("Local Achievement Loader");
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            t.start();
        }
    }

    @Override
    protected int getLayoutId() {
        return Res.getLayoutId("wy_activity_achievement_list");
    }

    @Override
    protected int getItemType(int childPosition) {
        // No title row here: an empty list is one message row. Otherwise positions below size are
        // achievements and the next one is load-more; for example, 10 achievements online make
        // positions 0-9 rows and 10 load-more.
        if (achievements.isEmpty()) {
            return TYPE_EMPTY;
        }
        
        if (childPosition < achievements.size()) {
            return TYPE_ACHIEVEMENT;
        }
        
        return TYPE_HEADER;
    }

    @Override
    protected View getView(int type, int childPosition, View convertView, ViewGroup parent) {
        switch (type) {
        case TYPE_EMPTY:
            return getMessageView(convertView, parent, (String)getItem(childPosition));
        case TYPE_HEADER:
            return getMoreView(convertView, parent);
        case TYPE_ACHIEVEMENT:
            return getAchievementView(convertView, parent, (UnlockedAchievement)getItem(childPosition));
        default:
            throw new IllegalArgumentException("unknown tag");
        }
    }

    @Override
    public void onComplete(final GameEvent event) {
        // Events 43 and 44 are handled alike. A failure shows event.result and closes the screen;
        // success stores the total and appends the page.
        switch (event.type) {
        case 43:
        case 44:
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AchievementList.this, (String)event.result, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                totalCount = event.totalCount;
                achievements.addAll((List<UnlockedAchievement>)event.result);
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
        return new int[] { 1, 2 };
    }

    protected Object getItem(int index) {
        if (achievements.isEmpty()) {
            return Res.getString("wy_label_no_achievements");
        }
        if (index < achievements.size()) {
            return achievements.get(index);
        }

        return null;
    }

    @Override
    protected void loadData() {
        // Tab 1 is the default game tab; any other tab loads the player's own achievements.
        if (selectedTabId == 1) {
            loadGameAchievements();
        } else {
            loadMyAchievements();
        }
    }

    @Override
    protected void initState() {
        super.initState();

        achievements = new ArrayList<UnlockedAchievement>();
        // The cached list is used only offline and only when no app id was passed.
        localMode = !WiGame.isLoggedIn();
        if (TextUtils.isEmpty(appId) && DashboardMenu.cachedAchievements != null && localMode) {
            achievements.addAll(DashboardMenu.cachedAchievements);
        }
    }

    @Override
    protected int getItemCount() {
        // Offline there is no load-more row, since local mode does not page.
        return achievements.isEmpty() ? 1 : (achievements.size() + (localMode ? 0 : 1));
    }

    @Override
    protected int getDataCount() {
        return achievements.size();
    }

    @Override
    protected void loadTabContent() {
        // Clears the rows so the next request for the tab starts at offset 0.
        achievements.clear();
    }

    @Override
    protected int getDefaultTabId() {
        return 1;
    }

    @Override
    protected int getTabCount() {
        return 2;
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        // Offline, achievement rows ignore clicks. Online they open the accomplishers screen with
        // the app id, achievement id and name.
        switch (getItemType(position)) {
        case TYPE_ACHIEVEMENT:
            if (!localMode) {
                UnlockedAchievement info = (UnlockedAchievement)getItem(position);
                Intent i = new Intent();
                i.putExtra("app_id", appId);
                i.putExtra("achievement_id", info.getId());
                i.putExtra("achievement_name", info.getName());
                WiGame.navigator.pushActivity(AchievementAccomplishers.class, i);
            }
            break;
        case TYPE_HEADER:
            loadMore();
            break;
        }
    }
}
