/*
 * A two-tab Android list of a user's games: tab 1 lists apps and tab 2 lists games shared with the
 * user. The inherited TabListActivity builds rows from getItemCount, getItemType, getItem and
 * getView, and pages through hasMoreItems and loadData, which ask for 25 items starting at the
 * current list size. Replies arrive in onComplete and onResult, which compare event.requestId with
 * the single requestId field, append pages or change favorite flags, then post refreshList to the
 * UI thread. Context menu actions read selectedPosition and send a request whose id replaces
 * requestId, so only replies to the latest request show toasts or hide progress. initState reads
 * userId, so it relies on readIntent having set it first.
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

import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields such as selectedTabId, totalCount, loadingView and imageCache are inherited and are not
 * declared here; totalCount holds the total from whichever list reply arrived last.
 */
public class UserAppList extends TabListActivity {
	/**
	 * Filled one page at a time by loadData and appended to in onComplete; the count of loaded items
	 * is the offset of the next page.
	 */
	private List<com.wiyun.game.model.payload.App> apps;
	/**
	 * Shared-game entries for tab 2, paged like apps; emptied and reloaded from offset 0 after a
	 * clear reply.
	 */
	private List<com.wiyun.game.model.payload.AppShare> sharedGames;
	/**
	 * True when the viewed userId equals the current user's id; it picks the row layout for each
	 * tab and whether the tab bar shows.
	 */
	private boolean isSelf;
	/**
	 * Id of the newest request sent from this screen; list replies with any other id are dropped,
	 * and in onResult other ids only update favorite flags.
	 */
	private long requestId;
	private String userId;
	private String username;
	private String avatarUrl;
	/**
	 * Read from the intent with a default of false, and passed negated to getAvatarBitmap for the
	 * header avatar.
	 */
	private boolean gender;
	/**
	 * Set by onListItemClick just before openContextMenu, so onCreateContextMenu keeps the clicked
	 * position instead of taking it from menuInfo; reset once the menu is built.
	 */
	private boolean openingContextMenu;
	/**
	 * List position that every context menu action reads back through getItem.
	 */
	private int selectedPosition;

	@Override
	protected int getLayoutId() {
		return Res.getLayoutId("wy_activity_user_app_list");
	}

	// item types: 1 more, 2 no games label, 8 user header, 12 own app, 24 shared game, 25 app comparison
	@Override
	protected int getItemType(int position) {
		// Example: another user with 3 apps on tab 1 gives type 8 at position 0, type 25 at
		// positions 1 to 3 and the more row (1) at position 4; the self view with no shared games
		// returns 2 for any position.
		if (isSelf) {
			if (selectedTabId == 1) {
				return (position < apps.size()) ? 12 : 1;
			} else {
				return sharedGames.isEmpty() ? 2 : (position < sharedGames
						.size() ? 24 : 1);
			}
		} else {
			if (selectedTabId == 1) {
				switch (position) {
				case 0:
					return 8;
				default:
					// Subtracting 1 skips the header row, so row 1 maps to apps.get(0).
					return (position - 1 < apps.size()) ? 25 : 1;
				}
			} else {
				return (position < sharedGames.size()) ? 24 : 1;
			}
		}
	}

	@Override
	protected View getView(int type, int position, View convertView, ViewGroup parent) {
		View view;
		switch (type) {
		case 1:
			view = getMoreView(convertView, parent);
			break;
		case 2:
			view = getLabelView(convertView, parent, (String) getItem(position));
			break;
		case 24:
			view = getSharedGameView(convertView, parent, (com.wiyun.game.model.payload.AppShare) getItem(position));
			break;
		case 25:
			view = getAppView(convertView, parent, (com.wiyun.game.model.payload.App) getItem(position));
			break;
		case 8:
			view = getUserHeaderView(convertView, parent);
			break;
		case 12:
			view = getFavoriteAppView(convertView, parent, (com.wiyun.game.model.payload.App) getItem(position));
			break;
		default:
			throw new IllegalArgumentException("unknown tag");
		}
		return view;
	}

