/*
 * Lists the current user's message threads, one row per conversation partner, with the last
 * message, its time, an unread marker and an avatar. Pages of 25 are fetched using the thread
 * count as the offset and appended on event 70. Event 72, received through onResult, clears the
 * unread marker of the matching thread in place. Rows 0 to n-1 are threads and row n is the more
 * row. When no thread is held, the single row is a message that opens the friend list, and tapping
 * a thread opens MessageList with the partner's details.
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

import com.wiyun.game.response.GameEvent;
import com.wiyun.game.model.payload.ThreadItem;

import java.util.ArrayList;
import java.util.List;

public class MessageThreads extends SingleListActivity {
    private List<ThreadItem> threads;

    @Override
    protected int getLayoutId() {
        return Res.layout("wy_activity_message_threads");
    }

    @Override
    protected int getItemType(int position) {
        // With 25 threads, rows 0–24 are type 7 and row 25, the last of getItemCount's 26, is type
        // 1. With none, the single row is type 2.
        return threads.isEmpty() ? 2 : (position < threads.size() ? 7
                : 1);
    }

    @Override
    protected View getView(int type, int position, View convertView, ViewGroup parent) {
        switch (type) {
            case 7:
                return bindThreadView(convertView, parent, (ThreadItem) getItem(position));

            case 1:
                return getMoreView(convertView, parent);

            case 2:
                return getMessageView(convertView, parent, (String) getItem(position));

            default:
                throw new IllegalArgumentException("unknown tag");
        }
    }

    private View bindThreadView(View convertView, ViewGroup parent, ThreadItem thread) {
        View v = convertView;
        ViewHolder holder;

        // A recycled row is reused only when its holder was built for type 7; more and message
        // rows are never rebound as threads.
        if (v == null || ((ViewHolder) v.getTag()).type != 7) {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(Res.layout("wy_list_item_thread"), null);
            holder = new ViewHolder();
            holder.type = 7;
            holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
            holder.image = (ImageView) v.findViewById(Res.id.wy_image);
            holder.image2 = (ImageView) v.findViewById(Res.id.wy_image2);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.text1.setText(thread.getUsername());
        holder.text2.setText(LabelFormatter.format(this, thread.getTime()));
        holder.text3.setText(thread.getLastMessage());
        // INVISIBLE rather than GONE keeps the marker's space in the layout whether or not it
        // shows.
        holder.image.setVisibility(thread.getUnreadCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        holder.image2.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false,
                "p_", thread.getAvatarUrl(), thread.isFemale()));
        return v;
    }

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
            case 70:
                // A failed load shows the returned text as a toast and closes the screen.
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MessageThreads.this, (String) event.result, Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        }
                    });
                } else {
                    // The total from the response is kept for the more row; new threads are
                    // appended after existing ones.
                    totalCount = event.totalCount;
                    threads.addAll((List<ThreadItem>) event.result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapLoader.hide(loadingView);
                            refreshList();
                        }
                    });
                }
                break;
        }
    }

    protected Object getItem(int position) {
        // Past the held threads, the more row's position gives null; with no threads, every
        // position gives the no-threads label.
        return threads.isEmpty() ? Res.string("wy_label_no_threads") : (position < threads.size() ? threads
                .get(position) : null);
    }

    @Override
    protected void loadData() {
        // The offset is the number of threads held, so after one full page the next request starts
        // at 25.
        ApiRequests.requestThreads(threads.size(), 25);
    }

    @Override
    public void onResult(GameEvent event) {
        switch (event.type) {
            case 72:
                if (!event.failed) {
                    // Event 72 arrives when messages with a user were marked read; the matching
                    // thread's unread marker is cleared locally without refetching.
                    String userId = event.getParam("user_id");
                    if (!TextUtils.isEmpty(userId)) {
                        // A thread that is not loaded yet is not found, and the event then changes
                        // nothing.
                        ThreadItem t = findThread(userId);
                        if (t != null) {
                            t.setUnreadCount(0);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    private ThreadItem findThread(String userId) {
        // Linear search that returns the first thread whose partner id equals userId, or null when
        // none matches.
        for (ThreadItem t : threads) {
            if (t.getUserId().equals(userId)) {
                return t;
            }
        }
        return null;
    }

    @Override
    protected void initViews() {
        super.initViews();

        threads = new ArrayList<ThreadItem>();
    }

    @Override
    protected int getItemCount() {
        // One more row than threads: the more row when threads exist, or the message row when
        // there are none.
        return threads.size() + 1;
    }

    @Override
    protected int getDataCount() {
        return threads.size();
    }

    @Override
    protected boolean hasFastScroll() {
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
            case 7:
                ThreadItem t = (ThreadItem) getItem(position);
                Intent extra = new Intent();
                extra.putExtra("user_id", t.getUserId());
                extra.putExtra("username", t.getUsername());
                extra.putExtra("avatar", t.getAvatarUrl());
                // The gender extra is the inverse of isFemale, which matches MessageList reading
                // it as male.
                extra.putExtra("gender", !t.isFemale());
                WiGame.navigator.launch(MessageList.class, extra);
                break;

            case 1:
                loadMore();
                break;

            case 2:
                // The empty row opens the current user's friend list, passing the own id and name.
                extra = new Intent();
                extra.putExtra("user_id", WiGame.getMyId());
                extra.putExtra("username", WiGame.getCurrentUser().getName());
                WiGame.navigator.launch(FriendList.class, extra);
                break;
        }
    }
}
