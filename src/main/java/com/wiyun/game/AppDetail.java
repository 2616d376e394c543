/*
 * Shows one app's details page. onPostCreate starts two API requests, for the app record and for
 * the list of market apps, and stores their ids in pendingRequests. onComplete removes each
 * answered id and filters the market list down to enabled, installed, non-excluded entries.
 * Whichever answer comes last triggers bindData on the UI thread, which fills the header, price,
 * summary, screenshots and the market link rows built by populateMarketLinks. Each row carries a
 * StoreLink that onClick opens. Image-download broadcasts redraw the icon, the rows and the
 * gallery from bitmapCache. onDestroy unregisters everything and recycles the cached bitmaps.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.response.GameEvent;
import com.wiyun.game.api.ApiEventListener;
import com.wiyun.game.api.EventBus;
import com.wiyun.game.model.payload.App;
import com.wiyun.game.model.app.MarketApp;
import com.wiyun.game.model.payload.StoreLink;
import com.wiyun.game.model.payload.ImageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for view clicks, API events, image-download callbacks and gallery item clicks.
 */
public class AppDetail extends Activity implements View.OnClickListener, ApiEventListener, ImageDownloadReceiver.Listener,
		OnItemClickListener {
	private FrameLayout contentView;
	private ImageView headerImage;
	private TextView titleText;
	private TextView sellerText;
	private TextView priceText;
	private TextView summaryText;
	private TextView whatsNewText;
	private View screenshotPanel;
	private View whatsNewPanel;
	private LinearLayout marketLinksLayout;
	Gallery screenshotGallery;
	private String appId;
	private App app;
	private List<MarketApp> relatedApps;
	/**
	 * Created in initData and passed to every BitmapLoader.loadBitmap call; its bitmaps are
	 * recycled and the map cleared in onDestroy.
	 */
	Map<String, Bitmap> bitmapCache;
	/**
	 * Ids returned by the two ApiRequests calls; binding waits until this list is empty again.
	 */
	private List<Long> pendingRequests;
	/**
	 * Gets this activity as its listener; registered in initData and unregistered in onDestroy.
	 */
	private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

	/**
	 * Tries the package names in order and returns the icon of the first one the PackageManager
	 * knows, or null if none resolves.
	 */
	private Drawable getInstalledIcon(MarketApp ma) {
		PackageManager pm = getPackageManager();
		Drawable appIcon = null;

		for (String pn : ma.getPackageNames()) {
			try {
				appIcon = pm.getApplicationIcon(pn);
				break;
			} catch (NameNotFoundException e) {
				// ignore
			}
		}

		return appIcon;
	}

	/**
	 * The subtitle and note lines are hidden when empty. The icon may still be null until its
	 * image arrives, at which point onImageDownloaded rebuilds the rows.
	 */
	private View createMarketLinkView(StoreLink link) {
		View v = LayoutInflater.from(this).inflate(
				Res.getLayoutId("wy_list_item_market_link"), null);
		TextView mainText = (TextView) v.findViewById(Res.id.wy_text);
		TextView secondaryText = (TextView) v.findViewById(Res.id.wy_text2);
		TextView tertiaryText = (TextView) v.findViewById(Res.id.wy_text3);
		ImageView avatar = (ImageView) v.findViewById(Res.id.wy_image);

		mainText.setText(String.format(Res.getString("wy_label_from_x_market"),
				link.getMarketName()));
		if (TextUtils.isEmpty(link.getSubtitle())) {
			secondaryText.setVisibility(View.GONE);
		} else {
			secondaryText.setVisibility(View.VISIBLE);
			secondaryText.setText(link.getSubtitle());
		}

		if (TextUtils.isEmpty(link.getNote())) {
			tertiaryText.setVisibility(View.GONE);
		} else {
			tertiaryText.setVisibility(View.VISIBLE);
			tertiaryText.setText(link.getNote());
		}

		avatar.setImageBitmap(BitmapLoader.loadBitmap(bitmapCache, false,
				"mrk_", link.getIconUrl()));

		return v;
	}

	private View createHelpView(String text) {
		View v = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_help"),
				null);
		TextView tv = (TextView) v.findViewById(Res.id.wy_text);

		tv.setText(text);

		return v;
	}

	/**
	 * Reuses the market link layout with only the main line shown, using the device's own label
	 * and icon for the market app.
	 */
	private View createRelatedAppView(String marketName, Drawable appIcon) {
		View v = LayoutInflater.from(this).inflate(
				Res.getLayoutId("wy_list_item_market_link"), null);
		TextView mainText = (TextView) v.findViewById(Res.id.wy_text);
		TextView secondaryText = (TextView) v.findViewById(Res.id.wy_text2);
		TextView tertiaryText = (TextView) v.findViewById(Res.id.wy_text3);
		ImageView avatar = (ImageView) v.findViewById(Res.id.wy_image);

		mainText.setText(String.format(Res.getString("wy_label_from_x_market"),
				marketName));
		secondaryText.setVisibility(View.GONE);
		tertiaryText.setVisibility(View.GONE);

		// Converts 48dp to pixels for the current screen, so a display density of 1.5 gives a
		// 72-pixel square icon.
		final int size = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
						.getDisplayMetrics());
		avatar.setImageDrawable(BitmapLoader.scaleDrawable(appIcon, size, size));

		return v;
	}

	/**
	 * Must run before onPostCreate, which adds to pendingRequests.
	 */
	private void initData() {
		Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");
		setTitle(intent.getStringExtra("app_name"));

		bitmapCache = new HashMap<String, Bitmap>();
		pendingRequests = new ArrayList<Long>();

		IntentFilter filter = new IntentFilter(
				"com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);

		EventBus.getInstance().addListener(this);
	}

	/**
	 * Uses the same first-match order as getInstalledIcon; returns null when no package name
	 * resolves.
	 */
	private CharSequence getAppLabel(MarketApp ma) {
		PackageManager pm = getPackageManager();
		CharSequence appLabel = null;

		for (String pkg : ma.getPackageNames()) {
			try {
				ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
				if (ai != null) {
					appLabel = pm.getApplicationLabel(ai);
					break;
				}
			} catch (NameNotFoundException e) {
				// Ignore
			}
		}

		return appLabel;
	}

	/**
	 * The adapter is attached before any data arrives; its count stays 0 while app is null.
	 */
	private void findViews() {
		contentView = (FrameLayout) findViewById(android.R.id.content);
		headerImage = (ImageView) findViewById(Res.id.wy_image);
		titleText = (TextView) findViewById(Res.id.wy_text);
		sellerText = (TextView) findViewById(Res.id.wy_text2);
		priceText = (TextView) findViewById(Res.id.wy_text3);
		summaryText = (TextView) findViewById(Res.id.wy_text4);
		whatsNewText = (TextView) findViewById(Res.id.wy_text5);
		screenshotPanel = findViewById(Res.id.wy_panel2);
		whatsNewPanel = findViewById(Res.id.wy_panel3);
		marketLinksLayout = (LinearLayout) findViewById(Res.id.wy_panel4);
		screenshotGallery = (Gallery) findViewById(Res.id.wy_gallery);

		screenshotGallery.setAdapter(new ScreenshotAdapter());
		screenshotGallery.setOnItemClickListener(this);
	}

	/**
	 * Skips null or already recycled entries, then clears the map so no recycled bitmap can be
	 * handed out again.
	 */
	private void recycleBitmaps() {
		Collection<Bitmap> bitmaps = bitmapCache.values();
		for (Bitmap bitmap : bitmaps) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}

		bitmapCache.clear();
	}

	/**
	 * True when any of the market's package names equals one of the two fixed store package names.
	 */
	private boolean isLenovoStoreApp(MarketApp marketApp) {
		boolean isLenovoStoreApp = false;

		for (String packageName : marketApp.getPackageNames()) {
			if ("com.lenovo.leos.appstore".equals(packageName)
					|| "com.lenovo.appstore".equals(packageName)) {
				isLenovoStoreApp = true;
				break;
			}
		}

		return isLenovoStoreApp;
	}

	/**
	 * The key is ignored; everything image-backed is redrawn, but only after both responses have
	 * been stored.
	 */
	public void onImageDownloaded(String key) {
		if (app != null && relatedApps != null) {
			refreshIcon();
			populateMarketLinks();
			((ScreenshotAdapter) screenshotGallery.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Requires app to be non-null; the header icon is looked up under the "app_" prefix.
	 */
	final void refreshIcon() {
		headerImage.setImageBitmap(BitmapLoader.loadBitmap(bitmapCache, false,
				"app_", app.getIconUrl()));
	}

	/**
	 * Does nothing while app is null.
	 */
	private void bindData() {
		if (app != null) {
			titleText.setText(app.getName());
			sellerText.setText(String.format(Res.getString("wy_label_seller_x"),
					app.getSeller()));

			// A zero or negative price shows the free label, and rmb or usd prices get two
			// decimals (1.5 in usd becomes "$1.50"). Any other currency hides the price line.
			if (app.getPrice() <= 0.0f) {
				priceText.setVisibility(View.VISIBLE);
				priceText.setText(Res.getText("wy_app_detail_label_free"));
			} else if ("rmb".equals(app.getCurrency())) {
				priceText.setVisibility(View.VISIBLE);
				priceText.setText(String.format("¥%.02f", app.getPrice()));
			} else if ("usd".equals(app.getCurrency())) {
				priceText.setVisibility(View.VISIBLE);
				priceText.setText(String.format("$%.02f", app.getPrice()));
			} else {
				priceText.setVisibility(View.GONE);
			}

			if (TextUtils.isEmpty(app.getSummary())) {
				summaryText.setVisibility(View.GONE);
			} else {
				summaryText.setVisibility(View.VISIBLE);
				summaryText.setText(app.getSummary());
			}

			refreshIcon();

			populateMarketLinks();

			if (app.getScreenshots().isEmpty()) {
				screenshotPanel.setVisibility(View.GONE);
			} else {
				screenshotPanel.setVisibility(View.VISIBLE);
				((ScreenshotAdapter) screenshotGallery.getAdapter())
						.notifyDataSetChanged();
			}

			if (TextUtils.isEmpty(app.getWhatsNew())) {
				whatsNewPanel.setVisibility(View.GONE);
			} else {
				whatsNewPanel.setVisibility(View.VISIBLE);
				whatsNewText.setText(app.getWhatsNew());
			}
		}
	}

	/**
	 * Clears and rebuilds all rows. An installed app, or an app without an Android version, gets a
	 * single help row instead of links.
	 */
	final void populateMarketLinks() {
		marketLinksLayout.removeAllViews();

		PackageManager pm = getPackageManager();
		boolean alreadyInstalled = false;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which leaves alreadyInstalled false.
			if (!TextUtils.isEmpty(app.getPackageName())
					&& pm.getPackageInfo(app.getPackageName(), 0) != null) {
				alreadyInstalled = true;
			}
		} catch (NameNotFoundException e) {
			// Ignore
		}

		if (alreadyInstalled) {
			View v = createHelpView(String.format(
					Res.getString("wy_label_app_already_installed"), app.getName()));
			marketLinksLayout.addView(v, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			if (app.hasAndroidVersion()) {
				// Once any related market matches isLenovoStoreApp, the flag stays true for the
				// rest of the loop.
				boolean isLenovoStoreApp = false;

				boolean needSeparator = false;
				int linkCount = 0;

				// The market URL pattern needs the app's package name, so related-market rows are
				// skipped without one.
				if (!TextUtils.isEmpty(app.getPackageName())) {
					for (MarketApp relatedApp : relatedApps) {
						if (!isLenovoStoreApp) {
							isLenovoStoreApp = isLenovoStoreApp(relatedApp);
						}

						// needSeparator spans both loops, so every row after the first, of either
						// kind, gets a separator above it.
						if (needSeparator) {
							View separator = createSeparator();
							marketLinksLayout
									.addView(separator, new LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT));
						}

						Drawable icon = getInstalledIcon(relatedApp);
						CharSequence appLabel = getAppLabel(relatedApp);
						// getAppLabel returns null when none of the package names resolves; the
						// filtering in onComplete keeps only markets whose package was found
						// installed.
						View v = createRelatedAppView(appLabel.toString(), icon);
						v.setOnClickListener(this);

						StoreLink link = new StoreLink();
						// The target package makes onClick send the intent only to that market
						// app.
						link.setPackageName(relatedApp.getTargetPackage());
						// For example, the pattern "x?id=%pn%" with package "a.b" becomes
						// "x?id=a.b".
						link.setUrl(relatedApp.getUrlPattern().replace("%pn%", app.getPackageName()));
						v.setTag(link);
						marketLinksLayout.addView(v, new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
						needSeparator = true;
						linkCount++;
					}
				}

				// Web market links are only offered when no Lenovo store is installed
				if (!isLenovoStoreApp) {
					for (StoreLink link : app.getMarketLinks()) {
						if ("android".equals(link.getPlatform())
								&& link.getUrl().startsWith("http://")) {
							if (needSeparator) {
								View separator = createSeparator();
								marketLinksLayout
										.addView(separator, new LayoutParams(
												LayoutParams.MATCH_PARENT,
												LayoutParams.WRAP_CONTENT));
							}

							View v = createMarketLinkView(link);
							v.setOnClickListener(this);
							v.setTag(link);
							marketLinksLayout.addView(v, new LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT));
							needSeparator = true;
							linkCount++;
						}
					}
				}

				// linkCount counts rows of both kinds, so the help row appears only when neither
				// loop added anything.
				if (linkCount == 0) {
					View v = createHelpView(Res
							.getString("wy_label_no_proper_market_links"));
					marketLinksLayout.addView(v, new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
				}
			} else {
				View v = createHelpView(String.format(
						Res.getString("wy_label_no_android_version"), app.getName()));
				marketLinksLayout
						.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/**
	 * Its height comes from the WRAP_CONTENT layout params and the background drawable.
	 */
	private View createSeparator() {
		View v = new View(this);
		v.setBackgroundResource(Res.drawable.wy_separator_style2);
		return v;
	}

	/**
	 * Events of any other type are ignored. All view work is posted with runOnUiThread.
	 */
	@Override
	public void onComplete(final GameEvent event) {
		switch (event.type) {
		// Event 37 delivers the app's details; the page binds only after both startup requests
		// have answered, so the second of the two responses triggers bindData.
		case 37:
			// Long.valueOf selects remove(Object); passing the raw long would not match the list's
			// Long entries.
			pendingRequests.remove(Long.valueOf(event.requestId));

			// On failure the result is shown as a message and the activity closes, so binding
			// never happens.
			if (event.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(AppDetail.this, (String) event.result,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			} else {
				app = (App) event.result;
				runOnUiThread(new Runnable() {
					public void run() {
						// The check runs inside the posted task, so only the response handled last
						// calls bindData.
						if (pendingRequests.isEmpty()) {
							bindData();
							BitmapLoader.hideLoading(contentView);
						}
					}
				});
			}
			break;
		// Event 123 delivers the list of market apps; it is filtered here, off the UI thread,
		// before the list is published for binding.
		case 123:
			pendingRequests.remove(Long.valueOf(event.requestId));

			if (event.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(AppDetail.this, (String) event.result,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			} else {
				relatedApps = (List<MarketApp>) event.result;

				int i;
				// Walking backwards keeps the indices not yet visited valid after a removal.
				for (i = relatedApps.size() - 1; i >= 0; --i) {
					MarketApp ma = relatedApps.get(i);
					if (!ma.isEnabled()) {
						relatedApps.remove(i);
					}
				}

				// Mark markets whose package is installed on this device
				PackageManager pm = getPackageManager();
				for (MarketApp ma : relatedApps) {
					for (String pn : ma.getPackageNames()) {
						try {
							// getPackageGids throws NameNotFoundException for a missing package.
							// On a match, the names are narrowed to that one package, which
							// getInstalledIcon and getAppLabel later use.
							int[] gids = pm.getPackageGids(pn);
							if (gids != null) {
								ma.setInstalled(true);
								ma.setPackageNames(new String[] { pn });
								break;
							}
						} catch (NameNotFoundException e) {
							// Ignore
						}
					}
				}

				for (i = relatedApps.size() - 1; i >= 0; --i) {
					MarketApp ma = relatedApps.get(i);
					if (!ma.isInstalled()) {
						relatedApps.remove(i);
					}
				}

				// Drop markets that another market lists as excluded
				List<String> excludedIds = new ArrayList<String>();
				// Only markets that survived the earlier passes contribute ids, and empty ids are
				// skipped.
				for (MarketApp ma : relatedApps) {
					for (String excludedId : ma.getExcludedIds()) {
						if (!TextUtils.isEmpty(excludedId)) {
							excludedIds.add(excludedId);
						}
					}
				}
				// Only the first market with a matching id is removed per excluded id; a duplicate
				// id in the list would need a second entry in excludedIds.
				for (String excludedId : excludedIds) {
					// Because the scan starts from the end and breaks on the first hit, the
					// matching entry nearest the end of the list is the one removed.
					for (i = relatedApps.size() - 1; i >= 0; --i) {
						MarketApp ma = relatedApps.get(i);
						if (excludedId.equals(ma.getId())) {
							relatedApps.remove(i);
							break;
						}
					}
				}

				runOnUiThread(new Runnable() {
					public void run() {
						if (pendingRequests.isEmpty()) {
							bindData();
							BitmapLoader.hideLoading(contentView);
						}
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every clickable row carries its StoreLink as the tag, set in populateMarketLinks.
	 */
	public void onClick(View v) {
		// Only a RuntimeException from startActivity, such as no activity handling the URI, is
		// caught and turned into a toast.
		StoreLink link = (StoreLink) v.getTag();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link.getUrl()));
		if (!TextUtils.isEmpty(link.getPackageName())) {
			intent.setPackage(link.getPackageName());
		}
		try {
			startActivity(intent);
		} catch (RuntimeException e) {
			Toast.makeText(
					this,
					String.format(Res.getString("wy_toast_x_market_is_not_available"),
							link.getMarketName()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * requestWindowFeature must come before setContentView, and findViews needs the content view
	 * set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutId("wy_activity_app_info"));

		initData();
		findViews();
	}

	/**
	 * The adapter, receiver and event listener are detached before recycleBitmaps, so no later
	 * redraw can use a recycled bitmap.
	 */
	@Override
	protected void onDestroy() {
		BitmapLoader.hideLoading(contentView);
		screenshotGallery.setAdapter(null);
		unregisterReceiver(imageReceiver);
		EventBus.getInstance().removeListener(this);
		recycleBitmaps();
		super.onDestroy();
	}

	/**
	 * app is non-null here, because the gallery has no items until app is set.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == screenshotGallery) {
			Intent intent = new Intent(this, FullImageGallery.class);
			intent.putExtra("screenshots",
					app.getScreenshots());
			intent.putExtra("start", position);
			startActivity(intent);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Requests start after onCreate so the content view exists for the loading overlay; their
		// ids are stored so onComplete can tell when both have answered.
		BitmapLoader.showLoading(contentView);
		pendingRequests.add(ApiRequests.getApp(appId));
		pendingRequests.add(ApiRequests.getMarketApps());
	}

	/**
	 * Caches the row's image and progress views in its tag so recycled rows skip the lookups.
	 */
	private final static class ViewHolder {
		ImageView image;
		ProgressBar progress;
	}

	/**
	 * Reads app's screenshot list directly; getItem returns null, so only the position is used.
	 */
	private final class ScreenshotAdapter extends BaseAdapter {

		public int getCount() {
			if (app == null) {
				return 0;
			}

			return app.getScreenshots().size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(AppDetail.this);
				convertView = inflater.inflate(
						Res.getLayoutId("wy_list_item_screenshot"), null);
				ViewHolder holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(Res.id.wy_image);
				holder.progress = (ProgressBar) convertView
						.findViewById(Res.id.wy_progress);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			// Screenshots are cached under the "sscr_" prefix. While a bitmap is null the image is
			// hidden and the spinner shown, until onImageDownloaded refreshes the gallery.
			final ImageInfo s = app.getScreenshots().get(position);
			Bitmap b = BitmapLoader.loadBitmap(bitmapCache, false,
					"sscr_", s.getUrl());
			holder.image.setImageBitmap(b);
			holder.image.setVisibility(b == null ? View.GONE : View.VISIBLE);
			holder.progress.setVisibility(b == null ? View.VISIBLE : View.GONE);

			return convertView;
		}
	}
}
