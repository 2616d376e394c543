// Stand-in for the MireRio ad mediation service's footer layout: it has one ration, for the project's own
// Lmmob adapter, hands it to a new adapter each rotation, shows the view the adapter sends back and
// rotates again after a while. The service's configuration server is not rebuilt.
package com.mirerio.sdk;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.mirerio.sdk.adapters.MireRioAdapter;
import com.mirerio.sdk.obj.Ration;
import com.mirerio.sdk.util.Logger;

public class MireRioLayout extends FrameLayout {
    static final long ROTATE_DELAY_MS = 30 * 1000;

    public Activity activity;
    public MireRioManager mireRioManager;
    public View nextView;
    public Handler handler = new Handler();
    public Runnable viewRunnable = new Runnable() {
        public void run() {
            removeAllViews();
            if (nextView != null) {
                addView(nextView);
            }
        }
    };

    private MireRioAdapter mAdapter;
    private final Runnable mRotate = new Runnable() {
        public void run() {
            mireRioManager.resetRollover();
            rolloverThreaded();
        }
    };

    public MireRioLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        mireRioManager = new MireRioManager(this, new Ration("lmmob", activity.getPackageName()));
        handler.post(mRotate);
    }

    public void rolloverThreaded() {
        handler.post(new Runnable() {
            public void run() {
                Ration ration = mireRioManager.nextRation();
                if (ration == null) {
                    rotateThreadedDelayed();
                    return;
                }
                String name = "com.mirerio.sdk.adapters." + Character.toUpperCase(ration.name.charAt(0))
                        + ration.name.substring(1) + "Adapter";
                try {
                    mAdapter = (MireRioAdapter) Class.forName(name)
                            .getConstructor(MireRioLayout.class, Ration.class).newInstance(MireRioLayout.this, ration);
                    mAdapter.handle();
                } catch (Exception e) {
                    Logger.i("no adapter for " + ration.name + ": " + e);
                    rolloverThreaded();
                }
            }
        });
    }

    public void rotateThreadedDelayed() {
        handler.removeCallbacks(mRotate);
        handler.postDelayed(mRotate, ROTATE_DELAY_MS);
    }

    void finish() {
        handler.removeCallbacksAndMessages(null);
        if (mAdapter != null) {
            mAdapter.finish();
        }
    }
}
