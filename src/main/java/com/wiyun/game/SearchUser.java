/*
 * Screen that searches users by keyword and lists the matches; tapping a row opens that user's
 * dashboard. onCreate builds the shared state in initData before initViews attaches the adapter:
 * the result list, the avatar cache, the image broadcast receiver and the event-bus listener.
 * onDestroy undoes each of these. A search click shows a progress overlay and calls
 * ApiClient.searchUsers. The reply arrives in onComplete, which replaces the list contents and
 * then hides the overlay and redraws on the UI thread.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiEventListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.model.entity.CurrentUser;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchUser extends ListActivity implements View.OnClickListener, ApiEventListener,
		ImageDownloadReceiver.Listener {
	private FrameLayout container;
	private EditText searchInput;
	private List<CurrentUser> users;

	/**
	 * The only row kind this list has: getViewType returns it for every position, and the holder
	 * records it so a recycled view of any other kind would be inflated anew.
	 */
	private static final int VIEW_TYPE_USER = 1;

	/**
	 * Keeps a row's child views in the view's tag, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	private static final class UserViewHolder {
		int viewType;
		TextView nameView;
		TextView badgeView;
		TextView lastPlayedView;
		TextView countView;
		ImageView iconView;
		ImageView photoView;
	}

	/**
	 * Passed to BitmapLoader.loadAvatar for every row; this activity owns it and recycles and
	 * empties it in onDestroy.
	 */
	Map<String, Bitmap> imageCache;

	/**
	 * Built with this activity as its listener; it is registered in initData and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

	private int getViewType(int position) {
		return VIEW_TYPE_USER;
	}

	/**
	 * Must run before initViews, because the adapter created there reads users in getCount.
	 */
	private void initData() {
		users = new ArrayList<CurrentUser>();

		imageCache = new HashMap<String, Bitmap>();

		// Listens for the download broadcast so that finished avatars cause onImageDownloaded to
		// redraw the list.
		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);

		// Registers for the API callbacks delivered to onComplete; onDestroy removes the
		// registration again.
		EventBus.getInstance().addListener(this);
	}

	private Object getUserAt(int position) {
		return users.get(position);
	}

	private void initViews() {
		container = (FrameLayout) findViewById(android.R.id.content);

		searchInput = (EditText) findViewById(Res.id.wy_edit);
		Button btn = (Button) findViewById(Res.id.wy_button);
		btn.setOnClickListener(this);

		setListAdapter(new UserListAdapter());
	}

	/**
	 * Frees every cached bitmap that is not already recycled, then empties the map. It is called
	 * only from onDestroy, after the adapter is detached.
	 */
	private void recycleImages() {
		for (Bitmap bitmap : imageCache.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		imageCache.clear();
	}

	/**
	 * Asks the adapter to redraw. The null check covers calls made after onDestroy has cleared the
	 * adapter.
	 */
	final void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	/** A downloaded avatar: the rows are drawn again and find it. */
	public void onImageDownloaded(String key) {
		refreshList();
	}

	@Override
	public void onComplete(final GameEvent event) {
		switch (event.type) {
		// On failure the result is read as a message string; on success it is read as a list of
		// users.
		case 69: // user search result
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BitmapLoader.hideProgress(container);
						Toast.makeText(SearchUser.this, (String) event.result, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				// The local list shadows the field, so the field is named through SearchUser.this
				// below.
				List<CurrentUser> users = (List<CurrentUser>) event.result;
				// Clearing first makes each search replace the earlier matches instead of
				// appending to them; an empty reply leaves an empty list.
				SearchUser.this.users.clear();
				SearchUser.this.users.addAll(users);
				// Views may only be touched on the UI thread, so hiding the progress and redrawing
				// are posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BitmapLoader.hideProgress(container);
						refreshList();
					}
				});
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == Res.id.wy_button) {
			// Trimmed, so input made only of spaces counts as empty and sends no request.
			String keyword = searchInput.getText().toString().trim();
			if (TextUtils.isEmpty(keyword)) {
				Toast.makeText(this, Res.getStringId("wy_toast_please_enter_searched_name"), Toast.LENGTH_SHORT).show();
			} else {
				// The progress shown here is hidden again in onComplete whether the search fails or
				// succeeds.
				BitmapLoader.showProgress(container);
				ApiClient.searchUsers(keyword);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, which is why it runs first after super.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutId("wy_activity_search_user"));

		initData();

		initViews();
	}

	@Override
	protected void onDestroy() {
		// Detached first so that no row binds from imageCache while recycleImages frees its
		// bitmaps below.
		setListAdapter(null);

		BitmapLoader.hideProgress(container);

		unregisterReceiver(imageReceiver);

		EventBus.getInstance().removeListener(this);

		recycleImages();

		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (getViewType(position)) {
		case VIEW_TYPE_USER:
			// The position indexes users directly, because the list has no header rows.
			CurrentUser user = (CurrentUser) getUserAt(position);
			final Intent intent = new Intent();
			intent.putExtra("user_id", user.getId());
			intent.putExtra("username", user.getName());
			intent.putExtra("avatar_url", user.getAvatarUrl());
			WiGame.launcher.launch(UserDashboard.class, intent);
			break;
		}
	}

	@Override
	public boolean onSearchRequested() {
		// the search key does nothing on this screen
		return false;
	}

	/**
	 * Reads users directly. getItem returns null, so rows are fetched through getUserAt instead.
	 */
	private final class UserListAdapter extends BaseAdapter {
		private View bindUserView(View view, ViewGroup parent, CurrentUser user) {
			// A recycled view is reused only when its holder marks it as a user row; otherwise a
			// fresh row is inflated and its holder is built once.
			if (view == null || ((UserViewHolder) view.getTag()).viewType != VIEW_TYPE_USER) {
				final LayoutInflater layoutInflater = LayoutInflater.from(SearchUser.this);
				view = layoutInflater.inflate(Res.getLayoutId("wy_list_item_friend"), null);

				final UserViewHolder holder = new UserViewHolder();
				holder.viewType = VIEW_TYPE_USER;
				holder.nameView = (TextView) view.findViewById(Res.id.wy_text);
				holder.badgeView = (TextView) view.findViewById(Res.id.wy_text2);
				holder.lastPlayedView = (TextView) view.findViewById(Res.id.wy_text3);
				holder.countView = (TextView) view.findViewById(Res.id.wy_text4);
				holder.iconView = (ImageView) view.findViewById(Res.id.wy_image);
				holder.photoView = (ImageView) view.findViewById(Res.id.wy_image2);
				view.setTag(holder);
			}

			final UserViewHolder holder = (UserViewHolder) view.getTag();
			holder.nameView.setText(user.getName());
			// The badge is shown only for status 1; in every other case it is GONE and takes no
			// space.
			holder.badgeView.setVisibility(user.getStatus() == 1 ? View.VISIBLE : View.GONE);
			// For a null or empty app name the last-played line is removed; otherwise the name is
			// formatted into the string resource.
			if (TextUtils.isEmpty(user.getLastAppName())) {
				holder.lastPlayedView.setVisibility(View.GONE);
			} else {
				holder.lastPlayedView.setVisibility(View.VISIBLE);
				holder.lastPlayedView.setText(String.format(Res.getString("wy_search_user_label_last_played_x"), user.getLastAppName()));
			}
			holder.countView.setText(String.valueOf(user.getHonor()));
			holder.iconView.setImageResource(BitmapLoader.getGenderIconId(user.isFemale()));
			// Gives BitmapLoader the shared cache, the "p_" prefix, the avatar URL and the gender
			// flag. A downloaded avatar reaches the row through the next redraw.
			holder.photoView.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_", user.getAvatarUrl(), user.isFemale()));

			return view;
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			switch (getViewType(position)) {
			case VIEW_TYPE_USER:
				view = bindUserView(convertView, parent, (CurrentUser) getUserAt(position));
				break;
			default:
				// Not reached while getViewType returns only VIEW_TYPE_USER.
				throw new IllegalArgumentException("unknown tag");
			}

			return view;
		}
	}
}
