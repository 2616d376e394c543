/*
 * Shows a leaderboard as a list in one of two modes: a local mode that reads this device's cached
 * scores from LocalScoreStore on a background thread into a SimpleCursorAdapter, and a remote mode
 * that pages scores from ApiRequests into ScoreAdapter. The mode is held in state. It is chosen
 * after creation from the login status and switched again by login events from EventBus. In remote
 * mode reload sends a scores request and a my-score request, whose replies reach onComplete and
 * are matched by request id; the list is refreshed once pendingRequests reaches zero. Scope and
 * period tabs pick the query, and avatar bitmaps are kept in bitmapCache and recycled on reload
 * and destroy.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.wiyun.game.event.ApiEventListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.model.entity.CurrentUser;
import com.wiyun.game.model.payload.ScoreEntry;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.util.RelativeTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the tab buttons, the view binder for local rows, the API event
 * listener for replies, and the image download listener that redraws rows when an avatar arrives.
 */
public class ScoreList extends ListActivity implements View.OnClickListener,
		SimpleCursorAdapter.ViewBinder, ApiEventListener, ImageDownloadReceiver.Listener {

	/**
	 * Holds a row's child views in the view tag. rowType lets a recycled row be reused only for a
	 * row of the same kind, since the adapter reports a single view type.
	 */
	private static final class ViewHolder {
		TextView primaryText;
		TextView secondaryText;
		TextView timeText;
		TextView valueText;
		TextView extraText;
		ImageView badgeImage;
		ImageView avatarImage;
		ImageView medalImage;
		View placeholderView;

		int rowType;
	}

	/**
	 * Serves remote rows in this order: with a my-score entry, a header, that entry and a second
	 * header; otherwise one header; then one row per loaded score and a final load-more row.
	 */
	private final class ScoreAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Example: with 25 scores and a my-score entry the count is 2 + 26 + 1 = 29, positions
			// 0 to 28, and position 28 is load more because 28 - 3 equals the 25 loaded scores.
			int count = 0;
			if (myScore != null) {
				count += 2;
			}
			count += scores.size() + 1; // header
			count += 1; // load more
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up with getRowItem instead, which returns a header string, a
			// ScoreEntry or null.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row kind comes from the position together with the current myScore and scores, so
			// getCount and resolveRowType must agree on the same layout.
			switch (resolveRowType(position)) {
			case ROW_TYPE_HEADER: // header
				convertView = inflateHeaderRow(convertView, parent,
						(String) getRowItem(position));
				break;
			case ROW_TYPE_SCORE: // score
				convertView = inflateScoreRow(convertView, parent,
						(ScoreEntry) getRowItem(position));
				break;
			case ROW_TYPE_LOAD_MORE: // load more
				convertView = inflateLoadHint(convertView, parent);
				break;
			default:
				throw new IllegalArgumentException("unknown tag");
			}
			return convertView;
		}

		private View inflateHeaderRow(View view, ViewGroup parent, String text) {
			ViewHolder h;
			// A recycled view is replaced when its holder is of another row type, since the list
			// may hand back a score or load-more row here.
			if (view == null || ((ViewHolder) view.getTag()).rowType != ROW_TYPE_HEADER) {
				view = LayoutInflater.from(ScoreList.this).inflate(
						Res.getLayoutId("wy_list_item_header"), null);

				h = new ViewHolder();
				h.rowType = ROW_TYPE_HEADER;
				h.primaryText = (TextView) view.findViewById(Res.id.wy_text);

				view.setTag(h);
			}
			h = (ViewHolder) view.getTag();

			h.primaryText.setText(text);

			return view;
		}

		private View inflateScoreRow(View view, ViewGroup parent, ScoreEntry e) {
			ViewHolder h;
			if (view == null || ((ViewHolder) view.getTag()).rowType != ROW_TYPE_SCORE) {
				view = LayoutInflater.from(ScoreList.this).inflate(
						Res.getLayoutId("wy_list_item_score"), null);

				h = new ViewHolder();
				h.rowType = ROW_TYPE_SCORE;
				h.primaryText = (TextView) view.findViewById(Res.id.wy_text);
				h.secondaryText = (TextView) view.findViewById(Res.id.wy_text2);
				h.timeText = (TextView) view.findViewById(Res.id.wy_text3);
				h.valueText = (TextView) view.findViewById(Res.id.wy_text4);
				h.extraText = (TextView) view.findViewById(Res.id.wy_text5);
				h.badgeImage = (ImageView) view
						.findViewById(Res.id.wy_image);
				h.avatarImage = (ImageView) view
						.findViewById(Res.id.wy_image2);
				h.medalImage = (ImageView) view
						.findViewById(Res.id.wy_image3);
				h.placeholderView = view.findViewById(Res.id.wy_placeholder);

				view.setTag(h);
			}
			h = (ViewHolder) view.getTag();

			// Set the primary text and the medal image
			int rk = e.getRank();
			// Ranks 1 to 3 show a medal in place of the placeholder and the bare name; any other
			// rank, e.g. 7, shows "7. name" with the placeholder visible.
			if (rk >= 1 && rk <= 3) {
				// Display the medal image for the Top 3 players.
				h.medalImage.setVisibility(View.VISIBLE);
				h.placeholderView.setVisibility(View.GONE);

				switch (rk) {
				case 1:
					h.medalImage.setImageResource(Res.drawable.wy_icon_medal_gold);
					break;
				case 2:
					h.medalImage
							.setImageResource(Res.drawable.wy_icon_medal_silver);
					break;
				case 3:
					h.medalImage
							.setImageResource(Res.drawable.wy_icon_medal_bronze);
					break;
				}

				h.primaryText.setText(e.getUsername());
			} else {
				h.medalImage.setVisibility(View.GONE);
				h.placeholderView.setVisibility(View.VISIBLE);

				int rank = e.getRank();
				String name = e.getUsername();
				h.primaryText.setText(rank + ". " + name);
			}

			// The distance line appears only on the nearby tab, for other users, with location
			// sharing on and a location in the entry. Otherwise its height is set to 0, and since
			// holders are reused every branch must set the height.
			if (scopeNearbyTab.isSelected()
					&& !WiGame.getMyId().equals(e.getUserId()) && WiGame.isLocationShared()) {
				if (e.hasLocation()) {
					// Nearby users
					h.secondaryText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					h.secondaryText.setText(String.format(
										Res.getString("wy_label_achieved_from_x_kilometers"),
										ViewHelper.distanceInKm(WiGame.getLatitude(), WiGame.getLongitude(),
												e.getLatitude(), e.getLongitude())));
				} else {
					h.secondaryText.getLayoutParams().height = 0;
				}
			} else {
				h.secondaryText.getLayoutParams().height = 0;
			}

			h.timeText.setText(String.format(
					Res.getString("wy_score_list_label_achieved_at_x"),
					timeFormatter.formatRelative(ScoreList.this, e.getTime())));

			// Without an app id the score is formatted through the leaderboard; with one the raw
			// value is shown.
			h.valueText
					.setText(TextUtils.isEmpty(appId) ? WiGame.formatScore(
							leaderboardId, e.getValue()) : String.valueOf(e.getValue()));

			// Status 1 shows the extra text view; every other status hides it.
			if (e.getStatus() == 1)
				h.extraText.setVisibility(View.VISIBLE);
			else
				h.extraText.setVisibility(View.GONE);

			h.badgeImage.setImageResource(ViewHelper.getBadgeIcon(e.getBadgeType(),
					e.getBadgeLevel()));
			// Avatars come from bitmapCache through ViewHelper; refreshAdapter redraws rows when
			// an image download broadcast arrives.
			h.avatarImage.setImageBitmap(ViewHelper.loadAvatar(bitmapCache, false, "p_",
					e.getAvatarUrl(), e.isFemale()));

			return view;
		}

		private View inflateLoadHint(View view, ViewGroup parent) {
			ViewHolder h;
			if (view == null || ((ViewHolder) view.getTag()).rowType != ROW_TYPE_LOAD_MORE) {
				view = LayoutInflater.from(ScoreList.this).inflate(
						Res.getLayoutId("wy_list_item_load_hint"), null);

				h = new ViewHolder();
				h.rowType = ROW_TYPE_LOAD_MORE;
				h.primaryText = (TextView) view.findViewById(Res.id.wy_text);
				h.secondaryText = (TextView) view.findViewById(Res.id.wy_text2);

				view.setTag(h);
			}
			h = (ViewHolder) view.getTag();

			// Example: 25 of 60 loaded gives "load next 25", since the gap of 35 is capped at the
			// page size of 25; 50 of 60 gives 10; once all are loaded the no-more label shows.
			if (scores.size() < totalCount) {
				int loadNum = Math.min(totalCount - scores.size(),
						25);
				h.primaryText.setText(String.format(
						Res.getString("wy_label_load_next_x_more"),
						loadNum));
			} else {
				h.primaryText.setText(Res.getText("wy_label_no_more_to_load"));
			}
			h.secondaryText.setText(String.format(
					Res.getString("wy_label_showing_x_of_y"),
					scores.size(), totalCount));

			return view;
		}
	}

	/**
	 * Query modes: local reads cached scores, remote asks the server, unspecified waits for a
	 * login result.
	 */
	private static final int STATE_LOCAL_QUERY = 1;
	private static final int STATE_REMOTE_QUERY = 2;
	private static final int STATE_UNSPECIFIED = 3;

	/**
	 * Row kinds from resolveRowType; unspecified is returned for every position in local mode.
	 */
	private static final int ROW_TYPE_UNSPECIFIED = 0;
	private static final int ROW_TYPE_HEADER = 1;
	private static final int ROW_TYPE_SCORE = 2;
	private static final int ROW_TYPE_LOAD_MORE = 3;

	private String leaderboardId;
	private String appId;
	/**
	 * Period code sent with each query: A, D, W or M, picked by the period tabs and starting at D.
	 */
	private String period;

	private FrameLayout rootLayout;
	private RelativeTimeFormatter timeFormatter;
	private List<ScoreEntry> scores;
	/**
	 * Total number of scores for the current scope and period, taken from the last successful
	 * scores reply. It is compared with scores.size() to decide whether load more fetches
	 * anything.
	 */
	private int totalCount;
	/**
	 * The current user's own entry, set by the my-score reply. When non-null it adds two rows at
	 * the top and shifts score positions by 3 instead of 1.
	 */
	private ScoreEntry myScore;

	/**
	 * Ids of the latest requests. Replies with any other id, such as one sent before a tab change,
	 * are ignored in onComplete.
	 */
	private long scoresRequestId;
	private long myScoreRequestId;

	private View tabBar;
	private Button scopeEveryoneTab;
	private Button scopeFriendsTab;
	private Button scopeNearbyTab;
	private Button periodAllTimeTab;
	private Button periodDailyTab;
	private Button periodWeeklyTab;
	private Button periodMonthlyTab;

	/**
	 * State is read and written only through these synchronized accessors.
	 */
	private synchronized int getState() {
		return state;
	}

	private synchronized void setState(int state) {
		this.state = state;
	}

	private int state;
	/**
	 * Replies still awaited for the current reload or load more; the loading indicator is hidden
	 * when this falls to zero.
	 */
	private int pendingRequests;

	/**
	 * Avatar bitmaps for the rows, filled through ViewHelper.loadAvatar; recycleBitmaps recycles
	 * and empties it.
	 */
	Map<String, Bitmap> bitmapCache;

	private BroadcastReceiver receiver = new ImageDownloadReceiver(this);

	/**
	 * Must run before any reload, as it creates the scores list, cache and formatter that reload
	 * and the rows use. It registers the download receiver and event listener that onDestroy
	 * removes.
	 */
	private void initFromIntent() {
		period = "D";
		scores = new ArrayList<ScoreEntry>();
		bitmapCache = new HashMap<String, Bitmap>();
		timeFormatter = new RelativeTimeFormatter(false);

		setState(STATE_UNSPECIFIED);

		Intent intent = getIntent();
		leaderboardId = intent.getStringExtra("leaderboard_id");
		appId = intent.getStringExtra("app_id");

		setTitle(intent.getStringExtra("leaderboard_name"));

		IntentFilter filter = new IntentFilter(
				"com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(receiver, filter);

		EventBus.getInstance().addListener(this);
	}

	/**
	 * The initial selections, everyone and daily, match the period "D" set in initFromIntent.
	 */
	private void bindViews() {
		rootLayout = (FrameLayout) findViewById(android.R.id.content);
		tabBar = findViewById(Res.id.wy_tab_bar);
		scopeEveryoneTab = (Button) findViewById(Res.id.wy_tab);
		scopeEveryoneTab.setOnClickListener(this);
		scopeEveryoneTab.setSelected(true);
		scopeFriendsTab = (Button) findViewById(Res.id.wy_tab2);
		scopeFriendsTab.setOnClickListener(this);
		scopeNearbyTab = (Button) findViewById(Res.id.wy_tab3);
		scopeNearbyTab.setOnClickListener(this);
		periodAllTimeTab = (Button) findViewById(Res.id.wy_tab4);
		periodAllTimeTab.setOnClickListener(this);
		periodDailyTab = (Button) findViewById(Res.id.wy_tab5);
		periodDailyTab.setOnClickListener(this);
		periodDailyTab.setSelected(true);
		periodWeeklyTab = (Button) findViewById(Res.id.wy_tab6);
		periodWeeklyTab.setOnClickListener(this);
		periodMonthlyTab = (Button) findViewById(Res.id.wy_tab7);
		periodMonthlyTab.setOnClickListener(this);
	}

	// Adapter for ListView in local mode
	private void bindCursorAdapter(Cursor cursor) {
		// Only the "_id" column is mapped, to the row panel, so setViewValue is called once per
		// row and fills the whole row itself.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				Res.getLayoutId("wy_list_item_score"), cursor,
				new String[]{"_id"}, new int[]{Res.id.wy_panel});
		adapter.setViewBinder(this);
		setListAdapter(adapter);
		ViewHelper.hideLoading(rootLayout);
	}

	private void clearCursorAdapter() {
		Adapter listAdapter = getListAdapter();
		if (listAdapter instanceof CursorAdapter) {
			CursorAdapter adapter = (CursorAdapter) listAdapter;
			if (adapter != null) {
				// changeCursor(null) detaches and closes the current cursor, before a new local
				// query or on destroy.
				adapter.changeCursor(null);
			}
		}
	}

	public void onImageDownloaded(String key) {
		refreshAdapter();
	}

	final void refreshAdapter() {
		// Works for both adapters, since SimpleCursorAdapter and ScoreAdapter are both
		// BaseAdapters.
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Do not do anything, just drop the search key event
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutId("wy_activity_score_list"));

		initFromIntent();
		bindViews();
	}

	@Override
	protected void onDestroy() {
		// The list is detached before the bitmaps its rows show are recycled, and the receiver and
		// listener are removed so no reply or broadcast reaches this activity afterwards.
		clearCursorAdapter();
		setListAdapter(null);
		ViewHelper.hideLoading(rootLayout);

		unregisterReceiver(receiver);
		EventBus.getInstance().removeListener(this);
		this.recycleBitmaps();

		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// While a login is in progress the state stays unspecified, and the login event in
		// onComplete picks the mode later.
		if (WiGame.isLoggedIn()) {
			// Logged in: show the tabs and query the server.
			setState(STATE_REMOTE_QUERY);
			tabBar.setVisibility(View.VISIBLE);
			reload();
		} else {
			if (WiGame.isLoggingIn()) {
				// Wait for the login result
				ViewHelper.showLoading(rootLayout);
			} else {
				// Neither logged in nor logging in: hide the tabs and read the local cache.
				setState(STATE_LOCAL_QUERY);
				tabBar.setVisibility(View.GONE);
				reload();
			}
		}
	}

	/**
	 * Restarts the list for the current state, scope and period and shows the loading indicator.
	 * Local mode hides it in bindCursorAdapter, remote mode in onRequestFinished.
	 */
	private void reload() {
		ViewHelper.showLoading(rootLayout);

		if (this.getState() == STATE_LOCAL_QUERY) {
			clearCursorAdapter();
			// The store is opened, queried and closed off the UI thread; only binding the cursor
			// is posted back.
			Thread t = new Thread() {

				public void run() {
					LocalScoreStore
							.open((ScoreList.this.getFilesDir()));
					final Cursor cursor = LocalScoreStore.queryScores(
							leaderboardId, period);
					LocalScoreStore
							.close();

					ScoreList.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bindCursorAdapter(cursor);
						}
					});
				}
			};
			t.setName("Cached Score Query Thread");
			t.setPriority(Thread.MIN_PRIORITY);
			t.setDaemon(true);
			t.start();
		} else {
			// Remote mode starts from an empty list with a fresh adapter, then recycles the
			// previous avatars.
			myScore = null;
			scores.clear();
			totalCount = 0;
			setListAdapter(new ScoreAdapter());
			this.recycleBitmaps();

			// Two replies are awaited, scores and my score; the nearby branch without location
			// waits only for the my-score reply.
			pendingRequests = 2;
			if (scopeEveryoneTab.isSelected()) {
				scoresRequestId = ApiRequests.getScores(appId, leaderboardId,
						period, 0, 25);
				myScoreRequestId = ApiRequests.getMyScore(appId,
						leaderboardId, period);
			} else if (scopeFriendsTab.isSelected()) {
				scoresRequestId = ApiRequests.getFriendScores(appId, leaderboardId,
						period, 0, 25);
				myScoreRequestId = ApiRequests.getMyScoreAmongFriends(appId, leaderboardId,
						period);
			} else if (scopeNearbyTab.isSelected()) {
				if (WiGame.isLocationEnabled()) {
					scoresRequestId = ApiRequests.getNearbyScores(appId,
							leaderboardId, period, WiGame.getLatitude(), WiGame.getLongitude(), 0,
							25);
				} else {
					// a reply to the previous scope's scores request must not match
					scoresRequestId = 0;
					pendingRequests--;
				}
				myScoreRequestId = ApiRequests.getMyScoreNearby(appId, leaderboardId,
						period, WiGame.getLatitude(), WiGame.getLongitude());
			}
		}
	}

	/**
	 * Fetches the next page of 25 from offset scores.size(), e.g. offset 25 after the first page,
	 * and does nothing once all of totalCount are loaded. Only the scores request is sent, so one
	 * reply is awaited.
	 */
	private void loadMore() {
		if (scores.size() < totalCount) {
			ViewHelper.showLoading(rootLayout);

			int offset = scores.size();
			pendingRequests = 1;

			if (scopeEveryoneTab.isSelected()) {
				scoresRequestId = ApiRequests.getScores(appId, leaderboardId,
						period, offset, 25);
			} else if (scopeFriendsTab.isSelected()) {
				scoresRequestId = ApiRequests.getFriendScores(appId, leaderboardId,
						period, offset, 25);
			} else if (scopeNearbyTab.isSelected()) {
				scoresRequestId = ApiRequests.getNearbyScores(appId, leaderboardId,
						period, WiGame.getLatitude(), WiGame.getLongitude(), offset,
						25);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (resolveRowType(position)) {
		case ROW_TYPE_SCORE:
			ScoreEntry e = (ScoreEntry) getRowItem(position);
			// The identity check matches only the my-score row, not the user's entry in the ranked
			// list. That row opens the dashboard with the current user's details instead of the
			// entry's.
			if (e == myScore) {
				final CurrentUser u = WiGame.getCurrentUser();
				openUserDashboard(u.getId(), u.getName(), u.getAvatarUrl());
				return;
			}

			this.openUserDashboard(e.getUserId(), e.getUsername(), e.getAvatarUrl());
			break;
		case ROW_TYPE_LOAD_MORE:
			this.loadMore();
			break;
		case ROW_TYPE_UNSPECIFIED:
		case ROW_TYPE_HEADER:
		default:
			break;
		}
	}

	private void openUserDashboard(String userId, String username,
			String avatarUrl) {
		Intent i = new Intent();
		i.putExtra("user_id", userId);
		i.putExtra("username", username);
		i.putExtra("avatar_url", avatarUrl);
		WiGame.activityStarter.start(UserDashboard.class, i);
	}

	// Binds a locally cached score row of this device's user ("me" with no user)
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Local rows number themselves from the cursor position, so the first row is "1. name".
		// Time comes from column 4 and value from column 3. Avatar and name come from the current
		// user, with the "me" label used when the name is empty.
		TextView primaryTextView = (TextView) view.findViewById(Res.id.wy_text);
		TextView secondaryTextView = (TextView) view
				.findViewById(Res.id.wy_text2);
		TextView timeTextView = (TextView) view.findViewById(Res.id.wy_text3);
		TextView valueTextView = (TextView) view.findViewById(Res.id.wy_text4);
		TextView extraTextView = (TextView) view.findViewById(Res.id.wy_text5);
		ImageView userImageView = (ImageView) view
				.findViewById(Res.id.wy_image2);
		ImageView flagImageView = (ImageView) view
				.findViewById(Res.id.wy_image4);

		final CurrentUser me = WiGame.getCurrentUser();
		userImageView.setImageBitmap(ViewHelper.loadAvatar(bitmapCache, false, "p_",
				me == null ? null : me.getAvatarUrl(), me != null && me.isFemale()));

		final String name = WiGame.getMyName();
		final String displayName = TextUtils.isEmpty(name) ? Res.getString("wy_score_list_label_me")
				: name;
		primaryTextView.setText((cursor.getPosition() + 1) + ". " + displayName);
		secondaryTextView.setVisibility(View.GONE);
		timeTextView.setText(String.format(
				Res.getString("wy_score_list_label_achieved_at_x"),
				timeFormatter.formatRelative(this, cursor.getLong(4))));
		valueTextView.setText(TextUtils.isEmpty(appId) ? WiGame.formatScore(
				leaderboardId, cursor.getInt(3)) : String.valueOf(cursor
				.getInt(3)));
		extraTextView.setVisibility(View.GONE);
		flagImageView.setVisibility(View.GONE);
		// Returning true tells the adapter the row is bound, so it sets no text on the panel
		// itself.
		return true;
	}

	/**
	 * Maps a position to its content with the same layout as resolveRowType: header strings,
	 * entries, or null for the load-more row and for every position in local mode.
	 */
	private Object getRowItem(int position) {
		if (getState() == STATE_LOCAL_QUERY) {
			return null;
		}

		if (myScore == null) {
			switch (position) {
			case 0: // header
				return Res.getString("wy_label_everyone");
			default:
				return position - 1 < scores.size() ? scores.get(position - 1)
						: null;
			}
		}

		switch (position) {
		case 0:
			return Res.getString("wy_label_my_score");
		case 1:
			return myScore;
		case 2:
			// The second header names the friends scope only on the friends tab; the other scopes
			// show the everyone label.
			return scopeFriendsTab.isSelected() ? Res.getString("wy_label_my_friends")
					: Res.getString("wy_label_everyone");
		default:
			return position - 3 < scores.size() ? scores.get(position - 3)
					: null;
		}
	}

	private int resolveRowType(int position) {
		if (getState() == STATE_LOCAL_QUERY) {
			return ROW_TYPE_UNSPECIFIED;
		}

		if (myScore == null) {
			switch (position) {
			case 0:
				return ROW_TYPE_HEADER;
			default:
				return position - 1 < scores.size() ? ROW_TYPE_SCORE
						: ROW_TYPE_LOAD_MORE;
			}
		}

		switch (position) {
		case 0:
			return ROW_TYPE_HEADER;
		case 1:
			return ROW_TYPE_SCORE;
		case 2:
			return ROW_TYPE_HEADER;
		default:
			return position - 3 < scores.size() ? ROW_TYPE_SCORE
					: ROW_TYPE_LOAD_MORE;
		}
	}

	/**
	 * Null or already recycled bitmaps are skipped, and the map is emptied so no recycled bitmap
	 * stays in it.
	 */
	private void recycleBitmaps() {
		for (Bitmap bm : bitmapCache.values()) {
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
		bitmapCache.clear();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Scope tabs and period tabs form two groups. Within a group, picking an unselected tab
		// clears the others and reloads; tapping the selected one does nothing.
		if (id == Res.id.wy_tab || id == Res.id.wy_tab2 || id == Res.id.wy_tab3) {
			if (!v.isSelected()) {
				scopeEveryoneTab.setSelected(false);
				scopeFriendsTab.setSelected(false);
				scopeNearbyTab.setSelected(false);

				v.setSelected(true);
				reload();
			}
		} else if (id == Res.id.wy_tab4 || id == Res.id.wy_tab5
				|| id == Res.id.wy_tab6 || id == Res.id.wy_tab7) {
			if (!v.isSelected()) {
				periodAllTimeTab.setSelected(false);
				periodDailyTab.setSelected(false);
				periodWeeklyTab.setSelected(false);
				periodMonthlyTab.setSelected(false);

				v.setSelected(true);
				// The period is read back from the selection, e.g. the weekly tab gives "W".
				if (periodAllTimeTab.isSelected()) {
					period = "A";
				} else if (periodDailyTab.isSelected()) {
					period = "D";
				} else if (periodWeeklyTab.isSelected()) {
					period = "W";
				} else if (periodMonthlyTab.isSelected()) {
					period = "M";
				}
				reload();
			}
		}
	}

	/**
	 * Runs on the UI thread after each counted reply; the list is redrawn and the indicator hidden
	 * only when the last pending reply has arrived.
	 */
	private void onRequestFinished() {
		if (pendingRequests == 0) {
			this.refreshAdapter();
			ViewHelper.hideLoading(rootLayout);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onComplete(GameEvent event) {
		switch (event.type) {
		case 6: // login finished
			// A failed login switches to local mode only while the mode is still unspecified,
			// leaving a remote list in place.
			if (event.failed) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (getState() == STATE_UNSPECIFIED) {
							setState(STATE_LOCAL_QUERY);
							tabBar.setVisibility(View.GONE);
							reload();
						}
					}
				});
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A successful login switches to remote mode unless already in it, so an
						// open remote list is not reloaded again.
						if (getState() != STATE_REMOTE_QUERY) {
							setState(STATE_REMOTE_QUERY);
							tabBar.setVisibility(View.VISIBLE);
							reload();
						}
					}
				});
			}
			break;
		case 10: // scores queried
			// Only the reply to the latest scores request counts. A failed one still lowers
			// pendingRequests so the loading indicator can go away.
			if (event.requestId == scoresRequestId) {
				if (!event.failed) {
					List<ScoreEntry> s = (List<ScoreEntry>) event.result;

					// Assign virtual rank to scores in this page
					int off = scores.size() + 1; // From last
					// visible score, and
					// scores.size() start
					// from 0
					for (ScoreEntry se : s) {
						// Example: with 25 scores loaded, the next page is ranked 26, 27 and so
						// on, replacing the ranks carried in the reply.
						se.setRank(off++);
					}
					scores.addAll(s);

					totalCount = event.totalCount;
				}

				// The count is lowered here, before onRequestFinished is posted to the UI thread.
				pendingRequests--;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onRequestFinished();
					}
				});
			}
			break;
		case 13: // my score queried
			if (event.requestId == myScoreRequestId) {
				if (!event.failed) {
					// On failure myScore stays null, so the list shows no my-score rows.
					myScore = (ScoreEntry) event.result;
				}

				pendingRequests--;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onRequestFinished();
					}
				});
			}
			break;
		default:
			break;
		}
	}
}
