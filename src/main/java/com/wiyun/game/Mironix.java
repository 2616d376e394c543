/*
 * Runs one WiCoins purchase through the Mironix client and closes with a toast that reports how it
 * ended. onCreate reads the coin count, button id and app secret from the intent, and creates the
 * client only when a button id is present. onPostCreate initializes the client and then either
 * starts the purchase at once or, while the Mironix app downloads, waits for the continue button.
 * launchPurchase and onActivityResult end the activity on failure, and every handled result
 * finishes it. onDestroy detaches the download listener and releases the client.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.mironix.android.clientapi.IDownloadListener;
import com.mironix.android.clientapi.IMironixPurchase;
import com.mironix.android.clientapi.IMironixResult;
import com.mironix.android.clientapi.MironixClient;
import com.mironix.android.clientapi.MironixPurchaseFactory;
import com.mironix.android.clientapi.MironixStatus;
import com.mironix.android.clientapi.PurchaseParam;
import com.mironix.android.clientapi.impl.MironixCommonData;

/**
 * Buys WiCoins through the Mironix client for the given button id, then closes with a toast that
 * reports the outcome.
 */
public class Mironix extends Activity implements View.OnClickListener {
    private String buttonId;
    private String appSecret;
    private int wiCoins;
    private MironixClient mironixClient;
    private View continuePanel;
    private View downloadPanel;
    /**
     * Kept so onDestroy can detach it; it is null unless initialization reported that the Mironix
     * app is downloading.
     */
    private IDownloadListener downloadListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (WiGame.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceHelper.getLayoutId("wy_activity_mironix"));

        readIntentExtras();

        bindViews();
    }

    private void bindViews() {
        downloadPanel = findViewById(ResourceHelper.getId("wy_ll_download_panel"));
        continuePanel = findViewById(ResourceHelper.getId("wy_ll_continue_panel"));
        Button cancelButton = (Button) findViewById(ResourceHelper.getId("wy_btn_cancel"));
        cancelButton.setOnClickListener(this);
        Button continueButton  = (Button) findViewById(ResourceHelper.getId("wy_btn_continue"));
        continueButton.setOnClickListener(this);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // The wicoins extra arrives as a string and is parsed by BitmapLoader.parseInt. The value
        // is used only in the product name.
        wiCoins = BitmapLoader.parseInt(intent.getStringExtra("wicoins"));
        buttonId = intent.getStringExtra("button_id");
        appSecret = intent.getStringExtra("app_sec");

        // A missing or empty secret falls back to the constant below.
        if (TextUtils.isEmpty(appSecret)) {
            appSecret = "YOUR_MIRONIX_APP_SECRET";
        }

        // Without a button id the screen shows a toast and finishes, and mironixClient stays null.
        if (TextUtils.isEmpty(buttonId)) {
            Toast.makeText(this, ResourceHelper.getStringId("wy_toast_cannot_use_mironix"), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mironixClient = new MironixClient(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        MironixClient.InitializeResult initRet = mironixClient.initialize();
        // If the result is OK, the purchase starts at once with both panels hidden. While the
        // Mironix app is downloading, the download panel stays up until the listener fires. Any
        // other result closes the screen.
        if (initRet == MironixClient.InitializeResult.OK) {
            downloadPanel.setVisibility(View.INVISIBLE);
            continuePanel.setVisibility(View.INVISIBLE);
            launchPurchase();
        } else if (initRet == MironixClient.InitializeResult.MIRONIX_APP_DOWNLOADING) {
            continuePanel.setVisibility(View.INVISIBLE);
            downloadListener = new IDownloadListener() {
                @Override
                public void onDownloadStatusChanged(MironixClient.DownloadStatus status) {
                    // Any download status change, not only completion, swaps the download panel
                    // for the continue panel. The swap is posted to the main thread before any
                    // view is touched.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            downloadPanel.setVisibility(View.INVISIBLE);
                            continuePanel.setVisibility(View.VISIBLE);
                        }
                    });
                }
            };
            mironixClient.addDownloadListener(downloadListener);
        } else {
            Toast.makeText(this, ResourceHelper.getStringId("wy_toast_mironix_initialization_failed"), Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are left to the superclass call above.
        if (requestCode == 123) {
            IMironixResult ret = MironixCommonData.a(requestCode, resultCode, data);
            MironixStatus status = ret.b();
            ret.a();
            ret.f();
            ret.g().doubleValue();
            ret.h();
            ret.i();
            // Every branch finishes the activity. SUCCESS and any status other than ERROR show the
            // same payment-is-ongoing toast.
            if (MironixStatus.SUCCESS.equals(status)) {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_mironix_payment_is_ongoing"), Toast.LENGTH_SHORT)
                        .show();
                finish();
            } else if (MironixStatus.ERROR.equals(status)) {
                ret.c();
                String errorStr = ret.e();
                ret.d();
                // A null errorStr is replaced by an empty string, so the failure message is still
                // formatted, just with an empty placeholder.
                Toast
                        .makeText(
                                this,
                                String.format(ResourceHelper.getString("wy_toast_mironix_payment_failed"),
                                        errorStr == null ? "" : errorStr), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, ResourceHelper.getStringId("wy_toast_mironix_payment_is_ongoing"), Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getId("wy_btn_cancel")) {
            finish();
        } else if (id == ResourceHelper.getId("wy_btn_continue")) {
            launchPurchase();
        }
    }

    private void launchPurchase() {
        IMironixPurchase mironixPurchase = MironixPurchaseFactory.a(appSecret, buttonId);
        // The MY_ID value joins the player id and the current time in milliseconds. For example,
        // id 42 at 1700000000000 ms gives 42;1700000000000, so two purchases by one player at
        // different times carry different values.
        mironixPurchase.a(PurchaseParam.MY_ID, String.valueOf(WiGame.getMyId()) + ";" + System.currentTimeMillis());
        // For example, 100 coins gives the product name 100 WiCoins.
        mironixPurchase.a(PurchaseParam.PRODUCT_NAME, String.format("%d WiCoins", wiCoins));
        mironixPurchase.a(PurchaseParam.SERVICE_NAME, "WiGame");
        // If startPurchase returns false, the user is told and the screen closes.
        if (!mironixClient.startPurchase(mironixPurchase)) {
            Toast.makeText(this, ResourceHelper.getStringId("wy_toast_failed_to_start_mironix"), Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // the client is not created when the button id is missing
        if (mironixClient != null) {
            // The listener is detached before release, and only when one was added during
            // initialization.
            if (downloadListener != null) {
                mironixClient.removeDownloadListener(downloadListener);
            }
            mironixClient.release();
            mironixClient = null;
        }
        super.onDestroy();
    }
}
