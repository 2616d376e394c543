/*
 * Shows one user's profile and lets the viewer message them, add or remove them as a friend,
 * change their own portrait, or open their friends, games or location. initData builds the profile
 * from intent extras and registers the image receiver and both event-bus listeners. initViews then
 * binds the header and list adapter, and onPostCreate requests full user info behind a loading
 * indicator. Replies arrive through onResult and onComplete. They are filtered by user id and
 * pendingRequestId, update the shared profile, and post view changes to the UI thread. onDestroy
 * removes every registration made in initData.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiCallback;
import com.wiyun.game.event.ApiEventListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.model.entity.CurrentUser;
import com.wiyun.game.model.payload.UserProfile;
import com.wiyun.game.response.GameEvent;

/**
 * Shows a user's profile with entries for friends, games and location.
 */
public class UserDashboard extends ListActivity implements View.OnClickListener, ApiCallback, ApiEventListener,
		ImageDownloadReceiver.Listener {
	/**
	 * Together with messageInput this forms the invitation editor. The friend button shows it when
	 * the user is not yet a friend, and the send and cancel buttons hide it again.
	 */
	private LinearLayout inputPanel;
	private EditText messageInput;
	/**
	 * Holds only the id, name and avatar URL from the intent at first. It is overwritten field by
	 * field from the type 19 reply, and the adapter and click handlers read it, so initData must
	 * fill it before initViews runs.
	 */
	UserProfile profile;
	ImageView portrait;
	private Button friendButton;
	private TextView nameText;
	private TextView statText;
	private TextView onlineLabel;
	private TextView statusText;

	/**
	 * True when the profile id equals the signed-in user's id. It hides the button bar, makes the
	 * portrait clickable, drops the location row and picks first-person strings.
	 */
	private boolean isSelf;
	private FrameLayout centerArea;
	/**
	 * Id of the latest request this screen started: user info, friend removal or invitation.
	 * Replies carrying another id may still update data, but they never hide the loading indicator
	 * or show a toast.
	 */
	private long pendingRequestId;
	private View buttonBar;
	/**
	 * Forwards image-downloaded broadcasts to onImageDownloaded. It is registered in initData and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

	private Bitmap portraitBitmap;

	/**
	 * Stored as the row's tag so that recycled rows reuse their three views without looking them
	 * up again.
	 */
	private static final class ViewHolder {
		TextView title;
		TextView subtitle;
		ImageView icon;
	}

	private final class DashboardAdapter extends BaseAdapter {

		/**
		 * Example: another user at latitude 0, longitude 12.5 gives 3 rows, while 0,0 or viewing
		 * oneself gives 2. So position 2 in getView and onListItemClick exists only for another
		 * user with coordinates.
		 */
		public int getCount() {
			int count = 2; // friends, games
			if (!isSelf) {
				if (profile.getLatitude() != 0 || profile.getLongitude() != 0) { // location row
					++count;
				}
			}
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			// Inflate only when no recycled row is passed in; otherwise reuse the holder kept in
			// its tag.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(UserDashboard.this);
				convertView = inflater.inflate(Res.getLayoutId("wy_list_item_user_dashboard"), null);

				vh = new ViewHolder();
				vh.title = (TextView) convertView.findViewById(Res.id.wy_text);
				vh.subtitle = (TextView) convertView.findViewById(Res.id.wy_text2);
				vh.icon = (ImageView) convertView.findViewById(Res.id.wy_image);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			switch (position) {
			case 0:
				vh.title.setText(Res.getStringId("wy_item_friends"));
				// While the center area shows loading, from onPostCreate until the user-info
				// reply, the counts are not known yet. The row says loading until refreshList
				// redraws it.
				if (Utils.isLoading(centerArea)) {
					vh.subtitle.setText(Res.getStringId("wy_label_loading"));
				} else {
					// A zero count uses a fixed text. A positive count uses a plural resource
					// where the count both picks the plural form and fills the format, with the
					// name placed first for another user.
					if (profile.getFriendCount() > 0) {
						if (isSelf) {
							vh.subtitle.setText(Res.getQuantityString("wy_label_you_have_x_friends", profile.getFriendCount(),
									profile.getFriendCount()));
						} else {
							vh.subtitle.setText(Res.getQuantityString("wy_label_x_has_y_friends", profile.getFriendCount(), profile
									.getName(), profile.getFriendCount()));
						}
					} else {
						if (isSelf) {
							vh.subtitle.setText(Res.getStringId("wy_label_i_have_no_friends"));
						} else {
							vh.subtitle.setText(String.format(Res.getString("wy_label_x_has_no_friends"), profile
										.getName()));
						}
					}
				}
				vh.icon.setImageResource(Res.drawable.wy_icon_friends);
				break;
			case 1:
				vh.title.setText(Res.getStringId("wy_item_games"));
				if (Utils.isLoading(centerArea)) {
					vh.subtitle.setText(Res.getStringId("wy_label_loading"));
				} else {
					if (profile.getAppCount() > 0) {
						if (isSelf) {
							vh.subtitle.setText(Res.getQuantityString("wy_label_you_played_x_games", profile.getAppCount(), profile.getAppCount()));
						} else {
							vh.subtitle.setText(
									Res.getQuantityString("wy_label_x_played_y_games",
											profile.getAppCount(), profile.getName(), profile.getAppCount()));
						}
					} else {
						if (isSelf) {
							vh.subtitle.setText(Res.getStringId("wy_label_i_have_no_played_games"));
						} else {
							vh.subtitle.setText(String.format(Res.getString("wy_label_x_has_no_played_games"), profile
									.getName()));
						}
					}
				}
				vh.icon.setImageResource(Res.drawable.wy_icon_games);
				break;
			case 2:
				// Status 1 is treated as online, which picks the locate title and the "now"
				// wording. Any other status uses the last-known wording.
				boolean online = profile.getStatus() == 1;
				vh.title.setText(online
						? Res.getStringId("wy_item_locate")
						: Res.getStringId("wy_item_last_known_location"));
				
				// Distance from this device's position to the profile's coordinates is shown only
				// when location is enabled. Otherwise the subtitle is cleared so a recycled row
				// keeps no old text.
				if (WiGame.isLocationEnabled()) {
					double d = Utils.distance(WiGame.getLatitude(), WiGame.getLongitude(), profile.getLatitude(), profile.getLongitude());
					vh.subtitle.setText(String.format(
							getString(online
									? Res.getStringId("wy_user_dashboard_label_now_from_me_x_kilometers")
									: Res.getStringId("wy_user_dashboard_label_recently_from_me_x_kilometers")), d));
				} else {
					vh.subtitle.setText(null);
				}
				vh.icon.setImageResource(Res.drawable.wy_icon_locate);
				break;
			default:
				break;
			}

			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Opens the message list for this user; the "gender" extra is the negation of isFemale.
		if (id == Res.id.wy_button) {
			Intent i = new Intent();
			i.putExtra("user_id", profile.getId());
			i.putExtra("username", profile.getName());
			i.putExtra("avatar", profile.getAvatarUrl());
			i.putExtra("gender", !profile.isFemale());
			WiGame.launcher.launch(MessageList.class, i);
		} else if (id == Res.id.wy_button2) {
			// Acts on the current friend state. Removal sends the request at once behind the
			// loading indicator, while adding first opens the invitation panel so a message can be
			// typed.
			if (profile.isMyFriend()) {
				Utils.showLoading(centerArea);
				pendingRequestId = ApiRequests.removeFriend(profile.getId());
			} else {
				inputPanel.setVisibility(View.VISIBLE);
				inputPanel.startLayoutAnimation();
				messageInput.requestFocus();
			}
		} else if (id == Res.id.wy_button3) {

		} else if (id == Res.id.wy_button4) { // send request
			// Hides the panel and sends the trimmed message. The outcome returns as a type 30
			// completion matched against pendingRequestId.
			Utils.showLoading(centerArea);

			inputPanel.setVisibility(View.GONE);
			pendingRequestId = ApiRequests.sendFriendInvitation(profile.getId(), messageInput.getText().toString().trim());
		} else if (id == Res.id.wy_button5) { // cancel request
			inputPanel.setVisibility(View.GONE);
		} else if (id == Res.id.wy_image) {
			// Reached only for one's own profile, because initViews wires the portrait click only
			// when isSelf.
			WiGame.launcher.launch(ChangeMyPortrait.class, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutId("wy_activity_user_dashboard"));

		// Order matters: initViews reads isSelf and profile, which initData sets.
		initData();
		initViews();
	}

	@Override
	protected void onDestroy() {
		// The adapter is detached, then the receiver and both listener registrations from initData
		// are removed, so no further events reach this activity.
		setListAdapter(null);
		Utils.hideLoading(centerArea);
		unregisterReceiver(imageReceiver);
		EventBus.getInstance().removeListener((ApiEventListener) this);
		EventBus.getInstance().removeListener((ApiCallback) this);

		if (portraitBitmap != null && !portraitBitmap.isRecycled()) {
			portraitBitmap.recycle();
			portraitBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions match DashboardAdapter rows: 0 friends, 1 games, 2 location.
		switch(position) {
		case 0:
		    {
			Intent i = new Intent();
			i.putExtra("user_id", profile.getId());
			i.putExtra("username", profile.getName());
			WiGame.launcher.launch(FriendList.class, i);
		    }
			break;
		case 1:
			{
			    Intent i = new Intent();
			    i.putExtra("user_id", profile.getId());
			    i.putExtra("username", profile.getName());
			    i.putExtra("avatar_url", profile.getAvatarUrl());
			    i.putExtra("gender", !profile.isFemale());
			    WiGame.launcher.launch(UserAppList.class, i);
			}
			break;
		case 2: // locate
			{
				// Builds a maps query of latitude, comma, longitude, then the name in parentheses,
				// e.g. "q=39.9,116.4(name)". It is opened with a generic view intent.
				StringBuilder sb = new StringBuilder();
				sb.append("http://maps.google.com/maps?q=");
				sb.append(profile.getLatitude());
				sb.append(',');
				sb.append(profile.getLongitude());
				sb.append('(').append(profile.getName()).append(')');
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(sb.toString()));
				startActivity(i);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Loading is shown before the request so the friends and games rows read "loading" until
		// the type 19 reply hides it.
		Utils.showLoading(centerArea);
		pendingRequestId = ApiRequests.getUserInfo(profile.getId());
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Makes the list call getCount and getView again, which picks up the new counts and possibly
	 * the location row.
	 */
	private void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	private void initData() {
		profile = new UserProfile();
		Intent i = getIntent();
		profile.setId(i.getStringExtra("user_id"));
		profile.setName(i.getStringExtra("username"));
		profile.setAvatarUrl(i.getStringExtra("avatar_url"));
		// The launching intent must carry "user_id", since equals is called on it here.
		isSelf = profile.getId().equals(WiGame.getMyId());

		IntentFilter imageFilter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, imageFilter);

		EventBus.getInstance().addListener((ApiEventListener) this);
		EventBus.getInstance().addListener((ApiCallback) this);
	}

	private void initViews() {
		centerArea = (FrameLayout) findViewById(Res.id.wy_center_area);
		portrait = (ImageView) findViewById(Res.id.wy_image);
		onlineLabel = (TextView) findViewById(Res.id.wy_text);
		nameText = (TextView) findViewById(Res.id.wy_text2);
		statusText = (TextView) findViewById(Res.id.wy_text3);
		statText = (TextView) findViewById(Res.id.wy_text4);
		inputPanel = (LinearLayout) findViewById(Res.id.wy_panel);
		messageInput = (EditText) findViewById(Res.id.wy_edit);
		buttonBar = findViewById(Res.id.wy_button_bar);

		buttonBar.setVisibility(isSelf ? View.GONE : View.VISIBLE);
		if (isSelf) {
			portrait.setClickable(true);
			portrait.setOnClickListener(this);
		}

		findViewById(Res.id.wy_button).setOnClickListener(this);
		friendButton = (Button) findViewById(Res.id.wy_button2);
		friendButton.setOnClickListener(this);
		findViewById(Res.id.wy_button3).setOnClickListener(this);
		findViewById(Res.id.wy_button4).setOnClickListener(this);
		findViewById(Res.id.wy_button5).setOnClickListener(this);

		DashboardAdapter adapter = new DashboardAdapter();
		setListAdapter(adapter);
		nameText.setText(profile.getName());

		// First portrait comes from the intent's avatar URL. It is redrawn on an image-download
		// broadcast or when the reply brings a different URL.
		portrait.setImageBitmap(Utils.getAvatar(null, false, "p_", profile.getAvatarUrl(), profile.isFemale()));
	}

	/** A downloaded image: the portrait is drawn again from the profile's avatar. */
	public void onImageDownloaded(String key) {
		// The key is not checked, so any download broadcast redraws the portrait.
		portrait.setImageBitmap(Utils.getAvatar(null, true, "p_", profile.getAvatarUrl(), profile.isFemale()));
	}

	@Override
	public void onComplete(final GameEvent event) {
        // Only type 30 is handled, and only for the request in pendingRequestId. Failure toasts
        // the result string, success toasts the sent message, and both hide loading.
        switch (event.type) {
        case 30:
        	if (event.requestId == pendingRequestId) {
	        	if (event.failed) {
	        		runOnUiThread(new Runnable() {
						public void run() {
							Utils.hideLoading(centerArea);
							Toast.makeText(UserDashboard.this, (String) event.result, Toast.LENGTH_SHORT).show();
						}
	        		});
	        		
	        	} else {
	        		runOnUiThread(new Runnable() {
						public void run() {
							Utils.hideLoading(centerArea);
							Toast.makeText(UserDashboard.this, Res.getStringId("wy_toast_friend_invitation_is_sent"), Toast.LENGTH_SHORT).show();
						}
	        		});
	        	}
        	}
        	break;
        default:
        	break;
        }
    }

	@Override
	public void onResult(final GameEvent event) {
        switch (event.type) {
        case 19:
        	{
        	// Replies about other users are ignored by comparing the "user_id" parameter with the
        	// profile id.
        	String userId = event.getParam("user_id");
        	if (TextUtils.equals(profile.getId(), userId)) {
        		if (event.failed) {
            		// A failed request that this screen started shows the error and closes the
            		// screen.
            		if (event.requestId == pendingRequestId) {
	        			runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(UserDashboard.this, (String) event.result, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
            		}
        		} else {
        			// Profile fields are written on the calling thread before the view update is
        			// posted to the UI thread with runOnUiThread.
        			final CurrentUser data = (CurrentUser) event.result;
        			profile.setName(data.getName()); // username
        			profile.setAppCount(data.getAppCount()); // gameNum
        			profile.setFriendCount(data.getFriendCount()); // friendNum
		        	profile.setLastAppName(data.getLastAppName()); // gameName
		        	profile.setHonor(data.getHonor());
		        	profile.setMyFriend(data.isMyFriend()); // isFriend
		        	profile.setLatitude(data.getLatitude()); // latitude
		        	profile.setLongitude(data.getLongitude()); //+ longitude
		        	profile.setStatus(data.getStatus()); // isOnline

		        	// Null URLs become "" so the comparison cannot throw and null against empty
		        	// counts as unchanged. Old null and new "" keeps the portrait; old "" and new
		        	// "a.png" stores the URL and redraws.
		        	String oldAvatar = profile.getAvatarUrl();
		        	if (oldAvatar == null) {
		        		oldAvatar = "";
		        	}
		        	String newAvatar = data.getAvatarUrl();
		        	if (newAvatar == null) {
		        		newAvatar = "";
		        	}
		        	final boolean avatarChanged = !oldAvatar.equals(newAvatar);
		        	if (avatarChanged) {
		        		profile.setAvatarUrl(data.getAvatarUrl()); //+ avatarUrl
		        	}
		        	
		        	runOnUiThread(new Runnable() {
						public void run() {
				        	statText.setText(String.valueOf(profile.getHonor()));
				        	nameText.setText(profile.getName());
				        	// An empty last app name hides the status line. Otherwise the viewer
				        	// sees "playing" for themself and "last played" for others.
				        	if (TextUtils.isEmpty(profile.getLastAppName())) {
				        		statusText.setVisibility(View.GONE);
				        	} else {
				        		statusText.setVisibility(View.VISIBLE);
				        		if (isSelf) {
				        			statusText.setText(String.format(Res.getString(
				        					"wy_user_dashboard_label_playing_x"), profile.getLastAppName()));
				        		} else {
				        			statusText.setText(String.format(Res.getString(
				        					"wy_user_dashboard_label_last_played_x"), profile.getLastAppName()));
				        		}
				        	}
				        	
				        	boolean online = profile.getStatus() == 1;
				        	onlineLabel.setVisibility(online ? View.VISIBLE : View.GONE);

				        	//+ update isFriend
				        	if (!isSelf) {
				        		friendButton.setBackgroundResource(profile.isMyFriend()
				        				? Res.drawable.wy_button_style3
				        				: Res.drawable.wy_button_style1);
				        		friendButton.setText(profile.isMyFriend()
				        				? Res.getStringId("wy_button_remove_friend")
				        				: Res.getStringId("wy_button_add_friend"));
				        	}
				        	
				        	if (avatarChanged) {
				        		portrait.setImageBitmap(Utils.getAvatar(null, true,
				        				"p_", profile.getAvatarUrl(), profile.isFemale()));
				        	}

				        	refreshList();

				        	// The refresh sent after a removal is not stored in pendingRequestId.
				        	// Its reply updates the views but leaves the indicator alone, since
				        	// the removal reply already hid it.
				        	if (event.requestId == pendingRequestId) {
	        				Utils.hideLoading(centerArea);
				        	}
						}
					});
        		}
        	}
        	}
        	break;
        // Type 31 success marks the user as no longer a friend, asks for fresh user info so counts
        // update, and resets the button to add.
        case 31:
        	{
        	String userId = event.getParam("user_id");
        	if (TextUtils.equals(profile.getId(), userId)) {
        		if (event.failed) {
            		if (event.requestId == pendingRequestId) {
            			runOnUiThread(new Runnable() {
							public void run() {
		        				Utils.hideLoading(centerArea);
		        				Toast.makeText(UserDashboard.this, (String) event.result, Toast.LENGTH_SHORT).show();
							}
						});
            		}
        		} else {
        			profile.setMyFriend(false);
        			ApiRequests.getUserInfo(profile.getId());

                	runOnUiThread(new Runnable() {
						public void run() {
				        	friendButton.setBackgroundResource(Res.drawable.wy_button_style1);
				        	friendButton.setText(Res.getStringId("wy_button_add_friend"));

                			if (event.requestId == pendingRequestId) {
                				Utils.hideLoading(centerArea);
                				Toast.makeText(UserDashboard.this, Res.getStringId("wy_toast_friend_is_removed"),
                						Toast.LENGTH_SHORT).show();
                			}
						}
					});
        		}
        	}
        	}
        	break;
        
        default:
        	break;
        }
    }
}
