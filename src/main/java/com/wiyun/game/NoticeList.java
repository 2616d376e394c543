/*
 * Shows the player's system notices as a paged list, filling in the hooks of SingleListActivity.
 * loadData asks for 25 notices starting after those already held, and onComplete appends each page
 * (event 74). After a delete succeeds (event 75), onComplete clears the list and asks for the
 * first page again. Loads and deletes share the requestId field, so only the reply to the latest
 * request is handled. Tapping a notice opens a screen chosen by its type and also deletes it; the
 * context menu deletes one notice or all of them.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.InboxMessage;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.List;

public class NoticeList extends SingleListActivity {
	@Override
	protected int getLayoutId() {
		return Res.getLayoutId("wy_activity_notice_list");
	}

	@Override
	protected int getItemType(int position) {
		// With no notices, every position is the label row (2). Otherwise positions below
		// notices.size() are notice rows (9) and the next one is the "more" row (1). For example,
		// 3 notices give 4 items: positions 0 to 2 are type 9 and position 3 is type 1.
		return notices.isEmpty() ? 2 : (position < notices.size() ? 9 : 1);
	}

	@Override
	protected View getView(int itemType, int position, View convertView,
			ViewGroup parent) {
		switch (itemType) {
		case 2:
			// getItem returns the label string when the list is empty, so this cast matches the
			// type-2 case.
			return getLabelView(convertView, parent, (String) getItem(position));
		case 1:
			return getMoreView(convertView, parent);
		case 9:
			return getNoticeView(convertView, parent, (InboxMessage) getItem(position));
		}
		// Only reached for a type that getItemType never returns.
		throw new IllegalArgumentException("unknown tag");
	}

	@Override
	public void onComplete(final GameEvent e) {
		switch (e.type) {
		// a page of notices was loaded
		case 74:
			// Replies to any earlier or unrelated request are ignored, because requestId always
			// holds the id of the latest call.
			if (e.requestId == requestId) {
				if (e.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(NoticeList.this, (String) e.result,
									Toast.LENGTH_SHORT).show();
							// A failed page load closes the whole screen rather than showing an
							// empty list.
							finish();
						}
					});
				} else {
					// The list is changed on the callback's thread, and only the loading view and
					// the redraw are posted to the UI thread.
					totalCount = e.totalCount;
					notices.addAll((List<InboxMessage>) e.result);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ViewHelper.hideLoading(loadingView);
							refreshList();
						}
					});
				}
			}
			break;
		// notices were deleted, reload from the start
		case 75:
			if (e.requestId == requestId) {
				if (e.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(NoticeList.this, (String) e.result,
									Toast.LENGTH_SHORT).show();
							ViewHelper.hideLoading(loadingView);
						}
					});
				} else {
					// Resetting here makes the reload start again at offset 0 instead of appending
					// to stale rows.
					totalCount = 0;
					notices.clear();
					// Page size 25 matches loadData, and the new requestId makes the page
					// response pass the check above.
					requestId = ApiRequests.getNotices(0, 25);
				}
			}
			break;
		}
	}

	protected Object getItem(int position) {
		// Positions at or past notices.size() (the "more" row) yield null.
		return notices.isEmpty() ? Res.getString("wy_label_no_system_notices")
				: (position < notices.size() ? notices.get(position) : null);
	}

	@Override
	protected void loadData() {
		// The offset is the number of notices already held, so with 25 loaded this asks for items
		// 25 to 49.
		requestId = ApiRequests.getNotices(notices.size(), 25);
	}

	@Override
	protected void initState() {
		super.initState();

		// The other methods assume notices is non-null, so this must run before any of them.
		notices = new ArrayList<InboxMessage>();
	}

	@Override
	protected int getItemCount() {
		// The extra row is the label when the list is empty, or the "more" row otherwise.
		return notices.size() + 1;
	}

	@Override
	protected int getDataCount() {
		return notices.size();
	}

	private View getNoticeView(View convertView, ViewGroup parent, InboxMessage notice) {
		View v;
		// A recycled view is reused only if it was built as a notice row. Label and "more" rows
		// use other layouts and lack these children.
		if (convertView == null
				|| ((ViewHolder) convertView.getTag()).type != 9) {
			v = LayoutInflater.from(this).inflate(
					Res.getLayoutId("wy_list_item_notice"), null);
			ViewHolder holder = new ViewHolder();
			holder.type = 9;
			holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
			holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
			holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
			holder.image = (ImageView) v.findViewById(Res.id.wy_image);
			holder.image2 = (ImageView) v.findViewById(Res.id.wy_image2);
			holder.image3 = (ImageView) v.findViewById(Res.id.wy_image3);
			v.setTag(holder);
		} else {
			v = convertView;
		}
		ViewHolder tag = (ViewHolder) v.getTag();

		String time = LabelFormatter.formatTime(this, notice.getTime());

		// A recycled row may have had views hidden by another notice type, so everything is shown
		// first and each branch then hides what it does not use.
		tag.text1.setVisibility(View.VISIBLE);
		tag.text2.setVisibility(View.VISIBLE);
		tag.text3.setVisibility(View.VISIBLE);
		tag.image.setVisibility(View.VISIBLE);
		tag.image2.setVisibility(View.VISIBLE);
		tag.image3.setVisibility(View.VISIBLE);
		String type = notice.getType();
		// app_share is the only type that shows both the sender avatar (image2) and the app icon
		// (image3).
		if ("app_share".equals(type)) {
			tag.text1.setText(String.format(Res.getString("wy_label_x_recommend_y"), notice
					.getUsername(), notice.getAppName()));
			tag.text2.setText(time);
			tag.text3.setVisibility((TextUtils.isEmpty(notice.getMessage())) ? View.GONE
					: View.VISIBLE);
			tag.text3.setText(notice.getMessage());
			tag.image2.setImageBitmap(ViewHelper.loadAvatar(imageCache, false, "p_", notice
					.getAvatarUrl(), notice.isFemale()));
			tag.image3.setImageBitmap(ViewHelper.getImage(imageCache, false, "app_", notice
					.getAppIconUrl()));
			tag.image.setVisibility(View.GONE);
		} else if ("friends_accept".equals(type)) {
			tag.text1.setText(String.format(Res.getString("wy_label_x_accept_you"),
					notice.getUsername()));
			tag.text2.setText(time);
			tag.image2.setImageBitmap(ViewHelper.getImage(imageCache, false, "p_", notice.getAvatarUrl()));
			tag.text3.setVisibility(View.GONE);
			tag.image.setVisibility(View.GONE);
			tag.image3.setVisibility(View.GONE);
		} else if ("friends_invite".equals(type)) {
			tag.text1.setText(String.format(Res.getString("wy_label_x_want_to_add_you"),
					notice.getUsername()));
			tag.text2.setText(time);
			tag.text3.setVisibility((TextUtils.isEmpty(notice.getMessage())) ? View.GONE
					: View.VISIBLE);
			tag.text3.setText(notice.getMessage());
			tag.image2.setImageBitmap(ViewHelper.getImage(imageCache, false, "p_", notice.getAvatarUrl()));
			tag.image.setVisibility(View.GONE);
			tag.image3.setVisibility(View.GONE);
		} else if ("join_accept".equals(type)) {
			tag.text1.setText(String.format(Res.getString("wy_label_x_join_wiyun"),
					notice.getUsername(), notice.getEmail()));
			tag.text2.setText(time);
			tag.image2.setImageBitmap(ViewHelper.getImage(imageCache, false, "p_", notice.getAvatarUrl()));
			tag.text3.setVisibility(View.GONE);
			tag.image.setVisibility(View.GONE);
			tag.image3.setVisibility(View.GONE);
		} else if ("messages_received".equals(type)) {
			tag.text1.setText(String.format(Res.getString("wy_label_x_send_message_to_you"),
					notice.getUsername()));
			tag.text2.setText(time);
			tag.image2.setImageBitmap(ViewHelper.getImage(imageCache, false, "p_", notice.getAvatarUrl()));
			tag.text3.setVisibility(View.GONE);
			tag.image.setVisibility(View.GONE);
			tag.image3.setVisibility(View.GONE);
		} else if ("comment_new_reply".equals(type)) {
			tag.text1.setText(String.format(Res.getString("wy_label_x_has_new_reply"),
					notice.getTopicTitle()));
			tag.text2.setText(time);
			tag.image.setImageResource(Res.drawable.wy_icon_topic);
			tag.text3.setVisibility(View.GONE);
			tag.image2.setVisibility(View.GONE);
			tag.image3.setVisibility(View.GONE);
		} else if ("challenge_to_user".equals(type)) {
			tag.text1.setText(String.format(Res.getString("wy_label_x_send_challenge_to_you"),
					notice.getUsername()));
			tag.text2.setText(time);
			tag.image2.setImageBitmap(ViewHelper.loadAvatar(imageCache, false, "p_", notice.getAvatarUrl(),
					notice.isFemale()));
			tag.text3.setVisibility(View.GONE);
			tag.image.setVisibility(View.GONE);
			tag.image3.setVisibility(View.GONE);
		} else if ("challenge_completed".equals(type)) {
			tag.text1.setText(String.format(Res.getString("wy_label_x_complete_challenge"),
					notice.getUsername()));
			tag.text2.setText(time);
			tag.image2.setImageBitmap(ViewHelper.loadAvatar(imageCache, false, "p_", notice.getAvatarUrl(),
					notice.isFemale()));
			tag.text3.setVisibility(View.GONE);
			tag.image.setVisibility(View.GONE);
			tag.image3.setVisibility(View.GONE);
		} else if ("unlock_sys_achievement".equals(type)) {
			tag.text1.setText(String.format(Res.getString("wy_label_complete_x_sys_achievement"), notice.getAchievementName(),
					notice.getAchievementPoints()));
			tag.text2.setText(time);
			tag.image2.setImageResource(Res.drawable.wy_icon_wiyun_logo);
			tag.text3.setVisibility(View.GONE);
			tag.image.setVisibility(View.GONE);
			tag.image3.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The label row (type 2) falls through the switch, so tapping it does nothing.
		int itemType = getItemType(position);
		switch (itemType) {
		case 1:
			loadMore();
			break;
		case 9:
			InboxMessage notice = (InboxMessage) getItem(position);
			String type = notice.getType();
			if ("app_share".equals(type)) {
				Intent data = new Intent();
				data.putExtra("app_id", notice.getAppId());
				data.putExtra("app_name", notice.getAppName());
				WiGame.navigator.open(AppDetail.class, data);
			} else if ("friends_accept".equals(type)
					|| "join_accept".equals(type)) {
				Intent data = new Intent();
				data.putExtra("user_id", notice.getUserId());
				data.putExtra("username", notice.getUsername());
				data.putExtra("avatar_url", notice.getAvatarUrl());
				WiGame.navigator.open(UserDashboard.class, data);
			} else if ("friends_invite".equals(type)) {
				Intent data = new Intent();
				// For friends_invite, the current user's own friend list is opened on tab 2, not
				// the sender's.
				data.putExtra("user_id", WiGame.getMyId());
				data.putExtra("username", WiGame.getCurrentUser().getName());
				data.putExtra("init_tab_id", 2);
				WiGame.navigator.open(FriendList.class, data);
			} else if ("messages_received".equals(type)) {
				Intent data = new Intent();
				data.putExtra("user_id", notice.getUserId());
				data.putExtra("username", notice.getUsername());
				data.putExtra("avatar", notice.getAvatarUrl());
				// The "gender" extra is true when the sender is not female.
				data.putExtra("gender", !notice.isFemale());
				WiGame.navigator.open(MessageList.class, data);
			} else if ("comment_new_reply".equals(type)) {
				Intent data = new Intent();
				data.putExtra("app_id", notice.getAppId());
				data.putExtra("topic_id", notice.getTopicId());
				data.putExtra("topic_title", notice.getTopicTitle());
				data.putExtra("starred", true);
				WiGame.navigator.open(PostList.class, data);
			} else if ("challenge_to_user".equals(type) ||
					"challenge_completed".equals(type)) {
				Intent data = new Intent();
				data.putExtra("app_id", notice.getAppId());
				data.putExtra("challenge_id", notice.getChallengeId());
				WiGame.navigator.open(ChallengeDetail.class, data);
			} else if ("unlock_sys_achievement".equals(type)) {
				Intent data = new Intent();
				data.putExtra("app_id", notice.getAppId());
				data.putExtra("init_tab_id", 2);
				WiGame.navigator.open(AchievementList.class, data);
			}

			// Deletion is requested without showing loading; its success triggers the reload in
			// onComplete, case 75.
			requestId = ApiRequests.deleteNotices(notice.getId());
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// These ids match the items added in onCreateContextMenu: Menu.FIRST clears one notice,
		// and Menu.FIRST + 1 clears all.
		case Menu.FIRST:
			deleteNotice();
			break;
		case Menu.FIRST + 1:
			deleteAllNotices();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (!WiGame.standalone) {
			HomeV3.contextMenuActivity = this;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Without adapter info, the position from the previous menu is kept.
		if (info != null)
			selectedPosition = info.position;

		int clear = Menu.FIRST;
		// "Clear" is offered only on a notice row; the label and "more" rows hold no notice.
		if (getItemType(selectedPosition) == 9)
			menu.add(0, clear, 0, Res.getText("wy_context_item_clear"));
		// "Clear all" is offered only when at least two notices are loaded.
		if (notices.size() > 1)
			menu.add(0, clear + 1, 0, Res.getText("wy_context_item_clear_all"));
	}

	private void deleteNotice() {
		// This relies on selectedPosition still naming a notice row; the menu offers this item
		// only in that case. The loading view is hidden on failure in case 75, or after the
		// reloaded page arrives in case 74.
		InboxMessage notice = (InboxMessage) getItem(selectedPosition);
		ViewHelper.showLoading(loadingView);
		requestId = ApiRequests.deleteNotices(notice.getId());
	}

	private void deleteAllNotices() {
		// This joins the ids with commas: ids 4, 7 and 9 become "4,7,9" once the trailing comma is
		// removed. With no notices the string stays empty.
		StringBuilder ids = new StringBuilder();
		for (InboxMessage notice : notices) {
			ids.append(notice.getId()).append(',');
		}
		if (ids.length() > 0)
			ids.deleteCharAt(ids.length() - 1);
		ViewHelper.showLoading(loadingView);
		requestId = ApiRequests.deleteNotices(ids.toString());
	}

	/**
	 * This is the row the context menu was last opened on, read later by deleteNotice.
	 */
	private int selectedPosition;
	/**
	 * Page loads and deletes write the same field, so starting a delete makes any pending page
	 * reply get ignored.
	 */
	private long requestId;
	/**
	 * These are the notices loaded so far, in server order. Each page appends to the list, and a
	 * successful delete clears it.
	 */
	private List<InboxMessage> notices;
}
