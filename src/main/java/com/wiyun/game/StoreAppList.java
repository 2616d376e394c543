/*
 * Paged list of store apps for one catalog, named by the "catalog" intent extra, with a trailing
 * "more" row that fetches the next page. loadData asks ApiClient.getApps for 25 apps, starting at
 * the count already loaded. onComplete appends a matching reply, records totalCount and redraws on
 * the UI thread; a failed load closes the screen. The catalog also picks the title in initState
 * and, for "five", removes the more row. Tapping an app opens AppDetail with the app's id and
 * name.
 */
package com.wiyun.game;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.response.GameEvent;
import com.wiyun.game.model.payload.App;

import java.util.ArrayList;
import java.util.List;

public class StoreAppList extends SingleListActivity {
	private long requestId;
	private List<App> apps;
	private String catalog;

	private View bindAppView(View view, ViewGroup parent, App app) {
		// Kind 12 is an app row. A recycled view of any other kind, such as the more row, is
		// inflated anew.
		if (view == null || ((ViewHolder) view.getTag()).type != 12) {
			final LayoutInflater layoutInflater = LayoutInflater.from(this);
			view = layoutInflater.inflate(Res.getLayoutId("wy_list_item_app_style2"), null);

			final ViewHolder holder = new ViewHolder();
			holder.type = 12;
			holder.text1 = (TextView) view.findViewById(Res.id.wy_text);
			holder.text2 = (TextView) view.findViewById(Res.id.wy_text2);
			holder.image2 = (ImageView) view.findViewById(Res.id.wy_image2);
			view.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.text1.setText(app.getName());
		// The marked line appears only for a positive count. For example, a count of 3 is
		// formatted into wy_label_marked_by_x_users; a count of 0 hides the line.
		if (app.getMarkedCount() > 0) {
			holder.text2.setVisibility(View.VISIBLE);
			holder.text2.setText(String.format(Res.getString("wy_label_marked_by_x_users"), app.getMarkedCount()));
		} else {
			holder.text2.setVisibility(View.GONE);
		}
		holder.image2.setImageBitmap(BitmapLoader.loadBitmap(imageCache, false, "app_", app.getIconUrl()));

		return view;
	}

	@Override
	protected int getLayoutId() {
		return Res.getLayoutId("wy_activity_store_app_list");
	}

	@Override
	protected int getItemType(int position) {
		// Positions past the loaded apps belong to the more row: with 25 apps, position 25 is kind
		// 1.
		return position < apps.size() ? 12 : 1;
	}

	@Override
	protected View getView(int itemType, int position, View view, ViewGroup parent) {
		switch (itemType) {
		case 1:
			view = getMoreView(view, parent);
			break;
		case 12:
			view = bindAppView(view, parent, (App) getItem(position));
			break;
		default:
			throw new IllegalArgumentException("unknown tag");
		}

		return view;
	}

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		this.catalog = intent.getStringExtra("catalog");
	}

	@Override
	public void onComplete(final GameEvent event) {
		switch (event.type) {
		case 77: // app list
			if (requestId == event.requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(StoreAppList.this, (String) event.result, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					final List<App> apps = (List<App>) event.result;
					// Stores the total reported with the reply in the inherited totalCount field.
					totalCount = event.totalCount;
					// Written as this.apps because the local list shadows the field. Pages are
					// appended, never replaced.
					this.apps.addAll(apps);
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
		}
	}

	protected Object getItem(int index) {
		// Returns null for the more row.
		return index < apps.size() ? apps.get(index) : null;
	}

	@Override
	protected void loadData() {
		// The offset is the number of apps already loaded, so each call asks for the next 25;
		// after two pages the offset is 50.
		requestId = ApiClient.getApps(catalog, apps.size(), 25);
	}

	@Override
	protected void initState() {
		super.initState();
		apps = new ArrayList<App>();

		// catalog is read in readIntent, so that has to run before initState. An unknown catalog
		// leaves the title unchanged.
		if ("featured".equals(catalog)) {
			setTitle(Res.getStringId("wy_item_featured_games"));
		} else if ("friend".equals(catalog)) {
			setTitle(Res.getStringId("wy_item_my_friends_games"));
		} else if ("popular".equals(catalog)) {
			setTitle(Res.getStringId("wy_item_most_popular"));
		} else if ("recommended".equals(catalog)) {
			setTitle(Res.getStringId("wy_item_recently_added"));
		} else if ("developer".equals(catalog)) {
			setTitle(Res.getStringId("wy_item_developer_apps"));
		} else if ("five".equals(catalog)) {
			setTitle(Res.getStringId("wy_item_wiyun_five"));
		}
	}

	@Override
	protected int getItemCount() {
		// The "five" catalog has no more row; every other catalog adds one after the apps.
		return "five".equals(catalog) ? apps.size() : apps.size() + 1;
	}

	@Override
	protected int getDataCount() {
		return apps.size();
	}

	protected boolean hasHeader() {
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (getItemType(position)) {
		case 12:
			App app = (App) getItem(position);
			final Intent intent = new Intent();
			intent.putExtra("app_id", app.getId());
			intent.putExtra("app_name", app.getName());
			WiGame.launcher.launch(AppDetail.class, intent);
			break;
		case 1:
			// The more row fetches the next page.
			loadMore();
			break;
		}
	}
}
