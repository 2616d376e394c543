package com.ixrilix.android.ads;

/**
 * Callbacks an app gets from its AdView (set with AdView.setAdListener).
 */
public interface AdListener {

	/** The first ad arrived and is shown. */
	void onReceiveAd(AdView aAdView);

	/** A later ad replaced the shown one. */
	void onRefreshAd(AdView aAdView);

	/** No ad could be had for the first request. */
	void onFailedToReceiveAd(AdView aAdView);

	/** No ad could be had for a later request. */
	void onFailedToRefreshAd(AdView aAdView);

	/**
	 * The ad's SMS button was tapped.
	 * 
	 * @param aSmsInfo
	 *            "SMS:<text> To:<number>"
	 * @return TRUE to open the SMS composer with that text and number
	 */
	boolean OnRecvSms(AdView aAdView, String aSmsInfo);
}
