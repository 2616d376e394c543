/*
 * Shows the game feature grid for one app and opens the screen behind each cell. readIntentExtras
 * stores the app id and name, publishes the name to WiGame and starts from the default item codes;
 * onPostCreate then asks the server for the app's settings when an app id was given. The event 8
 * handler swaps in the server's item codes and redraws, while event 6 only redraws so each cell's
 * enabled state follows the login state. Cells are identified by their item code in gridItems, not
 * by position.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiEventListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.model.payload.GameSettings;
import com.wiyun.game.response.GameEvent;

/**
 * Grid of features for one app. It starts with the default items and is replaced by the server's
 * list when event 8 for this app succeeds.
 */
public class Dashboard extends Activity implements AdapterView.OnItemClickListener, ApiEventListener {

	private String appId;
	private String appName;
	/**
	 * Item codes, one per grid cell: 1 leaderboard, 2 achievement, 3 challenge, 4 discussion, 5
	 * who is playing, 6 fan club, as mapped in getView and onItemClick.
	 */
	private int[] gridItems;

	private void readIntentExtras() {
		final Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");
		appName = intent.getStringExtra("app_name");
		gridItems = DashboardMenu.getDefaultItems();
		EventBus.getInstance().addListener(this);
		// A null or empty name is stored as the empty string, so whatever name was set before is
		// always replaced.
		if (TextUtils.isEmpty(appName)) {
			WiGame.setCurrentAppName("");
		} else {
			WiGame.setCurrentAppName(appName);
		}
	}

	private FrameLayout contentView;
	private GridView gridView;

	private void bindViews() {
		contentView = (FrameLayout) findViewById(android.R.id.content);
		gridView = (GridView) findViewById(Res.id.wy_grid);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(new DashboardGridAdapter());
	}

	private void refreshGrid() {
		final BaseAdapter adapter = (BaseAdapter) gridView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onComplete(final GameEvent e) {
		switch (e.type) {
		case 8:
			// Only the reply for this dashboard's own app id is handled; events for other apps
			// fall through to break.
			if (TextUtils.equals(e.getParam("app_id"), appId)) {
				if (e.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Dashboard.this, (String) e.result, Toast.LENGTH_SHORT).show();
							// A failed query closes the dashboard instead of leaving the default
							// items up.
							finish();
						}
					});
				} else {
					final GameSettings info = (GameSettings) e.result;
					// gridItems is swapped before the refresh is posted, so the redraw on the UI
					// thread reads the server's list.
					gridItems = info.getDashboardItems();
					runOnUiThread(new Runnable() {

						public void run() {
							BitmapLoader.hideProgress(contentView);
							refreshGrid();
						}

					});
				}
			}
			break;
		// Event 6 (login) changes nothing here. It only redraws the grid so getView recomputes which cells
		// are enabled from the login state.
		case 6:
			runOnUiThread(new Runnable() {
				public void run() {
					refreshGrid();
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(Res.getLayoutId("wy_activity_dashboard"));

		readIntentExtras();

		bindViews();
	}

	@Override
	protected void onDestroy() {
		gridView.setAdapter(null);
		BitmapLoader.hideProgress(contentView);
		EventBus.getInstance().removeListener(this);
		WiGame.onDashboardDestroyed();
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The switch is on the item code, not the position. Codes 3 to 6 check view.isEnabled()
		// because getView disables them when not logged in; achievements and leaderboards open
		// without that check.
		switch (gridItems[position]) {
		case 2: {
			Intent intent = new Intent();
			// The app id extra is added only when present, so for an empty id the target screen
			// gets no app_id extra at all.
			if (!TextUtils.isEmpty(appId)) {
				intent.putExtra("app_id", appId);
			}
			WiGame.navigator.open(AchievementList.class, intent);
		}
			break;
		case 3:
			if (view.isEnabled()) {
				final Intent intent = new Intent();
				if (!TextUtils.isEmpty(appId)) {
					intent.putExtra("app_id", appId);
				}
				WiGame.navigator.open(ChallengeList.class, intent);
			}
			break;
		case 4:
			if (view.isEnabled()) {
				final Intent intent = new Intent();
				if (!TextUtils.isEmpty(appId)) {
					intent.putExtra("app_id", appId);
				}
				WiGame.navigator.open(TopicList.class, intent);
			}
			break;
		case 6:
			if (view.isEnabled()) {
				final Intent intent = new Intent();
				if (!TextUtils.isEmpty(appId)) {
					intent.putExtra("app_id", appId);
					intent.putExtra("app_name", appName);
				}
				WiGame.navigator.open(FanClub.class, intent);
			}
			break;
		case 1: {
			final Intent intent = new Intent();
			if (!TextUtils.isEmpty(appId)) {
				intent.putExtra("app_id", appId);
			}
			WiGame.navigator.open(LeaderboardList.class, intent);
		}
			break;
		// A default label placed before case 5 does not change matching: case 5 is still chosen by
		// value, and any unknown code does nothing.
		default:
			break;
		case 5:
			if (view.isEnabled()) {
				final Intent intent = new Intent();
				if (!TextUtils.isEmpty(appId)) {
					intent.putExtra("app_id", appId);
				}
				WiGame.navigator.open(WhoIsPlaying.class, intent);
			}
			break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// With no app id no query is made, no progress overlay is shown, and the default items
		// stay.
		if (!TextUtils.isEmpty(appId)) {
			BitmapLoader.showProgress(contentView);
			ApiClient.queryAppInfo(appId);
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	private final class DashboardGridAdapter extends BaseAdapter {

		public int getCount() {
			return gridItems.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			// The id is just the position; onItemClick reads the item code from gridItems instead.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(Dashboard.this);
				convertView = inflater.inflate(Res.getLayoutId("wy_grid_item_dashboard"), null);
			}
			final TextView tv = (TextView) convertView;
			// Recycled views keep their old enabled flag, so it is reset before each case sets it
			// again; an unknown code leaves the cell enabled with whatever text and icon it had.
			tv.setEnabled(true);
			final boolean loggedIn = WiGame.isLoggedIn();
			final boolean loggingIn = WiGame.isLoggingIn();
			switch (gridItems[position]) {
			case 2:
				tv.setText(Res.getStringId("wy_item_achievement"));
				tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(Res.getDrawable("wy_icon_achievement")),
						null, null);
				// Achievements and leaderboards stay usable when logged out and are disabled only
				// while a login is in progress; the other four need a finished login.
				tv.setEnabled(!loggingIn);
				break;
			case 3:
				tv.setText(Res.getStringId("wy_item_challenge"));
				tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(Res.getDrawable("wy_icon_challenge")), null,
						null);
				tv.setEnabled(loggedIn);
				break;
			case 4:
				tv.setText(Res.getStringId("wy_item_discussion"));
				tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(Res.getDrawable("wy_icon_discussion")), null,
						null);
				tv.setEnabled(loggedIn);
				break;
			case 6:
				tv.setText(Res.getStringId("wy_item_fan_club"));
				tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(Res.getDrawable("wy_icon_fan_club")), null,
						null);
				tv.setEnabled(loggedIn);
				break;
			case 1:
				tv.setText(Res.getStringId("wy_item_leaderboard"));
				tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(Res.getDrawable("wy_icon_leaderboard")), null,
						null);
				tv.setEnabled(!loggingIn);
				break;
			case 5:
				tv.setText(Res.getStringId("wy_item_who_is_playing"));
				tv.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(Res.getDrawable("wy_icon_who_is_playing")), null, null);
				tv.setEnabled(loggedIn);
				break;
			}
			return convertView;
		}

	}
}
