package com.wiyun.game.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that fits its bitmap in the view and lets it be zoomed and panned. The image
 * matrix is the fitting (base) matrix followed by the user's zoom and pan; subclasses hear of each
 * pan and zoom through onPan and onZoom.
 */
public class ZoomImageView extends ImageView {
    /** the visible bounds, in the view's own coordinates */
    protected int viewLeft, viewRight, viewTop, viewBottom;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private Bitmap bitmap;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes the view use setImageMatrix; other scale types ignore it.
        setScaleType(ScaleType.MATRIX);
    }

    /** The displayed bitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        // A new bitmap drops the previous zoom and pan.
        zoomMatrix.reset();
        fitBase();
        setImageMatrix(getImageViewMatrix());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewLeft = 0;
        viewTop = 0;
        viewRight = right - left;
        viewBottom = bottom - top;
        // Refitted on every layout because fitBase reads the view size; the user's zoom and pan
        // are kept.
        fitBase();
        setImageMatrix(getImageViewMatrix());
    }

    /** Scales the bitmap to fit the view (never above its own size) and centres it. */
    private void fitBase() {
        baseMatrix.reset();
        float w = getWidth();
        float h = getHeight();
        // Before layout the size is 0 and the base matrix stays the identity until onLayout
        // refits.
        if (bitmap == null || w == 0 || h == 0) {
            return;
        }
        // Capped at 1 so a small bitmap is not enlarged: 800x600 in a 400x400 view gives 0.5,
        // 200x100 stays 1.
        float scale = Math.min(Math.min(w / bitmap.getWidth(), h / bitmap.getHeight()), 1f);
        baseMatrix.postScale(scale, scale);
        // Splits the leftover space: 800x600 at 0.5 is 400x300 in a 400x400 view, so it moves by
        // 0, 50.
        baseMatrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
    }

    /** The base matrix followed by the user's zoom and pan. */
    public Matrix getImageViewMatrix() {
        // The same matrix object is returned each time and overwritten by the next call.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        return displayMatrix;
    }

    /** The user's zoom: 1 is the fitted size. */
    public float getScale() {
        zoomMatrix.getValues(values);
        // MSCALE_X is the zoom only because zoomMatrix is only ever scaled and translated.
        return values[Matrix.MSCALE_X];
    }

    /** Moves the image by dx, dy. */
    public void panBy(float dx, float dy) {
        postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    private void postTranslate(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        // Called for every translation, including those from center.
        onPan(dx, dy);
    }

    /** Zooms to the scale at once, about the point cx, cy of the view. */
    public void zoomTo(float scale, float cx, float cy) {
        // The change is relative to the current zoom: from 2 to 3 posts 1.5.
        float delta = scale / getScale();
        zoomMatrix.postScale(delta, delta, cx, cy);
        setImageMatrix(getImageViewMatrix());
        onZoom(getScale(), cx, cy);
        // Afterwards the image is centred or its gaps closed, which can pan it again.
        center(true, true);
    }

    /** Zooms to the scale about cx, cy in steps over durationMs. */
    public void zoomTo(final float scale, final float cx, final float cy, final float durationMs) {
        final float from = getScale();
        final long start = SystemClock.uptimeMillis();
        post(new Runnable() {
            public void run() {
                // t is capped at durationMs so the last step lands exactly on scale; a duration of
                // 0 zooms in one step.
                float t = Math.min(durationMs, SystemClock.uptimeMillis() - start);
                // Each step calls the immediate zoomTo, so onZoom and center run on every frame,
                // about every 16 ms.
                zoomTo(from + (scale - from) * (durationMs > 0 ? t / durationMs : 1), cx, cy);
                if (t < durationMs) {
                    postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Centres the image along each axis where it is smaller than the view, and otherwise moves it
     * so that it leaves no gap at the view's edges.
     */
    public void center(boolean horizontal, boolean vertical) {
        if (bitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float dx = 0;
        float dy = 0;
        if (vertical) {
            // Uses getHeight and getWidth, the view's current size.
            dy = offset(rect.top, rect.bottom, getHeight());
        }
        if (horizontal) {
            dx = offset(rect.left, rect.right, getWidth());
        }
        if (dx != 0 || dy != 0) {
            panBy(dx, dy);
        }
    }

    private static float offset(float start, float end, int size) {
        // Smaller than the view: centre it; e.g. size 400 with the image from 10 to 310 gives 100
        // / 2 - 10 = 40.
        if (end - start < size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    /** Called after the image has moved by dx, dy. */
    protected void onPan(float dx, float dy) {
    }

    /** Called after the image has been zoomed to scale about cx, cy. */
    protected void onZoom(float scale, float cx, float cy) {
    }
}
