/*
 * Shows a two-row fan club menu for one app: share the app, and add it to or remove it from
 * favorites. onPostCreate sends a favorite check whose event 37 result sets the favorite flag, and
 * add and remove results arrive as events 41 and 42 through onResult. The flag picks the second
 * row's label, icon and the action its click sends, so each change to it is followed by a list
 * refresh on the UI thread. pendingRequestId holds the id of the latest request this screen sent
 * and decides which add or remove results close the screen on failure or hide the overlay.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiCallback;
import com.wiyun.game.event.ApiEventListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.model.payload.App;
import com.wiyun.game.response.GameEvent;

public class FanClub extends ListActivity implements ApiCallback, ApiEventListener {
	/**
	 * Whether the app is in the user's favorites, as last reported by event 37, 41 or 42; false
	 * until the check returns.
	 */
	private boolean favorite;
	private String appId;
	private String appName;
	// 3: share app, 2: remove from favorites, 1: add to favorites
	private int getMenuType(int i) {
		int tag;
		switch (i) {
		case 0:
			tag = 3;
			break;
		case 1:
			tag = favorite ? 2
					: 1;
			break;
		default:
			tag = -1;
		}
		return tag;
	}

	private void readIntentExtras() {
		final Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");
		appName = intent.getStringExtra("app_name");

		// Without an app id the screen falls back to the current game's id and name from WiGame.
		if (TextUtils.isEmpty(appId)) {
			appId = WiGame.getAppId();
			appName = WiGame.getAppName();
		}
		// The object is registered both as ApiEventListener, for onComplete, and as ApiCallback,
		// for onResult; onDestroy removes both with the same casts.
		EventBus.getInstance().addListener((ApiEventListener)this);
		EventBus.getInstance().addListener((ApiCallback)this);
	}

	private Object getMenuLabel(int i) {
		Object label;
		switch (i) {
		case 0:
			label = Res.getString("wy_item_share_app");
			break;
		case 1:
			// The label is the add or remove format string filled with the app name, so it changes
			// whenever favorite does.
			label = String
					.format(
							getString(favorite ? Res.getStringId("wy_item_remove_app_from_favorite") : Res
									.getStringId("wy_item_add_app_to_favorite")), appName);
			break;
		default:
			label = null;
		}
		return label;
	}

	private FrameLayout contentView;
	private void bindViews() {
		contentView = (FrameLayout)findViewById(android.R.id.content);
		setListAdapter(new FanClubMenuAdapter());
	}

	private void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter)adapter).notifyDataSetChanged();
		}
	}

	@Override
	public void onComplete(final GameEvent e) {
		switch (e.type) {
		// Event 37 is not matched against pendingRequestId: any favorite-check result sets the
		// flag, and a failed one closes the screen.
		case 37:
			if (e.failed) {
				runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(FanClub.this, (String)e.result, Toast.LENGTH_SHORT)
								.show();
						finish();
					}
				});
			} else {
				favorite = ((App)e.result).isFavorite();
				runOnUiThread(new Runnable() {
					public void run() {
						refreshList();
						BitmapLoader.hideProgress(contentView);
					}

				});
			}
			break;
		}
	}

	@Override
	public void onResult(final GameEvent e) {
		switch (e.type) {
		case 41:
			if (e.failed) {
				// A failure closes the screen only when it answers this screen's own request;
				// other failures are ignored here.
				if (e.requestId == pendingRequestId) {
					runOnUiThread(new Runnable() {

						public void run() {
							Toast.makeText(FanClub.this, (String)e.result, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
				}
			} else {
				// Success updates the state even for requests sent elsewhere, when they are for this
				// game, so the row stays current. Only this screen's own request hides the progress
				// overlay.
				if (appId.equals(e.getParam("favorite_app_id"))) {
					favorite = true;
				}
				if (e.requestId == pendingRequestId) {
					runOnUiThread(new Runnable() {
						public void run() {
							refreshList();
							BitmapLoader.hideProgress(contentView);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							refreshList();
						}
					});
				}
			}
			break;
		case 42:
			if (e.failed) {
				if (e.requestId == pendingRequestId) {
					runOnUiThread(new Runnable() {

						public void run() {
							Toast.makeText(FanClub.this, (String)e.result, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
				}
			} else {
				// Same rule as add: update the state for this game, and hide progress only for our
				// own request.
				if (appId.equals(e.getParam("favorite_app_id"))) {
					favorite = false;
				}
				if (e.requestId == pendingRequestId) {
					runOnUiThread(new Runnable() {
						public void run() {
							refreshList();
							BitmapLoader.hideProgress(contentView);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							refreshList();
						}
					});
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(Res.getLayoutId("wy_activity_fan_club"));

		readIntentExtras();

		bindViews();
	}

	@Override
	protected void onDestroy() {
		setListAdapter(null);
		BitmapLoader.hideProgress(contentView);
		EventBus.getInstance().removeListener((ApiEventListener)this);
		EventBus.getInstance().removeListener((ApiCallback)this);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (getMenuType(position)) {
		case 3:
			final Intent intent = new Intent();
			intent.putExtra("app_id", appId);
			intent.putExtra("app_name", appName);
			WiGame.navigator.open(ShareGame.class, intent);
			break;
		case 1:
			BitmapLoader.showProgress(contentView);
			// Each add or remove overwrites pendingRequestId, so only the latest request's result
			// hides the overlay. The action is read from favorite at click time.
			pendingRequestId = ApiClient.addFavoriteApp(appId, null);
			break;
		case 2:
			BitmapLoader.showProgress(contentView);
			pendingRequestId = ApiClient.removeFavoriteApp(appId);
			break;
		}
	}

	/**
	 * Request id returned by the last ApiClient call from this screen, compared with e.requestId
	 * in onResult.
	 */
	private long pendingRequestId;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The overlay stays up until the event 37 result arrives.
		BitmapLoader.showProgress(contentView);
		pendingRequestId = ApiClient.checkFavoriteApp(appId);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	private final class FanClubMenuAdapter extends BaseAdapter {
		public int getCount() {
			// Always two rows, so getMenuType only sees positions 0 and 1, which both map to known
			// tags.
			return 2;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int tag = getMenuType(position);
			switch (tag) {
			case 3:
			case 1:
			case 2:
				return createItemView(convertView, parent, tag, (String)getMenuLabel(position));
			}
			throw new IllegalArgumentException("unknown tag");
		}

		public View createItemView(View convertView, ViewGroup parent, int tag, String label) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(FanClub.this);
				convertView = inflater.inflate(Res.getLayoutId("wy_list_item_menu_style1"), null);
			}
			final TextView v = (TextView)convertView;
			v.setText(label);
			// The share row also gets a disclosure indicator on the right; the favorite rows get
			// only a left icon.
			switch (tag) {
			case 1:
				v.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
						Res.drawable.wy_icon_add_to_favorite), null, null, null);
				break;
			case 2:
				v.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
						Res.drawable.wy_icon_remove_from_favorite), null, null, null);
				break;
			case 3:
				v.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
						Res.drawable.wy_icon_share_app), null, getResources().getDrawable(
						Res.drawable.wy_icon_disclosure_indicator), null);
				break;
			}
			return convertView;
		}

	}
}
