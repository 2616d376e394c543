/*
 * Lists who plays a game in two tabs: tab 1 uses friends labels and a friends-only fetch flag, tab
 * 2 covers everyone. The list shows a heading, the signed-in user, a tab heading, the fetched
 * players, and one trailing row. That last row is a message when no players are loaded, otherwise
 * a load-more row. loadData asks for pages of 25, a type 68 completion appends a page, and a
 * successful type 31 result reloads the friends tab from the start.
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

/**
 * Who is playing this game, filtered by friends or everyone.
 */
public class WhoIsPlaying extends TabListActivity {
	/**
	 * Players fetched for the current tab. On tab 2 the signed-in user is removed, since position
	 * 1 already shows them. The list is emptied by loadTabContent and by the type 31 reload.
	 */
	private List<CurrentUser> players;
	/**
	 * Set once the signed-in user has been found and dropped from a tab 2 page. It adds one to the
	 * paging offset and resets on tab change.
	 */
	private boolean hasSelfListed;
	
	@Override
	protected int getLayoutId() {
		return Res.getLayoutId("wy_activity_who_is_playing");
	}

	@Override
	protected int[] getTabIds() {
		return new int[] {1, 2};
	}

	@Override
	protected int getTabCount() {
		return 2;
	}

	@Override
	protected boolean hasFastScroll() {
		return true;
	}

	protected boolean hasHeader() {
		return false;
	}

	@Override
	protected void initViews() {
		super.initViews();
		players = new ArrayList<CurrentUser>();
	}

	/**
	 * Example with 5 players: positions 3 to 7 map to players 0 to 4, and position 8 returns null
	 * for the load-more row. With no players, position 3 returns the tab-specific message.
	 */
	protected Object itemAt(int position) {
		Object entity;

		switch (position) {
		case 0:
			entity = Res.getString("wy_label_myself");
			break;
		case 1:
			entity = WiGame.getCurrentUser();
			break;
		case 2:
			entity = selectedTabId == 1
					? getString(Res.getStringId("wy_label_friends"))
					: getString(Res.getStringId("wy_who_is_playing_label_everyone"));
			break;
		default:
			final int i = position - 3;
			if (players.isEmpty()) {
				entity = selectedTabId == 1
						? getString(Res.getStringId("wy_label_share_game_to_your_friends"))
						: getString(Res.getStringId("wy_label_nobody_playing_this_game"));
			} else {
				entity = i < players.size() ? players.get(i) : null;
			}
			break;
		}
		
		return entity;
	}

	@Override
	protected int getItemType(int position) {
		int type;

		switch (position) {
		case 0: // label - myself
		case 2: // label - friends or everyone
			type = 16;
			break;
		case 1: // myself
			type = 8;
			break;
		default:
			// With 5 players, positions 3 to 7 are type 8 and position 8 is type 1. With none,
			// position 3 is type 2.
			type = players.isEmpty() ? 2 : (position - 3 < players.size() ? 8 : 1);
			break;
		}

		return type;
	}

	@Override
	protected View getView(int type, int position, View convertView, ViewGroup parent) {
		View view;
		Object entity = itemAt(position);

		switch (type) {
		case 16:
			view = getLabelView(convertView, parent, (String) entity);
			break;
		case 2:
			view = getMessageView(convertView, parent, (String) entity);
			break;
		case 8:
			view = bindUserView(convertView, parent, (CurrentUser) entity);
			break;
		case 1:
			view = getMoreView(convertView, parent);
			break;
		default:
			throw new IllegalArgumentException("unknown tag");
		}

		return view;
	}

	@Override
	protected int getDefaultTabId() {
		return 1;
	}

	@Override
	protected void loadTabContent() {
		players.clear();
	}

	@Override
	protected void onTabChanged(int tabId) {
		hasSelfListed = false;
	}

	@Override
	protected void loadData() {
		// The offset counts the dropped self entry so paging stays aligned with the server: 24
		// kept plus self removed gives offset 25.
		ApiRequests.getPlayers(appId, selectedTabId == 1, players.size() + (hasSelfListed ? 1 : 0), 25);
	}

	@Override
	protected int getItemCount() {
		// Three fixed rows, the players, and one trailing message or load-more row.
		return 4 + players.size();
	}

