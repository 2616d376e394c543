/*
 * Shows the accounts the user can log in with and runs the login chosen from the list. readIntent
 * stores the flags, and initState seeds accounts from the "bound_users" extra. isAutoLoad reports
 * true while that list is empty, and requestData fetches the accounts, whose reply arrives in
 * onComplete as type 3. Tapping a row calls ApiClient.loginUser; a successful type 6 event sets
 * switchPending, and the next type 19 result in onResult either opens AccountRetrieval or finishes
 * the login. With forceAccount set and no accounts, Back cancels the login and exits the game.
 */
package com.wiyun.game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.UserProfile;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the accounts bound to this device and lets the user log in with one of them.
 */
public class SwitchAccount extends SingleListActivity {
    /**
     * Account chooser: shows the bound accounts from the intent, or fetches them through
     * requestData, then logs in with the chosen one.
     */
    @Override
    protected int getLayoutId() {
        return ResourceHelper.getLayout("wy_activity_switch_account");
    }

    @Override
    protected boolean useListLayout() {
        return true;
    }

    @Override
    protected boolean keepsListVisible() {
        return true;
    }

    @Override
    protected boolean usesDefaultTitle() {
        return false;
    }

    private ViewGroup mainPanel;
    private View progressPanel;
    private TextView progressHint;

    /**
     * Read from "enable_force". When there are no accounts it turns Back into cancel-and-exit, and
     * it is passed to Login as "force".
     */
    private boolean forceAccount;
    private boolean noGuest;
    private boolean promptBinding;

    private List<UserProfile> accounts;

