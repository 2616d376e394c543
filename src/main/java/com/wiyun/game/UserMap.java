/*
 * Shows one of four map views picked by the intent's "mode" extra: a single coordinate with its
 * reverse-geocoded address, one user, users near the player, or score holders near the player on a
 * leaderboard. onCreate reads the intent and builds the map with one OverlayLayer. onPostCreate
 * then starts either a geocoding thread or a server request whose id is kept in requestId. Replies
 * arrive through onComplete, which checks that id and fills the layer with portrait pins, while
 * onImageDownloaded fills in portraits that arrive later. Tapping a pin shows a single text bubble
 * above it, and onDestroy undoes the registrations and recycles the portraits.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import com.wiyun.game.model.payload.ScoreEntry;
import com.wiyun.game.model.payload.UserProfile;
import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An activity which shows a single coordinate, a user, nearby users or nearby score users on a map.
 */
public class UserMap extends MapActivity implements CompletionListener, ImageDownloadReceiver.Listener {
	/**
	 * The only overlay added to the map; every pin, portrait and bubble lives in its item list.
	 */
	private OverlayLayer overlayLayer;
	/**
	 * Id of the one request started in onPostCreate; onComplete ignores events carrying any other
	 * id.
	 */
	private long requestId;
	private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

	private MapView mapView;
	private View progressPanel;
	/**
	 * Starting zoom, two thirds of the map's maximum, e.g. a maximum of 21 gives 21 * 2 / 3 = 14.
	 */
	private int zoomLevel;

	/**
	 * 1 = coordinate, 2 = one user, 3 = nearby users, 4 = nearby scores; any other value finishes
	 * the activity.
	 */
	private int mode;
	private double latitude;
	private double longitude;
	private String userId;
	private String leaderboardId;
	private String timespan;
	private String appId;
	private Geocoder geocoder;
	/**
	 * Item for the current tap bubble, kept so the next tap can remove it first.
	 */
	private LocationItem selectedItem;
	private List<Overlay> overlays;

	/**
	 * MapActivity asks this; the method returns false because no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (WiGame.fullScreen) {
			getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(ResourceIds.getLayout("wy_activity_usermap"));
		// Must run before initMap is used by onPostCreate, because mode and its extras decide
		// which request is started.
		initFromIntent();
		initMap();
	}

	@Override
	protected void onDestroy() {
		// Teardown mirrors initFromIntent and initMap: the receiver and EventBus listener are
		// removed and the layer leaves the map before its bitmaps are recycled.
		unregisterReceiver(imageReceiver);
		overlays.remove(overlayLayer);
		clearPortraits();
		EventBus.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		MapController mc = mapView.getController();
		// Coordinates become microdegree integers for GeoPoint, e.g. latitude 39.9042 becomes
		// 39904200. Mode 0 matches no case and starts nothing.
		switch (mode) {
		case 1:
			progressPanel.setVisibility(View.VISIBLE);
			// The geocoder has to exist before the thread starts, because GeocodeThread reads this
			// field.
			geocoder = new Geocoder(this);
			new GeocodeThread(latitude, longitude).start();
			mc.animateTo(new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6)));
			break;
		case 2:
			progressPanel.setVisibility(View.VISIBLE);
			requestId = ApiClient.getUserInfo(userId);
			break;
		case 3:
			progressPanel.setVisibility(View.VISIBLE);
			// Asks for the first 25 users around the player's own position, and the map centers
			// there while the reply is pending.
			requestId = ApiClient.getNearbyUsers(WiGame.getLatitude(), WiGame.getLongitude(), 0, 25);
			mc.animateTo(new GeoPoint((int) (WiGame.getLatitude() * 1e6), (int) (WiGame.getLongitude() * 1e6)));
			break;
		case 4:
			progressPanel.setVisibility(View.VISIBLE);
			requestId = ApiClient.getNearbyScores(appId, leaderboardId, timespan, WiGame.getLatitude(), WiGame.getLongitude(), 0, 25);
			mc.animateTo(new GeoPoint((int) (WiGame.getLatitude() * 1e6), (int) (WiGame.getLongitude() * 1e6)));
			break;
		}
	}

	private void initFromIntent() {
		final Intent intent = getIntent();
		mode = intent.getIntExtra("mode", 0);
		// Only the extras the chosen mode needs are read; the others stay null or 0.0.
		switch (mode) {
		case 1:
			latitude = intent.getDoubleExtra("latitude", 0.0);
			longitude = intent.getDoubleExtra("longitude", 0.0);
			break;
		case 2:
			userId = intent.getStringExtra("user_id");
			break;
		case 3:
			break;
		case 4:
			leaderboardId = intent.getStringExtra("leaderboard_id");
			timespan = intent.getStringExtra("timespan");
			appId = intent.getStringExtra("app_id");
			break;
		default:
			finish();
			break;
		}

		// Registration happens even when finish() was called above, because onDestroy unregisters
		// the receiver and the listener on every path.
		IntentFilter filter = new IntentFilter(
				"com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);

		EventBus.getInstance().addListener(this);
	}

	/**
	 * Gives the bitmap to the first portrait pin whose stored id equals id; a null bitmap changes
	 * nothing.
	 */
	final void setPortrait(Bitmap bitmap, String id) {
		if (bitmap != null) {
			for (OverlayItem item : overlayLayer.getItems()) {
				if (item instanceof PortraitItem) {
					PortraitItem pi = (PortraitItem) item;
					if (id.equals(pi.getUserId())) {
						pi.setPortrait(bitmap);
						break;
					}
				}
			}
		}
	}