	/**
	 * Mirrors getItemType position by position; header and more rows give null, and the empty
	 * shared tab of the self view gives the label string that getView casts for type 2.
	 */
	protected Object getItem(int position) {
		if (isSelf) {
			if (selectedTabId == 1) {
				return (position < apps.size()) ? apps.get(position) : null;
			} else {
				return sharedGames.isEmpty() ? Res.getString("wy_label_no_game_shared")
						: (position < sharedGames.size() ? sharedGames.get(position) : null);
			}
		} else {
			if (selectedTabId == 1) {
				switch (position) {
				case 0:
					return null;
				default:
					return position - 1 < apps.size() ? apps.get(position - 1) : null;
				}
			} else {
				return position < sharedGames.size() ? sharedGames.get(position) : null;
			}
		}
	}

	@Override
	protected int getItemCount() {
		if (selectedTabId == 1) {
			// Example: the self view with 5 apps counts 6 rows (5 apps plus more), another user's
			// counts 7 (header, 5 apps, more); with no apps these become 1 and 2, leaving only the
			// more row and the header.
			return apps.isEmpty() ? (isSelf ? 1 : 2) : apps.size() + (isSelf ? 1 : 2);
		} else {
			// The extra row is the more row, or the single no-games label when the list is empty.
			return sharedGames.size() + 1;
		}
	}

	@Override
	protected int getDataCount() {
		// Counts only loaded data, without the header, more or label rows.
		return selectedTabId == 1 ? apps.size() : sharedGames.size();
	}

	@Override
	protected boolean hasMoreItems() {
		if (selectedTabId == 1) {
			// Compares the server total from the last reply with how many apps are loaded; once
			// they match, no further page is reported.
			return totalCount > apps.size();
		} else {
			return sharedGames.size() < totalCount;
		}
	}

	protected boolean isPagingEnabled() {
		return true;
	}

	@Override
	protected void loadData() {
		if (selectedTabId == 1) {
			// The loaded count is the offset, so after one full page of 25 the next request starts
			// at 25.
			requestId = ApiRequests.getUserApps(userId, false, apps.size(), 25);
		} else {
			requestId = ApiRequests.getSharedGames(sharedGames.size(), 25);
		}
	}

	@Override
	protected void loadTabContent() {
		if (selectedTabId == 1) {
			// Empties only the selected tab's list, so its next loadData starts again at offset 0.
			apps.clear();
		} else {
			sharedGames.clear();
		}
	}

