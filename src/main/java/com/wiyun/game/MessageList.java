/*
 * Shows a private conversation with one user and lets the current user send new messages. The
 * other user's id, name, avatar and gender come from the launching intent. Messages are fetched in
 * pages of 25, using the current count as the offset; each page is reversed and put in front of
 * what is held, while a sent message is appended at the end. Row 0 is always the load-more row and
 * row n holds messages[n-1]. Each message is drawn in the own or the other layout, chosen by
 * comparing its sender with the current user's id. Responses arrive as event 71 for a page and
 * event 73 for a send, and view work is posted to the UI thread.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.entity.CurrentUser;
import com.wiyun.game.model.payload.PrivateMessage;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageList extends SingleListActivity {
    private String userId;
    private String username;
    private String avatar;
    private boolean male;
    /**
     * Kept in display order, with entry i shown at row i+1. Loaded pages grow it at the front and
     * sent messages at the back.
     */
    private List<PrivateMessage> messages;

    private EditText inputField;

    @Override
    protected int getLayoutId() {
        return Res.layout("wy_activity_message_list");
    }

    @Override
    protected int getItemType(int position) {
        switch (position) {
            // position 0 is the load-more row
            case 0:
                return 1;

            default:
                PrivateMessage m = (PrivateMessage) getItem(position);
                // Messages whose sender id equals the current user's id get type 6, the own
                // layout; all others get type 5.
                return WiGame.getMyId().equals(m.getSenderId()) ? 6
                        : 5;
        }
    }

    @Override
    protected View getView(int type, int position, View convertView, ViewGroup parent) {
        switch (type) {
            case 1:
                return getMoreView(convertView, parent);

            case 5:
                return bindUserMessageView(convertView, parent, (PrivateMessage) getItem(position));

            case 6:
                return bindMyMessageView(convertView, parent, (PrivateMessage) getItem(position));

            default:
                throw new IllegalArgumentException("unknown tag");
        }
    }

    private View bindUserMessageView(View convertView, ViewGroup parent, PrivateMessage message) {
        View v = convertView;
        ViewHolder holder;

        if (v == null || ((ViewHolder) v.getTag()).type != 5) {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(Res.layout("wy_list_item_user_message"), null);
            holder = new ViewHolder();
            holder.type = 5;
            holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
            holder.image = (ImageView) v.findViewById(Res.id.wy_image);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Every type-5 row shows the same name and avatar, taken from the intent rather than the
        // message; !male is passed as the avatar's female flag.
        holder.text1.setText(username);
        holder.text2.setText(LabelFormatter.format(this, message.getTime()));
        holder.text3.setText(message.getText());
        holder.image.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_",
                avatar, !male));
        return v;
    }

    private View bindMyMessageView(View convertView, ViewGroup parent, PrivateMessage message) {
        View v = convertView;
        ViewHolder holder;

        if (v == null || ((ViewHolder) v.getTag()).type != 6) {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(Res.layout("wy_list_item_my_message"), null);
            holder = new ViewHolder();
            holder.type = 6;
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
            holder.image = (ImageView) v.findViewById(Res.id.wy_image);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // Own rows bind no name line; the avatar and gender flag are read from the signed-in user
        // each time a row is bound.
        CurrentUser me = WiGame.getCurrentUser();
        holder.text2.setText(LabelFormatter.format(this, message.getTime()));
        holder.text3.setText(message.getText());
        holder.image.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_",
                me.getAvatarUrl(), me.isFemale()));
        return v;
    }

    @Override
    protected void readIntent(Intent intent) {
        userId = intent.getStringExtra("user_id");
        username = intent.getStringExtra("username");
        avatar = intent.getStringExtra("avatar");
        // A missing gender extra reads as false, so that user's avatar is then loaded with the
        // female flag set.
        male = intent.getBooleanExtra("gender", false);
    }

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
            case 71:
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MessageList.this, (String) event.result, Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        }
                    });
                } else {
                    // Each successful page load marks this user's messages as read on the server.
                    ApiRequests.markMessagesRead(userId);
                    totalCount = event.totalCount;
                    // The page is copied before reversing, so the event's own list is left as
                    // received. A page [c, b, a] becomes [a, b, c] and is inserted at index 0,
                    // ahead of the messages already shown.
                    List<PrivateMessage> clone = new ArrayList<PrivateMessage>((List<PrivateMessage>) event.result);
                    Collections.reverse(clone);
                    messages.addAll(0, clone);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapLoader.hide(loadingView);
                            refreshList();
                            // The list jumps to the last row after loading, keeping the newest
                            // message in view.
                            getListView().setSelectionFromTop(messages.size(), 0);
                        }
                    });
                }
                break;

            case 73:
                // A failed send leaves the typed text in the input; only a successful send clears
                // it.
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapLoader.hide(loadingView);
                            Toast.makeText(MessageList.this, (String) event.result, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } else {
                    messages.add((PrivateMessage) event.result);
                    // The total grows by one per sent message, as the server's does.
                    totalCount++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapLoader.hide(loadingView);
                            inputField.setText(null);
                            refreshList();
                            // The sent message is the last row, messages.size(), since row
                            // indices are offset by the load-more row.
                            getListView().setSelectionFromTop(messages.size(), 0);
                        }
                    });
                }
                break;
        }
    }

    protected Object getItem(int position) {
        switch (position) {
            case 0:
                return null;

            default:
                // Rows past the held messages map to null. With 3 messages, row 3 gives
                // messages[2] and row 4 gives null.
                return position - 1 < messages.size() ? messages.get(position - 1) : null;
        }
    }

    @Override
    protected void loadData() {
        // The offset is the number of messages already held, so with 25 loaded the next page
        // starts at 25. The returned request id is not kept, and onComplete accepts any event 71
        // without matching an id.
        ApiRequests.requestMessages(userId, messages.size(), 25);
    }

    @Override
    protected void initViews() {
        super.initViews();

        messages = new ArrayList<PrivateMessage>();
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        inputField = (EditText) findViewById(Res.id.wy_edit);
    }

    @Override
    protected void bindButtons() {
        Button btn = (Button) findViewById(Res.id.wy_button);
        btn.setOnClickListener(this);
    }

    @Override
    protected int getItemCount() {
        // The extra row is the load-more row at position 0, so even 0 messages give one row.
        return messages.size() + 1;
    }

    @Override
    protected int getDataCount() {
        return messages.size();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.id.wy_button) {
            // The text is trimmed, so input of only spaces sends nothing. The loading view stays
            // up until the event-73 response hides it.
            String text = inputField.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                BitmapLoader.show(loadingView);
                ApiRequests.sendMessage(userId, text);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only the load-more row responds to taps; message rows do nothing.
        switch (getItemType(position)) {
            case 1:
                loadMore();
                break;
        }
    }
}
