/*
 * Shows one page of a forum topic's posts, 25 per request, with previous and next buttons and a
 * seek bar for jumping between pages. loadData asks ApiClient for the current page. The response
 * (event type 64) replaces the posts list, updates totalCount and the seek bar range, and
 * refreshes the list on the UI thread. Each row is bound either as the viewer's own post or as
 * someone else's, with a floor label computed from page and position. Tapping a row opens a
 * context menu whose actions reply to the topic or to a floor, open the author's dashboard, or
 * star or unstar the topic; events 66 and 67 confirm the last two, and event 65, a reply posted to
 * this topic, moves to the last page and reloads it.
 */
package com.wiyun.game;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.Reply;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.List;

public class PostList extends SingleListActivity implements SeekBar.OnSeekBarChangeListener {
    private String topicId;
    private String topicTitle;
    /**
     * Whether the topic is starred. It is first read from the intent extra and then flipped by
     * successful focus or unfocus responses, and it decides which of the two focus menu items is
     * offered.
     */
    private boolean starred;
    /**
     * Holds the posts of the current page only. It is created in initState and is cleared or
     * refilled by the load response and by the new-reply handler.
     */
    private List<Reply> posts;
    private TextView pageText;
    private TextView skipPageText;
    private SeekBar seekBar;
    private View panel;
    /**
     * Zero-based page index. The seek bar progress mirrors it, and the labels show page + 1.
     */
    private int page;
    /**
     * List position that the context menu actions work on. It is set by a row click or by the
     * menu's adapter info.
     */
    private int selectedPosition;

    @Override
    protected int getLayoutId() {
        return Res.getLayout("wy_activity_post_list");
    }

    /**
     * Own posts (user id equal to WiGame.getMyId()) use view type 11 and everyone else's use
     * 10. Positions beyond the loaded posts throw.
     */
    @Override
    protected int getItemType(int position) {
        // Unlike getItem, which answers null past the end, this method throws, so a click on a
        // position outside posts stops here.
        if (position >= posts.size()) {
            throw new IllegalArgumentException("post position is out of bound");
        }

        Reply post = (Reply) getItem(position);
        return WiGame.getMyId().equals(post.getUserId()) ? 11 : 10;
    }

