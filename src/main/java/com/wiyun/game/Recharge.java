/*
 * Runs the recharge screen: it asks the server for recharge offers, lets the user pick one from a
 * context menu, shows the card, Alipay or PayPal form for that offer, and sends the matching
 * request through ApiClient. Results come back through the EventBus listener onComplete, keyed by
 * event type. The offer list fills the menu, web-based methods hand a URL to RechargeRedirect, and
 * event 82 returns a URL that is polled for status until it settles or a minute passes.
 * selectedOfferIndex and faceValue tie the menus, the forms and the confirm dialog together. The
 * panel code reads offers at selectedOfferIndex, which is set only when an offer is picked from
 * the method menu.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.api.ApiEventListener;
import com.wiyun.game.api.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.util.AlertDialogs;
import com.wiyun.game.model.payload.ExchangeRate;
import com.wiyun.game.model.payload.RechargeRecord;

import java.util.ArrayList;
import java.util.List;

public class Recharge extends Activity implements TextWatcher, View.OnClickListener, ApiEventListener,
        AlertDialogs.DialogButtonListener {
    private TextView coinsText;
    private TextView rechargeHintText;
    private EditText cardNumberInput;
    private EditText passwordInput;
    private EditText alipayAmountInput;
    private EditText paypalAmountInput;
    private Button methodButton;
    private Button faceValueButton;
    private Button submitButton;
    private View cardPanel;
    private View alipayPanel;
    private View paypalPanel;
    private View hintPanel;
    private View progressPanel;
    private TextView progressHintText;
    private ViewGroup mainPanel;
    /**
     * Card face value picked from the face value menu. 0 means none is picked; showPanel restores
     * 0 whenever the card form is shown, and submit refuses it.
     */
    private int faceValue;
    /**
     * Card details read at submit time and kept here so onPositiveClick can send them after the
     * confirm dialog is accepted.
     */
    private String cardNumber;
    private String cardPassword;
    /**
     * Recharge methods from the event 88 result. A method menu item id is the offer's index in
     * this list, so the list must stay unchanged between building that menu and handling the
     * choice.
     */
    private List<ExchangeRate> offers;
    /**
     * Index into offers of the chosen method, -1 until the user picks one.
     */
    private int selectedOfferIndex;
    private String payUrl;
    /**
     * Uptime in ms when status polling began; event 87 handling gives up once 60000 ms have passed
     * since then.
     */
    private long submitTime;
    /**
     * True when opened from PurchaseDialog; leaving then reopens it with purchaseExtras.
     */
    private boolean fromPurchase;
    private Bundle purchaseExtras;
    
    /**
     * Set by a first back key-down, so that only the matching key-up closes the screen.
     */
    private boolean backPressed;

    /**
     * Starts with no offers and no selection, and registers for API events; onDestroy removes the
     * registration.
     */
    private void initState() {
        offers = new ArrayList<ExchangeRate>();
        selectedOfferIndex = -1;
        
        EventBus.getInstance().addListener(this);
    }

    /**
     * Hides every form and the hint panel, then shows the chosen one, so the visibility checks
     * below see only that panel. Showing the card form resets faceValue to 0, so a face value
     * picked under another card offer must be picked again. The Alipay button text depends on the
     * offer type; an Alipay type other than the two checked keeps the previous text.
     */
    private void showPanel(View panel) {
        alipayPanel.setVisibility(View.GONE);
        cardPanel.setVisibility(View.GONE);
        paypalPanel.setVisibility(View.GONE);
        hintPanel.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        if (alipayPanel.getVisibility() == View.VISIBLE) {
            ExchangeRate o = offers.get(selectedOfferIndex);
            if (o.getType().equals("alipay_wap")) {
                submitButton.setText(Res.getStringId("wy_button_enter_alipay_wap"));
            } else if (o.getType().equals("alipay_ebank")) {
                submitButton.setText(Res.getStringId("wy_button_enter_mobile_bank_wap"));
            }
        } else if (cardPanel.getVisibility() == View.VISIBLE) {
            submitButton.setText(Res.getStringId("wy_button_recharge"));
            faceValue = 0;
            faceValueButton.setText(Res.getStringId("wy_label_select_card_face_value"));
        } else if (paypalPanel.getVisibility() == View.VISIBLE) {
            submitButton.setText(Res.getStringId("wy_button_enter_paypal_wap"));
        }
        refreshCoinHint();
    }

    /**
     * Looks up views by resource name through Res and wires their listeners; it must run after
     * setContentView. The method and face value buttons open context menus on click, and both
     * amount fields refresh the coin hint on every edit.
     */
    private void bindViews() {
        progressPanel = findViewById(Res.getId("wy_ll_progress_panel"));
        progressHintText = (TextView) findViewById(Res.getId("wy_tv_progress_hint"));
        mainPanel = (ViewGroup) findViewById(Res.getId("wy_ll_main_panel"));

        cardPanel = findViewById(Res.getId("wy_ll_card_panel"));
        alipayPanel = findViewById(Res.getId("wy_ll_alipay_panel"));
        paypalPanel = findViewById(Res.getId("wy_ll_paypal_panel"));
        hintPanel = findViewById(Res.getId("wy_ll_hint_panel"));

        coinsText = (TextView) findViewById(Res.getId("wy_tv_total_coins"));
        rechargeHintText = (TextView) findViewById(Res.getId("wy_tv_recharge_hint"));
        cardNumberInput = (EditText) findViewById(Res.getId("wy_et_card_number"));
        passwordInput = (EditText) findViewById(Res.getId("wy_et_password"));
        alipayAmountInput = (EditText) findViewById(Res.getId("wy_et_alipay_recharge_value"));
        paypalAmountInput = (EditText) findViewById(Res.getId("wy_et_paypal_recharge_value"));
        faceValueButton = (Button) findViewById(Res.getId("wy_b_select_face_value"));
        methodButton = (Button) findViewById(Res.getId("wy_b_recharge_method"));
        submitButton = (Button) findViewById(Res.getId("wy_b_submit"));
        
        findViewById(Res.getId("wy_b_submit")).setOnClickListener(this);
        methodButton.setOnCreateContextMenuListener(this);
        methodButton.setOnClickListener(this);
        faceValueButton.setOnCreateContextMenuListener(this);
        faceValueButton.setOnClickListener(this);
        
        alipayAmountInput.addTextChangedListener(this);
        paypalAmountInput.addTextChangedListener(this);
        findViewById(Res.getId("wy_b_close")).setOnClickListener(this);
    }

    /**
     * Reopens PurchaseDialog with the extras this screen was started with; does nothing when the
     * screen was not opened from a purchase.
     */
    private void returnToPurchase() {
        if (fromPurchase) {
            Intent intent= new Intent(this, PurchaseDialog.class);
            intent.putExtras(purchaseExtras);
            startActivity(intent);
        }
    }
    
    /**
     * Shows how many coins the current input buys at the selected offer's rate. For Alipay and
     * PayPal the product is truncated: rate 10 and amount 2.5 give (int) 25.0 = 25, and an amount
     * of 0 or less hides the label. For cards the rate is multiplied by faceValue, and the label
     * stays hidden until a face value is picked.
     */
    private void refreshCoinHint() {
        if (alipayPanel.getVisibility() == View.VISIBLE) {
            ExchangeRate o = offers.get(selectedOfferIndex);
            float f = ViewHelper.parseFloat(alipayAmountInput.getText().toString().trim());
            coinsText.setVisibility(f <= 0 ? View.GONE : View.VISIBLE);
            coinsText.setText(String.format(Res.getString("wy_label_exchange_to_x"), (int) (o.getRate() * f)));
        } else if (paypalPanel.getVisibility() == View.VISIBLE) {
            ExchangeRate o = offers.get(selectedOfferIndex);
            float f = ViewHelper.parseFloat(paypalAmountInput.getText().toString().trim());
            coinsText.setVisibility(f <= 0 ? View.GONE : View.VISIBLE);
            coinsText.setText(String.format(Res.getString("wy_label_exchange_to_x"), (int) (o.getRate() * f)));
        } else if (cardPanel.getVisibility() == View.VISIBLE) {
            if (faceValue > 0) {
                ExchangeRate o = offers.get(selectedOfferIndex);
                coinsText.setVisibility(View.VISIBLE);
                coinsText.setText(String.format(Res.getString("wy_label_exchange_to_x"), o.getRate() * faceValue));
            } else {
                coinsText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancelling the confirm dialog needs no action; the form keeps its input.
     */
    @Override
    public void onNegativeClick(int id) {

    }

    /**
     * View changes below go through runOnUiThread. Activity start and finish in the 83 to 85
     * branch are called directly.
     */
    @Override
    public void onComplete(final GameEvent e) {
        switch (e.type) {
            // Event 82 returns a URL for a submitted payment. Success starts status polling and
            // stamps submitTime. Failure shows the server message and re-enables the form for
            // another try.
            case 82: {
                if (!e.failed) {
                    // Keeps the returned URL, because every later status query (event 87) uses it.
                    payUrl = (String) e.result;
                    ApiClient.queryRechargeStatus(payUrl);
                    submitTime = SystemClock.uptimeMillis(); 
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Recharge.this, (String) e.result, Toast.LENGTH_SHORT).show();
                            progressPanel.setVisibility(View.INVISIBLE);
                            ViewHelper.enableViews(mainPanel);
                        }
                    });
                }
            } break;
            // Offer list result. Failure closes the screen, since no method can be picked without
            // it. Success replaces offers and unlocks the form that onPostCreate disabled.
            case 88: {
                if (e.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Recharge.this, (String) e.result, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }
                offers.clear();
                @SuppressWarnings("unchecked")
                List<ExchangeRate> offers = (List<ExchangeRate>) e.result;
                this.offers.addAll(offers);
                
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressPanel.setVisibility(View.INVISIBLE);
                        ViewHelper.enableViews(mainPanel);
                    }
                });
            }
            break;
            // Events 83 to 85 each carry a page URL. It is opened in RechargeRedirect together
            // with the purchase extras, so that screen can also return to PurchaseDialog, and this
            // screen closes.
            case 83:
            case 84:
            case 85:
                if (e.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Recharge.this, (String) e.result, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }
                String url = (String) e.result;
                Intent intent = new Intent(this, RechargeRedirect.class);
                intent.putExtra("url", url);
                intent.putExtra("from_purchase", fromPurchase);
                intent.putExtra("purchase_extra", purchaseExtras);
                startActivity(intent);
                finish();
                break;
            // Status of the polled payment. A failed query counts as submitted but unconfirmed and
            // closes the screen. Fulfilled refreshes the user info and returns to the purchase.
            // Failed unlocks the form.
            case 87:
                if (e.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Recharge.this, Res.getStringId("wy_toast_recharging_is_submitted"), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }
                final RechargeRecord record = (RechargeRecord) e.result;
                if (record.isFulfilled()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ApiClient.getUserInfo(WiGame.getMyId());
                            Toast.makeText(Recharge.this, Res.getStringId("wy_toast_recharging_is_successful"), Toast.LENGTH_SHORT).show();
                            returnToPurchase();
                            finish();
                        }
                    });
                    return;
                }
                if (record.isFailed()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Recharge.this, Res.getStringId("wy_toast_recharging_is_failed"), Toast.LENGTH_SHORT).show();
                            progressPanel.setVisibility(View.INVISIBLE);
                            ViewHelper.enableViews(mainPanel);
                        }
                    });
                    return;
                }
                // With 5000 ms between a reply and the next query, a run makes roughly twelve
                // checks before this gives up; the toast then only says the recharge was
                // submitted.
                if (SystemClock.uptimeMillis() - submitTime >= 60000) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Recharge.this, Res.getStringId("wy_toast_recharging_is_submitted"), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }
                // still pending: query the status again in 5 seconds, for up to a minute
                methodButton.postDelayed(new Runnable() {
                    public void run() {
                        // Re-queries with the URL kept from event 82, and the reply arrives as
                        // another event 87.
                        ApiClient.queryRechargeStatus(payUrl);
                    }
                }, 5000);
                break;
        }
    }

    /**
     * Called for both amount fields, so the coin hint follows each edit.
     */
    public void afterTextChanged(Editable s) {
        refreshCoinHint();
    }

    @Override
    public void onPositiveClick(int which) {
        switch (which) {
            // Dialog 1 was accepted. The card recharge is sent with the number and password read
            // in onClick and the face value that the dialog showed. The form stays locked, with a
            // long-wait hint, until a result event unlocks it or closes the screen.
            case 1:
                progressPanel.setVisibility(View.VISIBLE);
                progressHintText.setText(Res.getStringId("wy_progress_may_be_long_when_recharging"));
                ViewHelper.disableViews(mainPanel);
                ApiClient.rechargeByCard(offers.get(selectedOfferIndex).getId(), cardNumber,
                        cardPassword, faceValue);
                break;
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    /**
     * Submit checks the visible form and sends the request for it. Each send shows the progress
     * panel and disables the main panel, and the result event undoes this.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.getId("wy_b_submit")) {
            if (alipayPanel.getVisibility() == View.VISIBLE) {
                float f = ViewHelper.parseFloat(alipayAmountInput.getText().toString().trim());
                // Amounts under 1 are refused, so 0.5 brings the prompt for an amount again.
                if (f < 1) {
                    Toast.makeText(this, Res.getStringId("wy_toast_please_input_recharge_amount"), Toast.LENGTH_SHORT).show();
                } else {
                    // Only the two Alipay types below send a request; any other Alipay type does
                    // nothing on submit.
                    ExchangeRate o = offers.get(selectedOfferIndex);
                    if (o.getType().equals("alipay_wap")) {
                        progressPanel.setVisibility(View.VISIBLE);
                        progressHintText.setText(Res.getStringId("wy_progress_loading"));
                        ViewHelper.disableViews(mainPanel);
                        ApiClient.rechargeByAlipayWap(f);
                    } else if (o.getType().equals("alipay_ebank")) {
                        progressPanel.setVisibility(View.VISIBLE);
                        progressHintText.setText(Res.getStringId("wy_progress_loading"));
                        ViewHelper.disableViews(mainPanel);
                        // The bank transfer also passes the offer's channel.
                        ApiClient.rechargeByAlipayEbank(f, o.getChannel());
                    }
                }
            } else if (cardPanel.getVisibility() == View.VISIBLE) {
                cardNumber = cardNumberInput.getText().toString().trim();
                // Only the card number is trimmed; the password is kept as typed.
                cardPassword = passwordInput.getText().toString();
                if (TextUtils.isEmpty(cardNumber)) {
                    Toast.makeText(this, Res.getStringId("wy_toast_please_input_card_number"),
                            Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(cardPassword)) {
                    Toast.makeText(this, Res.getStringId("wy_toast_please_input_card_password"),
                            Toast.LENGTH_SHORT).show();
                } else if (faceValue == 0) {
                    Toast.makeText(this, Res.getStringId("wy_toast_please_select_card_face_value"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Card recharges are not sent here. They go through dialog 1 and then
                    // onPositiveClick. It is built anew, so it shows the face value picked now.
                    removeDialog(1);
                    showDialog(1);
                }
            } else if (paypalPanel.getVisibility() == View.VISIBLE) {
                float f = ViewHelper.parseFloat(paypalAmountInput.getText().toString().trim());
                if (f < 1) {
                    Toast.makeText(this, Res.getStringId("wy_toast_please_input_recharge_amount"), Toast.LENGTH_SHORT).show();
                } else {
                    progressPanel.setVisibility(View.VISIBLE);
                    progressHintText.setText(Res.getStringId("wy_progress_loading"));
                    ViewHelper.disableViews(mainPanel);
                    ApiClient.rechargeByPayPal(f);
                }
            }
        } else if (id == Res.getId("wy_b_recharge_method") || id == Res.getId("wy_b_select_face_value") || id == Res.getId("wy_b_select_bank")) {
            // Method and face value choices come from context menus built in onCreateContextMenu
            // and handled in onContextItemSelected.
            openContextMenu(v);
        } else if (id == Res.getId("wy_b_close")) {
            returnToPurchase();
            finish();
        }
    }

    /**
     * Both menus share this handler and are told apart by item id. Ids above 10000 are face values
     * coded as 10000 plus the value, so 10050 sets faceValue to 50; smaller ids are indexes into
     * offers. The offer's type picks the form: szf shows the card form, any alipay prefix shows
     * the Alipay form, and paypal_emc shows the PayPal form.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id > 10000) {
            faceValue = id - 10000;
            faceValueButton.setText(String.format(Res.getString("wy_label_x_yuan"), faceValue));
            // With no offer chosen there is no rate to apply, so the coin hint is hidden.
            if (selectedOfferIndex == -1 && faceValue != 0) {
                coinsText.setVisibility(View.GONE);
            } else {
                // Same rate times face value as refreshCoinHint computes for the card form.
                ExchangeRate o = offers.get(selectedOfferIndex);
                coinsText.setVisibility(View.VISIBLE);
                coinsText.setText(String.format(Res.getString("wy_label_exchange_to_x"), o.getRate() * faceValue));
            }
        } else {
            selectedOfferIndex = id;
            ExchangeRate o = offers.get(selectedOfferIndex);
            rechargeHintText.setText(o.getName());
            if (o.getType().equals("szf")) {
                showPanel(cardPanel);
            } else if (o.getType().startsWith("alipay")) {
                showPanel(alipayPanel);
            } else if (o.getType().equals("paypal_emc")) {
                showPanel(paypalPanel);
            }
        }
        return true;
    }

    /**
     * Reads the purchase flags first because they set the orientation. The window feature must be
     * requested before setContentView, and bindViews must run after it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        fromPurchase= intent.getBooleanExtra("from_purchase", false);
        purchaseExtras = (Bundle) intent.getParcelableExtra("purchase_extra");
        this.setRequestedOrientation(fromPurchase ? WiGame.dialogOrientation : WiGame.screenOrientation);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayout("wy_activity_recharge"));

        initState();
        bindViews();
    }

    /**
     * The method menu lists card, Alipay and PayPal offers in that group order, and WiGame can
     * hide each group. Each item id is the offer's index, which onContextItemSelected reads back.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == methodButton) {
            if (!WiGame.isHideCarrierCard()) {
                for (int i = 0, size = offers.size(); i < size; ++i) {
                    if (offers.get(i).getType().equals("szf")) {
                        menu.add(0, i, 0, offers.get(i).getName());
                    }
                }
            }
            if (!WiGame.isHideAlipay()) {
                for (int i = 0, size = offers.size(); i < size; ++i) {
                    if (offers.get(i).getType().startsWith("alipay")) {
                        menu.add(0, i, 0, offers.get(i).getName());
                    }
                }
            }
            if (!WiGame.isHidePayPal()) {
                for (int i = 0, size = offers.size(); i < size; ++i) {
                    if (offers.get(i).getType().startsWith("paypal")) {
                        menu.add(0, i, 0, offers.get(i).getName());
                    }
                }
            }
        } else if (v == faceValueButton) {
            // The face value menu depends on the chosen offer's channel: SZX adds 10, and TELECOM
            // drops 300 and 500, so a TELECOM card gets 20, 30, 50 and 100. Item ids are 10000
            // plus the value.
            ExchangeRate o = offers.get(selectedOfferIndex);
            if (o.getChannel().equals("SZX")) {
                menu.add(0, 10000 + 10, 0, String.format(
                        Res.getString("wy_label_x_yuan"), 10));
            }
            menu.add(0, 10000 + 20, 0, String.format(
                    Res.getString("wy_label_x_yuan"), 20));
            menu.add(0, 10000 + 30, 0, String.format(
                    Res.getString("wy_label_x_yuan"), 30));
            menu.add(0, 10000 + 50, 0, String.format(
                    Res.getString("wy_label_x_yuan"), 50));
            menu.add(0, 10000 + 100, 0, String.format(
                    Res.getString("wy_label_x_yuan"), 100));
            if (!o.getChannel().equals("TELECOM")) {
                menu.add(0, 10000 + 300, 0, String.format(
                        Res.getString("wy_label_x_yuan"), 300));
                menu.add(0, 10000 + 500, 0, String.format(
                        Res.getString("wy_label_x_yuan"), 500));
            }
        }
    }

    /**
     * Dialog 1 confirms the card face value and reports to this activity as its button listener;
     * any other id falls through to the default.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 1: {
                String message = String.format(Res.getString("wy_label_confirm_face_value_is_x"),
                        faceValue);
                d = AlertDialogs.createDialog(this, id, android.R.drawable.ic_dialog_alert,
                        Res.getString("wy_label_confirm_face_value"), message,
                        Res.getStringId("wy_button_ok"),
                        Res.getStringId("wy_button_cancel"),
                        this);
            }
                break;
        }
        if (d == null) {
            d = super.onCreateDialog(id);
        }
        return d;
    }

    /**
     * Unregisters from EventBus, so events that arrive after close no longer reach this activity.
     */
    protected void onDestroy() {
        EventBus.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Back is consumed only on the first key-down, so auto-repeats are ignored, and it is acted on
     * at key-up.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean r;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = true;
            r = true;
        } else {
            r = super.onKeyDown(keyCode, event);
        }
        return r;
    }

    /**
     * Closes only when the matching key-down set backPressed, returning to PurchaseDialog first
     * when the screen was opened from it.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean r;
        if (keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed = false;
            returnToPurchase();
            finish();
            r = true;
        } else {
            r = super.onKeyUp(keyCode, event);
        }
        return r;
    }

    /**
     * Requests the recharge methods once the views are bound. The form stays disabled until the
     * event 88 result enables it, or a failure closes the screen.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        progressPanel.setVisibility(View.VISIBLE);
        progressHintText.setText(Res.getStringId("wy_progress_loading"));
        ViewHelper.disableViews(mainPanel);
        ApiClient.getRechargeMethods();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
