package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiEventListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.response.GameEvent;

/**
 * Reply screen for one topic message. It sends the reply through ApiClient and waits on the
 * EventBus for event type 65 to report the result.
 */
public class ComposeReply extends Activity implements View.OnClickListener, ApiEventListener {

	private EditText replyEdit;

	private FrameLayout contentView;

	private void readIntentExtras() {
		final Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");
		messageId = intent.getStringExtra("id");
		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
		// The listener is added here and removed in onDestroy. This method must run before
		// bindViews, which reads title and content.
		EventBus.getInstance().addListener(this);
	}

	private String appId;
	private String messageId;
	private String title;
	private String content;

	private void bindViews() {
		contentView = (FrameLayout) findViewById(android.R.id.content);

		replyEdit = (EditText) findViewById(Res.id.wy_edit);
		replyEdit.setText(content);
		((TextView) findViewById(Res.id.wy_text)).setText(Res.getString("wy_label_reply") + ": " + title);
		findViewById(Res.id.wy_button).setOnClickListener(this);
		findViewById(Res.id.wy_button2).setOnClickListener(this);
	}

	public void onComplete(final GameEvent e) {
		switch (e.type) {
		case 65:
			// onComplete is not assumed to run on the UI thread, so all view work is posted. On
			// failure e.result is shown and the screen stays open for a retry. On success the screen
			// closes.
			if (e.failed) {
				runOnUiThread(new Runnable() {

					public void run() {
						BitmapLoader.hideProgress(contentView);
						Toast.makeText(ComposeReply.this, (String) e.result, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {

					public void run() {
						BitmapLoader.hideProgress(contentView);
						Toast.makeText(ComposeReply.this, Res.getStringId("wy_toast_reply_successful"), Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	public void onClick(View v) {
		final int id = v.getId();
		if (id == Res.id.wy_button) {
			// The text is trimmed first, so input that is only whitespace counts as empty and no
			// request is sent.
			final String reply = replyEdit.getText().toString().trim();
			if (TextUtils.isEmpty(reply)) {
				Toast.makeText(this, Res.getStringId("wy_toast_content_cannot_be_empty"), Toast.LENGTH_SHORT).show();
			} else {
				// This overlay stays up until event 65 arrives or onDestroy hides it.
				BitmapLoader.showProgress(contentView);
				ApiClient.replyTopic(appId, messageId, reply);
			}
		} else if (id == Res.id.wy_button2) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(Res.getLayoutId("wy_activity_compose_reply"));

		readIntentExtras();

		bindViews();
	}

	@Override
	protected void onDestroy() {
		BitmapLoader.hideProgress(contentView);
		EventBus.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

}
