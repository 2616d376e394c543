/*
 * Find-friends screen with two buttons, of which only the second opens the user search screen
 * through WiGame.navigator.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class FindFriends extends Activity implements View.OnClickListener {

	private void initState() {
	}

	private void bindButtons() {
		final Button buttonOK = (Button) findViewById(Res.id.wy_button);
		buttonOK.setOnClickListener(this);
		final Button buttonCancel = (Button) findViewById(Res.id.wy_button2);
		buttonCancel.setOnClickListener(this);
	}

	public void onClick(View v) {
		final int id = v.getId();
		// The first button matches no branch and so does nothing here; a click on the second opens
		// SearchUser and leaves this screen open.
		if (id != Res.id.wy_button && id == Res.id.wy_button2) {
			WiGame.navigator.open(SearchUser.class, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(Res.getLayoutId("wy_activity_find_friends"));

		initState();

		bindButtons();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