    /**
     * switchPending is set by a successful type 6 event and gates the type 19 handling in
     * onResult; exitPending pairs a Back key-down with its key-up.
     */
    private boolean switchPending;
    private boolean exitPending;

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        forceAccount = intent.getBooleanExtra("enable_force", false);
        noGuest = intent.getBooleanExtra("no_guest", false);
        promptBinding = intent.getBooleanExtra("prompt_binding", false);
    }

    @Override
    protected void initState() {
        super.initState();
        accounts = new ArrayList<UserProfile>();
        final Intent intent = getIntent();
        // An absent or empty extra leaves accounts empty, which makes isAutoLoad return true.
        final ArrayList<UserProfile> bound_accounts = intent.getParcelableArrayListExtra("bound_users");
        if (bound_accounts != null && !bound_accounts.isEmpty()) {
            accounts.addAll(bound_accounts);
        }
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        mainPanel = (ViewGroup) findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        progressHint = (TextView) findViewById(ResourceHelper.getId("wy_tv_progress_hint"));
    }

    @Override
    protected void bindButtons() {
        Button useBoundBtn = (Button) findViewById(ResourceHelper.getId("wy_b_use_bound_account"));
        useBoundBtn.setOnClickListener(this);

        Button cancelBtn = (Button) findViewById(ResourceHelper.getId("wy_b_cancel"));
        cancelBtn.setOnClickListener(this);

        Button newAccountBtn = (Button) findViewById(ResourceHelper.getId("wy_b_new_account"));
        newAccountBtn.setOnClickListener(this);
    }

    /**
     * The position must be below getItemCount.
     */
    protected Object getItem(int i) {
        return accounts.get(i);
    }

    @Override
    protected int getItemCount() {
        return accounts.size();
    }

    /**
     * Set only by requestData; type 3 events carrying any other id are ignored.
     */
    private long requestId;

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceHelper.getId("wy_b_use_bound_account")) {
            // from_login false makes UseAnotherAccount return to SwitchAccount rather than Login
            // when it backs out. Every button finishes this screen after handing off.
            final Intent intent = new Intent(this, UseAnotherAccount.class);
            intent.putExtra("from_login", false);
            intent.putExtra("prompt_binding", promptBinding);
            startActivity(intent);
            finish();
        } else if (id == ResourceHelper.getId("wy_b_cancel")) {
            WiGame.cancelLogin();
            finish();
        } else if (id == ResourceHelper.getId("wy_b_new_account")) {
            final Intent intent2 = new Intent(this, Login.class);
            intent2.putExtra("prompt_binding", promptBinding);
            intent2.putExtra("no_guest", this.noGuest);
            startActivity(intent2);
            finish();
        }
    }

    @Override
    protected int getItemType(int position) {
        // Every row is an account, so all positions use the single view type 13.
        return 13;
    }

    private View getAccountView(View view, ViewGroup parent, UserProfile account) {
        ListItemHolder holder;

        // A recycled view is reused only when its holder is marked type 13; otherwise a fresh row
        // is inflated and tagged.
        if (view == null || ((ListItemHolder) view.getTag()).viewType != 13) {
            view = LayoutInflater.from(this).inflate(ResourceHelper.getLayout("wy_list_item_account"), null);

            holder = new ListItemHolder();
            holder.viewType = 13;
            holder.nameText = (TextView) view.findViewById(ResourceHelper.getId("wy_tv_name"));
            holder.hintText = (TextView) view.findViewById(ResourceHelper.getId("wy_tv_hint"));
            holder.honorText = (TextView) view.findViewById(ResourceHelper.getId("wy_tv_honor"));
            holder.portraitView = (ImageView) view.findViewById(ResourceHelper.getId("wy_iv_portrait"));
            view.setTag(holder);
        }

        holder = (ListItemHolder) view.getTag();
        holder.nameText.setText(account.getName());
        // The hint is hidden or shown on every bind, so a recycled row never keeps another
        // account's last-played text.
        if (TextUtils.isEmpty(account.getLastAppName())) {
            holder.hintText.setVisibility(View.GONE);
        } else {
            holder.hintText.setVisibility(View.VISIBLE);
            holder.hintText.setText(String.format(ResourceHelper.getString("wy_label_last_played_x"), account.getLastAppName()));
        }
        holder.honorText.setText(String.valueOf(account.getHonor()));
        // Avatars go through imageCache, keyed "p_" plus the account id.
        holder.portraitView.setImageBitmap(UiHelper.loadAvatar(imageCache, false, UiHelper.buildKey("p_", account.getId()), account.getAvatarUrl(), account.isFemale()));
        return view;
    }

    @Override
    protected View getView(int type, int position, View view, ViewGroup parent) {
        switch (type) {
            case 13: {
                return getAccountView(view, parent, (UserProfile) getItem(position));
            }
        }
        // Any type other than 13 is rejected.
        throw new IllegalArgumentException("unknown tag");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when no account can be chosen and forceAccount is set: the first Back press (repeat
        // count 0) is consumed and remembered, so holding the key does not trigger it again.
        if (accounts.isEmpty() && forceAccount && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exitPending = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The exit happens on key-up and only after the matching key-down set exitPending. The
        // login is cancelled, the screen finishes, and then the game exits.
        if (accounts.isEmpty() && forceAccount && keyCode == KeyEvent.KEYCODE_BACK && exitPending) {
            exitPending = false;
            WiGame.cancelLogin();
            finish();
            WiGame.exitGame();

            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
            case 13:
                // The controls stay disabled until a failed type 6 event re-enables them or the
                // type 19 result closes the screen.
                UiHelper.disableViews(mainPanel);
                progressPanel.setVisibility(View.VISIBLE);
                progressHint.setText(ResourceHelper.getStringId("wy_progress_logging_in"));
                ApiClient.loginUser(((UserProfile) getItem(position)).getId());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The SNS list is requested only while WiGame.authInfos is empty; this class's onComplete
        // does not handle the reply.
        if (WiGame.authInfos == null || WiGame.authInfos.isEmpty()) {
            ApiClient.requestSnsList();
        }
    }

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
            case 3:
                // Only the reply to this screen's requestData is handled.
                if (event.requestId == requestId) {
                    if (event.failed) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                // On failure the result holds the message text, shown as a toast
                                // before the screen closes.
                                Toast.makeText(SwitchAccount.this, (String) event.result, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        // A String result on success sends the user to Login instead of listing
                        // accounts, with forceAccount passed on as "force".
                        if (event.result instanceof String) {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    final Intent intent = new Intent(SwitchAccount.this, Login.class);
                                    intent.putExtra("prompt_binding", promptBinding);
                                    intent.putExtra("no_guest", noGuest);
                                    if (forceAccount) {
                                        intent.putExtra("force", true);
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } else {
                            @SuppressWarnings("unchecked")
                            final List<UserProfile> accounts2 = (List<UserProfile>) event.result;
                            accounts.addAll(accounts2);
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    UiHelper.enableViews(mainPanel);
                                    progressPanel.setVisibility(View.INVISIBLE);
                                    refreshList();
                                }
                            });
                        }
                    }
                }
                break;
            case 6:
                if (event.failed) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            UiHelper.enableViews(mainPanel);
                            progressPanel.setVisibility(View.INVISIBLE);
                            Toast.makeText(SwitchAccount.this, (String) event.result, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Success only sets switchPending; the screen closes on the next type 19
                    // result.
                    switchPending = true;
                }
                // Set for both outcomes of type 6, whereas type 3 is left as is.
                event.propagate = false;
                break;
        }
    }

    @Override
    public void onResult(GameEvent event) {
        switch (event.type) {
            case 19:
                if (switchPending) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            // If binding is requested and the new current user is not bound,
                            // AccountRetrieval opens with process_pending; otherwise the login is
                            // finished. Either way this screen closes.
                            if (promptBinding && !WiGame.getCurrentUser().isBound()) {
                                final Intent intent = new Intent(SwitchAccount.this, AccountRetrieval.class);
                                intent.putExtra("process_pending", true);
                                startActivity(intent);
                            } else {
                                WiGame.finishLogin();
                            }
                            finish();
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected boolean isAutoLoad() {
        // True while no accounts came from the intent and no fetch has added any.
        return accounts.isEmpty();
    }

    @Override
    protected void requestData() {
        UiHelper.disableViews(mainPanel);
        progressPanel.setVisibility(View.VISIBLE);
        progressHint.setText(ResourceHelper.getStringId("wy_progress_checking_account"));
        // The returned id is what onComplete's type 3 branch matches.
        requestId = ApiClient.requestBoundUsers();
    }
}
