/*
 * Lists users near the device's location, with name, status, last played game, distance, score,
 * gender and avatar, and opens a user's dashboard on tap. Each request sends the current latitude
 * and longitude, the count already held as the offset and a page size of 25. Its id is kept, so
 * onComplete only accepts the matching event 26 and appends its result. Automatic loading depends
 * on location being enabled. The empty-list row says either that no neighbours were found or that
 * the device cannot be located, and one extra row follows the neighbours.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.entity.CurrentUser;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.List;

public class NeighborList extends SingleListActivity {
    /**
     * Id of the last nearby-users request; a response with any other id is dropped.
     */
    private long requestId;
    private List<CurrentUser> neighbors;

    @Override
    protected int getLayoutId() {
        return Res.getLayoutId("wy_activity_neighbor_list");
    }

    @Override
    protected int getItemType(int position) {
        // With 10 neighbours, rows 0–9 are type 8 and row 10 is type 1. With none, the single row
        // is type 2.
        return neighbors.isEmpty() ? 2 : (position < neighbors.size() ? 8
                : 1);
    }

    @Override
    protected View getView(int type, int position, View convertView, ViewGroup parent) {
        switch (type) {
            case 8:
                return bindNeighborView(convertView, parent, (CurrentUser) getItem(position));

            case 1:
                return getMoreView(convertView, parent);

            case 2:
                return getMessageView(convertView, parent, (String) getItem(position));

            default:
                throw new IllegalArgumentException("unknown tag");
        }
    }

    private View bindNeighborView(View convertView, ViewGroup parent, CurrentUser neighbor) {
        View v = convertView;
        ViewHolder holder;

        // A recycled row is reused only when its holder was built for type 8; otherwise a
        // neighbour row is inflated and its seven views are looked up once.
        if (v == null || ((ViewHolder) v.getTag()).type != 8) {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(Res.getLayoutId("wy_list_item_neighbor"), null);
            holder = new ViewHolder();
            holder.type = 8;
            holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView) v.findViewById(Res.id.wy_text4);
            holder.text5 = (TextView) v.findViewById(Res.id.wy_text5);
            holder.image = (ImageView) v.findViewById(Res.id.wy_image);
            holder.image2 = (ImageView) v.findViewById(Res.id.wy_image2);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.text1.setText(neighbor.getName());
        // Status 1 shows the second text line; any other status hides it with GONE.
        holder
                .text2
                .setVisibility(neighbor.getStatus() == 1 ? View.VISIBLE
                        : View.GONE);
        // An empty last-app name hides the line; otherwise the name is put into the last-played
        // template.
        if (TextUtils.isEmpty(neighbor.getLastAppName())) {
            holder.text3.setVisibility(View.GONE);
        } else {
            holder.text3.setVisibility(View.VISIBLE);
            holder.text3.setText(String.format(
                    Res.getString("wy_neighbor_list_label_last_played_x"), neighbor.getLastAppName()));
        }

        // Distance is shown only when location is enabled. d is computed from the device's and the
        // neighbour's coordinates and formatted into one of two templates: the now template for
        // status 1 and the recently template otherwise.
        if (WiGame.isLocationEnabled()) {
            boolean nearby = neighbor.getStatus() == 1;
            double d = BitmapLoader.distance(WiGame.getLatitude(), WiGame.getLongitude(), neighbor
                    .getLatitude(), neighbor.getLongitude());
            holder.text4.setVisibility(View.VISIBLE);
            holder.text4.setText(String.format(nearby
                    ? getString(Res.getStringId("wy_label_now_from_me_x_kilometers"))
                    : getString(Res.getStringId("wy_label_recently_from_me_x_kilometers")), d));

        } else {
            // GONE must be set again on this branch because a recycled row may have shown a
            // distance.
            holder.text4.setVisibility(View.GONE);
        }
        holder.text5.setText(String.valueOf(neighbor.getScore()));
        holder.image.setImageResource(BitmapLoader.getGenderIconId(neighbor.isFemale()));
        holder.image2.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_",
                neighbor.getAvatarUrl(), neighbor.isFemale()));
        return v;
    }

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
            case 26:
                if (event.requestId == requestId) {
                    // A failed request shows the returned text as a toast and closes the screen.
                    if (event.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NeighborList.this, (String) event.result, Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            }
                        });
                    } else {
                        totalCount = event.totalCount;
                        // Results are appended, so each page extends the list rather than
                        // replacing it.
                        neighbors.addAll((List<CurrentUser>) event.result);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is refreshed before the loading view is hidden, both on
                                // the UI thread.
                                refreshList();
                                BitmapLoader.hide(loadingView);
                            }
                        });
                    }
                }
                break;
        }
    }

    protected Object getItem(int position) {
        // The empty text depends on location: a no-neighbours message when it is enabled, and a
        // cannot-locate message when it is not.
        return neighbors.isEmpty() ? getString(WiGame.isLocationEnabled() ? Res
                .getStringId("wy_label_no_neighbors") : Res.getStringId("wy_label_cannot_locate_myself"))
                : (position < neighbors.size() ? neighbors.get(position) : null);
    }

    @Override
    protected void loadData() {
        // The offset is the number of neighbours held, so after one full page the next request
        // starts at 25.
        requestId = ApiRequests.getNearbyUsers(WiGame.getLatitude(), WiGame.getLongitude(),
                neighbors.size(), 25);
    }

    @Override
    protected void initViews() {
        super.initViews();

        neighbors = new ArrayList<CurrentUser>();
    }

    @Override
    protected boolean isAutoLoad() {
        // Location being enabled stands in here for the login requirement: without it nothing is
        // asked, and the empty row says the device cannot be located.
        return WiGame.isLocationEnabled();
    }

    @Override
    protected int getItemCount() {
        // Neighbours plus one: the more row when any are held, or the single message row when none
        // are.
        return neighbors.size() + 1;
    }

    @Override
    protected int getDataCount() {
        return neighbors.size();
    }

    protected boolean hasFooter() {
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
            // Opens the dashboard for the tapped neighbour with user_id, username and avatar_url
            // extras; the message row does nothing on tap.
            case 8:
                CurrentUser u = (CurrentUser) getItem(position);
                Intent extra = new Intent();
                extra.putExtra("user_id", u.getId());
                extra.putExtra("username", u.getName());
                extra.putExtra("avatar_url", u.getAvatarUrl());
                WiGame.navigator.launch(UserDashboard.class, extra);
                break;

            case 1:
                loadMore();
                break;
        }
    }
}