    @Override
    protected View getView(int itemViewType, int position, View convertView, ViewGroup parent) {
        // The type comes from getItemType, so only 10 and 11 reach here; any other value throws.
        switch (itemViewType) {
            case 10:
                return bindUserPostView(convertView, parent, (Reply) getItem(position), position);
            case 11:
                return bindMyPostView(convertView, parent, (Reply) getItem(position), position);
            default:
                throw new IllegalArgumentException("unknown tag");
        }
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        // The title is applied as the screen title in initState, and starred defaults to false
        // when the extra is absent.
        topicId = intent.getStringExtra("topic_id");
        starred = intent.getBooleanExtra("starred", false);
        topicTitle = intent.getStringExtra("topic_title");
    }

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
            // Response to loadData. The list is replaced, not appended, so it only ever holds the
            // current page.
            case 64:
                // On a failed load the server's message is shown and the activity finishes rather
                // than showing an empty list.
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(PostList.this, (String) event.result, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    List<Reply> posts = (List<Reply>) event.result;
                    this.posts.clear();
                    this.posts.addAll(posts);
                    // On any page after the first, the first entry of the response is dropped, so
                    // 25 returned posts show as 24 rows.
                    if (page > 0) {
                        this.posts.remove(0);
                    }
                    totalCount = event.totalCount;
                    // Rounds up to whole pages of 25: totalCount 51 gives (51 + 24) / 25 = 3 pages
                    // and a seek bar range of 0..2, while 50 gives 2 pages.
                    final int total = (totalCount + 25 - 1) / 25;
                    // The seek bar max is the page count minus one, so it is reset only when the
                    // page count changed.
                    if (total != seekBar.getMax() + 1) {
                        seekBar.setMax(total - 1);
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The paging panel is shown only when there are at least two pages.
                            panel.setVisibility(total > 1 ? View.VISIBLE : View.GONE);
                            pageText.setText(String.format("%d/%d", page + 1, seekBar.getMax() + 1));
                            refreshList();
                            BitmapLoader.hideLoading(loadingView);
                        }
                    });
                }
                break;
            // Response to focusTopic. On success the topic is marked starred, so the next context
            // menu offers removing focus. Both outcomes hide the loading overlay.
            case 66:
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            BitmapLoader.hideLoading(loadingView);
                            Toast.makeText(PostList.this, (String) event.result, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    starred = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            BitmapLoader.hideLoading(loadingView);
                            Toast.makeText(PostList.this, Res.getText("wy_toast_topic_is_focused"), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            // Response to unfocusTopic. It mirrors the focus case but clears starred.
            case 67:
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            BitmapLoader.hideLoading(loadingView);
                            Toast.makeText(PostList.this, (String) event.result, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    starred = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            BitmapLoader.hideLoading(loadingView);
                            Toast.makeText(PostList.this, Res.getText("wy_toast_topic_is_unfocused"), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    protected Object getItem(int position) {
        // Positions past the loaded posts yield null rather than throwing.
        return position < posts.size() ? posts.get(position) : null;
    }

    @Override
    protected void loadData() {
        // Requests 25 posts starting at offset page * 25; for example, page 2 asks from offset 50.
        ApiClient.getPosts(appId, topicId, page * 25, 25);
    }

    @Override
    public void onResult(final GameEvent event) {
        switch (event.type) {
            case 65:
                if (!event.failed) {
                    String topicId = event.getParam("topic_id");
                    // Reply events for other topics are ignored.
                    if (this.topicId.equals(topicId)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Skipped while a load is in flight, so a posted reply does not
                                // start a second request while the overlay is shown.
                                if (!BitmapLoader.isLoading(loadingView)) {
                                    // Counts the new reply. For example, 50 posts become 51, which
                                    // gives (51 + 24) / 25 = 3 pages, so page 2, the last one, is
                                    // loaded.
                                    totalCount++;
                                    int total = (totalCount + 25 - 1) / 25;
                                    if (total != seekBar.getMax() + 1) {
                                        seekBar.setMax(total - 1);
                                    }
                                    page = total - 1;
                                    seekBar.setProgress(page);
                                    // Reset here because the response to loadData sets totalCount
                                    // again from event.totalCount.
                                    totalCount = 0;
                                    posts.clear();
                                    refreshList();
                                    BitmapLoader.showLoading(loadingView);
                                    loadData();
                                }
                            }
                        });

                    }
                }
                break;
        }
    }

    @Override
    protected void initState() {
        super.initState();
        setTitle(topicTitle);
        // The list exists from here on. getItemCount, getItem and the response handlers all assume it
        // is non-null.
        posts = new ArrayList<Reply>();
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        seekBar = (SeekBar) findViewById(Res.id.wy_seekbar);
        pageText = (TextView) findViewById(Res.id.wy_text);
        panel = findViewById(Res.id.wy_panel);
    }

    @Override
    protected void bindButtons() {
        Button bt = (Button) findViewById(Res.id.wy_button);
        bt.setOnClickListener(this);
        bt = (Button) findViewById(Res.id.wy_button2);
        bt.setOnClickListener(this);
    }

    @Override
    protected int getItemCount() {
        return posts.size();
    }

    @Override
    protected int getDataCount() {
        return posts.size();
    }

    @Override
    protected void initViews() {
        super.initViews();
        skipPageText = (TextView) findViewById(Res.id.wy_text2);
        skipPageText.setVisibility(View.GONE);
        seekBar.setOnSeekBarChangeListener(this);
    }

    private View bindMyPostView(View view, ViewGroup parent, Reply post, int position) {
        View ret = view;
        ViewHolder holder;
        // A recycled row is reused only if its holder has type 11. A null or other-type row is
        // inflated again and gets a fresh holder.
        if (view == null || ((ViewHolder) view.getTag()).type != 11) {
            ret = LayoutInflater.from(this).inflate(Res.getLayout("wy_list_item_my_post"), null);
            holder = new ViewHolder();
            holder.type = 11;
            holder.text2 = (TextView) ret.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) ret.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView) ret.findViewById(Res.id.wy_text4);
            holder.image = (ImageView) ret.findViewById(Res.id.wy_image);
            ret.setTag(holder);
        }
        holder = (ViewHolder) ret.getTag();

        holder.text2.setText(LabelFormatter.format(this, post.getTime()));
        holder.text3.setText(post.getContent());
        // On the first page, positions 0, 1 and 2 get the host, first-floor and second-floor
        // labels, and later rows use the position itself as the floor number.
        if (page == 0) {
            if (position == 0) {
                holder.text4.setText(Res.getText("wy_label_floor_host"));
            } else if (position == 1) {
                holder.text4.setText(Res.getText("wy_label_first_floor"));
            } else if (position == 2) {
                holder.text4.setText(Res.getText("wy_label_second_floor"));
            } else {
                holder.text4.setText(String.format(Res.getString("wy_label_x_floor"), position));
            }
        } else {
            // Later pages number floors continuously from the page start: page 1, position 0 gives
            // 1 * 25 + 0 + 1 = 26.
            holder.text4.setText(String.format(Res.getString("wy_label_x_floor"), page * 25 + position + 1));
        }
        // The avatar comes from BitmapLoader through the shared imageCache, using the author's
        // avatar URL and gender.
        holder.image.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_", post.getAvatarUrl(), post.isFemale()));

        return ret;
    }

    private View bindUserPostView(View view, ViewGroup parent, Reply post, int position) {
        View ret = view;
        ViewHolder holder;
        // Same reuse rule as for own posts, but with type 10. This layout also binds text1, which
        // holds the floor label.
        if (view == null || ((ViewHolder) view.getTag()).type != 10) {
            ret = LayoutInflater.from(this).inflate(Res.getLayout("wy_list_item_user_post"), null);
            holder = new ViewHolder();
            holder.type = 10;
            holder.text1 = (TextView) ret.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) ret.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) ret.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView) ret.findViewById(Res.id.wy_text4);
            holder.image = (ImageView) ret.findViewById(Res.id.wy_image);
            ret.setTag(holder);
        }
        holder = (ViewHolder) ret.getTag();

        // Same floor labelling as in bindMyPostView, but in text1. In this layout text3 holds the
        // time and text4 the content.
        if (page == 0) {
            if (position == 0) {
                holder.text1.setText(Res.getText("wy_label_floor_host"));
            } else if (position == 1) {
                holder.text1.setText(Res.getText("wy_label_first_floor"));
            } else if (position == 2) {
                holder.text1.setText(Res.getText("wy_label_second_floor"));
            } else {
                holder.text1.setText(String.format(Res.getString("wy_label_x_floor"), position));
            }
        } else {
            holder.text1.setText(String.format(Res.getString("wy_label_x_floor"), page * 25 + position + 1));
        }
        holder.text2.setText(post.getUsername());
        holder.text3.setText(LabelFormatter.format(this, post.getTime()));
        holder.text4.setText(post.getContent());
        holder.image.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_", post.getAvatarUrl(), post.isFemale()));

        return ret;
    }

    protected boolean hasPagination() {
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == Res.id.wy_button) {
            // Going back from page 0 only shows a toast and sends no request.
            if (page > 0) {
                page--;
                seekBar.setProgress(page);
                BitmapLoader.showLoading(loadingView);
                loadData();
            } else {
                Toast.makeText(this, Res.getText("wy_toast_already_first_page"), Toast.LENGTH_SHORT).show();
            }
        } else if (id == Res.id.wy_button2) {
            // Moves forward only while the next page's offset is below totalCount. On page 1 with
            // 50 posts, 2 * 25 = 50 is not below 50, so the last-page toast is shown instead.
            if ((page + 1) * 25 < totalCount) {
                page++;
                seekBar.setProgress(page);
                BitmapLoader.showLoading(loadingView);
                loadData();
            } else {
                Toast.makeText(this, Res.getText("wy_toast_already_last_page"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // These ids match those added in onCreateContextMenu; any other id goes to the superclass.
        switch (item.getItemId()) {
            case 1:
                replyToTopic();
                return true;
            case 2:
                replyToFloor();
                return true;
            case 3:
                focusTopic();
                return true;
            case 4:
                unfocusTopic();
                return true;
            case 5:
                openUserDashboard();
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo info) {
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) info;
        // Without adapter info, the last selectedPosition, set by onListItemClick, is kept.
        if (adapterInfo != null) {
            selectedPosition = adapterInfo.position;
        }

        if (!WiGame.standalone) {
            HomeV3.contextMenuActivity = this;
        }
        menu.add(0, 1, 0, Res.getText("wy_context_item_reply_floor_host"));
        // On the first page the host row (position 0) gets no reply-to-floor item. The other rows
        // use the same floor numbers as their row labels.
        if (page == 0) {
            if (selectedPosition > 0) {
                menu.add(0, 2, 0, String.format(Res.getString("wy_context_item_reply_x_floor"), selectedPosition));
            }
        } else {
            menu.add(0, 2, 0, String.format(Res.getString("wy_context_item_reply_x_floor"), page * 25 + selectedPosition + 1));
        }
        menu.add(0, 5, 0, Res.getText("wy_post_list_context_item_view_user"));
        // Only the action matching the current starred state is offered. Responses 66 and 67
        // update the flag.
        if (starred) {
            menu.add(0, 4, 0, Res.getText("wy_context_item_remove_focus"));
        } else {
            menu.add(0, 3, 0, Res.getText("wy_context_item_focus_topic"));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        selectedPosition = position;
        // Both row types open the context menu on a tap.
        int type = getItemType(position);
        switch (type) {
            case 10:
            case 11:
                openContextMenu(v);
                break;
        }
    }

    /**
     * The floor number follows the same rule as the context menu label.
     */
    private void replyToFloor() {
        Intent intent = new Intent();
        intent.putExtra("app_id", appId);
        intent.putExtra("id", topicId);
        intent.putExtra("title", topicTitle);
        intent.putExtra("content", String.format(Res.getString("wy_label_reply_x_floor"),
                page == 0 ? selectedPosition : (page * 25 + selectedPosition + 1)));
        WiGame.navigator.launch(ComposeReply.class, intent);
    }

    private void openUserDashboard() {
        // Uses the post at selectedPosition, as it was when the menu opened.
        Reply post = (Reply) getItem(selectedPosition);
        Intent intent = new Intent();
        intent.putExtra("user_id", post.getUserId());
        intent.putExtra("username", post.getUsername());
        intent.putExtra("avatar_url", post.getAvatarUrl());
        WiGame.navigator.launch(UserDashboard.class, intent);
    }

    private void unfocusTopic() {
        // The overlay stays up until the response to event 67 hides it.
        BitmapLoader.showLoading(loadingView);
        ApiClient.unfocusTopic(topicId);
    }

    private void focusTopic() {
        // The overlay stays up until the response to event 66 hides it.
        BitmapLoader.showLoading(loadingView);
        ApiClient.focusTopic(topicId);
    }

    private void replyToTopic() {
        Intent intent = new Intent();
        intent.putExtra("app_id", appId);
        intent.putExtra("id", topicId);
        intent.putExtra("title", topicTitle);
        WiGame.navigator.launch(ComposeReply.class, intent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is zero-based, so the preview label shows it plus one while dragging.
        skipPageText.setText(String.format(Res.getString("wy_label_skip_to_page_x"), progress + 1));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // At drag start the preview shows the current page, before any movement.
        skipPageText.setText(String.format(Res.getString("wy_label_skip_to_page_x"), page + 1));
        skipPageText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        skipPageText.setVisibility(View.GONE);
        // Reloads only when the drag ended on a different page. pageText is updated at once,
        // before the response arrives.
        if (page != seekBar.getProgress()) {
            page = seekBar.getProgress();
            pageText.setText(String.format("%d/%d", page + 1, seekBar.getMax() + 1));
            BitmapLoader.showLoading(loadingView);
            loadData();
        }
    }
}
