/*
 * Collects a bet in an editable field and checks it against the range and the current user's honor
 * before handing it back. onCreate reads the range once into fields, and onClick reads those
 * fields again on each confirm.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Picks the bet of a challenge (SendChallenge): from the extras "min" to "max" (0: no maximum),
 * starting at "init", and no more than the user's points. The bet comes back as the int extra
 * "value".
 */
public class BidPicker extends Activity implements View.OnClickListener {
    private int min;
    private int max;
    private EditText bidInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.screenOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayout("wy_activity_bid_picker"));

        Intent intent = getIntent();
        min = intent.getIntExtra("min", 0);
        // A max of 0 means no upper limit: the label shows the unlimited text and onClick skips
        // the max check.
        max = intent.getIntExtra("max", 0);
        ((TextView) findViewById(ResourceHelper.getId("wy_text"))).setText(String.format(
                ResourceHelper.getString("wy_label_about_make_a_bet"), min,
                max > 0 ? String.valueOf(max) : ResourceHelper.getString("wy_label_unlimited")));
        bidInput = (EditText) findViewById(ResourceHelper.getId("wy_edit"));
        bidInput.setText(String.valueOf(intent.getIntExtra("init", min)));
        findViewById(ResourceHelper.getId("wy_button")).setOnClickListener(this);
        findViewById(ResourceHelper.getId("wy_button2")).setOnClickListener(this);
    }

    public void onClick(View v) {
        // Any other clicked view, wy_button2 here, closes without setting a result, so the caller
        // gets RESULT_CANCELED.
        if (v.getId() != ResourceHelper.getId("wy_button")) {
            finish();
            return;
        }
        // Text that is not an integer parses as 0, which then fails the min check whenever min is
        // above 0.
        int bid = BitmapLoader.parseInt(bidInput.getText().toString().trim());
        // With no signed-in user the ceiling is 0, so any positive bet is refused.
        int points = WiGame.getCurrentUser() == null ? 0 : WiGame.getCurrentUser().getHonor();
        // Checks run in this order and only the first failure is toasted; e.g. min 10, max 0,
        // points 50 and a typed 60 pass the first two checks and fail on points.
        if (bid < min) {
            toast(String.format(ResourceHelper.getString("wy_toast_bid_is_less_than_min"), min));
        } else if (max > 0 && bid > max) {
            toast(String.format(ResourceHelper.getString("wy_toast_bid_is_larger_than_max"), max));
        } else if (bid > points) {
            toast(String.format(ResourceHelper.getString("wy_toast_bid_is_larger_than_your_points"), points));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("value", bid));
            finish();
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
