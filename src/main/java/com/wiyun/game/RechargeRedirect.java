/*
 * Shows a payment page in a WebView with JavaScript on, loading the URL that Recharge handed over.
 * While a page loads, the progress panel is shown and the main panel is disabled, and each
 * finished page undoes both. The on-screen back button steps back through the page history, while
 * close and the back key leave the screen, reopening PurchaseDialog when it was started from one.
 * Leaving also asks the server for fresh user info.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

public class RechargeRedirect extends Activity implements View.OnClickListener {
    private WebView webView;
    private String url;
    private View progressPanel;
    private ViewGroup mainPanel;
    /**
     * Both come from Recharge's intent and serve only to reopen PurchaseDialog on exit.
     */
    private boolean fromPurchase;
    private Bundle purchaseExtras;
    
    /**
     * Set by a first back key-down, so that only the matching key-up closes the screen.
     */
    private boolean backPressed;

    private void onPrepare() {
    }

    private void initViews() {
        progressPanel = findViewById(Res.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(Res.getId("wy_ll_main_panel"));

        Button closeBtn = (Button) findViewById(Res.getId("wy_b_close"));
        closeBtn.setOnClickListener(this);
        Button backBtn = (Button) findViewById(Res.getId("wy_b_back"));
        backBtn.setOnClickListener(this);

        webView = (WebView) findViewById(Res.getId("wy_wv_recharge"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new RedirectWebClient());
        webView.loadUrl(url);
    }

    private void returnToPurchase() {
        if (fromPurchase) {
            Intent intent= new Intent(this, PurchaseDialog.class);
            intent.putExtras(purchaseExtras);
            startActivity(intent);
        }
    }
    
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.getId("wy_b_close")) {
            returnToPurchase();
            finish();
        } else if (id == Res.getId("wy_b_back")) {
            // On the first page there is nothing to go back to, so a toast says so instead of
            // leaving.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Toast.makeText(this, Res.getStringId("wy_toast_already_first_page"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The url extra must be read before initViews, which loads it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        fromPurchase= intent.getBooleanExtra("from_purchase", false);
        purchaseExtras = (Bundle) intent.getParcelableExtra("purchase_extra");
        url = intent.getStringExtra("url");
        this.setRequestedOrientation(fromPurchase ? WiGame.dialogOrientation : WiGame.screenOrientation);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayout("wy_activity_recharge_redirect"));

        onPrepare();
        initViews();
    }

    protected void onDestroy() {
        // The client is detached first, so page callbacks stop touching the panels while the
        // screen is torn down.
        webView.setWebViewClient(null);
        webView.stopLoading();

        // Requests user info on every exit, whatever the outcome of the page.
        ApiClient.getUserInfo(WiGame.getMyId());
        super.onDestroy();
    }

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
     * Toggles the progress panel for each page load; the lock set in onPageStarted stays until
     * onPageFinished.
     */
    private final class RedirectWebClient extends WebViewClient {

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            runOnUiThread(new Runnable() {
                public void run() {
                    progressPanel.setVisibility(View.INVISIBLE);
                    ViewHelper.enableViews(mainPanel);
                }
            });
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            runOnUiThread(new Runnable() {
                public void run() {
                    progressPanel.setVisibility(View.VISIBLE);
                    ViewHelper.disableViews(mainPanel);
                }
            });
        }
    }
}
