// Stand-in for the MireRio ad mediation service's adapter base: the layout hands each ration to one.
package com.mirerio.sdk.adapters;

import com.mirerio.sdk.MireRioLayout;
import com.mirerio.sdk.obj.Ration;
import com.mirerio.sdk.util.Logger;

public abstract class MireRioAdapter {
    protected MireRioLayout mireRioLayout;
    protected Ration ration;

    public MireRioAdapter(MireRioLayout mireRioLayout, Ration ration) {
        this.mireRioLayout = mireRioLayout;
        this.ration = ration;
    }

    public abstract void handle();

    public abstract void finish();

    public abstract void refreshAd();

    public void notifyOnFail() {
        Logger.addStatus(ration.name + " failed");
    }

    public void clearAdStateListener() {
    }
}