	/** A downloaded portrait (key = "p_" + user id + its address) goes to its user's pin. */
	public void onImageDownloaded(String key) {
		// A pin's stored id already carries the "p_" prefix, so removing it from the key leaves
		// the address, which must start with "http" or "/" before the bitmap is loaded.
		for (OverlayItem item : overlayLayer.getItems()) {
			if (item instanceof PortraitItem) {
				String id = ((PortraitItem) item).getUserId();
				String url = key.startsWith(id) ? key.substring(id.length()) : "";
				if (url.startsWith("http") || url.startsWith("/")) {
					setPortrait(NumberParser.loadBitmap(null, false, id, url), id);
					// postInvalidate is used because this callback need not run on the UI thread.
					mapView.postInvalidate();
				}
			}
		}
	}

	/**
	 * The pin title is the user name, and the stored id is "p_" plus the user id so that it
	 * matches image download keys. When no avatar is returned, the pin draws nothing until
	 * onImageDownloaded supplies one.
	 */
	private void addScoreItem(ScoreEntry scoreUser) {
		ScoreItem item = new ScoreItem(new GeoPoint((int) (scoreUser.getLatitude() * 1e6), (int) (scoreUser.getLongitude() * 1e6)), scoreUser.getUsername(), scoreUser);
		Bitmap bitmap = NumberParser.loadAvatar(null, false, NumberParser.concat("p_", scoreUser.getUserId()), scoreUser.getAvatarUrl(), scoreUser.isFemale());
		if (bitmap != null) {
			item.setPortrait(bitmap);
		}
		item.setUserId(NumberParser.concat("p_", scoreUser.getUserId()));
		overlayLayer.addItem(item);
	}

	/**
	 * Same as addScoreItem but for a profile; the title is the profile name.
	 */
	private void addUserItem(UserProfile profile) {
		UserItem item = new UserItem(new GeoPoint((int) (profile.getLatitude() * 1e6), (int) (profile.getLongitude() * 1e6)), profile.getName(), profile);
		Bitmap bitmap = NumberParser.loadAvatar(null, false, NumberParser.concat("p_", profile.getId()), profile.getAvatarUrl(), profile.isFemale());
		if (bitmap != null) {
			item.setPortrait(bitmap);
		}
		item.setUserId(NumberParser.concat("p_", profile.getId()));
		overlayLayer.addItem(item);
	}

	private void initMap() {
		mapView = (MapView) findViewById(ResourceIds.getId("wy_mapview"));
		progressPanel = findViewById(ResourceIds.getId("wy_ll_progress_panel"));
		mapView.setBuiltInZoomControls(true);
		MapController mc = mapView.getController();
		zoomLevel = mapView.getMaxZoomLevel() * 2 / 3;
		mc.setZoom(zoomLevel);

		// The layer is added once here and removed in onDestroy.
		overlays = mapView.getOverlays();
		overlayLayer = new OverlayLayer(
				getResources().getDrawable(
				        ResourceIds.getDrawable(
								"wy_screen_indicator_on")));
		overlays.add(overlayLayer);
	}

	/**
	 * Each portrait is recycled here, and setPortrait(null) then skips it because it is already
	 * recycled.
	 */
	private void clearPortraits() {
		for (OverlayItem item : overlayLayer.getItems()) {
			if (item instanceof PortraitItem) {
				PortraitItem pi = (PortraitItem) item;
				Bitmap portrait = pi.getPortrait();
				if (portrait != null && !portrait.isRecycled()) {
					portrait.recycle();
				}
				pi.setPortrait(null);
			}
		}
	}

