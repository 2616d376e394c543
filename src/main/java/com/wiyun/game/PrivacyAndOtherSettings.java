/*
 * Lets the current user change two sharing settings, location and status, and send them to the
 * server. setupViews fills both check boxes from WiGame.getCurrentUser and registers with the
 * EventBus, and onDestroy undoes the registration. Any toggle marks the screen as changed. The
 * button sends both box states through ApiClient only when something was toggled, and the type 20
 * response either shows the server's message or copies the confirmed values into the current user
 * and closes the screen.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wiyun.game.event.ApiEventListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.model.payload.UserProfile;
import com.wiyun.game.response.GameEvent;

public class PrivacyAndOtherSettings extends Activity implements
        View.OnClickListener, CheckBox.OnCheckedChangeListener, ApiEventListener {
    private boolean settingsChanged;
    private FrameLayout contentView;

    private void setupViews() {
        Button bt = (Button) findViewById(Res.id.wy_button);
        bt.setOnClickListener(this);

        UserProfile user = WiGame.getCurrentUser();
        CheckBox cb = (CheckBox) findViewById(Res.id.wy_checkbox);
        // The boxes start from the stored profile, so they match the user object until they are
        // toggled.
        cb.setChecked(user.isShareLocation());
        cb.setOnCheckedChangeListener(this);
        cb = (CheckBox) findViewById(Res.id.wy_checkbox2);
        cb.setChecked(user.isShareStatus());
        cb.setOnCheckedChangeListener(this);

        // From here on, API responses reach onComplete until onDestroy removes the listener.
        EventBus.getInstance().addListener(this);
    }

    private void bindContentView() {
        // The loading overlay is drawn over this root content frame. onCreate calls this after
        // setupViews, so contentView stays null until then.
        contentView = (FrameLayout) findViewById(android.R.id.content);
    }

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
            case 20:
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            BitmapLoader.hideLoading(contentView);
                            Toast.makeText(PrivacyAndOtherSettings.this, (String) event.result,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // the server has taken the values sent: the current user gets them now
                    UserProfile user = WiGame.getCurrentUser();
                    // The values are read back from the event parameters, not from the check
                    // boxes.
                    user.setShareLocation(Boolean.parseBoolean(event.getParam("share_location")));
                    user.setShareStatus(Boolean.parseBoolean(event.getParam("share_status")));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(PrivacyAndOtherSettings.this, Res.getText("wy_toast_user_settings_updated"),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The boxes hold the change; the current user object gets it only when the server
        // confirms it. Set on every toggle, even one that restores the original value.
        settingsChanged = true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == Res.id.wy_button) {
            // If nothing was toggled, the button does nothing and no request is sent.
            if (settingsChanged) {
                BitmapLoader.showLoading(contentView);

                ApiClient.updateUserSettings(((CheckBox) findViewById(Res.id.wy_checkbox)).isChecked(),
                        ((CheckBox) findViewById(Res.id.wy_checkbox2)).isChecked());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayout("wy_activity_privacy_and_other_settings"));
        setupViews();
        bindContentView();
    }

    @Override
    protected void onDestroy() {
        // Hides any overlay still shown and unregisters, so later events no longer reach this
        // finished screen.
        BitmapLoader.hideLoading(contentView);
        EventBus.getInstance().removeListener(this);
        super.onDestroy();
    }
}