	@Override
	protected int getDataCount() {
		return players.size();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final int type = getItemType(position);

		switch (type) {
		case 8:
			{
				CurrentUser user = (CurrentUser) itemAt(position);
				Intent i = new Intent();
				i.putExtra("user_id", user.getId());
				i.putExtra("username", user.getName());
				i.putExtra("avatar_url", user.getAvatarUrl());
				WiGame.launcher.launch(UserDashboard.class, i);
			}
			break;
		// Type 1 fetches the next page; type 2, the empty-list message, opens the share screen for
		// this app.
		case 1:
			loadMore();
			break;
		case 2:
			Intent i = new Intent();
			i.putExtra("app_id", appId);
			i.putExtra("app_name", WiGame.getCurrentUser().getLastAppName());
			WiGame.launcher.launch(ShareGame.class, i);
			break;
		default:
			break;
		}
	}

	@Override
	public void onComplete(final GameEvent event) {
		switch (event.type) {
		// Failure shows the message and closes the screen. Success stores totalCount, drops self
		// at most once on tab 2, appends the page and redraws on the UI thread.
		case 68:
			if (event.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(WhoIsPlaying.this, (String) event.result, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			} else {
				totalCount = event.totalCount;
				@SuppressWarnings("unchecked")
				List<CurrentUser> newData = (List<CurrentUser>) event.result;
				if (!hasSelfListed && selectedTabId == 2) { // everyone
					final String mine = WiGame.getMyId();
					for (int i = 0,
								size = newData.size();
										i < size;
											++i) {
						CurrentUser user = newData.get(i);
						if (mine.equals(user.getId())) {
							hasSelfListed = true;
							// Breaking right after the removal keeps the shifted indexes from
							// affecting the loop.
							newData.remove(i);
							break;
						}
					}
				}
				players.addAll(newData);
				runOnUiThread(new Runnable() {
					public void run() {
						refreshList();
						Utils.hideLoading(loadingView);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResult(GameEvent event) {
        switch (event.type) {
        case 31:
        	// After a successful type-31 action (a friendship changed), the friends tab reloads from offset 0, because
        	// its list may have changed.
        	if (!event.failed && selectedTabId == 1) {
	     	   runOnUiThread(new Runnable() {
					public void run() {
						Utils.showLoading(loadingView);
						totalCount = 0;
						players.clear();
						hasSelfListed = false;
						refreshList();
						ApiRequests.getPlayers(appId, true, 0, 25);
					}
		       });
        	}
        	break;
        default:
        	break;
        }
	}

	private View bindUserView(View convertView, ViewGroup parent, CurrentUser data) {
		View v;
		SingleListActivity.ViewHolder vh;

		// A recycled row is reused only if its holder is type 8. Label, message and load-more rows
		// are inflated from other layouts, so they are not reused here.
		if (convertView == null ||
				((SingleListActivity.ViewHolder) convertView.getTag()).type != 8) {
			LayoutInflater inflater = LayoutInflater.from(this);
			v = inflater.inflate(Res.getLayoutId("wy_list_item_who_is_playing"), null);

			vh = new SingleListActivity.ViewHolder();
			vh.type = 8;
			vh.text1 = (TextView) v.findViewById(Res.id.wy_text);
			vh.text2 = (TextView) v.findViewById(Res.id.wy_text2);
			vh.text3 = (TextView) v.findViewById(Res.id.wy_text3);
			vh.text4 = (TextView) v.findViewById(Res.id.wy_text4);
			vh.image = (ImageView) v.findViewById(Res.id.wy_image);
			vh.image2 = (ImageView) v.findViewById(Res.id.wy_image2);

			v.setTag(vh);
		} else {
			v = convertView;
			vh = (SingleListActivity.ViewHolder) v.getTag();
		}
		vh.text1.setText(data.getName());
		vh.text2.setVisibility(data.getStatus() == 1 ? View.VISIBLE : View.GONE);
		if (TextUtils.isEmpty(data.getLastAppName())) {
			vh.text3.setVisibility(View.GONE);
		} else {
			vh.text3.setVisibility(View.VISIBLE);
			// The signed-in user's row says "playing"; other rows say "last played".
			if (WiGame.getMyId().equals(data.getId())) {
				vh.text3.setText(String.format(Res.getString("wy_who_is_playing_label_playing_x"), data.getLastAppName()));
			} else {
				vh.text3.setText(String.format(Res.getString("wy_who_is_playing_label_last_played_x"), data.getLastAppName()));
			}
		}
		vh.text4.setText(String.valueOf(data.getHonor()));
		vh.image.setImageResource(Utils.getGenderIconId(data.isFemale()));
		// Avatars go through the activity's imageCache, unlike the dashboard, which passes no
		// cache.
		vh.image2.setImageBitmap(Utils.getAvatar(imageCache, false, "p_", data.getAvatarUrl(), data.isFemale()));

		return v;
	}
}
