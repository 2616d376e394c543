/*
 * Runs one ad refresh on its own thread: it builds a URL from the cache's request state, fetches
 * JSON and rewrites the cache for the loader's ad type. For each entry it downloads the picture
 * and any missing shared asset files, prepares the ad and stores it with a timestamp. A bad entry
 * is logged and skipped. When at least one ad is stored, it flags the loader so that its next
 * fetchAd rereads the cache, then reports through the listener.
 */
package com.baidu;

import android.content.Context;
import android.text.TextUtils;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdRequestHandler extends Thread {
    final AdLoader loader;
    private Context context;
    private AdListener listener;
    private int adsLoaded;
    private String slotId;

    public AdRequestHandler(AdLoader loader, Context context, String slotId, AdListener listener) {
        this.loader = loader;
        this.context = context;
        this.listener = listener;
        this.slotId = slotId;
    }

    private void updateCache() {
        try {
            String url = RequestBuilder.buildUrl(context, loader.adType, slotId, AdCache.getInstance().getRequestState());
            String jsonString = AdFileUtil.httpGet(context, url);
            JSONObject jsonObject = new JSONObject(jsonString);
            // A count of -1 marks the cache disabled and 0 marks it empty, and both report NO_AD.
            // A positive count clears the stored ads of this type before new ones are added.
            int num = jsonObject.getInt("n"); //num of ad
            AdCache.getInstance().setDisabled(num == -1);
            AdCache.getInstance().setEmpty(num == 0);
            if (num > 0) {
                AdCache.getInstance().resetAds(loader.adType);
            }else if( num <= 0 ){
                listener.onFail(null,FailReason.NO_AD);
            }
            JSONArray adArray = jsonObject.getJSONArray("ad");
            JSONObject jsonAd = null;
            // Loops up to num, not up to the array length, so an index past the array's end raises
            // a JSONException that the per-entry catch logs.
            for (int i = 0; i < num; i++) {
                String picFileName = "";
                try {
                    jsonAd = adArray.getJSONObject(i);
                    long timeStamp = System.currentTimeMillis();
                    picFileName = AdFileUtil.fileNameFor(jsonAd.getString("w_picurl"));
                    // The picture is fetched only when its URL is not blank and the file is not
                    // already on disk.
                    if (!TextUtils.isEmpty(jsonAd.getString("w_picurl").trim()) && !AdFileUtil.exists(false, context, picFileName)) {
                        AdFileUtil.downloadFile(false, context, new URL(jsonAd.getString("w_picurl")), picFileName);
                    }
                    for (AssetType type : AssetType.all()) {
                        // An asset is fetched from the asset base URL only when findAsset returns
                        // null and no file of that name exists.
                        if (AdCache.findAsset(AdCache.assetFiles.get(type)) == null && !AdFileUtil.exists(false, context, AdCache.assetFiles.get(type))) {
                            AdFileUtil.downloadFile(false, context, new URL(String.format("%s/%s", AdCache.getInstance().getAssetBaseUrl(), AdCache.assetFiles.get(type))), AdCache.assetFiles.get(type));
                        }
                    }

                    Ad.prepare(context, jsonAd, picFileName);
                    AdCache.getInstance().addAd(loader.adType, timeStamp, jsonAd);
                    adsLoaded++;
                } catch (JSONException e) {
                    Logger.error("updateCacheAds", e);
                    // On a JSON failure, the picture already downloaded for this entry is deleted;
                    // other exceptions leave it on disk.
                    if (!picFileName.equals("")) {
                        AdFileUtil.deleteFile(false, context, picFileName);
                    }
                } catch (Exception e) {
                    Logger.error("updateCacheAds", e);
                }
            }
            if (adsLoaded > 0) {
                Logger.debug("updateCacheAds", String.format("updated (%d/%d)", adsLoaded, AdCache.getInstance().getAdCount()));
                loader.setCacheUpdated(true);
                // hasNoAds checks the loader's current list, which is only dropped on its next
                // fetchAd, so it describes the list held before this refresh.
                listener.onUpdated(loader.hasNoAds());
            }
            // Reached only when no exception escapes the steps above; otherwise the outer catch
            // reports OTHER_EXCEPTION instead.
            AdCache.getInstance().finishUpdate();
        } catch (Exception e) {
            Logger.error("updateCacheAds", e);
            listener.onFail(e, FailReason.OTHER_EXCEPTION);
        }
    }

    @Override
    public void run() {
        Logger.debug("AdRequestHandler.run", loader.adType.toString());
        try {
            // onStart fires before any network work, and an exception thrown by the listener is
            // only logged here.
            listener.onStart();
            updateCache();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
