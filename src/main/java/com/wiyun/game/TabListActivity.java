/*
 * Base for list screens with two or three tab buttons above one list. The starting tab comes from
 * the "init_tab_id" extra, or from getDefaultTabId when the extra is absent, and initViews selects
 * the button whose id in getTabIds matches it. Clicking an unselected tab moves the selection,
 * resets totalCount and lets the subclass swap content through loadTabContent and onTabChanged. It
 * then shows progress and requests data. Clicks on anything other than a tab go to onNonTabClick.
 */
package com.wiyun.game;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

abstract class TabListActivity extends SingleListActivity {

	protected int selectedTabId;
	/**
	 * Runs parallel to tabButtons: tabIds[i] is the id for button i.
	 */
	protected int[] tabIds;
	protected Button[] tabButtons;

	abstract protected int[] getTabIds();

	protected void onNonTabClick(int viewId) {
		// do nothing
	}

	@Override
	protected void bindViews() {
		super.bindViews();

		// Buttons 0 and 1 are always looked up, so getTabCount must return at least 2; the third
		// is looked up only for counts above 2.
		tabButtons = new Button[getTabCount()];
		tabButtons[0] = (Button) findViewById(Res.id.wy_tab);
		tabButtons[1] = (Button) findViewById(Res.id.wy_tab2);
		if (tabButtons.length > 2) {
			tabButtons[2] = (Button) findViewById(Res.id.wy_tab3);
		}
	}

	protected void onTabChanged(int tabId) {
	}

	@Override
	protected void bindButtons() {
		for (Button button : tabButtons) {
			button.setOnClickListener(this);
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		tabIds = getTabIds();
		// Requires getTabIds to return at least as many ids as there are buttons.
		for (int i = 0; i < tabButtons.length; ++i) {
			if (tabIds[i] == selectedTabId) {
				tabButtons[i].setSelected(true);
			}
		}
	}

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		selectedTabId = intent.getIntExtra("init_tab_id", getDefaultTabId());
	}

	protected abstract void loadTabContent();

	@Override
	protected boolean hasMoreItems() {
		// More rows remain while fewer than the total have loaded, for example 25 of 60.
		return getTotalCount() > getDataCount();
	}

	protected abstract int getDefaultTabId();

	protected abstract int getTabCount();

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();

		boolean clicked = false;
		int index = 0;
		for (; index < tabButtons.length; ++index) {
			if (viewId == tabButtons[index].getId()) {
				clicked = true;
				break;
			}
		}
		if (clicked) {
			Button selected = tabButtons[index];
			if (!selected.isSelected()) {
				for (Button button : tabButtons) {
					button.setSelected(false);
				}
				tabButtons[index].setSelected(true);
				selectedTabId = tabIds[index];
				// Cleared so that the old tab's total does not govern the new tab's paging.
				totalCount = 0;
				loadTabContent();
				refreshList();
				onTabChanged(tabIds[index]);
				BitmapLoader.showProgress(loadingView);
				requestData();
			}
		} else {
			onNonTabClick(viewId);
		}
	}
}
