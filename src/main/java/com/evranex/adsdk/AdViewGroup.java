/*
 * Builds the on-screen view for one Ad as a RelativeLayout, picking one of four layouts from the
 * host CaseeAdView's vertical flag and the ad's type: type 0 shows an icon beside or above its
 * text, and any other type shows the icon image filling the whole view. The constructor copies
 * styling from the CaseeAdView and then calls init(), which adds the child views, a click listener
 * and, when testing, a centered label. Every layout also adds a recommend badge at the bottom
 * right, built by getCaseeRecommendView. Whenever the size changes, onSizeChanged paints a
 * two-tone gradient bitmap with drawBackground and installs it as the background, using the color
 * stored by setBackgroundColor.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class AdViewGroup extends RelativeLayout {
	/**
	 * These ids let RelativeLayout rules such as BELOW and RIGHT_OF find sibling views, so they
	 * only need to be distinct within this group.
	 */
	static final int ICON_VIEW_ID = 1;
	static final int TEXT_VIEW_ID = 2;
	static final int CASEE_TEXT_VIEW_ID = 3;
	static final int TESTING_TEXT_VIEW_ID = 4;
	static final Typeface AD_TEXT_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, 
			Typeface.BOLD);
	static final Typeface CASEE_TEXT_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, 
			Typeface.NORMAL);
	/**
	 * Applied to the testing label as is, while the ad text size is multiplied by mScale.
	 */
	static final float CASEE_TEXT_FONT_SIZE = 10;
	private Ad ad;
	private BitmapDrawable defaultBackground;
	private float textFontSize= 13;
	private int textColor = Color.WHITE;
	private int backgroundColor;
	private boolean vertical = false;
	/**
	 * This default is always replaced in the constructor by the static CaseeAdView.isTesting()
	 * value.
	 */
	private boolean isTesting = true;
	private Context context;
	private ImageView iconView;
	private TextView textView;
	/**
	 * Set in every layout built for a non-null ad, so it stays null only when ad is null, which
	 * onSizeChanged checks before logging its size.
	 */
	private View caseeRecommendView ;
	private TextView isTestingView;
	private static final int GRADIENT_BACKGROUND_COLOR = Color.WHITE;
	private static final int GRADIENT_TOP_ALPHA = 127;
	/**
	 * Fraction of the height where the top gradient ends and the solid bottom band starts.
	 */
	private static final double GRADIENT_STOP = .5;
	/**
	 * Field initializers run after the super constructor returns and before the constructor body,
	 * so getResources() is usable here and mScale is ready when init() runs.
	 */
	private float mScale = this.getResources().getDisplayMetrics().density;

	public AdViewGroup(Context context, Ad ad,CaseeAdView cav) {
		super(context, null, 0);
		this.ad = ad;
		this.context = context;
		this.vertical = cav.isVertical();
		isTesting = CaseeAdView.isTesting();
		textColor = cav.getTextColor();
		backgroundColor = cav.getBackgroundColor();
		textFontSize = cav.getTextFontSize();
		// init() must come last because it reads vertical, textColor, textFontSize and isTesting,
		// which are assigned just above.
		init();
	}
	/**
	 * Only type 0 layouts create textView, so for other ads the size is just stored; text margins
	 * already computed from the old size are not recalculated.
	 */
	public void setTextFontSize(float textFontSize) {
		this.textFontSize = textFontSize;
		if (textView != null) {
			textView.setTextSize(textFontSize * mScale);
		}
	}
	/**
	 * As with the font size, the new color reaches the screen only when a type 0 text view exists.
	 */
	public void setTextColor(int color) {
		this.textColor = color;
		if (textView != null) {
			textView.setTextColor(color);
		}
	}
	// Setup the Ad view for the various styles.
	private void init() {
		// With a null ad nothing is added and no click listener is set, leaving an empty group.
		if (ad != null) {
			setClickable(true);
			setFocusable(true);
			setOnClickListener(new AdClickListener(context, ad));
			if (vertical) {
				// Type 0 is the icon-plus-text layout; every other type value falls to the
				// full-size image branch.
				if (ad.getType() == 0) {
					Drawable icon = ad.getIcon();
					iconView = new ImageView(context);
					iconView.setImageDrawable(icon);
					RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
							(int) (38 * mScale), (int) (38 * mScale));
					ivParams.setMargins((int) (5 * mScale), 5, 0, 
							(int) (5 * mScale));
					iconView.setLayoutParams(ivParams);
					iconView.setId(ICON_VIEW_ID);
					addView(iconView);

					caseeRecommendView= getCaseeRecommendView(mScale);
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					params1.addRule(ALIGN_PARENT_RIGHT);
					params1.addRule(ALIGN_PARENT_BOTTOM);
					caseeRecommendView.setLayoutParams(params1);
					addView(caseeRecommendView);

					textView = new TextView(context);
					// The text is stacked one character per line so it reads top to bottom in the
					// narrow column.
					textView.setText(getVerticalText(ad.getText()));
					textView.setId(TEXT_VIEW_ID);
					textView.setTextSize(textFontSize * mScale);
					textView.setTextColor(textColor);
					textView.setTypeface(AD_TEXT_TYPEFACE);
					RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					// The left margin derives from the font size: for textFontSize 13, (38 - 13) /
					// 2 = 12.5 truncates to 12, plus 5 gives 17, and with mScale 1.5 that becomes
					// 25 pixels.
					tvParams
					.setMargins(
							(int) ((((int) ((38 - textFontSize) / 2)) + 5) * mScale),
							0, 5, 0);
					tvParams.addRule(BELOW, ICON_VIEW_ID);
					tvParams.addRule(ABOVE, CASEE_TEXT_VIEW_ID);
					textView.setLayoutParams(tvParams);				
					addView(textView);
					// The label is shown when the static testing flag is set or when the site id
					// equals this fixed literal.
					if (isTesting
							|| "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".equals(CaseeAdView
									.getSiteId())) {
						isTestingView = new TextView(context);
						isTestingView.setGravity(17);
						isTestingView.setText(ad.testingText);
						isTestingView.setId(TESTING_TEXT_VIEW_ID);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						params.addRule(CENTER_IN_PARENT);
						isTestingView.setLayoutParams(params);
						isTestingView.setTextSize(CASEE_TEXT_FONT_SIZE);
						isTestingView.setTextColor(textColor);
						addView(isTestingView);
					}
				} else {
					Drawable icon = ad.getIcon();
					// This is a new local variable, so the iconView field stays null for
					// image-type ads.
					ImageView iconView = new ImageView(context);
					iconView.setImageDrawable(icon);
					iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					iconView.setId(ICON_VIEW_ID);
					iconView.setLayoutParams(ivParams);
					addView(iconView);
					caseeRecommendView= getCaseeRecommendView(mScale);
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					params1.addRule(ALIGN_PARENT_RIGHT);
					params1.addRule(ALIGN_PARENT_BOTTOM);
					caseeRecommendView.setLayoutParams(params1);
					addView(caseeRecommendView);
					// Fades the badge from opaque to transparent over seven seconds, accelerating
					// toward the end; fill-after keeps it transparent once finished.
					AlphaAnimation animation = new AlphaAnimation(1, 0);
					animation.setDuration(7000);
					animation.setFillAfter(true);
					animation.setInterpolator(new AccelerateInterpolator());
					animation.startNow();
					caseeRecommendView.startAnimation(animation);
					if (isTesting
							|| "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".equals(CaseeAdView
									.getSiteId())) {
						isTestingView = new TextView(context);
						isTestingView.setGravity(17);
						isTestingView.setText(ad.testingText);
						isTestingView.setId(TESTING_TEXT_VIEW_ID);
						// An opaque black backing keeps the white label readable over an arbitrary
						// ad image.
						isTestingView.setBackgroundColor(Color.argb(255, 0,
								0, 0));
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						params.addRule(CENTER_IN_PARENT);
						isTestingView.setLayoutParams(params);
						isTestingView.setTextSize(CASEE_TEXT_FONT_SIZE);
						isTestingView.setTextColor(Color.WHITE);
						addView(isTestingView);
					}
				}

			} else if (ad.getType() == 0) {
				Drawable icon = ad.getIcon();
				iconView = new ImageView(context);
				iconView.setImageDrawable(icon);	
				RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
						 (int) (38 * mScale),  (int) (38 * mScale));
				// In the horizontal layout the 38-unit icon sits against the parent's left edge,
				// with the text placed to its right.
				ivParams.setMargins( 5, (int) (5 * mScale), 0,
						(int) (5 * mScale));
				ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);			
				iconView.setLayoutParams(ivParams);
				iconView.setId(ICON_VIEW_ID);
				addView(iconView);
				textView = new TextView(context);
				textView.setText(ad.getText());
				textView.setId(TEXT_VIEW_ID);
				textView.setTextSize(textFontSize*mScale);
				textView.setTextColor(textColor);
				textView.setTypeface(AD_TEXT_TYPEFACE);
				RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				// The top margin pushes the text down by half the space left beside the icon: for
				// textFontSize 13, (38 - 13) / 2 truncates to 12, times mScale.
				tvParams.setMargins(((int)1*5),
						(int) (((int)((38 - textFontSize) / 2))  * mScale),
						(int)1*5, (int)1*5);
				tvParams.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);
				textView.setLayoutParams(tvParams);
				addView(textView);
				caseeRecommendView= getCaseeRecommendView(mScale);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params1.addRule(ALIGN_PARENT_RIGHT);
				params1.addRule(ALIGN_PARENT_BOTTOM);
				caseeRecommendView.setLayoutParams(params1);
				addView(caseeRecommendView);
				if (isTesting
						|| "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".equals(CaseeAdView
								.getSiteId())) {
					isTestingView = new TextView(context);
					isTestingView.setGravity(17);
					isTestingView.setText(ad.testingText);
					isTestingView.setId(TESTING_TEXT_VIEW_ID);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					params.addRule(CENTER_IN_PARENT);
					params.addRule(ALIGN_PARENT_BOTTOM);
					isTestingView.setLayoutParams(params);
					isTestingView.setTextSize(CASEE_TEXT_FONT_SIZE);
					isTestingView.setTextColor(textColor);
					addView(isTestingView);
				}
			} else {
				Drawable icon = ad.getIcon();
				// A local again, as in the vertical image branch, so the iconView field is left
				// null.
				ImageView iconView = new ImageView(context);
				iconView.setImageDrawable(icon);
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

				RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);		
				iconView.setId(ICON_VIEW_ID);
				iconView.setLayoutParams(ivParams);
				addView(iconView);
				caseeRecommendView= getCaseeRecommendView(mScale);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params1.addRule(ALIGN_PARENT_RIGHT);
				params1.addRule(ALIGN_PARENT_BOTTOM);
				caseeRecommendView.setLayoutParams(params1);
				addView(caseeRecommendView);
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setDuration(7000);
				animation.setFillAfter(true);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.startNow();
				caseeRecommendView.startAnimation(animation);
				if (isTesting
						|| "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".equals(CaseeAdView
								.getSiteId())) {
					isTestingView = new TextView(context);
					isTestingView.setGravity(17);
					isTestingView.setText(ad.testingText);
					isTestingView.setId(TESTING_TEXT_VIEW_ID);
					isTestingView.setBackgroundColor(Color.argb(255, 0, 0, 0));
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					params.addRule(CENTER_IN_PARENT);
					params.addRule(ALIGN_PARENT_BOTTOM);
					isTestingView.setLayoutParams(params);
					isTestingView.setTextSize(CASEE_TEXT_FONT_SIZE);
					isTestingView.setTextColor(Color.WHITE);
					addView(isTestingView);
				}
			}

		}
	}

	/**
	 * Returns each character followed by a newline, so "AB" becomes "A\nB\n"; null and the empty
	 * string come back unchanged.
	 */
	protected String getVerticalText(String text) {
		// 处理text
		if (text != null && !"".equals(text)) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				buffer.append(text.charAt(i));
				buffer.append("\n");
			}
			return buffer.toString();
		}else{
			return text;
		}
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}


	/**
	 * 重写setBackgroundColor.
	 * @param backgroundColor the backgroundColor to set.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.i("AdViewGroup", "onSizeChanged");
		// Reports the badge's current size for diagnostics; it has no effect on layout.
		if (caseeRecommendView != null) {
			Log.i("AdViewGroup", "recview, w,h=" + caseeRecommendView.getWidth()+ ", " +
					caseeRecommendView.getHeight());
		}
		super.onSizeChanged(w, h, oldw, oldh);
		//宽高为0时不生成背景
		if (w != 0 && h != 0) {
			Rect r = new Rect(0, 0, w, h);
			// Rebuilt on every size change so the bitmap always matches the current bounds; white
			// is the base fill and the stored color drives the gradient.
			this.defaultBackground = generateBackgroundDrawable(r,
					GRADIENT_BACKGROUND_COLOR, backgroundColor);
			this.setBackgroundDrawable(this.defaultBackground);
		}
	}

	private BitmapDrawable generateBackgroundDrawable(Rect r,
			int backgroundColor, int color) {
		return generateBackgroundDrawable(r, backgroundColor, color, false);
	}

	/**
	 * Any Throwable from bitmap allocation or drawing is swallowed, and the method then returns
	 * null, which onSizeChanged passes straight to setBackgroundDrawable.
	 */
	private BitmapDrawable generateBackgroundDrawable(Rect r,
			int backgroundColor, int color, boolean addFocusRing) {
		BitmapDrawable drawable = null;
		try {
			// Generate a bitmap and draw the background into it
			Bitmap bitmap = Bitmap.createBitmap(r.width(), r.height(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawBackground(canvas, r, backgroundColor, color);

			// Create the drawable to return
			drawable = new BitmapDrawable(bitmap);
		} catch (Throwable e) {
		}

		return drawable;
	}

	/**
	 * Paints three layers: a full fill in backgroundColor, a top gradient from color at alpha 127
	 * down to opaque color, and a solid band of color below it.
	 */
	private static void drawBackground(Canvas c, Rect r, int backgroundColor,
			int color) {
		// Background
		Paint paint = new Paint();
		paint.setColor(backgroundColor);
		paint.setAntiAlias(true);
		c.drawRect(r, paint);

		// Top
		int topColor = Color.argb(GRADIENT_TOP_ALPHA, Color.red(color),
				Color.green(color), Color.blue(color));
		int[] gradientColors = new int[] { topColor, color };
		GradientDrawable shine = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
		// For a rect 0..50 high, stop = (int)(50 * 0.5) + 0 = 25, so the gradient covers rows 0 to
		// 25 and the solid band covers 25 to 50.
		int stop = (int) (r.height() * GRADIENT_STOP) + r.top;
		shine.setBounds(r.left, r.top, r.right, stop);
		shine.draw(c);

		// Bottom
		Rect bottom = new Rect(r.left, stop, r.right, r.bottom);
		// A fresh Paint is used so the band is drawn with default settings rather than the
		// anti-aliased background paint.
		paint = new Paint();
		paint.setColor(color);
		c.drawRect(bottom, paint);
	}

	/**
	 * Wraps the ad's badge bitmap, sized for the given display scale, in an ImageView; every
	 * caller then replaces these layout params with an equivalent bottom-right set.
	 */
	protected View getCaseeRecommendView( float scale) {
		ImageView iv = new ImageView(context);
		Bitmap bm=ad.getCaseeCommendIcon(scale);
		iv.setImageBitmap(bm);
		RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ivParams.addRule(ALIGN_PARENT_RIGHT);
		ivParams.addRule(ALIGN_PARENT_BOTTOM);
		iv.setLayoutParams(ivParams);
		return iv;
	}

}
