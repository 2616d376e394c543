/*
 * Lets a player send a challenge, built from a definition, a score, a bet and an optional blob, to
 * users picked from friends, nearby users or leaderboard competitors. onCreate reads the launching
 * Intent, registers for image-download broadcasts and EventBus callbacks, and builds the views.
 * onPostCreate then requests the challenge definition; its reply starts the friends request, and
 * that reply may start a user-info request, with the progress panel up and the main panel disabled
 * until the chain ends. Tabs switch which list RecipientAdapter draws, while selections live in
 * one id-keyed map shared by all tabs that Send posts as a comma-joined id string.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.ChallengeDefinition;
import com.wiyun.game.model.payload.UserProfile;
import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, focus, EventBus and image-download listener, and all four hooks update
 * the same fields and call refreshList.
 */
public class SendChallenge extends ListActivity implements View.OnClickListener, View.OnFocusChangeListener, CompletionListener,
		ImageDownloadReceiver.Listener {
	/**
	 * Compared against currentTab and used as case labels in the select-all and deselect-all
	 * helpers.
	 */
	private final static int TAB_FRIENDS = 1;
	private final static int TAB_NEIGHBORS = 2;
	private final static int TAB_COMPETITORS = 3;
	private TextView challengeNameView;
	private TextView scoreAndBetView;
	private ViewGroup mainPanel;
	private View progressPanel;
	private EditText messageInput;
	private int currentTab;
	private Button tabFriendsButton;
	private Button tabNeighborsButton;
	private Button tabCompetitorsButton;
	private String leaderboardId;
	/**
	 * Payload from the launching Intent, passed unchanged to createChallenge.
	 */
	private byte[] blob;
	private int score;
	/**
	 * Starts at 0 and changes only through BidPicker's result; on Send it is checked against the
	 * definition's minimum bid and the user's honor.
	 */
	private int bet;
	private String challengeDefId;
	private List<UserProfile> competitors;
	private List<UserProfile> friends;
	private List<UserProfile> neighbors;
	/**
	 * Recipients keyed by user id and shared across the three tabs, so a user who appears in two
	 * lists is one entry and stays selected when tabs change.
	 */
	private Map<String, UserProfile> selectedUsers;
	/**
	 * Neighbor total from the last neighbor reply; it is compared with neighbors.size() to decide
	 * whether another page exists.
	 */
	private int neighborTotal;
	/**
	 * Null until the definition reply arrives, while Send and Bet read from it.
	 */
	private ChallengeDefinition challenge;
	/**
	 * Id of the latest list or user-info request; list and user-info replies whose id differs are
	 * ignored.
	 */
	private long requestId;
	/**
	 * Avatar cache filled by UiHelper.loadAvatar under keys built from "p_" and the user id, and
	 * recycled in onDestroy.
	 */
	Map<String, Bitmap> avatarBitmaps;
	/**
	 * Set when the first page arrives, so reopening the tab reuses the list instead of fetching it
	 * again.
	 */
	private boolean neighborsLoaded;
	private boolean competitorsLoaded;
	/**
	 * Calls back onImageDownloaded for image-download broadcasts; registered in loadIntentExtras
	 * and unregistered in onDestroy.
	 */
	private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

	/**
	 * Holds a row's child views in its tag; type records which layout was inflated, so a recycled
	 * row of another kind is not reused.
	 */
	private final static class ViewHolder {
		int type;
		ImageView avatarView;
		TextView nameView;
		TextView detailView;
		TextView scoreView;
		TextView distanceView;
		CheckBox checkBox;
	}

	// 1 - friend, 2 - help, 3 - neighbor, 4 - competitor, 5 - load more
	private int getItemViewType(int position) {
		// An empty list gives a single help row (2). The neighbors tab has one extra row at the
		// end: with 25 neighbors, positions 0 to 24 are 3 and position 25 is 5.
		int ret;
		if (currentTab == SendChallenge.TAB_FRIENDS) {
			ret = friends.isEmpty() ? 2 : 1;
		} else if (currentTab == TAB_NEIGHBORS) {
			ret = neighbors.isEmpty() ? 2 : (position < neighbors.size() ? 3 : 5);
		} else {
			ret = competitors.isEmpty() ? 2 : 4;
		}
		return ret;
	}

	private void loadIntentExtras() {
		Intent intent = getIntent();
		// Missing string extras come back null and a missing score defaults to 0.
		challengeDefId = intent.getStringExtra("def_id");
		score = intent.getIntExtra("score", 0);
		blob = intent.getByteArrayExtra("blob");
		leaderboardId = intent.getStringExtra("leaderboard_id");
		// The collections are created here because setupViews attaches the adapter, which reads
		// them, right after this call.
		competitors = new ArrayList<UserProfile>();
		friends = new ArrayList<UserProfile>();
		neighbors = new ArrayList<UserProfile>();
		selectedUsers = new HashMap<String, UserProfile>();
		avatarBitmaps = new HashMap<String, Bitmap>();
		currentTab = SendChallenge.TAB_FRIENDS;
		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		// Both registrations are undone in onDestroy.
		registerReceiver(imageReceiver, filter);
		EventBus.getInstance().addListener(this);
	}

	/**
	 * Returns a UserProfile for a user row, or a help String when the tab's list is empty; on the
	 * neighbors tab the trailing load-more row yields null.
	 */
	private Object getItemAt(int pos) {
		Object item;
		if (currentTab == SendChallenge.TAB_FRIENDS) {
			item = friends.isEmpty() ? ResourceHelper.getString("wy_send_challenge_label_you_have_no_friends") : friends.get(pos);
		} else if (currentTab == SendChallenge.TAB_NEIGHBORS) {
			// The empty-neighbors text depends on location, because without it no nearby request
			// is ever sent.
			item = neighbors.isEmpty() ? getString(WiGame.isLocationEnabled() ? ResourceHelper.getStringId("wy_send_challenge_label_no_neighbors") : ResourceHelper.getStringId("wy_send_challenge_label_cannot_locate_myself")) : (pos < neighbors.size() ? neighbors.get(pos) : null);
		} else {
			item = competitors.isEmpty() ? ResourceHelper.getString("wy_label_no_competitor_found") : competitors.get(pos);
		}

		return item;
	}

	private void setupViews() {
		progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
		mainPanel = (ViewGroup) findViewById(ResourceHelper.getId("wy_ll_main_panel"));
		challengeNameView = (TextView) findViewById(ResourceHelper.getId("wy_tv_challenge_name"));
		scoreAndBetView = (TextView) findViewById(ResourceHelper.getId("wy_tv_score_and_bet"));
		messageInput = (EditText) findViewById(ResourceHelper.getId("wy_et_challenge_message"));
		messageInput.setOnFocusChangeListener(this);
		((Button) findViewById(ResourceHelper.getId("wy_b_send"))).setOnClickListener(this);
		((Button) findViewById(ResourceHelper.getId("wy_b_close"))).setOnClickListener(this);
		((Button) findViewById(ResourceHelper.getId("wy_b_bet"))).setOnClickListener(this);
		// Friends is the starting tab, matching the currentTab set in loadIntentExtras.
		tabFriendsButton = (Button) findViewById(ResourceHelper.getId("wy_tab"));
		tabFriendsButton.setOnClickListener(this);
		tabFriendsButton.setSelected(true);
		tabNeighborsButton = (Button) findViewById(ResourceHelper.getId("wy_tab2"));
		tabNeighborsButton.setOnClickListener(this);
		tabCompetitorsButton = (Button) findViewById(ResourceHelper.getId("wy_tab3"));
		tabCompetitorsButton.setOnClickListener(this);
		// Competitors are fetched per leaderboard, so the tab is hidden when no leaderboard id was
		// passed.
		tabCompetitorsButton.setVisibility(TextUtils.isEmpty(leaderboardId) ? View.GONE : View.VISIBLE);
		// A long press on the list opens the select-all and deselect-all menu built in
		// onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
		setListAdapter(new RecipientAdapter());
	}

	/**
	 * Recycles each cached avatar that is not already recycled, then empties the map; it is called
	 * only from onDestroy, after the adapter is detached.
	 */
	private void clearAvatarBitmaps() {
		for (Bitmap bmp : avatarBitmaps.values()) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		avatarBitmaps.clear();
	}

	/**
	 * A finished download redraws the whole list, so each row is rebound and asks loadAvatar for
	 * its avatar again.
	 */
	public void onImageDownloaded(String key) {
		refreshList();
	}

	/**
	 * Does nothing once onDestroy has cleared the adapter.
	 */
	final void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	private void loadMoreNeighbors() {
		// Does nothing when every neighbor is loaded or location is off. The offset is the number
		// already held: with 25 loaded of 60, it asks for 25 rows from offset 25, and the reply
		// appends them.
		if (neighborTotal > neighbors.size() && WiGame.isLocationEnabled()) {
			int offset = neighbors.size();
			progressPanel.setVisibility(View.VISIBLE);
			UiHelper.disableViews(mainPanel);
			requestId = ApiClient.getNearbyUsers(WiGame.getLatitude(), WiGame.getLongitude(), offset, 25);
		}
	}

	/**
	 * Removes only the ids in the current tab's list; selections made on other tabs stay.
	 */
	private void deselectAll() {
		List<UserProfile> cur = null;
		switch (currentTab) {
		case TAB_FRIENDS:
			cur = friends;
			break;
		case TAB_NEIGHBORS:
			cur = neighbors;
			break;
		case TAB_COMPETITORS:
			cur = competitors;
			break;
		}
		for (UserProfile up : cur) {
			selectedUsers.remove(up.getId());
		}
		refreshList();
	}

	/**
	 * Adds every user of the current tab by id, so a user who is already selected is just put
	 * again.
	 */
	private void selectAll() {
		List<UserProfile> cur = null;
		switch (currentTab) {
		case TAB_FRIENDS:
			cur = friends;
			break;
		case TAB_NEIGHBORS:
			cur = neighbors;
			break;
		case TAB_COMPETITORS:
			cur = competitors;
			break;
		}
		for (UserProfile up : cur) {
			selectedUsers.put(up.getId(), up);
		}
		refreshList();
	}

	/**
	 * View work is posted with runOnUiThread, while list contents and requestId are updated
	 * directly in this callback.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onComplete(final GameEvent event) {
		switch (event.type) {
		case 19:
			// reply to the user info request issued after a list was loaded
			if (requestId == event.requestId) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressPanel.setVisibility(View.INVISIBLE);
						UiHelper.enableViews(mainPanel);
					}
				});
				// Clears propagate once this activity has handled its own user-info reply.
				event.propagate = false;
			}
			break;
		// Friends reply to the request made after the definition arrived. On failure the error
		// text is shown and the screen closes.
		case 28:
			if (event.requestId == requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SendChallenge.this, (String) event.result, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					friends.addAll((List<UserProfile>) event.result);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshList();
							// If the current user's info is not loaded yet, the progress panel
							// stays up and a user-info request replaces requestId, and its reply
							// is handled in the first case.
							if (WiGame.isUserInfoLoaded()) {
								progressPanel.setVisibility(View.INVISIBLE);
								UiHelper.enableViews(mainPanel);
							} else {
								requestId = ApiClient.getUserInfo(WiGame.getMyId());
							}
						}
					});
				}
			}
			break;
		// Neighbor page reply: it stores the total used by the load-more row and appends the page,
		// so pages add up across requests.
		case 26:
			if (event.requestId == requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SendChallenge.this, (String) event.result, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					neighborsLoaded = true;
					neighborTotal = event.totalCount;
					neighbors.addAll((List<UserProfile>) event.result);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshList();
							if (WiGame.isUserInfoLoaded()) {
								progressPanel.setVisibility(View.INVISIBLE);
								UiHelper.enableViews(mainPanel);
							} else {
								requestId = ApiClient.getUserInfo(WiGame.getMyId());
							}
						}
					});
				}
			}
			break;
		// Definition reply, not matched against requestId because the definition request's id is
		// not kept. It starts the friends request at offset 0 for up to 50 users and shows the
		// name and the score and bet line.
		case 55:
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SendChallenge.this, (String) event.result, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			} else {
				challenge = (ChallengeDefinition) event.result;
				requestId = ApiClient.getFriends(WiGame.getMyId(), 0, 50);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						challengeNameView.setText(challenge.getName());
						scoreAndBetView.setText(String.format(ResourceHelper.getString("wy_label_score_is_x_bet_is_y"), String.valueOf(score), bet));
					}
				});
			}
			break;
		// Reply to createChallenge, also not matched against requestId. Failure re-enables the
		// panel so Send can be pressed again; success shows a toast and closes.
		case 56:
			if (event.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressPanel.setVisibility(View.INVISIBLE);
						UiHelper.enableViews(mainPanel);
						Toast.makeText(SendChallenge.this, (String) event.result, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SendChallenge.this, ResourceHelper.getStringId("wy_toast_challenge_is_sent"), Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
			break;
		// Competitor reply: the list is marked loaded so that switching back does not fetch it
		// again.
		case 27:
			if (event.requestId == requestId) {
				if (event.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SendChallenge.this, (String) event.result, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					competitorsLoaded = true;
					competitors.addAll((List<UserProfile>) event.result);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshList();
							if (WiGame.isUserInfoLoaded()) {
								progressPanel.setVisibility(View.INVISIBLE);
								UiHelper.enableViews(mainPanel);
							} else {
								requestId = ApiClient.getUserInfo(WiGame.getMyId());
							}
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Request code 1 is the BidPicker launch in onClick; its "value" extra becomes the new bet and
	 * the score and bet line is redrawn.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				bet = data.getIntExtra("value", 0);
				scoreAndBetView.setText(String.format(ResourceHelper.getString("wy_label_score_is_x_bet_is_y"), String.valueOf(score), bet));
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Checks run in order: at least one recipient, a bet no lower than the minimum bid, then a
		// positive bet times the recipient count within the user's honor. With a bet of 10 and 3
		// recipients, 30 is compared with honor and shown in the toast if it is larger.
		if (id == ResourceHelper.getId("wy_b_send")) {
			if (selectedUsers.isEmpty()) {
				Toast.makeText(this, ResourceHelper.getStringId("wy_toast_select_one_friend_at_least"), Toast.LENGTH_SHORT).show();
			} else if (bet < challenge.getMinBid()) {
				Toast.makeText(this, ResourceHelper.getStringId("wy_toast_challenge_require_bid"), Toast.LENGTH_SHORT).show();
			} else if (bet > 0 && bet * selectedUsers.size() > WiGame.getCurrentUser().getHonor()) {
				Toast.makeText(this, String.format(ResourceHelper.getString("wy_toast_point_is_not_enough"), bet * selectedUsers.size()), Toast.LENGTH_SHORT).show();
			} else {
				StringBuilder sb = new StringBuilder();
				Map.Entry<String, UserProfile> entry;
				// Joins the selected ids with commas in HashMap order, then drops the trailing
				// comma, so ids a and b give "a,b".
				Iterator<Map.Entry<String, UserProfile>> iter = selectedUsers.entrySet().iterator();
				while (iter.hasNext()) {
					entry = iter.next();
					sb.append(entry.getKey()).append(',');
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				progressPanel.setVisibility(View.VISIBLE);
				UiHelper.disableViews(mainPanel);
				// The panel stays disabled until the creation reply reaches onComplete.
				ApiClient.createChallenge(challenge.getId(), messageInput.getText().toString().trim(), sb.toString(), score, bet, blob);
			}
		} else if (id == ResourceHelper.getId("wy_b_bet")) {
			Intent intent = new Intent(this, BidPicker.class);
			// BidPicker gets the definition's bid range and the current bet as its start value.
			intent.putExtra("min", challenge.getMinBid());
			intent.putExtra("max", challenge.getMaxBid());
			intent.putExtra("init", bet);
			startActivityForResult(intent, 1);
		} else if (id == ResourceHelper.getId("wy_b_close")) {
			finish();
		} else if ((id == ResourceHelper.getId("wy_tab") || id == ResourceHelper.getId("wy_tab2") || id == ResourceHelper.getId("wy_tab3")) && !v.isSelected()) {
			tabFriendsButton.setSelected(false);
			tabNeighborsButton.setSelected(false);
			tabCompetitorsButton.setSelected(false);
			v.setSelected(true);
			if (id == ResourceHelper.getId("wy_tab")) {
				currentTab = TAB_FRIENDS;
				refreshList();
			} else if (id == ResourceHelper.getId("wy_tab2")) {
				// The first neighbor page is fetched once, and only with location; without
				// location the tab shows the cannot-locate text.
				if (!neighborsLoaded && WiGame.isLocationEnabled()) {
					progressPanel.setVisibility(View.VISIBLE);
					UiHelper.disableViews(mainPanel);
					requestId = ApiClient.getNearbyUsers(WiGame.getLatitude(), WiGame.getLongitude(), 0, 25);
				}
				currentTab = TAB_NEIGHBORS;
				refreshList();
			} else {
				// Competitors for this leaderboard and score are fetched once, on the first visit
				// to the tab.
				if (!competitorsLoaded) {
					progressPanel.setVisibility(View.VISIBLE);
					UiHelper.disableViews(mainPanel);
					requestId = ApiClient.getCompetitors(leaderboardId, score);
				}
				currentTab = TAB_COMPETITORS;
				refreshList();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids match the ones added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 1:
			selectAll();
			return true;
		case 2:
			deselectAll();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation and fullscreen come from WiGame settings, and requestWindowFeature is called
		// before setContentView.
		setRequestedOrientation(WiGame.screenOrientation);
		if (WiGame.fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceHelper.getLayout("wy_activity_send_challenge"));
		// Extras and collections must exist before setupViews, which reads leaderboardId and
		// attaches the adapter.
		loadIntentExtras();
		setupViews();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, 1, 0, ResourceHelper.getStringId("wy_context_item_select_all"));
		menu.add(0, 2, 0, ResourceHelper.getStringId("wy_context_item_deselect_all"));
	}

	@Override
	protected void onDestroy() {
		// The adapter is detached and both listeners are removed before the cached bitmaps are
		// recycled, so no later refresh or download callback rebinds rows to them.
		setListAdapter(null);
		unregisterReceiver(imageReceiver);
		EventBus.getInstance().removeListener(this);
		clearAvatarBitmaps();
		WiGame.onActivityDestroyed();
		super.onDestroy();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// Selecting all the text on focus lets typing replace what the field holds.
			messageInput.selectAll();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Help rows (2) ignore clicks, user rows toggle their id in selectedUsers, and the
		// load-more row fetches the next neighbor page.
		int type = getItemViewType(position);
		switch (type) {
		case 1:
		case 3:
		case 4:
			UserProfile up = (UserProfile) getItemAt(position);
			if (selectedUsers.containsKey(up.getId())) {
				selectedUsers.remove(up.getId());
			} else {
				selectedUsers.put(up.getId(), up);
			}
			refreshList();
			break;
		case 5:
			loadMoreNeighbors();
			break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Disables the panel and asks for the challenge definition, and onComplete carries on from
		// its reply.
		progressPanel.setVisibility(View.VISIBLE);
		UiHelper.disableViews(mainPanel);
		ApiClient.getChallengeDefinition(challengeDefId);
	}

	/**
	 * Draws the list that currentTab names; rows come from getItemAt, and refreshList redraws it
	 * after each data or selection change.
	 */
	private final class RecipientAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			switch (currentTab) {
			case TAB_FRIENDS:
				// An empty list still gives one row for the help text.
				return friends.isEmpty() ? 1 : friends.size();
			case TAB_NEIGHBORS:
				// There is always one extra row, which is the load-more hint, or the help text
				// when no neighbors are loaded.
				return neighbors.size() + 1;
			case TAB_COMPETITORS:
				return competitors.isEmpty() ? 1 : competitors.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up through getItemAt instead, so this value is not used here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View tmp;
			int type = SendChallenge.this.getItemViewType(position);
			switch (type) {
			case 1:
				tmp = getFriendView(convertView, parent, (UserProfile) SendChallenge.this.getItemAt(position));
				break;
			case 2:
				tmp = getHelpView(convertView, parent, (String) SendChallenge.this.getItemAt(position));
				break;
			case 3:
				tmp = getNeighborView(convertView, parent, (UserProfile) SendChallenge.this.getItemAt(position));
				break;
			case 4:
				tmp = getCompetitorView(convertView, parent, (UserProfile) SendChallenge.this.getItemAt(position));
				break;
			case 5:
				tmp = getLoadHintView(convertView, parent);
				break;
			default:
				// getItemViewType returns only 1 to 5, so this is reached only if a new type gets
				// no matching view.
				throw new IllegalArgumentException("Unknown cell tag!");
			}
			return tmp;
		}

		private View getFriendView(View convertView, ViewGroup parent, UserProfile up) {
			View tmp;
			ViewHolder vh;
			// The adapter reports a single view type, so convertView may come from any kind of
			// row, and the tag's type decides whether it can be reused.
			if (convertView == null || ((ViewHolder) convertView.getTag()).type != 1) {
				tmp = LayoutInflater.from(SendChallenge.this).inflate(ResourceHelper.getLayout("wy_list_item_checkbox_friend"), null);
				vh = new ViewHolder();
				vh.type = 1;
				vh.nameView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text"));
				vh.detailView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text2"));
				vh.scoreView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text3"));
				vh.checkBox = (CheckBox) tmp.findViewById(ResourceHelper.getId("wy_checkbox"));
				vh.avatarView = (ImageView) tmp.findViewById(ResourceHelper.getId("wy_image"));
				tmp.setTag(vh);
			} else {
				tmp = convertView;
				vh = (ViewHolder) convertView.getTag();
			}

			vh.nameView.setText(up.getName());
			// detailView is shown only for status 1, and in neighbor rows the same status picks
			// the "now" distance text.
			vh.detailView.setVisibility(up.getStatus() == 1 ? View.VISIBLE : View.GONE);
			if (TextUtils.isEmpty(up.getLastAppName())) {
				vh.scoreView.setVisibility(View.GONE);
			} else {
				vh.scoreView.setVisibility(View.VISIBLE);
				vh.scoreView.setText(String.format(ResourceHelper.getString("wy_send_challenge_label_last_played_x"), up.getLastAppName()));
			}
			vh.checkBox.setChecked(selectedUsers.containsKey(up.getId()));
			// The avatar comes from the shared cache, and onImageDownloaded refreshes the list
			// when a download finishes.
			vh.avatarView.setImageBitmap(UiHelper.loadAvatar(avatarBitmaps, false, UiHelper.buildKey("p_", up.getId()), up.getAvatarUrl(), up.isFemale()));

			return tmp;
		}

		private View getNeighborView(View convertView, ViewGroup parent, UserProfile up) {
			View tmp;
			ViewHolder vh;
			if (convertView == null || ((ViewHolder) convertView.getTag()).type != 3) {
				tmp = LayoutInflater.from(SendChallenge.this).inflate(ResourceHelper.getLayout("wy_list_item_checkbox_neighbor"), null);
				vh = new ViewHolder();
				vh.type = 3;
				vh.nameView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text"));
				vh.detailView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text2"));
				vh.scoreView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text3"));
				vh.distanceView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text4"));
				vh.checkBox = (CheckBox) tmp.findViewById(ResourceHelper.getId("wy_checkbox"));
				vh.avatarView = (ImageView) tmp.findViewById(ResourceHelper.getId("wy_image"));
				tmp.setTag(vh);
			} else {
				tmp = convertView;
				vh = (ViewHolder) convertView.getTag();
			}

			vh.nameView.setText(up.getName());
			vh.detailView.setVisibility(up.getStatus() == 1 ? View.VISIBLE : View.GONE);
			if (TextUtils.isEmpty(up.getLastAppName())) {
				vh.scoreView.setVisibility(View.GONE);
			} else {
				vh.scoreView.setVisibility(View.VISIBLE);
				vh.scoreView.setText(String.format(ResourceHelper.getString("wy_send_challenge_label_last_played_x"), up.getLastAppName()));
			}
			// Distance is shown only when location is on. It is computed with
			// BitmapLoader.distance from the player's and the user's coordinates and placed in the
			// now or the recently text, chosen by status.
			if (WiGame.isLocationEnabled()) {
				boolean online = up.getStatus() == 1;
				double km = BitmapLoader.distance(WiGame.getLatitude(), WiGame.getLongitude(), up.getLatitude(), up.getLongitude());
				vh.distanceView.setVisibility(View.VISIBLE);
				vh.distanceView.setText(String.format(SendChallenge.this.getString(online ? ResourceHelper.getStringId("wy_send_challenge_label_now_from_me_x_kilometers") : ResourceHelper.getStringId("wy_send_challenge_label_recently_from_me_x_kilometers")), km));
			} else {
				vh.distanceView.setVisibility(View.GONE);
			}
			vh.checkBox.setChecked(selectedUsers.containsKey(up.getId()));
			vh.avatarView.setImageBitmap(UiHelper.loadAvatar(avatarBitmaps, false, UiHelper.buildKey("p_", up.getId()), up.getAvatarUrl(), up.isFemale()));

			return tmp;
		}

		private View getCompetitorView(View convertView, ViewGroup parent, UserProfile up) {
			View tmp;
			ViewHolder vh;
			if (convertView == null || ((ViewHolder) convertView.getTag()).type != 4) {
				tmp = LayoutInflater.from(SendChallenge.this).inflate(ResourceHelper.getLayout("wy_list_item_checkbox_score"), null);
				vh = new ViewHolder();
				vh.type = 4;
				vh.nameView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text"));
				vh.detailView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text2"));
				vh.scoreView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text3"));
				vh.avatarView = (ImageView) tmp.findViewById(ResourceHelper.getId("wy_image"));
				vh.checkBox = (CheckBox) tmp.findViewById(ResourceHelper.getId("wy_checkbox"));
				tmp.setTag(vh);
			} else {
				tmp = convertView;
				vh = (ViewHolder) convertView.getTag();
			}

			vh.nameView.setText(up.getName());
			// The best score is passed as a String, as in the score and bet line.
			vh.scoreView.setText(String.format(ResourceHelper.getString("wy_label_best_score_is_x"), String.valueOf(up.getScore())));
			vh.detailView.setVisibility(up.getStatus() == 1 ? View.VISIBLE : View.GONE);
			vh.checkBox.setChecked(selectedUsers.containsKey(up.getId()));
			vh.avatarView.setImageBitmap(UiHelper.loadAvatar(avatarBitmaps, false, UiHelper.buildKey("p_", up.getId()), up.getAvatarUrl(), up.isFemale()));

			return tmp;
		}

		private View getHelpView(View convertView, ViewGroup parent, String text) {
			View tmp;
			ViewHolder vh;
			if (convertView == null || ((ViewHolder) convertView.getTag()).type != 2) {
				tmp = LayoutInflater.from(SendChallenge.this).inflate(ResourceHelper.getLayout("wy_list_item_help"), null);
				vh = new ViewHolder();
				vh.type = 2;
				vh.nameView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text"));
				tmp.setTag(vh);
			} else {
				tmp = convertView;
				vh = (ViewHolder) convertView.getTag();
			}

			vh.nameView.setText(text);
			return tmp;
		}

		private View getLoadHintView(View convertView, ViewGroup parent) {
			View tmp;
			ViewHolder vh;
			if (convertView == null || ((ViewHolder) convertView.getTag()).type != 5) {
				tmp = LayoutInflater.from(SendChallenge.this).inflate(ResourceHelper.getLayout("wy_list_item_load_hint"), null);
				vh = new ViewHolder();
				vh.type = 5;
				vh.nameView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text"));
				vh.detailView = (TextView) tmp.findViewById(ResourceHelper.getId("wy_text2"));
				tmp.setTag(vh);
			} else {
				tmp = convertView;
				vh = (ViewHolder) convertView.getTag();
			}

			// With 25 loaded of 60 the row offers 25 more and shows 25 of 60; with 50 of 60,
			// min(10, 25) gives 10; with 60 of 60 it shows the no-more text.
			int total = neighborTotal;
			int loaded = neighbors.size();
			if (loaded < total) {
				int count = Math.min(total - loaded, 25);
				vh.nameView.setText(String.format(ResourceHelper.getString("wy_send_challenge_label_load_next_x_more"), count));
			} else {
				vh.nameView.setText(ResourceHelper.getStringId("wy_send_challenge_label_no_more_to_load"));
			}

			vh.detailView.setText(String.format(SendChallenge.this.getString(ResourceHelper.getStringId("wy_send_challenge_label_showing_x_of_y")), loaded, total));
			return tmp;
		}
	}
}
