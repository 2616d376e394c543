// Stand-in for the Lmmob ad network's banner: a plain labelled box. Once shown, it reports an ad received
// when the engine has a key and a failure when it has none; the ad network itself is not rebuilt.
package com.lmmob.ad.sdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

public class LmMobAdView extends TextView {
    private LmMobAdRequestListener mListener;

    public LmMobAdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x20, 0x50, 0x90));
    }

    public void setAdRequestListener(LmMobAdRequestListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            public void run() {
                LmMobAdRequestListener l = mListener;
                if (l == null) {
                    return;
                }
                if (TextUtils.isEmpty(LmMobEngine.sKey)) {
                    l.adRecieveFailure();
                } else {
                    l.adRecieveSuccess();
                }
            }
        });
    }
}
