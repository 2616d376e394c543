/*
 * Uploads a game save (blob, image, name and description from the intent) while showing the
 * intent's message. onPostCreate uploads at once if logged in; if neither logged in nor in guest
 * mode, it requests login and waits, and a successful event of type 6 then starts the upload. A
 * failed type 6 shows its message and closes, and type 81 closes. readIntent registers the
 * EventBus listener and the client, and onDestroy removes them.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;

public class SaveGameDialog extends Activity implements View.OnClickListener, CompletionListener {
	private ProgressBar uploadProgress;
	private TextView progressHint;
	private String message;
	private byte[] blob;
	private byte[] image;
	private String gameName;
	private String description;
	/**
	 * Registered with WiGame for the screen's lifetime.
	 */
	private WiGameClient gameClient = new SaveGameClient(this);

	/**
	 * Runs before bindViews, which shows the message read here.
	 */
	private void readIntent() {
		Intent i = getIntent();
		message = i.getStringExtra("message");
		gameName = i.getStringExtra("name");
		description = i.getStringExtra("description");
		blob = i.getByteArrayExtra("blob");
		image = i.getByteArrayExtra("image");

		EventBus.getInstance().addListener(this);
		WiGame.addWiGameClient(gameClient);
	}

	private void bindViews() {
		uploadProgress = (ProgressBar) findViewById(ResourceHelper.getId("wy_pb_upload"));
		progressHint = (TextView) findViewById(ResourceHelper.getId("wy_tv_progress_hint"));
		progressHint.setText(message);

		Button btn = (Button) findViewById(ResourceHelper.getId("wy_b_hide"));
		btn.setOnClickListener(this);
	}

	@Override
	public void onComplete(GameEvent ev) {
		switch (ev.type) {
		case 6: {
			if (ev.failed) {
				runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(SaveGameDialog.this, (String) ev.result, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				break;
			}

			ApiClient.uploadSave(null, gameName, description, blob, image);
			break;
		}

		case 81: {
			finish();
			break;
		}
		}
	}

	public void onClick(View v) {
		int id = v.getId();

		// Hiding only closes the screen; nothing here cancels an upload already started.
		if (id == ResourceHelper.getId("wy_b_hide")) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceHelper.getLayout("wy_activity_save_game_dialog"));

		readIntent();
		bindViews();
	}

	@Override
	protected void onDestroy() {
		EventBus.getInstance().removeListener(this);
		WiGame.removeWiGameClient(gameClient);
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// A guest who is not logged in matches neither branch, so nothing is uploaded.
		if (!WiGame.isLoggedIn() && !WiGame.isGuestMode()) {
			ApiClient.requestLogin(WiGame.getMyId());
		} else if (WiGame.isLoggedIn()) {
			ApiClient.uploadSave(null, gameName, description, blob, image);
		}
	}
}
