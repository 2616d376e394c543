package com.ixrilix.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Display child class(Used to display text, picture or GIF)
 * 
 * This class is a middle class between View and AD logic process, most content
 * display logic should be accomplished in this class. Also it has the
 * inner-class implementation method, see inner-class declaration statement for
 * detail.
 * 
 */
public final class ContentView extends LinearLayout implements Handler.Callback {

	public ContentView(Context context) {
		super(context);
		init(context);
	}

	public ContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mFont = Typeface.create("宋体", Typeface.BOLD);

		mGifMsgHandler = new Handler(this);

		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mImageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0F));

		// Returns false so the ImageView keeps normal touch handling while the engine still sees
		// every event, not just ACTION_DOWN.
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (null != mAdEngine) {
					mAdEngine.onTouchEvent(event);
				}
				return false;
			}
		});

	}

	protected void setAdEngine(AdEngine aAdEngine) {
		mAdEngine = aAdEngine;
	}

	/**
	 * Unlike setContent(Bitmap), this does not set the ImageView directly; the image appears only
	 * when the flip animation's second half runs.
	 */
	protected void setDefaultImage(Bitmap aDefImage) {
		cancelGifUpdateTimer();
		mBmp = aDefImage;
		mType = EMaterialType.EIMG;
		applyRotation(mBmp);
	}

	protected void setContent(Bitmap aContent) {
		cancelGifUpdateTimer();
		mBmp = aContent;
		mType = EMaterialType.EIMG;
		mImageView.setImageBitmap(mBmp);
		applyRotation(mBmp);
	}

	protected void setContent(String aContent) {

		cancelGifUpdateTimer();

		mTxtLnkText.setLength(0);
		mTxtLnkText.append(aContent);
		mType = EMaterialType.ETXT;
		// The text is drawn by onDraw, under the child: the image is cleared so that the child
		// is 0 high, and the banner keeps 48dp of its own for the text.
		mImageView.setImageDrawable(null);
		setWillNotDraw(false);
		setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
		this.invalidate();
	}

	/**
	 * The engine is stored before the timer restarts, because the first tick fires at once and
	 * handleMessage reads mGifEngine.
	 */
	protected void setContent(GifEngine aGifMaterialInstance) {

		mGifEngine = aGifMaterialInstance;
		cancelGifUpdateTimer();
		createGifUpdateTimer();

		mType = EMaterialType.EGIF;
	}

	/**
	 * Method to set text brush color for text materials
	 * 
	 * @param aColor
	 */
	public void setPenColor(int aColor) {
		mPenColor = aColor;
	}

	/**
	 * Overridden super class method, used to set background color
	 * 
	 * @param aColor
	 */
	@Override
	public void setBackgroundColor(int aColor) {
		mBackgroundColor = aColor;
	}

	public void setFont(Typeface aFont) {
		mFont = aFont;
	}

	/**
	 * The scale is 1, so createBitmap makes a same-size copy on every draw. The image is centred,
	 * and when it is larger than the view the offset clamps to 0, which aligns it to the top-left
	 * instead. Example: view 320 wide with image 200 gives x = 60; image 400 gives -40, clamped to
	 * 0.
	 */
	private void onDrawBitmap(Canvas canvas, Bitmap aBmp) {
		Rect rcView = new Rect();
		getHitRect(rcView);

		float scaleWidth = 1f;
		float scaleHeight = 1f;
		mMatrix.reset();
		mMatrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBmp = Bitmap.createBitmap(aBmp, 0, 0, aBmp.getWidth(),
				aBmp.getHeight(), mMatrix, true);
		int w = newBmp.getWidth();
		int h = newBmp.getHeight();

		int xOffset = (rcView.width() - w) / 2;
		int yOffset = (rcView.height() - h) / 2;

		canvas.drawBitmap(newBmp, xOffset > 0 ? xOffset : 0,
				yOffset > 0 ? yOffset : 0, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (null == mPaint) {
			mPaint = new Paint();
		}

		Rect rcView = new Rect();
		getHitRect(rcView);

		if (EMaterialType.EIMG == mType) {

			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(rcView, mPaint);

			if (null != mBmp) {
				onDrawBitmap(canvas, mBmp);
			}

		} else if (EMaterialType.EGIF == mType) {
			// Each redraw also advances the GIF frame, as well as each timer tick, so frames can
			// be skipped when the view redraws often.
			mGifEngine.nextFrame();
			Bitmap bmp = mGifEngine.getImage();
			if (null != bmp) {
				onDrawBitmap(canvas, bmp);
			} else {
				AdLog.writeLog("onDraw, Gif bmp is null");
			}
		} else if (EMaterialType.ETXT == mType) {

			mPaint.setColor(mBackgroundColor);
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(rcView, mPaint);

			mPaint.setColor(mPenColor);

			mPaint.setTypeface(mFont);

			// The baseline is placed at half the view height, so the text sits above the midline,
			// and it starts at x = 0 with no clipping.
			canvas.drawText(mTxtLnkText.toString(), 0, rcView.height() / 2,
					mPaint);
		}

	}

	public class GifTimerTask extends TimerTask {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			mGifMsgHandler.sendMessage(msg);
		}
	}

	/**
	 * Ticks at once, then every 2000 ms on the Timer thread. The message is posted through a
	 * Handler so that handleMessage runs on the thread that created this view.
	 */
	public void createGifUpdateTimer() {
		mGifTimer = new Timer();
		mGifTimer.schedule(new GifTimerTask(), 0, 2000);
	}

	/**
	 * A cancelled Timer cannot be rescheduled, so createGifUpdateTimer always makes a new one.
	 */
	public void cancelGifUpdateTimer() {
		if (null != mGifTimer) {
			mGifTimer.cancel();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Shows the current frame first and then advances, so the next tick shows the following
		// frame.
		mBmp = mGifEngine.getImage();
		if (null != mBmp) {
			mImageView.setImageBitmap(mBmp);
			mGifEngine.nextFrame();
		}
		return true;
	}

	/**
	 * First half of a flip: 0 to 90 degrees over 750 ms with fillAfter, leaving the view edge-on.
	 * DisplayNextImage then swaps the bitmap and runs -90 to 0. The centre is read now, so a view
	 * not yet laid out rotates about (0,0).
	 */
	protected void applyRotation(Bitmap aNewBmp) {

		final float centerX = this.getWidth() / 2.0f;
		final float centerY = this.getHeight() / 2.0f;
		final float depthZ = 310.0f;
		final long duration = KDURATION;

		final Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90,
				centerX, centerY, depthZ, true);
		rotation.setDuration(duration);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextImage(aNewBmp));

		this.startAnimation(rotation);

	}

	/**
	 * This class uses a runnable to switch image display, where in the substance of
	 * the operation initiated by Post. In fact, it defaults to append to the message
	 * queue.
	 */
	private final class DisplayNextImage implements Animation.AnimationListener {
		private final Bitmap mNewBmp;

		private DisplayNextImage(Bitmap aNewBmp) {
			mNewBmp = aNewBmp;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Posted instead of run inline, so the swap and the new animation start after the
			// current animation callback returns.
			post(new SwapImage(mNewBmp));
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * This class used to display the next image and run the second half of the
	 * rotation, usually displayed as the process of flip.
	 */
	private final class SwapImage implements Runnable {
		private final Bitmap mNewBmp;

		public SwapImage(Bitmap aNewBmp) {
			mNewBmp = aNewBmp;
		}

		@Override
		public void run() {
			final float centerX = getWidth() / 2.0f;
			final float centerY = getHeight() / 2.0f;
			final float depthZ = 310.0f;
			final long duration = KDURATION;

			mImageView.setVisibility(View.VISIBLE);
			mImageView.requestFocus();

			// A null bitmap keeps the previous image but still plays the second half of the flip;
			// a text ad that arrived meanwhile keeps the image cleared.
			if (null != mNewBmp && EMaterialType.ETXT != mType) {
				mImageView.setImageBitmap(mNewBmp);
			}

			final Rotate3dAnimation rotation = new Rotate3dAnimation(-90, 0,
					centerX, centerY, depthZ, false);
			rotation.setDuration(duration);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			startAnimation(rotation);
		}
	}

	enum EMaterialType {
		ETXT, EIMG, EGIF, ENONE
	}

	private StringBuffer mTxtLnkText = new StringBuffer();
	private Matrix mMatrix = new Matrix();

	private EMaterialType mType = EMaterialType.ENONE;
	private int mPenColor = Color.WHITE;
	private int mBackgroundColor = Color.BLACK;
	private Bitmap mBmp = null;
	private Paint mPaint = null;

	private Typeface mFont = null;
	private GifEngine mGifEngine = null;

	private Timer mGifTimer = null;
	private Handler mGifMsgHandler = null;

	private ImageView mImageView = null;
	private AdEngine mAdEngine = null;

	private static final int KDURATION = 750;
}
