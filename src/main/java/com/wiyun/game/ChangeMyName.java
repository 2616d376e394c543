/*
 * Screen for changing the current user's nickname. onCreate registers with the EventBus and then
 * sets up the views, and initViews fills both the label and the input with the stored name. The
 * button sends the trimmed new name through ApiRequests.saveNickname while a progress view covers
 * the content frame. The reply arrives in onComplete, and onDestroy removes the progress view and
 * unregisters the listener.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.api.ApiEventListener;
import com.wiyun.game.api.EventBus;
import com.wiyun.game.response.GameEvent;

/**
 * Lets the current user rename themselves. A success event for type 22 stores the new name locally
 * and closes the screen.
 */
public class ChangeMyName extends Activity implements View.OnClickListener, ApiEventListener {
    private FrameLayout contentFrame;
    private EditText nameInput;
    private TextView nameText;

    private void registerListener() {
        EventBus.getInstance().addListener(this);
    }

    private void initViews() {
        // android.R.id.content is the activity's content root, and ViewHelper shows and hides
        // progress over it.
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        nameInput = (EditText) findViewById(Res.id.wy_edit);
        nameText = (TextView) findViewById(Res.id.wy_text);
        nameText.setText(WiGame.getCurrentUser().getName());
        nameInput.setText(WiGame.getCurrentUser().getName());
        Button btn = (Button) findViewById(Res.id.wy_button);
        btn.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayout("wy_activity_change_my_name"));
        registerListener();
        initViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.id.wy_button) {
            // Surrounding spaces are removed first, so a name of only spaces counts as empty and "
            // abc " counts as the same as "abc".
            String name = nameInput.getText().toString().trim();
            String oldName = WiGame.getCurrentUser().getName();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, Res.getText("wy_toast_new_name_cannot_be_empty"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (name.equals(oldName)) {
                Toast.makeText(this, Res.getText("wy_toast_new_name_is_same_as_old"), Toast.LENGTH_SHORT).show();
                return;
            }
            // Progress stays shown until onComplete hides it on failure, or until onDestroy runs
            // after a success has finished the screen.
            ViewHelper.showProgress(contentFrame);
            ApiRequests.saveNickname(name);
        }
    }

    @Override
    protected void onDestroy() {
        // Hides any progress still shown, for example when the screen closes while a request is
        // pending, and then stops receiving events.
        ViewHelper.hideProgress(contentFrame);
        EventBus.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
            case 22:
                // On failure the screen stays open so the user can retry; event.result holds the
                // message.
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ViewHelper.hideProgress(contentFrame);
                            Toast.makeText(ChangeMyName.this, (String) event.result, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // The stored name is the one the request sent, which the server accepted.
                    String name = event.getParam("username");
                    WiGame.getCurrentUser().setName(name);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChangeMyName.this, Res.getText("wy_toast_new_name_is_set"), Toast.LENGTH_SHORT).show();
                            ChangeMyName.this.finish();
                        }
                    });
                }
                break;
        }
    }
}
