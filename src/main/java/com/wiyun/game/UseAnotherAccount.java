/*
 * Logs in with another account, either by name or e-mail plus password, or through one of the SNS
 * buttons built from WiGame.authInfos. Submit validates the input and calls
 * ApiClient.verifyAccount. A successful type 5 event triggers loginUser with the returned profile,
 * a successful type 6 event sets loginDone, and the next type 19 result either opens
 * AccountRetrieval or finishes the login. A type 95 event builds the SNS buttons. Cancel, and Back
 * under forceLogin, return through openNextScreen to Login or SwitchAccount depending on
 * fromLogin.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.AuthInfo;
import com.wiyun.game.model.payload.UserProfile;
import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.response.ResultListener;
import com.wiyun.game.util.Codec;

/**
 * Lets the user log in with another account, either by name and password or through an SNS account.
 */
public class UseAnotherAccount extends Activity implements View.OnClickListener, ResultListener, CompletionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.screenOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayout("wy_activity_use_another_account"));

        initialize();
        bindViews();
    }

    /**
     * Flags from the intent: fromLogin picks which screen openNextScreen returns to, and the
     * others are passed on to that screen or to OAuth.
     */
    private boolean fromLogin;
    private boolean forceLogin;
    private boolean noGuest;
    private boolean promptBinding;

    private void initialize() {
        final Intent intent = getIntent();
        this.fromLogin = intent.getBooleanExtra("from_login", false);
        this.forceLogin = intent.getBooleanExtra("force", false);
        this.noGuest = intent.getBooleanExtra("no_guest", false);
        this.promptBinding = intent.getBooleanExtra("prompt_binding", false);
        // Registered once per listener interface and removed the same way in onDestroy.
        EventBus.getInstance().addListener((CompletionListener) this);
        EventBus.getInstance().addListener((ResultListener) this);
    }

    private EditText usernameInput;
    private EditText passwordInput;

    private View progressPanel;

    private ViewGroup mainPanel;
    private LinearLayout snsPanel;
    private TextView hintText;

    private void bindViews() {
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        usernameInput = (EditText) findViewById(ResourceHelper.getId("wy_et_username"));
        passwordInput = (EditText) findViewById(ResourceHelper.getId("wy_et_password"));
        snsPanel = (LinearLayout) findViewById(ResourceHelper.getId("wy_ll_sns_panel"));
        hintText = (TextView) findViewById(ResourceHelper.getId("wy_tv_hint"));

        final Button cancelBtn = (Button) findViewById(ResourceHelper.getId("wy_b_cancel"));
        cancelBtn.setOnClickListener(this);

        final Button loginBtn = (Button) findViewById(ResourceHelper.getId("wy_b_submit"));
        loginBtn.setOnClickListener(this);
    }

    private void populateSnsButtons() {
        // With no SNS entries the hint stays visible and no buttons are added.
        if (WiGame.authInfos == null || WiGame.authInfos.isEmpty()) {
            return;
        }
        hintText.setVisibility(View.GONE);
        int id = 0;
        for (AuthInfo auth : WiGame.authInfos) {
            final ImageButton btn = new ImageButton(this);
            btn.setBackgroundResource(ResourceHelper.getDrawable("wy_sns_button_bg"));
            final String type = auth.getType();
            // Types not listed keep only the background and get no icon.
            if ("sina".equals(type)) {
                btn.setImageResource(ResourceHelper.getDrawable("wy_sns_sina"));
            } else if ("qq".equals(type)) {
                btn.setImageResource(ResourceHelper.getDrawable("wy_sns_qq"));
            } else if ("sohu".equals(type)) {
                btn.setImageResource(ResourceHelper.getDrawable("wy_sns_sohu"));
            } else if ("renren".equals(type)) {
                btn.setImageResource(ResourceHelper.getDrawable("wy_sns_renren"));
            } else if ("kaixin".equals(type)) {
                btn.setImageResource(ResourceHelper.getDrawable("wy_sns_kaixin"));
            } else if ("douban".equals(type)) {
                btn.setImageResource(ResourceHelper.getDrawable("wy_sns_douban"));
            } else if ("139".equals(type)) {
                btn.setImageResource(ResourceHelper.getDrawable("wy_sns_139"));
            }

            // SNS button ids start at 10000; onClick maps them back to the list index
            btn.setId(10000 + id++);
            btn.setOnClickListener(this);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each button gets weight 1, so the panel's space is shared equally between them.
            lp.weight = 1;
            snsPanel.addView(btn, lp);
        }
    }

    /**
     * CLEAR_TOP brings back an existing instance of the target and removes the screens above it.
     * SwitchAccount receives WiGame.boundUsers and prompt_binding only when boundUsers is not
     * null. Login receives force, no_guest and prompt_binding.
     */
    private void openNextScreen() {
        final Intent intent = new Intent(this, fromLogin ? Login.class : SwitchAccount.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!fromLogin && WiGame.boundUsers != null) {
            intent.putParcelableArrayListExtra("bound_users", WiGame.boundUsers);
            intent.putExtra("prompt_binding", promptBinding);
        }
        if (fromLogin) {
            intent.putExtra("force", forceLogin);
            intent.putExtra("no_guest", noGuest);
            intent.putExtra("prompt_binding", promptBinding);
        }
        startActivity(intent);
    }

    @Override
    public void onResult(GameEvent event) {
        switch (event.type) {
            case 19:
                // Only a login started here counts, because loginDone is set only by a successful
                // type 6 event.
                if (loginDone) {
                    if (promptBinding && !WiGame.getCurrentUser().isBound()) {
                        final Intent intent = new Intent(UseAnotherAccount.this, AccountRetrieval.class);
                        intent.putExtra("process_pending", true);
                        startActivity(intent);
                    } else {
                        WiGame.finishLogin();
                    }
                    finish();
                }
        }
    }

    private boolean loginDone;

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
            case 5:
                // A failed verification re-enables the form and shows the message held in result.
                if (event.failed) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            UiHelper.enableViews(mainPanel);
                            Toast.makeText(UseAnotherAccount.this, (String) event.result, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // On success the result is the verified profile, and its id is used to log in
                    // while the progress panel stays up.
                    ApiClient.loginUser(((UserProfile) event.result).getId());
                }
                break;
            case 6:
                if (event.failed) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            UiHelper.enableViews(mainPanel);
                            Toast.makeText(UseAnotherAccount.this, (String) event.result, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    loginDone = true;
                }
                // Set for both outcomes of type 6, while type 5 events are left as they are.
                event.propagate = false;
                break;
            case 95:
                event.propagate = false;
                // Set even when the event failed, in which case no buttons are added.
                if (!event.failed) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            populateSnsButtons();
                        }
                    });
                }
                break;
        }
    }

    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceHelper.getId("wy_b_submit")) {
            String username = usernameInput.getText().toString().trim();
            // An '@' anywhere marks the input as an e-mail, which must then pass isValidEmail;
            // otherwise it is sent as a user name.
            final boolean isEmail = username.indexOf('@') != -1;
            final String password = passwordInput.getText().toString().trim();
            // The checks run in order (empty name, invalid e-mail, empty password), and each shows
            // one toast and sends nothing.
            if (TextUtils.isEmpty(username)) {
                Toast.makeText(UseAnotherAccount.this, ResourceHelper.getStringId("wy_toast_please_input_bound_info"), Toast.LENGTH_SHORT).show();
            } else if (isEmail && !UiHelper.isValidEmail(username)) {
                Toast.makeText(UseAnotherAccount.this, ResourceHelper.getStringId("wy_toast_email_is_invalid"), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(UseAnotherAccount.this, ResourceHelper.getStringId("wy_toast_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else {
                progressPanel.setVisibility(View.VISIBLE);
                UiHelper.disableViews(mainPanel);
                // Exactly one of the e-mail and name arguments is null, and the password is
                // digested and encoded rather than sent as typed.
                ApiClient.verifyAccount(isEmail ? username : null, isEmail ? null : username, Codec.encode(UiHelper.digest(password)));
            }
        } else if (id == ResourceHelper.getId("wy_b_cancel")) {
            openNextScreen();
            finish();
        } else if (id >= 10000) {
            final AuthInfo auth = WiGame.authInfos.get(id - 10000);
            final Intent intent2 = new Intent(this, OAuth.class);
            intent2.putExtra("type", auth.getType());
            // OAuth gets the SNS type plus flags marking a login started from this screen, which
            // then closes.
            intent2.putExtra("login", true);
            intent2.putExtra("prompt_binding", promptBinding);
            intent2.putExtra("from_use_another_account", true);
            startActivity(intent2);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeListener((CompletionListener) this);
        EventBus.getInstance().removeListener((ResultListener) this);
        super.onDestroy();
    }

    private boolean backPending;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Under forceLogin the first Back press is consumed and remembered, and the return happens
        // on key-up.
        if (forceLogin && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPending = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back then behaves like Cancel and goes through openNextScreen instead of simply closing.
        if (forceLogin && keyCode == KeyEvent.KEYCODE_BACK && backPending) {
            backPending = false;
            openNextScreen();
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false stops the search key from opening search on this screen.
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The buttons come from whatever WiGame.authInfos already holds; a later type 95 event
        // calls this again.
        populateSnsButtons();
    }

}
