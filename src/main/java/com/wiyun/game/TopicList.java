/*
 * Shows a paged list of forum topics for the app in appId and lets the user open, compose, focus
 * or unfocus topics. loadData asks Api.getTopics for the next page, and onComplete type 62 appends
 * that page to topics and refreshes the list. getItemType, getItem and getView then turn each
 * position into a topic row, a lone empty-message row or a trailing "more" row. A long press sets
 * selectedPosition and builds a one-item focus or unfocus menu. The chosen action calls the API,
 * onResult flips the topic's star flag, and onComplete hides the mask and shows a toast. Results
 * of type 63 or 65 clear every loaded page and reload from the start.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.Topic;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.List;

public class TopicList extends SingleListActivity {
    private Button newTopicButton;
    private List<Topic> topics;
    /**
     * Index of the last tapped or long-pressed row. focusTopic and unfocusTopic read it after the
     * context menu closes, so it must still point at a topic row.
     */
    private int selectedPosition;

    @Override
    protected int getLayoutId() {
        return Res.getLayoutId("wy_activity_topic_list");
    }

    @Override
    protected void initState() {
        super.initState();

        // Created here so that getItemCount, getItemType and getItem, which all read topics, never
        // see null.
        topics = new ArrayList<Topic>();
    }

    @Override
    protected void initViews() {
        newTopicButton = (Button) findViewById(Res.id.wy_button);
        // This activity is the listener, so onClick receives the press and opens ComposeTopic.
        newTopicButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.id.wy_button) {
            Intent i = new Intent();
            i.putExtra("app_id", appId);
            WiGame.launcher.launch(ComposeTopic.class, i);
        }
    }

    /**
     * A recycled view is reused only if its holder is tagged 14. Any other recycled row gets a
     * fresh wy_list_item_topic view whose four child views are cached in a ViewHolder tag, so
     * later binds skip findViewById.
     */
    private View bindTopicView(View convertView, ViewGroup parent, Topic topic) {
        View v;
        if (convertView != null && ((ViewHolder) convertView.getTag()).type == 14) {
            v = convertView;
        } else {
            v = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_topic"), null);

            ViewHolder vh = new ViewHolder();
            vh.type = 14;
            vh.text1 = (TextView) v.findViewById(Res.id.wy_text);
            vh.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            vh.image = (ImageView) v.findViewById(Res.id.wy_image);
            vh.image2 = (ImageView) v.findViewById(Res.id.wy_image2);

            v.setTag(vh);
        }

        ViewHolder vh = (ViewHolder) v.getTag();
        vh.text1.setText(topic.getTitle());
        String lastPost;
        // With a null or empty last poster, the subtitle uses the author and creation time.
        // Otherwise it uses the last poster and last post time, and both cases go through the same
        // wy_label_last_post_by format.
        if (TextUtils.isEmpty(topic.getLastPosterName())) {
            lastPost = String.format(Res.getString("wy_label_last_post_by"),
                    topic.getAuthorName(), LabelFormatter.formatTime(this, topic.getCreatedTime()));
            vh.text2.setText(lastPost);
        } else {
            lastPost = String.format(Res.getString("wy_label_last_post_by"),
                    topic.getLastPosterName(), LabelFormatter.formatTime(this, topic.getLastPostTime()));
            vh.text2.setText(lastPost);
        }

        // The constant comes first in each comparison, so a null category falls through to the
        // generic wy_icon_topic, as any unknown category does.
        if ("idea".equals(topic.getCategory())) {
            vh.image.setImageResource(Res.drawable.wy_icon_topic_idea);
        } else if ("praise".equals(topic.getCategory())) {
            vh.image.setImageResource(Res.drawable.wy_icon_topic_praise);
        } else if ("problem".equals(topic.getCategory())) {
            vh.image.setImageResource(Res.drawable.wy_icon_topic_problem);
        } else if ("question".equals(topic.getCategory())) {
            vh.image.setImageResource(Res.drawable.wy_icon_topic_question);
        } else {
            vh.image.setImageResource(Res.drawable.wy_icon_topic);
        }

        // GONE, unlike INVISIBLE, removes the star marker's space when the topic is not starred.
        vh.image2.setVisibility(topic.isStarred() ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // With three topics, positions 0 to 2 are type 14 and position 3 is the "more" row of type
        // 1. With no topics, position 0 is type 2, and tapping it acts like pressing the new-topic
        // button.
        switch (getItemType(position)) {
            case 1:
                loadMore();
                break;
            case 14:
                selectedPosition = position;
                Topic topic = (Topic) getItem(position);
                Intent i = new Intent();
                i.putExtra("app_id", appId);
                // PostList gets the id, title and star flag, so it can show the topic without
                // fetching it first.
                i.putExtra("topic_id", topic.getId());
                i.putExtra("topic_title", topic.getTitle());
                i.putExtra("starred", topic.isStarred());
                WiGame.launcher.launch(PostList.class, i);
                break;
            case 2:
                onClick(newTopicButton);
                break;
        }
    }

    @Override
    protected void loadData() {
        // The loaded count is the offset, so each call asks for the next 25 topics. After two
        // pages, topics.size() is 50 and the request starts at 50.
        Api.getTopics(appId, topics.size(), 25);
    }

    // 2: empty message row, 14: topic row, 1: trailing "more" row
    @Override
    protected int getItemType(int position) {
        return topics.isEmpty() ? 2 : position < topics.size() ? 14 : 1;
    }

    @Override
    protected int getDataCount() {
        // Counts only loaded topics, without the extra row that getItemCount adds.
        return topics.size();
    }

    @Override
    protected int getItemCount() {
        // One row more than the topics: it is the message row when the list is empty and the
        // "more" row otherwise. So 0 topics give 1 row and 25 give 26.
        return topics.size() + 1;
    }

    @Override
    protected View getView(int type, int position, View convertView, ViewGroup parent) {
        View v;
        switch (type) {
            case 1:
                v = getMoreView(convertView, parent);
                break;
            case 14:
                v = bindTopicView(convertView, parent, (Topic) getItem(position));
                break;
            case 2:
                v = getMessageView(convertView, parent, (String) getItem(position));
                break;
            default:
                // Only types 1, 2 and 14 come from getItemType.
                throw new IllegalArgumentException("unknown tag");
        }

        return v;
    }

    protected Object getItem(int position) {
        // The message row gets the no-topics label, which getView casts to String. The "more" row
        // gets null, since its view needs no data.
        return topics.isEmpty() ? Res.getString("wy_label_no_topics") :
                position < topics.size() ? topics.get(position) : null;
    }

    protected boolean isAutoLoadEnabled() {
        // Auto-load is reported as off. In this class, later pages are requested only through
        // loadMore on the "more" row.
        return false;
    }

    protected boolean hasContextMenu() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 1 and 2 are the item ids that onCreateContextMenu adds. Other ids go to the
        // superclass, and its return value is passed on.
        switch (item.getItemId()) {
            case 1:
                focusTopic();
                break;
            case 2:
                unfocusTopic();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selectedPosition = info.position;
        // The "more" row and the empty-message row sit at positions of at least topics.size(), so
        // they get no menu items. In an empty list, position 0 fails the check against size 0.
        if (selectedPosition < topics.size()) {
            if (!WiGame.standalone) {
                HomeV3.contextMenuActivity = this;
            }

            Topic topic = (Topic) getItem(selectedPosition);
            // The menu offers only the action that changes the topic's current state.
            if (topic.isStarred()) {
                menu.add(0, 2, 0, Res.getText("wy_topic_list_context_item_remove_focus"));
            } else {
                menu.add(0, 1, 0, Res.getText("wy_topic_list_context_item_focus_topic"));
            }
        }
    }

    @Override
    public void onResult(GameEvent evt) {
        switch (evt.type) {
            case 66: {
                if (!evt.failed) {
                    // The flag is set on the first loaded topic whose id matches. A topic that is
                    // no longer loaded, for example after a reload, is ignored. The flag changes
                    // on the callback thread, while only refreshList is posted to the UI thread.
                    String id = evt.getParam("topic_id");
                    Topic topic = findTopicById(id);
                    if (topic != null) {
                        topic.setStarred(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                            }
                        });
                    }
                }
                break;
            }
            case 67: {
                if (!evt.failed) {
                    // Same as type 66, but the star flag is cleared.
                    String id = evt.getParam("topic_id");
                    Topic topic = findTopicById(id);
                    if (topic != null) {
                        topic.setStarred(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                            }
                        });
                    }
                }
                break;
            }
            case 63:
            // Throws away every loaded page and reloads from offset 0. The mask stays up until the
            // type 62 result hides it. That result appends, so the list must be cleared first.
            case 65: {
                if (!evt.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            totalCount = 0;
                            topics.clear();
                            refreshList();
                            Api.getTopics(appId, 0, 25);
                            LoadingMask.show(loadingView);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onComplete(final GameEvent evt) {
        switch (evt.type) {
            case 62: {
                // If a page fails to load, the error text from evt.result is shown and the
                // activity closes.
                if (evt.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TopicList.this, (String) evt.result, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // The page is appended on the callback thread before the refresh is posted.
                    // totalCount takes the server's total, not the loaded count.
                    totalCount = evt.totalCount;
                    topics.addAll((List<Topic>) evt.result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                            LoadingMask.hide(loadingView);
                        }
                    });
                }
                break;
            }
            // Only ends the request that focusTopic started. The star flag itself changes in
            // onResult.
            case 66: {
                if (evt.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingMask.hide(loadingView);
                            Toast.makeText(TopicList.this, (String) evt.result, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingMask.hide(loadingView);
                            Toast.makeText(TopicList.this, Res.getText("wy_topic_list_toast_topic_is_focused"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            }
            // Same as type 66 for unfocus. The mask is hidden on both outcomes, and only the toast
            // text differs.
            case 67: {
                if (evt.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingMask.hide(loadingView);
                            Toast.makeText(TopicList.this, (String) evt.result,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingMask.hide(loadingView);
                            Toast.makeText(TopicList.this, Res.getText("wy_topic_list_toast_topic_is_unfocused"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Returns the first loaded topic whose id equals id, or null when none matches. A null id
     * never matches, because equals(null) is false.
     */
    private Topic findTopicById(String id) {
        for (Topic topic : topics) {
            if (topic.getId().equals(id)) {
                return topic;
            }
        }
        return null;
    }

    private void focusTopic() {
        // Assumes selectedPosition still points at a topic row, as set in onCreateContextMenu. The
        // mask is hidden by the type 66 or 67 result in onComplete.
        LoadingMask.show(loadingView);
        Topic topic = (Topic) getItem(selectedPosition);
        Api.focusTopic(topic.getId());
    }

    /**
     * Same as focusTopic but calls Api.unfocusTopic; its results come back as type 67 in onResult
     * and onComplete.
     */
    private void unfocusTopic() {
        LoadingMask.show(loadingView);
        Topic topic = (Topic) getItem(selectedPosition);
        Api.unfocusTopic(topic.getId());
    }
}
