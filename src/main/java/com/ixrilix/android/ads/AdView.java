package com.ixrilix.android.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Ad display area View
 * <p/>
 * <b>Use Example:</b>
 * 
 * <pre>
 * AdView m_AdView = (AdView) this.findViewById(R.id.ixrilix_view);
 * if (m_AdView != null) {
 * 	m_AdView.setAdListener(this);
 * 	m_AdView.setBackgroundColor(Color.GREEN);
 * 	m_AdView.setDefaultImage(R.drawable.ic_launcher);
 * 	m_AdView.start();
 * }
 * </pre>
 * 
 * <p/>
 * 
 */
public class AdView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Current context
	 */
	public AdView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Current context
	 * @param attrs
	 *            Set of attribute relate to this control
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Current context
	 * @param attrs
	 *            Set of attribute relate to this control
	 * @param defStyle
	 *            Default style
	 */
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Builds the single child ContentView, fills the width and wraps the height, then creates the
	 * AdEngine with it. The engine must be set on the view after creation, so any ContentView
	 * touch handling before that finds a null engine.
	 */
	private void initView(Context context) {
		mContentView = new ContentView(context);
		mContentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(mContentView);
		mContentView.setOnClickListener(this);

		// Every public setter below tests mAdEngine for null. After construction it is always set,
		// so those checks only matter if this order changes.
		mAdEngine = new AdEngine(context, this, mContentView);
		mContentView.setAdEngine(mAdEngine);
	}

	/**
	 * Method to set the ad listener
	 * 
	 */
	public void setAdListener(AdListener aAdListener) {
		if (null != mAdEngine) {
			mAdEngine.setAdListener(aAdListener);
		}
	}

	/**
	 * Overridden method to set background color
	 * 
	 * @param aColor
	 *            Back ground color
	 */
	@Override
	public void setBackgroundColor(int aColor) {
		if (null != mAdEngine) {
			mAdEngine.setBackgroundColor(aColor);
		}
	}

	/**
	 * Opening method set default image picture ID, put drawable file eg. png, jpg
	 * under res path, then set ResId parameter
	 * 
	 * @param aDrawableId
	 *            Assigned ID of picture resource(Note: ID is R.drawable.xxxx)
	 */
	public void setDefaultImage(int aDrawableId) {
		Resources r = this.getContext().getResources();
		InputStream in = r.openRawResource(aDrawableId);

		// The bitmap is decoded from the raw resource stream, so the id must name a bitmap
		// drawable; the stream is closed once it is decoded.
		BitmapDrawable bmpDraw = new BitmapDrawable(in);
		Bitmap defImage = bmpDraw.getBitmap();
		try {
			in.close();
		} catch (IOException ex) {
		}

		if (null != mAdEngine) {
			mAdEngine.setDefaultImage(defImage);
		}
	}

	/**
	 * Setting default URL, when there is no AD material
	 * 
	 * @param aUrl
	 *            Appointed URL
	 */
	public void setDefaultUrl(String aUrl) {
		if (null != mAdEngine) {
			mAdEngine.setDefaultUrl(aUrl);
		}
	}

	/**
	 * Method to start the AD service
	 * 
	 */
	public void start() {
		if (null != mAdEngine) {
			mAdEngine.start();
		}
	}

	/**
	 * Method to stop the AD service
	 * 
	 */
	public void stop() {
		if (null != mAdEngine) {
			mAdEngine.stop();
		}
	}

	/**
	 * Method to confirm if there is something to display
	 * 
	 * @return TRUE mean there is something suitable AD information to display;
	 *         otherwise, FALSE
	 */
	public boolean hasAd() {
		if (null != mAdEngine) {
			return mAdEngine.hasAd();
		} else {
			return false;
		}
	}

	/**
	 * Click events on this view are ignored
	 * 
	 */
	@Override
	public void onClick(View aView) {
	}

	/**
	 * Touch raw message
	 * <p/>
	 * Forwards ACTION_DOWN events to the ad engine
	 * 
	 * @param aEvent
	 */
	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		// Only ACTION_DOWN is passed to the engine. Returning true for every action keeps this
		// view as the target for the rest of the gesture.
		switch (aEvent.getAction()) {

		case MotionEvent.ACTION_DOWN:

			if (null != mAdEngine) {
				mAdEngine.onTouchEvent(aEvent);
			}

			break;

		}
		// Consumes all touch events, including moves and ups that the engine never sees.
		return true;
	}

	private ContentView mContentView = null;
	private AdEngine mAdEngine = null;
}