	@Override
	public void onComplete(final GameEvent event) {
		// The three branches follow one pattern: on failure, event.result is a message that is
		// toasted before the activity finishes; on success, pins are added and the progress panel
		// is hidden on the UI thread.
		switch (event.type) {
		case 19:
			if (requestId == event.requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(UserMap.this, (String) event.result, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					UserProfile u = (UserProfile) event.result;
					addUserItem(u);

					MapController mc = mapView.getController();
					// A single user is shown at the maximum zoom, centered on that user's
					// position.
					mc.setZoom(mapView.getMaxZoomLevel());
					mc.animateTo(new GeoPoint((int) (u.getLatitude() * 1e6), (int) (u.getLongitude() * 1e6)));
					runOnUiThread(new Runnable() {
						public void run() {
							progressPanel.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
			break;
		case 26:
			if (requestId == event.requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(UserMap.this, (String) event.result, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					List<UserProfile> users = (List<UserProfile>) event.result;
					// Drawing is skipped while suspended, so a half-filled list is never drawn;
					// each addItem still repopulates.
					overlayLayer.suspendPopulate();
					for (UserProfile u : users) {
						addUserItem(u);
					}
					overlayLayer.resumePopulate();
					runOnUiThread(new Runnable() {
						public void run() {
							progressPanel.setVisibility(View.INVISIBLE);
							mapView.invalidate();
						}
					});
				}
			}
			break;
		case 10:
			if (requestId == event.requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(UserMap.this, (String) event.result, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					List<ScoreEntry> scores = (List<ScoreEntry>) event.result;
					overlayLayer.suspendPopulate();
					// Only the first score listed for each user gets a pin, e.g. two entries for
					// the same user id give one pin.
					Map<String, String> userIds = new HashMap<String, String>();
					for (ScoreEntry score : scores) {
						if (!userIds.containsKey(score.getUserId())) {
							addScoreItem(score);
							userIds.put(score.getUserId(), score.getUserId());
						}
					}
					overlayLayer.resumePopulate();
					runOnUiThread(new Runnable() {
						public void run() {
							progressPanel.setVisibility(View.INVISIBLE);
							mapView.invalidate();
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Pin for a leaderboard entry; the entry is kept so a tap can show its rank.
	 */
	private final class ScoreItem extends PortraitItem {
		private ScoreEntry user;

		public ScoreItem(GeoPoint point, String title, ScoreEntry scoreUser) {
			super(point, title);
			user = scoreUser;
		}

		ScoreEntry getUser() {
			return user;
		}
	}

	private final class UserItem extends PortraitItem {
		private UserProfile user;

		public UserItem(GeoPoint point, String title, UserProfile profile) {
			super(point, title);
			user = profile;
		}
	}

	/**
	 * Map pin carrying a downloaded portrait and the "p_"-prefixed id that download keys are
	 * matched against.
	 */
	private class PortraitItem extends OverlayItem {
		private Bitmap portrait;
		private String userId;

		public PortraitItem(GeoPoint point, String title) {
			super(point, title, "");
		}

		/**
		 * The pin owns its bitmap: replacing it recycles the previous one unless it is already
		 * recycled.
		 */
		void setPortrait(Bitmap bitmap) {
			if (portrait != null && !portrait.isRecycled()) {
				portrait.recycle();
			}

			portrait = bitmap;
		}

		void setUserId(String id) {
			userId = id;
		}

		Bitmap getPortrait() {
			return portrait;
		}

		String getUserId() {
			return userId;
		}
	}

	/**
	 * Text bubble for an address or a tapped pin; offset moves it vertically in pixels, negative
	 * meaning up.
	 */
	private final class LocationItem extends OverlayItem {
		private int offset;

		public LocationItem(GeoPoint point, String title, int offset) {
			super(point, title, "");
			this.offset = offset;
		}

		int getOffset() {
			return offset;
		}
	}

	private final class GeocodeThread extends Thread {
		private double latitude;
		private double longitude;

		GeocodeThread(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public void run() {
			boolean success = false;
			LocationItem item = null;
			try {
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address addr = addresses.get(0);
					StringBuffer buf = new StringBuffer();
					String s;
					// Joins every address line with no separator until getAddressLine returns
					// null.
					for (int i = 0;; i++) {
						s = addr.getAddressLine(i);
						if (s != null) {
							buf.append(s);
						} else {
							break;
						}
					}

					item = new LocationItem(new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6)), buf.toString(), 0);
					success = true;
				}
			} catch (Exception e) {
				// do nothing
			}

			// An exception or an empty result leads here, and the title becomes the coordinates as
			// two six-decimal numbers joined by a comma.
			if (!success) {
				item = new LocationItem(new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6)), String.format("%f,%f", (float) latitude, (float) longitude), 0);
			}

			// the map's items are changed on the UI thread only, where it draws them
			final LocationItem found = item;
			runOnUiThread(new Runnable() {
				public void run() {
					overlayLayer.addItem(found);
					progressPanel.setVisibility(View.INVISIBLE);
					mapView.invalidate();
				}
			});
		}
	}

	/**
	 * Holds the pins in its own list and serves them to ItemizedOverlay through size and
	 * createItem, so each list change must be followed by populate().
	 */
	private final class OverlayLayer extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		private boolean suspended;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public OverlayLayer(Drawable defaultMarker) {
			// boundCenterBottom puts the default marker's bottom center on each item's point.
			super(boundCenterBottom(defaultMarker));
			paint.setColor(0xffff0000);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// 14sp converted to pixels, e.g. 21 pixels when the scaled density is 1.5.
			float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm);
			paint.setTextSize(size);
			// Populating the empty list once prepares the overlay before any item exists.
			populate();
		}

		ArrayList<OverlayItem> getItems() {
			return items;
		}

		void addItem(OverlayItem overlay) {
			items.add(overlay);
			populate();
		}

		void suspendPopulate() {
			suspended = true;
		}

		void resumePopulate() {
			suspended = false;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public void draw(android.graphics.Canvas canvas, MapView mapView,
		        boolean shadow) {
			// Custom drawing replaces the default markers; nothing is drawn while suspended.
			if (!suspended) {
				Projection proj = mapView.getProjection();
				Point p = new Point();
				Paint.FontMetrics fm = paint.getFontMetrics();
				for (OverlayItem item : items) {
					proj.toPixels(item.getPoint(), p);
					if (item instanceof UserItem) {
						UserItem userItem = (UserItem) item;
						Bitmap bitmap = userItem.getPortrait();
						if (bitmap != null) {
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							// Bottom-centers the portrait on the point, e.g. a 48x48 bitmap at
							// (100, 200) has its top left corner at (76, 152).
							canvas.drawBitmap(bitmap, p.x - w / 2, p.y - h, paint);
						}
					} else if (item instanceof LocationItem) {
						LocationItem locationItem = (LocationItem) item;
						// The text colour is set to white here, and it stays white for later
						// draws.
						paint.setColor(0xffffffff);
						Drawable drawable = getResources().getDrawable(
								ResourceIds.getDrawable(
								        "wy_location_marker"));
						String title = item.getTitle();
						float w = paint.measureText(title);
						// The bubble is 15 pixels wider than the text on each side, its height is
						// the drawable's own, and its bottom sits at the point plus offset.
						drawable.setBounds((int) (p.x - w / 2 - 15), p.y
						        - drawable.getIntrinsicHeight() + locationItem.getOffset(),
						        (int) (p.x + w / 2 + 15),
						        p.y + locationItem.getOffset());
						drawable.draw(canvas);

						float x = p.x - w / 2;
						// ascent is negative, so the baseline falls |ascent| + 10 pixels below the
						// bubble's top, which puts the text inside the bubble.
						float y = p.y - drawable.getIntrinsicHeight() - fm.ascent + 10;
						canvas.drawText(title, x, y + locationItem.getOffset(), paint);
					} else if (item instanceof ScoreItem) {
						ScoreItem scoreItem = (ScoreItem) item;
						Bitmap bitmap = scoreItem.getPortrait();
						if (bitmap != null) {
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							canvas.drawBitmap(bitmap, p.x - w / 2, p.y - h, paint);
						}
					}
				}
			}
		}

		@Override
		protected boolean onTap(int i) {
			final OverlayItem item = getItem(i);
			if (item instanceof UserItem) {
				UserItem userItem = (UserItem) item;
				Bitmap portrait = userItem.getPortrait();
				int offset;
				// With a portrait, the bubble is lifted by its height to sit on top of it, e.g. a
				// 48-pixel portrait gives offset -48.
				if (portrait == null) {
					offset = 0;
				} else {
					offset = -portrait.getHeight();
				}

				if (selectedItem != null) {
					// Only one bubble exists at a time; the old one leaves the list, and addItem
					// repopulates.
					this.items.remove(selectedItem);
				}

				selectedItem = new LocationItem(userItem.getPoint(),
						userItem.getTitle(), offset);
				addItem(selectedItem);
			} else if (item instanceof ScoreItem) {
				ScoreItem scoreItem = (ScoreItem) item;
				Bitmap portrait = scoreItem.getPortrait();
				int offset;
				if (portrait == null) {
					offset = 0;
				} else {
					offset = -portrait.getHeight();
				}

				if (selectedItem != null) {
					this.items.remove(selectedItem);
				}

				// The bubble title comes from a resource format string filled with the user name
				// and the entry's rank.
				selectedItem = new LocationItem(scoreItem.getPoint(),
						String.format(ResourceIds.getString("wy_name_x_rank_y"),
								scoreItem.getTitle(),
								scoreItem.getUser().getRank()), offset);
				addItem(selectedItem);
			}

			// The base class records the tap and focus.
			return super.onTap(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}
}
