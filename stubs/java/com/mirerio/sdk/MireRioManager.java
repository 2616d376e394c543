// Stand-in for the MireRio ad mediation service's manager: it walks the rations of one layout and
// finishes the layouts of an activity.
package com.mirerio.sdk;

import android.content.Context;

import com.mirerio.sdk.obj.Ration;

import java.util.ArrayList;
import java.util.List;

public class MireRioManager {
    private static final List<MireRioLayout> sLayouts = new ArrayList<MireRioLayout>();

    private final Ration[] mRations;
    private int mNext;

    MireRioManager(MireRioLayout layout, Ration... rations) {
        mRations = rations;
        synchronized (sLayouts) {
            sLayouts.add(layout);
        }
    }

    Ration nextRation() {
        return mNext < mRations.length ? mRations[mNext++] : null;
    }

    public void resetRollover() {
        mNext = 0;
    }

    public static void finish(Context context) {
        synchronized (sLayouts) {
            for (int i = sLayouts.size() - 1; i >= 0; i--) {
                MireRioLayout layout = sLayouts.get(i);
                if (layout.activity == context) {
                    layout.finish();
                    sLayouts.remove(i);
                }
            }
        }
    }
}
