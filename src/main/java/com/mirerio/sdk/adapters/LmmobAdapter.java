/*
 * Shows an LmMob ad inside a MireRioLayout. handle initializes the engine with the ration key,
 * creates the ad view once, and adds it to the layout. The listener callbacks then act: on failure
 * the view is removed and rolloverThreaded is called; on success the view is removed, made
 * visible, handed to the layout as nextView, and the next rotation is scheduled.
 */
package com.mirerio.sdk.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.mirerio.sdk.MireRioLayout;
import com.mirerio.sdk.obj.Ration;
import com.mirerio.sdk.util.Logger;
import com.lmmob.ad.sdk.LmMobAdRequestListener;
import com.lmmob.ad.sdk.LmMobAdView;
import com.lmmob.ad.sdk.LmMobEngine;

public class LmmobAdapter extends MireRioAdapter implements LmMobAdRequestListener {
	LmMobAdView adView = null;
	public LmmobAdapter(MireRioLayout mireRioLayout, Ration ration) {
		super(mireRioLayout, ration);
	}
	
	@Override
	public void handle() {
		LmMobEngine.init(ration.key);
		if(adView == null){
			adView =  new LmMobAdView(mireRioLayout.getContext());
			adView.setAdRequestListener(this);
		}
		mireRioLayout.addView(adView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
	}

	@Override
	public void adRecieveFailure() {
		// Failure is reported before the state listener is cleared; removal and rollover are
		// wrapped so an exception there is only printed and the status line is still added.
		notifyOnFail();
		clearAdStateListener();
		try {
			Logger.i("lmmob failed");
			mireRioLayout.removeView(adView);
			mireRioLayout.rolloverThreaded();

		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.addStatus("lmmob receive ad failed----");
	}

	@Override
	public void adRecieveSuccess() {
		Logger.i("lmmob suc");
		// Dropping both listeners first stops further callbacks from reaching this adapter.
		adView.setAdRequestListener(null);
		clearAdStateListener();//state listener 不用了 release
		// View changes are posted to the UI thread through the layout's activity.
		mireRioLayout.activity.runOnUiThread(new Runnable() {
			public void run() {
				mireRioLayout.removeView(adView);
				Logger.i(ration.name+" have  removed from mireRioLayout====>");
				adView.setVisibility(View.VISIBLE);
				mireRioLayout.mireRioManager.resetRollover(); //reset
				//this is make viewRunnable do anim
				mireRioLayout.nextView=adView;
				// After nextView is set, viewRunnable is posted, then rotateThreadedDelayed
				// schedules the next rotation.
				mireRioLayout.handler.post(mireRioLayout.viewRunnable);	
				mireRioLayout.rotateThreadedDelayed();
			
			}
		});


	}

	@Override
	public void finish() {
	}

	@Override
	public void refreshAd() {
	}

}
