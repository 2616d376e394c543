/*
 * Shows a game's leaderboards as a list and opens the score list of the one tapped. initViews
 * seeds the list from LeaderboardCache when appId is empty. loadData asks the server and keeps the
 * request id, and onComplete replaces the whole list with the event-9 result only when that id
 * matches. While the list is empty, the adapter shows one message row instead of leaderboard rows.
 * The request id is carried through the saved state bundle, so it survives activity recreation.
 */
package com.wiyun.game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.model.payload.Leaderboard;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardList extends SingleListActivity {
    private List<Leaderboard> leaderboards;
    /**
     * Id of the latest leaderboard request; onComplete ignores responses that carry any other id.
     * It is saved under call_id so that a response arriving after recreation can still match.
     */
    private long requestId;

    @Override
    protected int getLayoutId() {
        return Res.layout("wy_activity_leaderboard_list");
    }

    @Override
    protected int getItemType(int position) {
        // Type 2 is the single message row used while nothing is held; once at least one
        // leaderboard is held, every row is type 4.
        return leaderboards.isEmpty() ? 2 : 4;
    }

    @Override
    protected View getView(int type, int position, View convertView, ViewGroup parent) {
        switch (type) {
            case 2:
                return getMessageView(convertView, parent, (String) getItem(position));

            case 4:
                return bindLeaderboardView(convertView, parent, (Leaderboard) getItem(position));

            default:
                throw new IllegalArgumentException("unknown tag");
        }
    }

    private View bindLeaderboardView(View convertView, ViewGroup parent,
            Leaderboard leaderboard) {
        View v = convertView;
        ViewHolder holder;

        // A recycled row is reused only if its holder was made for type 4. Otherwise, as when a
        // message row is handed back, a fresh leaderboard row is inflated. Every row view is
        // expected to carry a ViewHolder tag.
        if (v == null || ((ViewHolder) v.getTag()).type != 4) {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(Res.layout("wy_list_item_leaderboard"), null);
            holder = new ViewHolder();
            holder.type = 4;
            holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.text1.setText(leaderboard.getName());
        // An empty or null description hides the second line with GONE. The else branch must set
        // VISIBLE again because a recycled row may have been hidden.
        if (TextUtils.isEmpty(leaderboard.getDescription())) {
            holder.text2.setVisibility(View.GONE);
        } else {
            holder.text2.setVisibility(View.VISIBLE);
            holder.text2.setText(leaderboard.getDescription());
        }
        return v;
    }

    @Override
    public void onComplete(GameEvent event) {
        switch (event.type) {
            case 9:
                if (requestId == event.requestId) {
                    if (!event.failed) {
                        List<Leaderboard> datas = (List<Leaderboard>) event.result;
                        // The result replaces the list rather than extending it, so entries copied
                        // from the cache in initViews give way to the server's.
                        leaderboards.clear();
                        leaderboards.addAll(datas);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                            }
                        });
                    }
                    // The loading view is hidden whether or not the request failed; on failure the
                    // list keeps what it held.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapLoader.hide(loadingView);
                        }
                    });
                }
                break;
        }
    }

    protected Object getItem(int position) {
        return leaderboards.isEmpty() ? Res.string("wy_label_no_leaderboards") : leaderboards
                .get(position);
    }

    @Override
    protected void loadData() {
        requestId = ApiRequests.requestLeaderboards(appId);
    }

    @Override
    protected void initViews() {
        super.initViews();

        leaderboards = new ArrayList<Leaderboard>();
        // The cache is used only when appId is empty; with an appId the list starts empty until
        // the response arrives.
        if (TextUtils.isEmpty(appId) && LeaderboardCache.leaderboards != null) {
            leaderboards.addAll(LeaderboardCache.leaderboards);
        }
    }

    protected boolean requiresLogin() {
        return WiGame.isLoggedIn();
    }

    protected boolean shouldShowHeader() {
        return false;
    }

    @Override
    protected int getItemCount() {
        // One row remains for the message when empty: 0 leaderboards give 1 row, 3 give 3 rows.
        return leaderboards.isEmpty() ? 1 : leaderboards.size();
    }

    @Override
    protected int getDataCount() {
        return leaderboards.size();
    }

    protected boolean hasFooter() {
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only leaderboard rows react; tapping the message row does nothing.
        switch (getItemType(position)) {
            case 4: {
                Leaderboard leaderboard = (Leaderboard) getItem(position);

                Intent extra = new Intent();
                extra.putExtra("app_id", appId);
                extra.putExtra("leaderboard_id", leaderboard.getId());
                extra.putExtra("leaderboard_name", leaderboard.getName());
                WiGame.navigator.launch(ScoreList.class, extra);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        requestId = state.getLong("call_id");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("call_id", requestId);
    }
}
