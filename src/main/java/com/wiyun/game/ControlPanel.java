/*
 * Builds the account control panel menu and opens the account screen the user picks. onCreate
 * fills visibleItems from the switch-forbidden flag and the current user's bound state before
 * setting the adapter, because the adapter reads that array for its count and rows. Each row's
 * item id is the string resource id of its label, so onListItemClick tells rows apart by comparing
 * the id with those same resource ids, not by position.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ControlPanel extends ListActivity {

	/**
	 * Full menu in display order. buildVisibleItems copies these by index, so indexes 3 (switch
	 * account) and 4 (unbind account) are the only optional entries, and reordering the array
	 * changes which items get dropped.
	 */
	private final static int[] menuLabels = { Res.getStringId("wy_item_edit_account_retrieval"),
			Res.getStringId("wy_item_change_name"), Res.getStringId("wy_item_change_avatar"),
			Res.getStringId("wy_item_switch_account"), Res.getStringId("wy_item_unbind_account"),
			Res.getStringId("wy_item_privacy_and_other_settings"), Res.getStringId("wy_item_import_friends"), };

	/**
	 * Label resource ids of the rows shown, filled once in onCreate and read by the adapter for
	 * both count and item ids.
	 */
	private int[] visibleItems;

	/**
	 * count must equal the number of writes below, or the array overflows or keeps an unused slot.
	 * For example, with switching forbidden and no bound account, 7 - 2 = 5 items.
	 */
	private void buildVisibleItems() {
		int count = menuLabels.length;
		if (WiGame.isSwitchAccountForbidden()) {
			--count;
		}
		if (!WiGame.getCurrentUser().isBound()) {
			--count;
		}
		int i = 0;
		visibleItems = new int[count];
		visibleItems[i++] = menuLabels[0];
		visibleItems[i++] = menuLabels[1];
		visibleItems[i++] = menuLabels[2];
		if (!WiGame.isSwitchAccountForbidden()) {
			visibleItems[i++] = menuLabels[3];
		}
		if (WiGame.getCurrentUser().isBound()) {
			visibleItems[i++] = menuLabels[4];
		}
		visibleItems[i++] = menuLabels[5];
		// There is no increment here because i is already count - 1, the last slot.
		visibleItems[i] = menuLabels[6];
	}

	private void initAdapter() {
		setListAdapter(new ControlPanelMenuAdapter());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(Res.getLayoutId("wy_activity_control_panel"));

		buildVisibleItems();

		initAdapter();
	}

	@Override
	protected void onDestroy() {
		setListAdapter(null);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// id is the label resource id from getItemId, so these checks work the same whichever
		// optional rows are present.
		if (id == Res.getStringId("wy_item_edit_account_retrieval")) {
			// Account retrieval and switch account are started from the application context, which
			// needs FLAG_ACTIVITY_NEW_TASK; the other items go through WiGame.navigator.
			final Intent intent = new Intent(this, AccountRetrieval.class);
			intent.putExtra("embedded", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			WiGame.getContext().startActivity(intent);
		} else if (id == Res.getStringId("wy_item_change_name")) {
			WiGame.navigator.open(ChangeMyName.class, null);
		} else if (id == Res.getStringId("wy_item_change_avatar")) {
			WiGame.navigator.open(ChangeMyPortrait.class, null);
		} else if (id == Res.getStringId("wy_item_privacy_and_other_settings")) {
			WiGame.navigator.open(PrivacyAndOtherSettings.class, null);
		} else if (id == Res.getStringId("wy_item_import_friends")) {
			WiGame.navigator.open(SearchUser.class, null);
		} else if (id == Res.getStringId("wy_item_switch_account")) {
			final Intent intent = new Intent(this, SwitchAccount.class);
			intent.putExtra("embedded", true);
			// The bound-user list is passed only when it holds at least one user; otherwise the
			// extra is left out.
			if (WiGame.boundUsers != null && !WiGame.boundUsers.isEmpty()) {
				intent.putParcelableArrayListExtra("bound_users", WiGame.boundUsers);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			WiGame.getContext().startActivity(intent);
		} else if (id == Res.getStringId("wy_item_unbind_account")) {
			WiGame.navigator.open(UnbindAccount.class, null);
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	private final class ControlPanelMenuAdapter extends BaseAdapter {
		public int getCount() {
			return visibleItems.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return visibleItems[position];
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ControlPanel.this);
				convertView = inflater.inflate(Res.getLayoutId("wy_list_item_menu_style1"), null);
			}
			((TextView) convertView).setText((int) getItemId(position));
			return convertView;
		}

	}
}
