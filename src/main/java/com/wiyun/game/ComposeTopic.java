/*
 * Posts a new topic to the forum of the game in the "app_id" extra. The title and content are
 * trimmed, and either one being empty stops the post with a toast. Otherwise a progress overlay is
 * shown and ApiClient.postTopic is called, keeping the request id. The shared EventBus then
 * delivers the reply, and only event 63 with that id ends the flow.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;

/**
 * Writes a new topic in the forum of the game "app_id" and posts it. The topic list reloads on the
 * event of the post (63).
 */
public class ComposeTopic extends Activity implements View.OnClickListener, CompletionListener {
	private String appId;
	private EditText titleEdit;
	private EditText contentEdit;
	private FrameLayout contentView;
	/**
	 * A second click while a post is pending replaces this id, so only the latest post's reply is
	 * handled.
	 */
	private long requestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutId("wy_activity_compose_topic"));

		appId = getIntent().getStringExtra("app_id");
		contentView = (FrameLayout) findViewById(android.R.id.content);
		((TextView) findViewById(Res.getId("wy_tv_title"))).setText(Res.getString("wy_title_compose_topic"));
		titleEdit = (EditText) findViewById(Res.getId("wy_et_title"));
		contentEdit = (EditText) findViewById(Res.getId("wy_et_content"));
		findViewById(Res.getId("wy_b_post")).setOnClickListener(this);
		EventBus.getInstance().addListener(this);
	}

	public void onClick(View v) {
		// Trimming first means a title of only spaces counts as empty.
		String title = titleEdit.getText().toString().trim();
		String content = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(title)) {
			Toast.makeText(this, Res.getStringId("wy_toast_title_cannot_be_empty"), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, Res.getStringId("wy_toast_content_cannot_be_empty"), Toast.LENGTH_SHORT).show();
		} else {
			// Stays visible until the matching event arrives in onComplete.
			BitmapLoader.showProgress(contentView);
			requestId = ApiClient.postTopic(appId, title, content);
		}
	}

	public void onComplete(GameEvent e) {
		if (e.type == 63 && e.requestId == requestId) {
			BitmapLoader.hideProgress(contentView);
			if (e.failed) {
				// On failure the result carries the message, and the screen stays open with the
				// text intact so it can be posted again.
				Toast.makeText(this, (String) e.result, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, Res.getStringId("wy_toast_post_topic_successful"), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the listener added in onCreate, so the bus stops calling this activity.
		EventBus.getInstance().removeListener(this);
		super.onDestroy();
	}
}
