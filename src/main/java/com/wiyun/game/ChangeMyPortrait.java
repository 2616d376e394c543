/*
 * Lets the current user pick one of four portrait buttons and upload that picture as their avatar.
 * Clicking a button records its index. Submit loads the matching drawable, Base64-encodes it and
 * sends it through ApiClient.setPortrait, keeping the returned request id. The activity listens on
 * the shared EventBus from onCreate until onDestroy, and only the upload's reply hides the
 * progress and ends the flow.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;

/**
 * Gives the current user one of the four portraits of the user's gender: it is uploaded to the
 * server (event 23), which makes it the user's avatar.
 */
public class ChangeMyPortrait extends Activity implements View.OnClickListener, CompletionListener {
    /**
     * Stays 0 until a portrait button is clicked, then holds 1 to 4; submit refuses to send while
     * it is 0.
     */
    private int portraitIndex;
    /**
     * Id of the latest upload, matched in onComplete so replies to other requests are ignored.
     */
    private long requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutId("wy_activity_change_my_portrait"));
        String gender = WiGame.getCurrentUser().isFemale() ? "female" : "male";
        for (int i = 1; i <= 4; i++) {
            View b = findViewById(Res.getId("wy_ib_portrait_" + i));
            b.setBackgroundResource(Res.getDrawableId("wy_portrait_" + gender + "_" + i));
            b.setOnClickListener(this);
        }
        findViewById(Res.getId("wy_b_submit")).setOnClickListener(this);
        // Must be paired with the removeListener in onDestroy, or the bus would keep calling this
        // closed activity.
        EventBus.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeListener(this);
        // Clears the overlay in case the screen closes while an upload is still pending.
        BitmapLoader.hideProgress(findViewById(android.R.id.content));
        super.onDestroy();
    }

    public void onClick(View v) {
        if (v.getId() == Res.getId("wy_b_submit")) {
            if (portraitIndex == 0) {
                Toast.makeText(this, Res.getString("wy_toast_please_select_portrait"), Toast.LENGTH_SHORT).show();
                return;
            }
            BitmapLoader.showProgress(findViewById(android.R.id.content));
            // For a male user who chose button 3 this gives "wy_portrait_male_3", the same
            // drawable onCreate set as that button's background.
            String name = (WiGame.getCurrentUser().isFemale() ? "wy_portrait_female_" : "wy_portrait_male_") + portraitIndex;
            requestId = ApiClient.setPortrait(UiHelper.encodeBase64(UiHelper.loadDrawable(this, Res.getDrawableId(name))));
        } else {
            for (int i = 1; i <= 4; i++) {
                View b = findViewById(Res.getId("wy_ib_portrait_" + i));
                // Marks only the clicked button as selected and clears the other three.
                b.setSelected(b == v);
                if (b == v) {
                    portraitIndex = i;
                }
            }
        }
    }

    public void onComplete(GameEvent e) {
        // The bus hands every event to every listener, so both the type and the id must match.
        if (e.type == 23 && e.requestId == requestId) {
            BitmapLoader.hideProgress(findViewById(android.R.id.content));
            if (e.failed) {
                Toast.makeText(this, (String) e.result, Toast.LENGTH_SHORT).show();
            } else {
                // On success the result is the new avatar address, stored on the current user
                // before the screen closes.
                WiGame.getCurrentUser().setAvatarUrl((String) e.result);
                Toast.makeText(this, Res.getString("wy_toast_portrait_renewed"), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
