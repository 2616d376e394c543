/*
 * Shows a form for an e-mail, a password and its confirmation, checks the input locally, and sends
 * a bind request through ApiClient.bindAccount. The request id it returns is kept, and onComplete,
 * registered on the EventBus from onCreate to onDestroy, acts only on the event of type 97 with
 * that id. A failure restores the form and shows the server's text. A success or the skip button
 * goes through close(), which ends a pending login before finishing.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.util.Codec;

/**
 * Binds an e-mail and a password to the logged-in account, so the account can be retrieved and
 * signed in to from another device. Opened after a login that asks for binding (extra
 * process_pending: closing it ends the pending login) or from the settings (extra embedded).
 */
public class AccountRetrieval extends Activity implements View.OnClickListener, CompletionListener {
    private ViewGroup mainPanel;
    private View progressPanel;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private boolean processPending;
    private long requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.screenOrientation);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayout("wy_activity_account_retrieval"));
        processPending = getIntent().getBooleanExtra("process_pending", false);

        mainPanel = (ViewGroup) findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        emailInput = (EditText) findViewById(ResourceHelper.getId("wy_et_username"));
        passwordInput = (EditText) findViewById(ResourceHelper.getId("wy_et_password"));
        confirmInput = (EditText) findViewById(ResourceHelper.getId("wy_et_confirm_password"));
        findViewById(ResourceHelper.getId("wy_b_submit")).setOnClickListener(this);
        findViewById(ResourceHelper.getId("wy_b_skip")).setOnClickListener(this);
        // Registered here and removed in onDestroy, so events arrive only while the activity
        // exists.
        EventBus.getInstance().addListener(this);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getId("wy_b_submit")) {
            String email = emailInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            String confirm = confirmInput.getText().toString().trim();
            String error = null;
            // The checks run in order and the first one that fails picks the toast. The inputs are
            // trimmed first, so a password of only spaces counts as empty.
            if (TextUtils.isEmpty(email)) {
                error = "wy_toast_please_input_bound_info";
            } else if (!UiHelper.isValidEmail(email)) {
                error = "wy_toast_email_is_invalid";
            } else if (TextUtils.isEmpty(password)) {
                error = "wy_toast_password_cannot_be_empty";
            } else if (TextUtils.isEmpty(confirm)) {
                error = "wy_toast_confirm_password_cannot_be_empty";
            } else if (!password.equals(confirm)) {
                error = "wy_toast_two_passwords_not_match";
            }
            if (error != null) {
                Toast.makeText(this, ResourceHelper.getStringId(error), Toast.LENGTH_SHORT).show();
            } else {
                progressPanel.setVisibility(View.VISIBLE);
                UiHelper.showPanel(mainPanel);
                // The password is digested and encoded before it is sent. The stored id is what
                // onComplete matches against.
                requestId = ApiClient.bindAccount(email, Codec.encode(UiHelper.digest(password)));
            }
        } else if (id == ResourceHelper.getId("wy_b_skip")) {
            close();
        }
    }

    public void onComplete(final GameEvent event) {
        // Events of other requests and types pass by untouched. Before a submit, requestId is 0,
        // which send never hands out because ids start at 1, so no event matches.
        if (event.type == 97 && event.requestId == requestId) {
            if (event.failed) {
                progressPanel.setVisibility(View.INVISIBLE);
                UiHelper.hidePanel(mainPanel);
                Toast.makeText(this, (String) event.result, Toast.LENGTH_SHORT).show();
            } else {
                close();
            }
        }
    }

    private void close() {
        if (processPending) {
            // Called only when the activity was opened with process_pending, so the pending login
            // ends whether the account was bound or skipped.
            WiGame.finishLogin();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeListener(this);
        super.onDestroy();
    }
}
