/*
 * Keeps one loader per ad type, all created once when the class loads, and hands out that type's
 * cached ads in rotation. Each fetch gives a shared refresh task the latest request, starts an
 * hourly timer on first use, and reloads the list from the cache once a refresh has marked it
 * updated.
 */
package com.baidu;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

class AdLoader {
    AdType adType;
    private Timer timer;
    private Vector<Ad> ads;
    private RefreshTask refreshTask = new RefreshTask(this);
    private int adIndex = 0;
    private boolean cacheUpdated;

    /**
     * Holds one entry per value of AdType.all(), so loaderFor returns null for any type outside
     * that set.
     */
    private static Map<AdType, AdLoader> loaders = new HashMap();

    static {
        for (AdType type : AdType.all())
            loaders.put(type, new AdLoader(type));
    }

    public static AdLoader loaderFor(AdType type) {
        return loaders.get(type);
    }

    private AdLoader(AdType type) {
        this.adType = type;
    }

    void setCacheUpdated(boolean updated) {
        cacheUpdated = updated;
    }

    private boolean isCacheUpdated() {
        return cacheUpdated;
    }

    final boolean hasNoAds() {
        return this.ads == null || this.ads.size() <= 0;
    }

    public Ad fetchAd(Context context, String slotId, AdListener listener) {
        Ad ad = null;
        // The cache-updated flag is set by a finished refresh, so the next fetch drops the old list and
        // rereads the cache from the first ad.
        if (isCacheUpdated()) {
            setCacheUpdated(false);
            AdCache.getInstance().resetCache();
            this.ads = null;
            adIndex = 0;
        }
        if (ads == null) {
            ads = AdCache.getInstance().getAds(adType);
            adIndex = 0;
        }
        refreshTask.setRequest(context, slotId, listener);
        // The timer is created once per loader; later fetches only swap the request that the
        // running task will use.
        if (this.timer == null) {
            this.timer = new Timer();
            // runs immediately, then once an hour
            this.timer.schedule(refreshTask, 0, 3600L * (long) 1000);
        }

        if (ads != null && ads.size() > 0) {
            // Rotates through the list: with 3 ads, adIndex 0, 1, 2, 3 picks elements 0, 1, 2, 0.
            ad = ads.elementAt(adIndex++ % ads.size());
            Logger.debug("AdLoader.fetchAd", String.format("[%d] %s", adIndex - 1, ad.toString()));
        }
        return ad;
    }

}
