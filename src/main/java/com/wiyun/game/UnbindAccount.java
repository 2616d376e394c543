/*
 * Lets the current user unbind the email account bound to their profile. onCreate picks a
 * title-less layout, registers with the EventBus and shows the bound email. Pressing the button
 * covers the content view with a loading mask and calls Api.unbindAccount. The type 2 completion
 * shows either the error text or a success toast, then closes the activity. onDestroy hides any
 * mask left up and unregisters from the bus.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiEventListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.response.GameEvent;

public class UnbindAccount extends Activity implements View.OnClickListener, ApiEventListener {
    private FrameLayout contentView;
    private TextView accountLabel;

    private void registerListener() {
        EventBus.getInstance().addListener(this);
    }

    private void initViews() {
        contentView = (FrameLayout) findViewById(android.R.id.content);
        accountLabel = (TextView) findViewById(Res.id.wy_text);
        accountLabel.setText(String.format(Res.getString("wy_label_current_account_is_x"),
                WiGame.getCurrentUser().getBoundEmail()));

        Button btn = (Button) findViewById(Res.id.wy_button);
        btn.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutId("wy_activity_unbind_account"));

        registerListener();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Removes a mask still shown if the activity ends before the unbind result arrives.
        LoadingMask.hide(contentView);

        // Unregistering keeps the bus from calling onComplete on a destroyed activity.
        EventBus.getInstance().removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.id.wy_button) {
            LoadingMask.show(contentView);
            Api.unbindAccount(WiGame.getMyId());
        }
    }

    @Override
    public void onComplete(final GameEvent evt) {
        switch (evt.type) {
            case 2: {
                // Both branches finish the activity and leave the mask for onDestroy to hide. Only
                // the toast text differs.
                if (evt.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UnbindAccount.this, (String) evt.result, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UnbindAccount.this, Res.getText("wy_toast_account_is_removed"),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                break;
            }
        }
    }
}