	@Override
	protected void initState() {
		super.initState();
		// Both lists are created here, before any count or item method can read them.
		apps = new ArrayList<com.wiyun.game.model.payload.App>();
		sharedGames = new ArrayList<com.wiyun.game.model.payload.AppShare>();
		isSelf = WiGame.getMyId().equals(userId);
		if (isSelf) {
			setTitle(Res.getStringId("wy_title_my_games"));
		} else {
			setTitle(String.format(Res.getString("wy_title_x_games"), getIntent().getStringExtra("username")));
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		View tabBar = findViewById(Res.id.wy_tab_bar);
		// The tab bar shows only on the user's own screen.
		tabBar.setVisibility(isSelf ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		userId = intent.getStringExtra("user_id");
		username = intent.getStringExtra("username");
		avatarUrl = intent.getStringExtra("avatar_url");
		gender = intent.getBooleanExtra("gender", false);
	}

	@Override
	public void onComplete(final GameEvent event) {
		// Type 38 fills sharedGames and type 36 fills apps; on failure event.result is the message
		// string shown before the activity finishes, on success it is the page list.
		switch (event.type) {
		case 38:
			// Replies to an older request are ignored, so a stale page is never appended.
			if (event.requestId == requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(UserAppList.this, (String) event.result, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					// The total and the appended page are updated on the calling thread, and only
					// the progress hide and refreshList run on the UI thread.
					totalCount = event.totalCount;
					final List<com.wiyun.game.model.payload.AppShare> list = (List<com.wiyun.game.model.payload.AppShare>) event.result;
					sharedGames.addAll(list);
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(loadingView);
							refreshList();
						}
					});
				}
			}
			break;
		case 36:
			if (event.requestId == requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(UserAppList.this, (String) event.result, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					totalCount = event.totalCount;
					apps.addAll((List<com.wiyun.game.model.payload.App>) event.result);
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(loadingView);
							refreshList();
						}
					});
				}
			}
			break;
		}
	}

	// 1: apps, 2: shared games
	@Override
	protected int[] getTabIds() {
		return new int[] { 1, 2 };
	}

	@Override
	public void onResult(final GameEvent event) {
		switch (event.type) {
		// Type 41 marks an app as favorite, type 42 unmarks it, and type 40 follows a shared-game
		// clear.
		case 41:
			if (event.failed) {
				if (event.requestId == requestId) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(loadingView);
							Toast.makeText(UserAppList.this, (String) event.result, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				// While viewing one's own list, any successful reply updates the matching loaded
				// app, whoever sent the request; findAppById returns null when the app is not
				// loaded, and then nothing changes.
				if (TextUtils.equals(userId, WiGame.getMyId())) {
					final com.wiyun.game.model.payload.App app = findAppById(event.getParam("favorite_app_id"));
					if (app != null) {
						app.setFavorite(true);
						runOnUiThread(new Runnable() {
							public void run() {
								refreshList();
							}
						});
					}
				}
				// Progress and the confirmation toast belong only to this screen's own request.
				if (event.requestId == requestId) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(loadingView);
							Toast.makeText(UserAppList.this, Res.getStringId("wy_toast_app_is_added_to_favorited"), Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}
			break;
		case 42:
			if (event.failed) {
				if (event.requestId == requestId) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(loadingView);
							Toast.makeText(UserAppList.this, (String) event.result, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				if (TextUtils.equals(userId, WiGame.getMyId())) {
					final com.wiyun.game.model.payload.App app = findAppById(event.getParam("favorite_app_id"));
					if (app != null) {
						app.setFavorite(false);
						runOnUiThread(new Runnable() {
							public void run() {
								refreshList();
							}
						});
					}
				}
				if (event.requestId == requestId) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(loadingView);
							Toast.makeText(UserAppList.this, Res.getStringId("wy_toast_app_is_removed_from_favorite"),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			break;
		case 40:
			if (event.failed) {
				if (event.requestId == requestId) {
					runOnUiThread(new Runnable() {
						public void run() {
							ViewHelper.hideProgress(loadingView);
							Toast.makeText(UserAppList.this, (String) event.result, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				// Every successful clear empties the shared list and resets the total, but the
				// reload from offset 0 and the user info request are sent only when the reply
				// matches requestId.
				runOnUiThread(new Runnable() {
					public void run() {
						totalCount = 0;
						sharedGames.clear();
						refreshList();
						if (event.requestId == requestId) {
							// The new id lets onComplete accept the reloaded first page.
							requestId = ApiRequests.getSharedGames(0, 25);
							ApiRequests.getUserInfo(WiGame.getMyId());
						}
					}
				});
			}
			break;
		}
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
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids 1 to 7 match those added in onCreateContextMenu; any other id goes to the
		// superclass.
		switch (item.getItemId()) {
		case 1:
			addToFavorite();
			break;
		case 2:
			removeFromFavorite();
			break;
		case 3:
			clearSharedGame();
			break;
		case 4:
			clearAllSharedGames();
			break;
		case 5:
			openDashboard();
			break;
		case 6:
			shareApp();
			break;
		case 7:
			viewApp();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// On a long press the adapter info supplies the position; when the menu is opened from
		// onListItemClick, the flag keeps the position stored there.
		if (acmi != null) {
			if (!openingContextMenu) {
				selectedPosition = acmi.position;
			}
		}

		// Only shared-game rows (24) and own-app rows (12) get menu items; other rows produce an
		// empty menu.
		int currentItemType = getItemType(selectedPosition);
		switch (currentItemType) {
		case 24:
			if (!WiGame.standalone) {
				// Set only when WiGame.standalone is false.
				HomeV3.contextMenuActivity = this;
			}
			menu.add(Menu.NONE, 7, Menu.NONE,
					Res.getStringId("wy_context_item_view_app"));
			menu.add(Menu.NONE, 3, Menu.NONE,
					Res.getStringId("wy_user_app_list_context_item_clear"));
			menu.add(Menu.NONE, 4, Menu.NONE,
					Res.getStringId("wy_user_app_list_context_item_clear_all"));
			break;
		case 12:
			if (isSelf) {
				if (!WiGame.standalone) {
					HomeV3.contextMenuActivity = this;
				}

				// Type 12 only occurs when isSelf is true, so this cast to App is within
				// apps.
				com.wiyun.game.model.payload.App app = (com.wiyun.game.model.payload.App) getItem(selectedPosition);
				// The favorite flag decides whether add (id 1) or remove (id 2) is offered, never
				// both.
				if (app.isFavorite()) {
					menu.add(Menu.NONE, 2, Menu.NONE,
							Res.getStringId("wy_context_item_remove_from_favorite"));
				} else {
					menu.add(Menu.NONE, 1, Menu.NONE,
							Res.getStringId("wy_context_item_add_to_favorite"));
				}

				menu.add(Menu.NONE, 5, Menu.NONE,
						Res.getStringId("wy_context_item_enter_app_dashboard"));
				menu.add(Menu.NONE, 6, Menu.NONE,
						Res.getStringId("wy_context_item_share_app"));
			}
			break;
		}
		// Cleared so the next long press takes its position from menuInfo again.
		openingContextMenu = false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Stored as well so that actions chosen from the context menu this click opens find the
		// same row.
		selectedPosition = position;
		final int itemType = getItemType(selectedPosition);
		switch (itemType) {
		case 25: {
			com.wiyun.game.model.payload.App app = (com.wiyun.game.model.payload.App) getItem(position);
			// A score of 0 or more opens the Dashboard, a negative one opens AppDetail; getAppView
			// shows the score or image2 under the same test.
			if (app.getMyScore() >= 0) {
				Intent intent = new Intent();
				intent.putExtra("app_id", app.getId());
				intent.putExtra("app_name", app.getName());
				WiGame.launcher.launch(Dashboard.class, intent);
			} else {
				Intent intent = new Intent();
				intent.putExtra("app_id", app.getId());
				intent.putExtra("app_name", app.getName());
				WiGame.launcher.launch(AppDetail.class, intent);
			}
		}
			break;
		case 12:
			openingContextMenu = true;
			// Own-app and shared-game rows respond to a tap by opening their context menu instead
			// of navigating.
			openContextMenu(l);
			break;
		case 8:
			break;
		case 24:
			openingContextMenu = true;
			openContextMenu(l);
			break;
		case 2:
			break;
		case 1:
			// The more row fetches the next page through the inherited loadMore.
			loadMore();
			break;
		}
	}

	private View getFavoriteAppView(View convertView, ViewGroup parent, com.wiyun.game.model.payload.App app) {
		// A recycled row is reused only when its ViewHolder type matches; any other convertView is
		// replaced with a new inflation, which needs every recycled view to carry a
		// SingleListActivity.ViewHolder tag.
		if (convertView == null || ((SingleListActivity.ViewHolder) convertView.getTag()).type != 12) {
			convertView = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_app_style1"), null);
			SingleListActivity.ViewHolder vh = new SingleListActivity.ViewHolder();
			vh.type = 12;
			vh.text1 = (TextView) convertView.findViewById(Res.id.wy_text);
			vh.text2 = (TextView) convertView.findViewById(Res.id.wy_text2);
			vh.image2 = (ImageView) convertView.findViewById(Res.id.wy_image2);
			vh.image3 = (ImageView) convertView.findViewById(Res.id.wy_image3);
			convertView.setTag(vh);
		}

		SingleListActivity.ViewHolder vh = (SingleListActivity.ViewHolder) convertView.getTag();
		vh.text1.setText(app.getName());
		vh.text2.setText(String.valueOf(app.getScore()));
		// Icons come through imageCache under the "app_" key prefix.
		vh.image2.setImageBitmap(ViewHelper.getBitmap(imageCache, false, "app_", app.getIconUrl()));
		// image3 marks favorites.
		vh.image3.setVisibility(app.isFavorite() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private View getUserHeaderView(View convertView, ViewGroup parent) {
		if (convertView == null || ((SingleListActivity.ViewHolder) convertView.getTag()).type != 8) {
			convertView = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_app_user"), null);
			SingleListActivity.ViewHolder vh = new SingleListActivity.ViewHolder();
			vh.type = 8;
			vh.text1 = (TextView) convertView.findViewById(Res.id.wy_text);
			vh.image = (ImageView) convertView.findViewById(Res.id.wy_image);
			vh.image2 = (ImageView) convertView.findViewById(Res.id.wy_image2);
			convertView.setTag(vh);
		}

		SingleListActivity.ViewHolder vh = (SingleListActivity.ViewHolder) convertView.getTag();
		vh.text1.setText(String.format(Res.getString("wy_label_x_games"), username));
		// The viewed user's avatar comes from the intent extras, while image2 shows the current
		// user's own avatar.
		vh.image.setImageBitmap(ViewHelper.getAvatarBitmap(imageCache, false, "p_", avatarUrl, !gender));
		com.wiyun.game.model.entity.CurrentUser user = WiGame.getCurrentUser();
		vh.image2.setImageBitmap(ViewHelper.getBitmap(imageCache, false, "p_", user.getAvatarUrl()));
		return convertView;
	}

	private View getAppView(View convertView, ViewGroup parent, com.wiyun.game.model.payload.App app) {
		if (convertView == null || ((SingleListActivity.ViewHolder) convertView.getTag()).type != 25) {
			convertView = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_app_compare"), null);
			SingleListActivity.ViewHolder vh = new SingleListActivity.ViewHolder();
			vh.type = 25;
			vh.text1 = (TextView) convertView.findViewById(Res.id.wy_text);
			vh.text2 = (TextView) convertView.findViewById(Res.id.wy_text2);
			vh.text3 = (TextView) convertView.findViewById(Res.id.wy_text3);
			vh.image = (ImageView) convertView.findViewById(Res.id.wy_image);
			vh.image2 = (ImageView) convertView.findViewById(Res.id.wy_image2);
			vh.image3 = (ImageView) convertView.findViewById(Res.id.wy_image3);
			// image4 is bound to the wy_image5 view.
			vh.image4 = (ImageView) convertView.findViewById(Res.id.wy_image5);
			convertView.setTag(vh);
		}

		SingleListActivity.ViewHolder vh = (SingleListActivity.ViewHolder) convertView.getTag();
		vh.text3.setText(app.getName());
		vh.image4.setImageBitmap(ViewHelper.getBitmap(imageCache, false, "app_", app.getIconUrl()));
		vh.text1.setText(String.valueOf(app.getScore()));
		vh.image.setVisibility(app.isFavorite() ? View.VISIBLE : View.GONE);
		// A negative own score hides the number and shows image2 in its place.
		if (app.getMyScore() >= 0) {
			vh.text2.setText(String.valueOf(app.getMyScore()));
			vh.text2.setVisibility(View.VISIBLE);
			vh.image2.setVisibility(View.GONE);
		} else {
			vh.text2.setVisibility(View.GONE);
			vh.image2.setVisibility(View.VISIBLE);
		}

		// image3 shows only for highlighted apps.
		vh.image3.setVisibility(app.isHighlighted() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private View getSharedGameView(View convertView, ViewGroup parent, com.wiyun.game.model.payload.AppShare recommendedGame) {
		if (convertView == null || ((SingleListActivity.ViewHolder) convertView.getTag()).type != 24) {
			convertView = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_game_invitation"), null);
			SingleListActivity.ViewHolder vh = new SingleListActivity.ViewHolder();
			vh.type = 24;
			vh.text1 = (TextView) convertView.findViewById(Res.id.wy_text);
			vh.text2 = (TextView) convertView.findViewById(Res.id.wy_text2);
			vh.text3 = (TextView) convertView.findViewById(Res.id.wy_text3);
			vh.image = (ImageView) convertView.findViewById(Res.id.wy_image);
			vh.image2 = (ImageView) convertView.findViewById(Res.id.wy_image2);
			convertView.setTag(vh);
		}

		SingleListActivity.ViewHolder vh = (SingleListActivity.ViewHolder) convertView.getTag();
		// The sender name fills the first format argument and the app name the second.
		vh.text1.setText(String.format(Res.getString("wy_user_app_list_label_x_recommend_y"), recommendedGame.getSenderName(),
				recommendedGame.getAppName()));
		vh.text2.setText(LabelFormatter.formatTime(this, recommendedGame.getTime()));
		vh.text3.setText(recommendedGame.getMessage());
		vh.image.setImageBitmap(ViewHelper.getAvatarBitmap(imageCache, false, "p_", recommendedGame.getSenderAvatarUrl(), recommendedGame.isSenderFemale()));
		vh.image2.setImageBitmap(ViewHelper.getBitmap(imageCache, false, "app_", recommendedGame.getAppIconUrl()));
		return convertView;
	}

	private void shareApp() {
		com.wiyun.game.model.payload.App app = (com.wiyun.game.model.payload.App) getItem(selectedPosition);
		Intent intent = new Intent();
		intent.putExtra("app_id", app.getId());
		intent.putExtra("app_name", app.getName());
		WiGame.launcher.launch(ShareGame.class, intent);
	}

	private void openDashboard() {
		com.wiyun.game.model.payload.App app = (com.wiyun.game.model.payload.App) getItem(selectedPosition);
		Intent intent = new Intent();
		intent.putExtra("app_id", app.getId());
		intent.putExtra("app_name", app.getName());
		WiGame.launcher.launch(Dashboard.class, intent);
	}

	private void removeFromFavorite() {
		com.wiyun.game.model.payload.App app = (com.wiyun.game.model.payload.App) getItem(selectedPosition);
		ViewHelper.showProgress(loadingView);
		// The reply comes back to onResult as type 42.
		requestId = ApiRequests.removeFavoriteApp(app.getId());
	}

	private void addToFavorite() {
		com.wiyun.game.model.payload.App app = (com.wiyun.game.model.payload.App) getItem(selectedPosition);
		ViewHelper.showProgress(loadingView);
		// The reply comes back to onResult as type 41.
		requestId = ApiRequests.addFavoriteApp(app.getId(), null);
	}

	private void clearSharedGame() {
		com.wiyun.game.model.payload.AppShare sharedGame = (com.wiyun.game.model.payload.AppShare) getItem(selectedPosition);
		ViewHelper.showProgress(loadingView);
		requestId = ApiRequests.clearSharedGame(sharedGame.getId());
	}

	private void clearAllSharedGames() {
		ViewHelper.showProgress(loadingView);
		// A null id is sent for clear-all; the type 40 reply then empties and reloads the list.
		requestId = ApiRequests.clearSharedGame(null);
	}

	private void viewApp() {
		com.wiyun.game.model.payload.AppShare sharedGame = (com.wiyun.game.model.payload.AppShare) getItem(selectedPosition);
		Intent intent = new Intent();
		intent.putExtra("app_id", sharedGame.getAppId());
		intent.putExtra("app_name", sharedGame.getAppName());
		WiGame.launcher.launch(AppDetail.class, intent);
		// Viewing a shared game also clears it on the server; the request id is kept, so its reply
		// reloads this list.
		requestId = ApiRequests.clearSharedGame(sharedGame.getId());
	}

	private com.wiyun.game.model.payload.App findAppById(String id) {
		for (com.wiyun.game.model.payload.App app : apps) {
			// Linear scan over loaded apps only; the first app whose id equals the given one wins,
			// and null is returned when none matches.
			if (app.getId().equals(id)) {
				return app;
			}
		}
		return null;
	}
}
