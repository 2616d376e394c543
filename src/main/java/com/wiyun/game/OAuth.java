/*
 * Runs a web-based authorization flow in an embedded WebView and reports the outcome to the caller
 * and to the game client. readIntentAndStart reads the extras, registers for events, sets a cancel
 * result and writes configuration cookies. onPostCreate then loads the given url, or asks
 * MyApi.startAuth for one, which arrives as event 96 and is loaded. Pages call back through the
 * wigame bridge into ajax: /doneauth either returns OK for the current user or starts a user
 * switch, after which a successful event 6 sets authDone and event 19 completes login. The close
 * button, /autherror and a page closing its window end the flow.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.response.ResultListener;

public class OAuth extends Activity implements View.OnClickListener, ResultListener, CompletionListener {
    private WebView webView;
    private ViewGroup mainPanel;
    private View progressPanel;
    private String url;
    private String type;
    private String action;
    private String tag;
    private String params;
    /**
     * Last user_id parsed from a /doneauth callback.
     */
    private String userId;
    private boolean login;
    private boolean fromUseAnotherAccount;
    private boolean promptBinding;
    /**
     * Set by a successful event 6; event 19 is acted on only after this is set.
     */
    private boolean authDone;
    /**
     * Id returned by MyApi.switchUser, matched against event 94.
     */
    private long requestId;
    /**
     * True between a Back key down and its matching up seen by this activity.
     */
    private boolean backPressed;
    /**
     * Carries tag, action and params back to the caller. It is set as the cancel result at start
     * and returned as OK only from /doneauth for the current user.
     */
    private Intent resultIntent;
    /** the address of the page in the web view, set as each page starts */
    private volatile String pageUrl;

    /**
     * action and params get defaults of "" and "{}" when absent, so those result extras are never
     * null.
     */
    private void readIntentAndStart() {
        final Intent intent = getIntent();
        type = intent.getStringExtra("type");
        promptBinding = intent.getBooleanExtra("prompt_binding", false);
        fromUseAnotherAccount = intent.getBooleanExtra("from_use_another_account", false);
        login = intent.getBooleanExtra("login", false);
        url = intent.getStringExtra("url");
        action = intent.getStringExtra("action");
        if (action == null) {
            action = "";
        }
        tag = intent.getStringExtra("tag");
        params = intent.getStringExtra("params");
        if (params == null) {
            params = "{}";
        }
        // Registered as both listener kinds; onDestroy removes both with the same casts.
        EventBus.getInstance().addListener((CompletionListener) this);
        EventBus.getInstance().addListener((ResultListener) this);

        resultIntent = new Intent();
        resultIntent.putExtra("tag", tag);
        resultIntent.putExtra("action", action);
        resultIntent.putExtra("params", params);
        // Any exit that does not set OK reports RESULT_CANCELED with these extras.
        setResult(Activity.RESULT_CANCELED, resultIntent);
        
        final String domain = "portal.example";
        final CookieManager manager = CookieManager.getInstance();
        manager.setCookie("http://portal.example", "wigame_config_apiserver=/wiapi;domain=" + domain);
        manager.setCookie("http://portal.example", "wigame_config_platform=android;domain=" + domain);
        manager.setCookie("http://portal.example",
                "wigame_config_system=android 1.5;domain=" + domain);
        manager.setCookie("http://portal.example", "wigame_config_shell=wigame_android;domain=" + domain);
        manager.setCookie("http://portal.example", String.format("wigame_config_channel=%s;domain=" + domain,
                WiGame.getChannel()));
        // hidpi is 2 from 240 dpi upward, else 1; for example, 320 gives 2 and 160 gives 1.
        manager.setCookie("http://portal.example",
                String.format("wigame_config_hidpi=%d;domain=" + domain,
                        WiGame.getDpi() >= 240 ? 2 : 1));
        manager.setCookie("http://portal.example",
                String.format("wigame_config_dpi=%d;domain=" + domain, WiGame.getDpi()));
        manager.setCookie("http://portal.example",
                String.format("wigame_config_location=%f,%f;domain=%s", WiGame.getLatitude(),
                        WiGame.getLongitude(), domain));
        manager.setCookie("http://portal.example", String.format("wigame_config_model=%s;domain=%s",
                WiGame.getModel(), domain));

        ajax(null, null, null, null);
    }

    /**
     * JavaScript must be on for pages to reach the bridge, which is exposed to them as the global
     * wigame. The back button stays hidden.
     */
    private void initViews() {
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceHelper.getId("wy_ll_main_panel"));

        Button button = (Button) findViewById(ResourceHelper.getId("wy_b_close"));
        button.setOnClickListener(this);

        button = (Button) findViewById(ResourceHelper.getId("wy_b_back"));
        button.setVisibility(View.INVISIBLE);

        webView = (WebView) findViewById(ResourceHelper.getId("wy_webview"));
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setMapTrackballToArrowKeys(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.addJavascriptInterface(new Bridge(), "wigame");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }
    
    /**
     * Used by the close button and by a page closing its window: reopens UseAnotherAccount when
     * the flow was launched from it, hides the keyboard, then finishes.
     */
    private void finishAuth() {
        if (fromUseAnotherAccount) {
            Intent intent = new Intent(this, UseAnotherAccount.class);
            intent.putExtra("prompt_binding", promptBinding);
            startActivity(intent);
        }
        hideKeyboard();
        finish();
    }

    @Override
    public void onResult(GameEvent e) {
        switch (e.type) {
        // After auth, a user who is not bound is sent to AccountRetrieval with process_pending
        // when promptBinding is set; otherwise WiGame.finishLogin completes the login.
        case 19: {
            if (authDone) {
                if (promptBinding && !WiGame.getCurrentUser().isBound()) {
                    final Intent intent = new Intent(this, AccountRetrieval.class);
                    intent.putExtra("process_pending", true);
                    startActivity(intent);
                } else {
                    WiGame.finishLogin();
                }
                finish();
            }
            break;
        }
        
        case 94: {
            // Keeps the reply to this activity's own switch request from propagating further.
            if (requestId == e.requestId) {
                e.propagate = false;
            }
        }
        }
    }

    /**
     * Javascript调用的函数
     * 
     * @param url
     *            请求的URL
     * @param query_string
     *            参数
     */
    public void ajax(String url, String root, String query_string, String action_path) {
        // Reached from the bridge on the WebView's thread, so the panel change below is posted
        // with runOnUiThread. With a null url nothing happens.
        if (url != null) {
            if ("/doneauth".equals(url)) { // 处理授权完成回调
                // Each pair fills two slots. For example, "user_id=42&x" gives
                // ["user_id","42","x",""] and sets userId to the decoded 42. split("=") keeps only
                // the text between the first and second '='.
                String[] pairs = TextUtils.isEmpty(query_string) ? null : query_string.split("&");
                String[] keyValues;
                if (TextUtils.isEmpty(query_string)) {
                    keyValues = null;
                } else {
                    keyValues = new String[pairs.length * 2];
                }

                if (keyValues != null) {
                    int i = 0;
                    for (String pair : pairs) {
                        String[] parts = pair.split("=");
                        keyValues[i++] = parts[0];
                        if (parts.length == 1) {
                            keyValues[i++] = "";
                        } else {
                            String v = UiHelper.decodeValue(parts[1]);
                            keyValues[i++] = v;
                            if ("user_id".equals(parts[0])) {
                                userId = v;
                            }
                        }
                    }
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressPanel.setVisibility(View.VISIBLE);
                        UiHelper.showPanel(mainPanel);
                    }

                });

                // A match with the current user returns OK at once. Otherwise a user switch is
                // requested and its id kept for event 94. userId keeps its previous value when the
                // query has no user_id.
                if (WiGame.getMyId().equals(userId)) {
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    requestId = MyApi.switchUser(userId);
                }
            } else if ("/autherror".equals(url)) {
                if (fromUseAnotherAccount) {
                    Intent intent = new Intent(this, UseAnotherAccount.class);
                    intent.putExtra("prompt_binding", promptBinding);
                    startActivity(intent);
                }
                finish();
            }
        }
    }

    @Override
    public void onComplete(final GameEvent e) {
        // A failure of 6 or 96 hides the progress and toasts e.result as a string. Success of 6
        // sets authDone, and event 6 is stopped from propagating either way. Success of 96 loads
        // e.result as the auth page.
        switch (e.type) {
            case 6: {
                if (e.failed) {
                    runOnUiThread(new Runnable(){
    
                        @Override
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            UiHelper.hidePanel(mainPanel);
                            Toast.makeText(OAuth.this, (String) e.result, Toast.LENGTH_SHORT).show();
                        }
                    
                    });
                } else {
                    authDone = true;
                }
                e.propagate = false;
                break;
            }
            
            case 96: {
                if (e.failed) {
                    runOnUiThread(new Runnable(){
    
                        @Override
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            UiHelper.hidePanel(mainPanel);
                            Toast.makeText(OAuth.this, (String) e.result, Toast.LENGTH_SHORT).show();
                        }
                        
                    });
                } else {
                    webView.loadUrl((String) e.result);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceHelper.getId("wy_b_close")) {
            finishAuth();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.screenOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayout("wy_view_embed_browser"));
        readIntentAndStart();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed first so no event reaches the web view after destroy. The web view
        // is detached from its clients and its parent before destroy.
        EventBus.getInstance().removeListener((CompletionListener) this);
        EventBus.getInstance().removeListener((ResultListener) this);
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        mainPanel.removeView(webView);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back is consumed on its first down and acted on at the up only if that down reached this
        // activity, so held repeats and stray ups are ignored. It finishes directly, without
        // finishAuth.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = true;
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed = false;
            finish();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Shows progress until the first page finishes. Without a url the page address arrives
        // later through event 96.
        progressPanel.setVisibility(View.VISIBLE);
        UiHelper.showPanel(mainPanel);
        if (TextUtils.isEmpty(url)) {
            MyApi.startAuth(type, login);
        } else {
            webView.loadUrl(url);
        }
    }

    /** What the pages can call: only the callback, and only from a page of the game server. */
    private final class Bridge {
        /**
         * Without this annotation the method is not visible to page scripts on newer Android
         * releases.
         */
        @JavascriptInterface
        public void ajax(String url, String root, String query_string, String action_path) {
            Uri page = Uri.parse(String.valueOf(pageUrl));
            Uri server = Uri.parse(WiGame.getServerUrl());
            if (TextUtils.equals(page.getScheme(), server.getScheme()) && TextUtils.equals(page.getHost(), server.getHost())
                    && page.getPort() == server.getPort()) {
                OAuth.this.ajax(url, root, query_string, action_path);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * Hides the progress once a page loads; onPageStarted shows it again.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressPanel.setVisibility(View.INVISIBLE);
                    UiHelper.hidePanel(mainPanel);
                }

            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Recorded as each page starts, so the bridge compares calls against the page now
            // loading.
            pageUrl = url;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressPanel.setVisibility(View.VISIBLE);
                    UiHelper.showPanel(mainPanel);
                }

            });
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            finishAuth();
        }
    }
}
