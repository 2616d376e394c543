/*
 * Screen for inviting friends to a game: it loads the current user's friends, lets them be ticked,
 * and sends an invitation with an editable message to the ticked ones. It fills in the hooks of
 * SingleListActivity. appName is read in readIntent and formatted into the default message in
 * initViews, so readIntent has to run first. One requestId field matches replies in onComplete:
 * loadData sets it for the friend list (type 28) and the send button overwrites it for the share
 * (type 39), so replies to an older request are ignored.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.entity.CurrentUser;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareGame extends SingleListActivity {
	private EditText messageInput;
	private long requestId;
	private List<CurrentUser> friends;
	/**
	 * Ticked friends, used as a set in which key and value are the same user. Membership relies on
	 * CurrentUser's equals and hashCode.
	 */
	private Map<CurrentUser, CurrentUser> selected;
	private String appName;

	private View bindFriendView(View view, ViewGroup parent, CurrentUser user) {
		// Kind 8 is a friend row. A recycled view holding any other kind, such as the message row,
		// is inflated anew.
		if (view == null || ((ViewHolder) view.getTag()).type != 8) {
			final LayoutInflater layoutInflater = LayoutInflater.from(this);
			view = layoutInflater.inflate(Res.getLayoutId("wy_list_item_checkbox_friend"), null);

			final ViewHolder holder = new ViewHolder();
			holder.type = 8;
			holder.text1 = (TextView) view.findViewById(Res.id.wy_text);
			holder.text2 = (TextView) view.findViewById(Res.id.wy_text2);
			holder.text3 = (TextView) view.findViewById(Res.id.wy_text3);
			holder.checkBox = (CheckBox) view.findViewById(Res.id.wy_checkbox);
			holder.image = (ImageView) view.findViewById(Res.id.wy_image);
			holder.image2 = (ImageView) view.findViewById(Res.id.wy_image2);
			view.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.text1.setText(user.getName());
		holder.text2.setVisibility(user.getStatus() == 1 ? View.VISIBLE : View.GONE);
		if (TextUtils.isEmpty(user.getLastAppName())) {
			holder.text3.setVisibility(View.GONE);
		} else {
			holder.text3.setVisibility(View.VISIBLE);
			holder.text3.setText(String.format(Res.getString("wy_share_game_label_last_played_x"), user.getLastAppName()));
		}
		// The tick is rebuilt from selected on every bind, so a recycled row does not keep a
		// previous friend's state.
		holder.checkBox.setChecked(selected.containsKey(user));
		holder.image.setImageResource(BitmapLoader.getGenderIconId(user.isFemale()));
		holder.image2.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_", user.getAvatarUrl(), user.isFemale()));

		return view;
	}

	/**
	 * Replaces the selection with every loaded friend; it is reached from context menu item 4000.
	 */
	private void selectAll() {
		selected.clear();
		for (CurrentUser friend : friends) {
			selected.put(friend, friend);
		}
		refreshList();
	}

	@Override
	protected int getLayoutId() {
		return Res.getLayoutId("wy_activity_share_game");
	}

	@Override
	protected int getItemType(int position) {
		// With no friends, the single row is kind 2 (the message); otherwise every row is kind 8
		// (a friend).
		return friends.isEmpty() ? 2 : 8;
	}

	@Override
	protected View getView(int type, int position, View view, ViewGroup parent) {
		switch (type) {
		case 2:
			// In this case getItem returns the no-friends message string.
			view = getMessageView(view, parent, (String) getItem(position));
			break;
		case 8:
			view = bindFriendView(view, parent, (CurrentUser) getItem(position));
			break;
		default:
			throw new IllegalArgumentException("Unknown cell tag!");
		}

		return view;
	}

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		appName = intent.getStringExtra("app_name");
	}

	@Override
	public void onComplete(final GameEvent event) {
		switch (event.type) {
		case 28: // friend list
			// Replies whose requestId differs from the latest request are dropped.
			if (requestId == event.requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ShareGame.this, (String) event.result, Toast.LENGTH_SHORT).show();
							// Closes the screen, because without a friend list there is nothing to
							// share.
							finish();
						}
					});
				} else {
					// Appended before the redraw is posted, so refreshList sees the new rows.
					friends.addAll((List<CurrentUser>) event.result);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshList();
							BitmapLoader.hideProgress(loadingView);
						}
					});
				}
			}
			break;
		case 39: // share
			if (event.requestId == requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A failed share keeps the screen open with the selection intact, so
							// the user can send again.
							BitmapLoader.hideProgress(loadingView);
							Toast.makeText(ShareGame.this, (String) event.result, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ShareGame.this, Res.getStringId("wy_toast_app_invitation_sent"), Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
				}
			}
			break;
		}
	}

	protected Object getItem(int index) {
		// With no friends, any index yields the message string; getItemCount pairs this with
		// exactly one row.
		return friends.isEmpty() ? Res.getString("wy_share_game_label_you_have_no_friends") : friends.get(index);
	}

	@Override
	protected void loadData() {
		// Keeps the id so that onComplete can match the friend-list reply.
		requestId = ApiClient.getFriends(WiGame.getMyId());
	}

	@Override
	protected void initState() {
		super.initState();
		friends = new ArrayList<CurrentUser>();
		// Created here so they exist before any reply or bind reads them.
		selected = new HashMap<CurrentUser, CurrentUser>();
	}

	@Override
	protected void bindButtons() {
		Button btn = (Button) findViewById(Res.id.wy_button);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(Res.id.wy_button2);
		btn.setOnClickListener(this);
	}

	@Override
	protected int getItemCount() {
		// Counts the message row when there are no friends, while getDataCount reports the real
		// count, which is 0 in that case.
		return friends.isEmpty() ? 1 : friends.size();
	}

	@Override
	protected int getDataCount() {
		return friends.size();
	}

	protected boolean hasHeader() {
		return false;
	}

	@Override
	protected void initViews() {
		super.initViews();
		messageInput = (EditText) findViewById(Res.id.wy_edit);
		messageInput.setText(String.format(Res.getString("wy_label_join_this_game"), appName));
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == Res.id.wy_button) {
			if (!selected.isEmpty()) {
				BitmapLoader.showProgress(loadingView);

				// Builds a comma-separated id list: ids 12 and 34 give "12,34". The order follows
				// the HashMap, not the friend list.
				StringBuilder selectedUserIds = new StringBuilder();
				for (Map.Entry<CurrentUser, CurrentUser> entry : selected.entrySet()) {
					selectedUserIds.append(entry.getKey().getId()).append(',');
				}
				// Drops the trailing comma that the loop leaves.
				if (selectedUserIds.length() > 0) {
					selectedUserIds.deleteCharAt(selectedUserIds.length() - 1);
				}

				// Overwrites requestId, so only the share result (type 39) is matched from here
				// on.
				requestId = ApiClient.sendAppInvitation(appId, messageInput.getText().toString().trim(), selectedUserIds
						.toString());
			} else {
				Toast.makeText(this, Res.getStringId("wy_share_game_toast_select_one_friend_at_least"), Toast.LENGTH_SHORT)
						.show();
			}
		} else if (viewId == Res.id.wy_button2) {
			// The second button closes the screen without sending.
			finish();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case 4000:
			selectAll();
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu holds a single "select all" item, id 4000, which onContextItemSelected handles.
		menu.add(0, 4000, 0, Res.getStringId("wy_context_item_select_all"));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (getItemType(position)) {
		case 2:
			// The no-friends row opens user search so that friends can be found.
			WiGame.launcher.launch(SearchUser.class, null);
			break;
		case 8:
			CurrentUser friend = (CurrentUser) getItem(position);
			// Toggles the tapped friend's membership, then redraws so the checkbox follows.
			if (selected.containsKey(friend)) {
				selected.remove(friend);
			} else {
				selected.put(friend, friend);
			}
			refreshList();
			break;
		}
	}
}
