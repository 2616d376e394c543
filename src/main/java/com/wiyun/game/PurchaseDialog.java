/*
 * Shows a purchase screen where the user picks a store item and a quantity and buys it with coins
 * or honor. onPostCreate drops cached user-info responses, fetches the profile, and loads either
 * the single item named by the "alias" extra or the whole item list, with a progress panel over
 * the disabled main panel. Replies arrive through the EventBus in onComplete, which updates items
 * and currentItem, then posts view changes with runOnUiThread. startPurchase saves the chosen
 * currency's cost in coinCost or honorCost, and the success reply later subtracts it from the
 * current user locally. onCreate must run initState before bindViews, because bindViews reads
 * alias and fromBag.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.StoreItem;
import com.wiyun.game.model.payload.UserProfile;
import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.util.AlertDialogs;
import com.wiyun.game.util.RequestCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseDialog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, AlertDialogs.DialogButtonListener, CompletionListener,
		ImageDownloadReceiver.Listener {
	private View progressPanel;
	private ViewGroup mainPanel;
	private TextView itemName;
	private TextView itemDesc;
	private TextView itemCount;
	private TextView price;
	private TextView totalPrice;
	private ImageView currencyIcon;
	ImageView singleItemImage;
	private TextView progressHint;
	private TextView myHonor;
	private TextView myCoins;
	private SeekBar countSeekBar;
	private View countButtons;
	private GridView itemGrid;
	/**
	 * Quantity from the "init_count" extra, defaulting to 1; applied to the item when it is loaded
	 * by alias or picked in the grid.
	 */
	private int initCount;
	/**
	 * Item shown in the detail views, whose count field holds the chosen quantity; null until the
	 * first load reply succeeds.
	 */
	StoreItem currentItem;
	private List<StoreItem> items;
	/**
	 * Grid position drawn with the pressed frame; set to 0 when a list loads and changed by
	 * onItemClick.
	 */
	private int selectedIndex;
	String alias;
	/**
	 * Icons for the grid, passed to BitmapLoader by the adapter; recycleBitmaps recycles and
	 * empties it in onDestroy.
	 */
	protected Map<String, Bitmap> bitmapCache;
	private boolean fromBag;
	private boolean showNonConsumable;
	private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

	/**
	 * Set when recharge is opened, so onResume can refetch the profile once on return and then
	 * clear the flag.
	 */
	private boolean rechargePending;
	/**
	 * At most one of honorCost and coinCost is nonzero after startPurchase; a purchase success
	 * subtracts both from the user.
	 */
	private int honorCost;
	private int coinCost;

	/**
	 * Grid adapter over items, used only when no alias was given; each cell's view is a framed
	 * icon.
	 */
	private final class ItemAdapter extends BaseAdapter {

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(PurchaseDialog.this);
				convertView = inflater.inflate(ResourceHelper.getLayout("wy_list_item_store_item"), null);
				// AbsListView.LayoutParams takes pixels, so each cell is 48 by 48 pixels whatever
				// the screen density.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(48, 48);
				convertView.setLayoutParams(lp);
			}

			StoreItem item = (StoreItem) getItem(position);
			// The inflated layout's root must be an ImageView, or this cast fails.
			ImageView iv = (ImageView) convertView;
			iv.setImageBitmap(BitmapLoader.loadBitmap(bitmapCache, false, "gii_", item.getIconUrl()));

			// Only the selected cell gets the pressed frame, so refreshGrid must run after
			// selectedIndex changes.
			if (position == selectedIndex) {
				iv.setBackgroundResource(ResourceHelper.getDrawable("wy_picture_frame_pressed"));
			} else {
				iv.setBackgroundResource(ResourceHelper.getDrawable("wy_picture_frame_normal"));
			}

			return convertView;
		}
	}

	/**
	 * Computes the total in one currency and checks it against the user's balance, e.g. count 3 at
	 * 20 honor is 60, and a balance of 50 only shows a toast. A coin shortfall instead shows
	 * dialog 1, which offers a recharge. Otherwise it sends "alias:count:h" or "alias:count:c",
	 * e.g. "sword:3:c".
	 */
	private void startPurchase(boolean useHonor) {
		if (useHonor) {
			coinCost = 0;
			honorCost = currentItem.getCount() * currentItem.getHonor();
			if (honorCost > WiGame.getCurrentUser().getHonor()) {
				Toast.makeText(this, ResourceHelper.getString("wy_toast_not_enough_honor"), Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			honorCost = 0;
			coinCost = currentItem.getCount() * currentItem.getCoins();
			if (coinCost > WiGame.getCurrentUser().getCoins()) {
				showDialog(1);
				return;
			}
		}

		// The panel stays locked until the purchase reply arrives in onComplete.
		progressPanel.setVisibility(View.VISIBLE);
		UiHelper.disableViews(mainPanel);
		progressHint.setText(ResourceHelper.getString("wy_purchase_dialog_label_buying"));
		StringBuilder sb = new StringBuilder();
		sb.append(currentItem.getAlias())
				.append(':')
				.append(currentItem.getCount())
				.append(':')
				.append(useHonor ? 'h' : 'c');
		ApiClient.purchaseItem(sb.toString());
	}

	/**
	 * Recycles each non-null bitmap that is not yet recycled, then clears the map so no entry
	 * points at a recycled bitmap.
	 */
	private void recycleBitmaps() {
		if (bitmapCache != null) {
			for (Bitmap b : bitmapCache.values()) {
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
			bitmapCache.clear();
		}
	}

	/**
	 * Registers the image receiver and the EventBus listener; onDestroy undoes both.
	 */
	private void initState() {
		items = new ArrayList<StoreItem>();
		bitmapCache = new HashMap<String, Bitmap>();

		Intent i = getIntent();
		alias = i.getStringExtra("alias");
		initCount = i.getIntExtra("init_count", 1);
		fromBag = i.getBooleanExtra("from_bag", false);
		showNonConsumable = i.getBooleanExtra("show_non_consumable", false);

		IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, filter);

		EventBus.getInstance().addListener(this);
	}

	/**
	 * Stores the quantity on the item and redraws the count and total. Coins take precedence over
	 * honor, e.g. 5 coins times 4 gives 20 coins, and a free item clears the total.
	 */
	private void setBuyCount(int c) {
		currentItem.setCount(c);
		itemCount.setText(String.format(ResourceHelper.getText("wy_label_buy_count_x"), currentItem.getCount()));
		if (currentItem.getCoins() > 0) {
			totalPrice.setText(String.format(ResourceHelper.getText("wy_label_total_x_coins"),
					currentItem.getCoins() * currentItem.getCount()));
		} else if (currentItem.getHonor() > 0) {
			totalPrice.setText(String.format(ResourceHelper.getText("wy_label_total_x_honor"),
					currentItem.getHonor() * currentItem.getCount()));
		} else {
			totalPrice.setText(null);
		}
	}

	/**
	 * An empty alias selects grid mode with the adapter and click listener; otherwise only the
	 * single image is shown and the grid has no adapter.
	 */
	private void bindViews() {
		progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
		mainPanel = (ViewGroup) findViewById(ResourceHelper.getId("wy_ll_main_panel"));
		itemName = (TextView) findViewById(ResourceHelper.getId("wy_tv_item_name"));
		itemDesc = (TextView) findViewById(ResourceHelper.getId("wy_tv_item_desc"));
		itemCount = (TextView) findViewById(ResourceHelper.getId("wy_tv_item_count"));
		price = (TextView) findViewById(ResourceHelper.getId("wy_tv_price"));
		totalPrice = (TextView) findViewById(ResourceHelper.getId("wy_tv_total_price"));
		myCoins = (TextView) findViewById(ResourceHelper.getId("wy_tv_my_coins"));
		myHonor = (TextView) findViewById(ResourceHelper.getId("wy_tv_my_honor"));
		progressHint = (TextView) findViewById(ResourceHelper.getId("wy_tv_progress_hint"));
		currencyIcon = (ImageView) findViewById(ResourceHelper.getId("wy_iv_currency"));
		singleItemImage = (ImageView) findViewById(ResourceHelper.getId("wy_iv_single_item"));
		countSeekBar = (SeekBar) findViewById(ResourceHelper.getId("wy_sb_item_count"));
		itemGrid = (GridView) findViewById(ResourceHelper.getId("wy_gv_items"));
		countButtons = findViewById(ResourceHelper.getId("wy_ll_count_buttons"));

		Button b = (Button) findViewById(ResourceHelper.getId("wy_b_buy"));
		b.setOnClickListener(this);
		b = (Button) findViewById(ResourceHelper.getId("wy_b_close"));
		b.setOnClickListener(this);
		b = (Button) findViewById(ResourceHelper.getId("wy_b_back"));
		b.setOnClickListener(this);
		// Back to the bag is offered only when the screen was opened from it.
		b.setVisibility(fromBag ? View.VISIBLE : View.GONE);
		b = (Button) findViewById(ResourceHelper.getId("wy_b_recharge"));
		b.setVisibility(!WiGame.isHideRecharge() ? View.VISIBLE : View.GONE);
		b.setOnClickListener(PurchaseDialog.this);

		ImageButton ib = (ImageButton) findViewById(ResourceHelper.getId("wy_ib_increase"));
		ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(ResourceHelper.getId("wy_ib_decrease"));
		ib.setOnClickListener(this);

		countSeekBar.setOnSeekBarChangeListener(this);

		if (TextUtils.isEmpty(alias)) {
			singleItemImage.setVisibility(View.INVISIBLE);
			itemGrid.setVisibility(View.VISIBLE);
			itemGrid.setAdapter(new ItemAdapter());
			itemGrid.setOnItemClickListener(this);
		} else {
			singleItemImage.setVisibility(View.VISIBLE);
			itemGrid.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Needs a non-null currentItem. The programmatic setProgress calls are not from the user, so
	 * onProgressChanged leaves the item's count unchanged.
	 */
	private void refreshViews() {
		if (TextUtils.isEmpty(alias)) {
			countSeekBar.setProgress(1);
		} else {
			countSeekBar.setProgress(initCount);
		}

		// A max purchase count of zero or less falls back to a limit of 100.
		countSeekBar.setMax(currentItem.getMaxUserPurchaseCount() <= 0 ? 100 : currentItem.getMaxUserPurchaseCount());

		// Quantity buttons appear only for consumable items.
		if (currentItem.isConsumable()) {
			countButtons.setVisibility(View.VISIBLE);
		} else {
			countButtons.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(alias)) {
			singleItemImage.setImageBitmap(BitmapLoader.loadBitmap(null, false, "gii_", currentItem.getIconUrl()));
		}

		itemName.setText(currentItem.getName());
		itemCount.setText(String.format(ResourceHelper.getText("wy_label_buy_count_x"), currentItem.getCount()));
		itemDesc.setText(currentItem.getDescription());

		// Coin, honor and free cases use the same precedence as setBuyCount, so the price labels
		// match the total.
		if (currentItem.getCoins() > 0) {
			currencyIcon.setVisibility(View.VISIBLE);
			currencyIcon.setImageResource(ResourceHelper.getDrawable("wy_icon_coin"));
			price.setText(String.format(ResourceHelper.getText("wy_label_x_coins"), currentItem.getCoins()));
			totalPrice.setText(String.format(ResourceHelper.getText("wy_label_total_x_coins"),
					currentItem.getCoins() * currentItem.getCount()));
		} else if (currentItem.getHonor() > 0) {
			currencyIcon.setVisibility(View.VISIBLE);
			currencyIcon.setImageResource(ResourceHelper.getDrawable("wy_icon_honor"));
			price.setText(String.format(ResourceHelper.getText("wy_label_x_honor"), currentItem.getHonor()));
			totalPrice.setText(String.format(ResourceHelper.getText("wy_label_total_x_honor"),
					currentItem.getHonor() * currentItem.getCount()));
		} else {
			currencyIcon.setVisibility(View.GONE);
			price.setText(ResourceHelper.getText("wy_label_free"));
			totalPrice.setText(null);
		}

		myCoins.setText(String.valueOf(WiGame.getCurrentUser().getCoins()));
		myHonor.setText(String.valueOf(WiGame.getCurrentUser().getHonor()));
	}

	/**
	 * The flag makes onResume refresh balances after the recharge screen returns.
	 */
	private void requestRecharge() {
		rechargePending = true;
		WiGame.openRecharge();
	}

	/** A downloaded icon: the grid, or the single item's image, is drawn again. */
	public void onImageDownloaded(String key) {
		if (TextUtils.isEmpty(alias)) {
			refreshGrid();
		} else if (currentItem != null) {
			singleItemImage.setImageBitmap(BitmapLoader.loadBitmap(null, false, "gii_", currentItem.getIconUrl()));
		}
	}

	/**
	 * In single-item mode the grid has no adapter, so this does nothing.
	 */
	protected void refreshGrid() {
		ListAdapter adapter = itemGrid.getAdapter();
		if (adapter != null) {
			((BaseAdapter)adapter).notifyDataSetChanged();
		}
	}

	@Override
	public void onNegativeClick(int dlgId) {
		// The recharge button of the insufficient-balance dialog (id 1) starts a recharge.
		switch (dlgId) {
		case 1:
			requestRecharge();
			break;
		}
	}

	@Override
	public void onPositiveClick(int dlgId) {
	}

	/**
	 * Replies may come off the UI thread, so list and item fields are set first and views are
	 * changed only inside runOnUiThread.
	 */
	@Override
	public void onComplete(GameEvent ev) {
		switch (ev.type) {
		// On success only the balance labels are redrawn from the current user.
		case 19: {
			if (!ev.failed) {
				runOnUiThread(new Runnable() {

					public void run() {
						myCoins.setText(String.valueOf(WiGame.getCurrentUser().getCoins()));
						myHonor.setText(String.valueOf(WiGame.getCurrentUser().getHonor()));
					}
				});
			}
			break;
		}
		// Failure shows the server message and unlocks the panel for another try. Success saves
		// the item, deducts the stored cost, starts an attachment download if needed, and closes.
		case 92: {
			if (ev.failed) {
				runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(PurchaseDialog.this, (String) ev.result, Toast.LENGTH_SHORT).show();
						progressPanel.setVisibility(View.INVISIBLE);
						UiHelper.enableViews(mainPanel);
					}
				});
			} else {
				ArrayList<StoreItem> arr = new ArrayList<StoreItem>();
				arr.add(currentItem);
				ItemStore.saveItems(arr);

				UserProfile me = WiGame.getCurrentUser();

				// Only the currency used was charged, since the other cost is 0 from
				// startPurchase.
				me.setCoins(me.getCoins() - coinCost);
				me.setHonor(me.getHonor() - honorCost);

				runOnUiThread(new Runnable() {

					public void run() {
						// download the attachment if the item has one that is not stored yet
						if (!TextUtils.isEmpty(currentItem.getAttachmentId())) {
							File dir = getFilesDir();
							File file = new File(dir, currentItem.getAttachmentId());
							if (!file.exists()) {
								Intent dlcIntent = new Intent(PurchaseDialog.this, DLCDownloader.class);
								dlcIntent.putExtra("dlc_ids", new String[] {
										currentItem.getAttachmentId()
								});
								dlcIntent.putExtra("alias_array", new String[] {
										currentItem.getAlias()
								});
								startActivity(dlcIntent);
							}
						}

						finish();
					}
				});
			}
			break;
		}
		// Single-item reply: failure closes the screen; success adds the item and applies
		// initCount.
		case 89: {
			if (ev.failed) {
				runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(PurchaseDialog.this, (String) ev.result, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			} else {
				items.add((StoreItem) ev.result);
				currentItem = (StoreItem) ev.result;
				currentItem.setCount(initCount);

				runOnUiThread(new Runnable() {

					public void run() {
						refreshViews();
						progressPanel.setVisibility(View.INVISIBLE);
						UiHelper.enableViews(mainPanel);
					}
				});
			}
			break;
		}
		// List reply: replaces items and selects the first at count 1; an empty list shows a toast
		// and closes.
		case 90: {
			if (ev.failed) {
				runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(PurchaseDialog.this, (String) ev.result, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			} else {
				items.clear();
				items.addAll((List<StoreItem>) ev.result);

				if (!items.isEmpty()) {
					currentItem = items.get(0);
					currentItem.setCount(1);
				}

				runOnUiThread(new Runnable() {

					public void run() {
						if (items.isEmpty()) {
							Toast.makeText(PurchaseDialog.this,
									ResourceHelper.getString("wy_toast_no_purchasable_items"), Toast.LENGTH_SHORT)
									.show();
							finish();
						} else {
							refreshViews();

							selectedIndex = 0;
							refreshGrid();
							progressPanel.setVisibility(View.INVISIBLE);
							UiHelper.enableViews(mainPanel);
						}
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * Buying refuses a count of 0. Honor is used whenever the item has a positive honor price,
	 * otherwise coins.
	 */
	public void onClick(View v) {
		int id = v.getId();

		if (id == ResourceHelper.getId("wy_b_buy")) {
			if (currentItem.getCount() <= 0) {
				Toast.makeText(this, ResourceHelper.getString("wy_toast_item_count_is_zero"), Toast.LENGTH_SHORT).show();
			} else {
				startPurchase(currentItem.getHonor() > 0);
			}
		} else if (id == ResourceHelper.getId("wy_b_close")) {
			finish();
		} else if (id == ResourceHelper.getId("wy_b_back")) {
			Intent intent = new Intent(this, MyBagDialog.class);
			intent.putExtra("show_non_consumable", showNonConsumable);
			startActivity(intent);
			finish();
		} else if (id == ResourceHelper.getId("wy_b_recharge")) {
			requestRecharge();
		} else if (id == ResourceHelper.getId("wy_ib_increase")) {
			// setBuyCount comes first because the programmatic setProgress does not reach
			// setBuyCount through onProgressChanged.
			if (countSeekBar.getProgress() < countSeekBar.getMax()) {
				setBuyCount(countSeekBar.getProgress() + 1);
				countSeekBar.setProgress(countSeekBar.getProgress() + 1);
			}
		} else if (id == ResourceHelper.getId("wy_ib_decrease")) {
			// The count can drop to 0, which the buy button then rejects.
			if (countSeekBar.getProgress() > 0) {
				setBuyCount(countSeekBar.getProgress() - 1);
				countSeekBar.setProgress(countSeekBar.getProgress() - 1);
			}
		}
	}

	/**
	 * requestWindowFeature must come before setContentView, which Android requires.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(WiGame.dialogOrientation);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceHelper.getLayout("wy_activity_purchase_dialog"));

		initState();
		bindViews();
	}

	/**
	 * Builds only dialog 1, the insufficient-balance prompt; non-consumables get 0 instead of the
	 * adjust-count label.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 1: {
			dialog = AlertDialogs.createDialog(this, id, android.R.drawable.ic_dialog_alert,
					ResourceHelper.getText("wy_label_insufficient_balance"),
					ResourceHelper.getText("wy_purchase_dialog_label_not_enough_coins"),
					currentItem.isConsumable() ? ResourceHelper.getStringId("wy_button_adjust_count") : 0,
					ResourceHelper.getStringId("wy_button_recharge"), this);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Detaches the adapter before recycling the icons it draws, then unregisters what initState
	 * registered.
	 */
	@Override
	protected void onDestroy() {
		itemGrid.setAdapter(null);
		recycleBitmaps();
		unregisterReceiver(imageReceiver);
		EventBus.getInstance().removeListener(this);
		super.onDestroy();
	}

	/**
	 * Picking a cell resets the quantity to initCount and redraws the grid to move the frame.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		selectedIndex = position;
		currentItem = items.get(position);
		currentItem.setCount(initCount);
		refreshViews();
		refreshGrid();
	}

	/**
	 * Runs after onCreate, so views and alias are ready; Integer.MAX_VALUE asks for all items at
	 * once.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		RequestCache.removeByPrefix(WiGame.getServerUrl() + "/user/info");

		ApiClient.fetchProfile();
		progressPanel.setVisibility(View.VISIBLE);
		UiHelper.disableViews(mainPanel);
		progressHint.setText(ResourceHelper.getString("wy_progress_loading"));
		if (TextUtils.isEmpty(alias)) {
			ApiClient.loadItems(null, 0, Integer.MAX_VALUE);
		} else {
			ApiClient.loadItem(null, alias);
		}
	}

	/**
	 * Only drags by the user change the quantity; programmatic changes are handled by their
	 * callers.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			setBuyCount(progress);
		}
	}

	/**
	 * Refetches the profile so balances changed by a recharge can be picked up.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (rechargePending) {
			rechargePending = false;
			ApiClient.fetchProfile();
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
