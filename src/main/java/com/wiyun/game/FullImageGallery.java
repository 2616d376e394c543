/*
 * Shows a list of screenshots full screen, one per page of a swipeable Workspace, with a footer of
 * back, previous and next buttons that fades away after a pause. The intent supplies the ImageInfo
 * list and the starting page, and setupViews builds one panel per screen indexed by a key built
 * from the big image URL. After creation every panel asks BitmapLoader for its bitmap. When an
 * IMAGE_DOWNLOADED broadcast arrives, ImageDownloadReceiver passes the key back to
 * onImageDownloaded to refresh the matching panel. Touches rearm the footer timer through
 * AutoHideHandler, and onDestroy undoes the registrations and recycles cached bitmaps.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.wiyun.game.model.payload.ImageInfo;
import com.wiyun.game.widget.CellLayout;
import com.wiyun.game.widget.Workspace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullImageGallery extends Activity implements View.OnClickListener, View.OnLongClickListener,
        Animation.AnimationListener, ImageDownloadReceiver.Listener {
    private List<ImageInfo> screenshots;
    private int startIndex;
    private Workspace workspace;
    /**
     * One panel per key "bscr_" plus big URL; screenshots sharing a big URL share a key, so only
     * the last such panel is kept and refreshed.
     */
    Map<String, View> panels;
    /**
     * Bitmap cache filled by BitmapLoader and owned by this activity, which recycles everything in
     * it on destroy.
     */
    Map<String, Bitmap> bitmaps;
    View footer;
    Animation fadeOutAnim;
    Animation fadeInAnim;
    /**
     * Set true when the fade-in ends, and read by dispatchTouchEvent to choose between showing the
     * footer and only delaying its hiding.
     */
    boolean footerShown;
    private Handler hideHandler = new AutoHideHandler(this);
    private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

    private void initState() {
        Intent data = getIntent();
        // Unchecked cast; the extra must hold a List of ImageInfo.
        screenshots = (List<ImageInfo>) data.getSerializableExtra("screenshots");
        startIndex = data.getIntExtra("start", 0);
        panels = new HashMap<String, View>();
        bitmaps = new HashMap<String, Bitmap>();
        // Both fades take 300 ms and keep their end alpha; only the fade-in has a listener, so
        // only its end updates footerShown.
        fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setDuration(300);
        fadeOutAnim.setFillAfter(true);
        fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setDuration(300);
        fadeInAnim.setFillAfter(true);
        fadeInAnim.setAnimationListener(this);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
    }

    private void setupViews() {
        workspace = (Workspace) findViewById(ResourceIds.getId("wy_workspace"));
        footer = findViewById(ResourceIds.getId("wy_ll_footer"));
        footerShown = true;
        // message 1 hides the footer, message 2 shows it again
        hideHandler.removeMessages(1);
        hideHandler.sendEmptyMessageDelayed(1, 3000);

        // Adds one screen fewer than the list size. The panel loop below runs to getScreenCount()
        // and takes screenshot i for screen i, so the screen count must not exceed the list size.
        // For three screenshots, two screens are added here.
        for (int size = screenshots.size() - 1; size > 0; --size) {
            workspace.addScreen();
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        final int itemCount = workspace.getScreenCount();
        for (int i = 0; i < itemCount; ++i) {
            View panel = inflater.inflate(ResourceIds.getLayout("wy_view_full_image_panel"), null);
            CellLayout layout = workspace.getScreen(i);
            layout.setOnLongClickListener(this);
            layout.addView(panel);

            final ImageInfo info = screenshots.get(i);
            panel.setTag(info);
            panels.put(UiHelper.buildKey("bscr_", info.getBigUrl()), panel);
        }

        // startIndex comes straight from the extra and defaults to 0.
        workspace.setCurrentScreen(startIndex);

        Button btnBack = (Button) findViewById(ResourceIds.getId("wy_b_back"));
        btnBack.setOnClickListener(this);
        Button btnPrev = (Button) findViewById(ResourceIds.getId("wy_b_prev"));
        btnPrev.setOnClickListener(this);
        Button btnNext = (Button) findViewById(ResourceIds.getId("wy_b_next"));
        btnNext.setOnClickListener(this);
        // With a single screenshot there is nothing to page to, so both arrows are hidden.
        if (screenshots.size() <= 1) {
            btnPrev.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Skips null and already-recycled entries, then empties the map so no recycled bitmap stays
     * reachable through it.
     */
    private void recycleBitmaps() {
        for (final Bitmap bitmap : bitmaps.values()) {

            if ((bitmap != null) && (!bitmap.isRecycled())) {
                bitmap.recycle();
            }
        }

        bitmaps.clear();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN resets the timer, so a drag counts once. If the footer is hidden,
        // pending messages are dropped, message 2 shows it now and message 1 hides it again 3
        // seconds later; if it is shown, the hide is only pushed back 3 seconds. The event is
        // always passed on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!footerShown) {
                footer.clearAnimation();
                hideHandler.removeMessages(2);
                hideHandler.removeMessages(1);
                hideHandler.sendEmptyMessage(2);
                hideHandler.sendEmptyMessageDelayed(1, 3000);
            } else {
                hideHandler.removeMessages(1);
                hideHandler.sendEmptyMessageDelayed(1, 3000);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        footerShown = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceIds.getId("wy_b_back")) {
            finish();
        } else if (id == ResourceIds.getId("wy_b_prev")) {
            // showPrevious and showNext return false at the ends, which triggers the "already
            // first" or "already last" toast.
            if (!workspace.showPrevious(false)) {
                Toast.makeText(this, ResourceIds.getStringId("wy_toast_already_first"), Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResourceIds.getId("wy_b_next")) {
            if (!workspace.showNext(false)) {
                Toast.makeText(this, ResourceIds.getStringId("wy_toast_already_last"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceIds.getLayout("wy_activity_full_image_gallery"));
        initState();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        workspace.release();
        hideHandler.removeCallbacksAndMessages(null);
        fadeInAnim = null;
        fadeOutAnim = null;
        // Balances the registerReceiver in initState.
        unregisterReceiver(imageReceiver);
        // Recycled after unregistering, so no later broadcast can redraw a panel from a recycled
        // bitmap.
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has built every panel, giving each its bitmap or its loading view.
        for (final Map.Entry<String, View> entry : panels.entrySet()) {
            showImage(entry.getValue());
        }
    }

    private void showImage(View panel) {
        final ImageInfo info = (ImageInfo) panel.getTag();
        // A null result from BitmapLoader means the image is not loaded yet; the loading view
        // stays visible until onImageDownloaded calls this again for the same panel.
        ImageView iv = (ImageView) panel.findViewById(ResourceIds.getId("wy_image"));
        Bitmap bitmap = BitmapLoader.loadBitmap(bitmaps, false, "bscr_", info.getBigUrl());
        iv.setImageBitmap(bitmap);
        View loading = panel.findViewById(ResourceIds.getId("wy_panel"));
        loading.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
    }

    /** A downloaded image goes on the panel it belongs to (ImageDownloadReceiver). */
    public void onImageDownloaded(String key) {
        // Keys for images not shown in this gallery find no panel and are ignored.
        View panel = panels.get(key);
        if (panel != null) {
            showImage(panel);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening search over the gallery.
        return false;
    }
}
