/*
 * Opens an ad's target when the ad is clicked, then reports the click to the platform. onClick
 * starts a background thread that calls startIntent, which builds an Intent from the ad URL's
 * scheme and launches it. The POST is sent to the ad's Casee URL only when an activity was
 * actually launched, and any failure is only logged.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

class AdClickListener implements View.OnClickListener {

	Context context;
	Ad ad;

	AdClickListener(Context context, Ad ad) {
		this.context = context;
		this.ad = ad;

	}

	@Override
	public void onClick(View v) {
		Log.i("CASEE-AD", "click ad.");
		// The activity launch and the network report both run on this worker thread, so the UI
		// thread never blocks on the POST.
		new Thread() {
			@Override
			public void run() {
				boolean isClk = startIntent();
				//增加点击广告行为的通知
				try {
					if (isClk) {

						HttpURLConnection urlConnection = AdFetcher.getConnection(context, ad
								.getCaseeUrl());

						BufferedWriter writer = null;
						try {
							OutputStream out = urlConnection.getOutputStream();

							writer = new BufferedWriter(new OutputStreamWriter(out));
							writer.write(AdFetcher.getPostString(context, null));
							writer.flush();
							// Reading the response code makes the request complete; the code
							// itself is ignored.
							urlConnection.getResponseCode();
						} finally {
							if (writer != null) {
								try {
									writer.close();
								} catch (Exception ee) {
									ee.printStackTrace();
								}
							}
							if (urlConnection != null) {
								urlConnection.disconnect();
							}
						}
						Log.d("CASEE-AD", "notify platform successfully: ");
					}
				} catch (Exception e) {
					Log.e("CASEE-AD", e.getMessage(), e);
				}
			}
		}.start();
	}

	private boolean startIntent() {
		try {
			Intent intent = null;
			String url = ad.getUrl();
			if (url != null && !"".equals(url)) {
				// Prefixes are matched with startsWith, so "tel:123" opens the dialer, and
				// "smsto:" also attaches the ad's extra data as the SMS body.
				if (url.startsWith("tel")) {
					Uri uri = Uri.parse(url);
					intent = new Intent(Intent.ACTION_DIAL, uri);
				} else if (url.startsWith("smsto")) {
					Uri uri = Uri.parse(url);
					intent = new Intent(Intent.ACTION_SENDTO, uri);
					intent.putExtra("sms_body", ad.getExtData());
				} else if (url.startsWith("mailto")) {
					Uri uri = Uri.parse(url);
					intent = new Intent(Intent.ACTION_SENDTO, uri);
				} else if (url.startsWith("geo")) {
					Uri uri = Uri.parse(url);
					intent = new Intent(Intent.ACTION_VIEW, uri);
				} else {
					if (url != null && !"".equals(url)) {
						url = url.replace("$(ssq)", ad.getSsq());
						url = url.replace("$(sid)", ad.getSid());
						url = url.replace("$(asq)", ad.getAsq());
						url = url.replace("$(aid)", ad.getAid());
					}
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				}
			}
			if (intent != null) {
				// NEW_TASK lets startActivity succeed when the context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			Log.e("CASEE-AD", "open new activity error:" + ad.getUrl(), e);
			return false;
		}
	}
}
