/*
 * Clips the drawing of the children to a rounded rectangle the size of the frame. The corner
 * radius is 8 dp converted to pixels on each draw; at density 2 that gives 16 px.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A frame whose children are clipped to rounded corners, unless setRoundCorners(false). */
public class RoundRectFrameLayout extends FrameLayout {
    private static final float RADIUS_DP = 8;
    private boolean roundCorners = true;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundRectFrameLayout(Context context) {
        super(context);
    }

    public RoundRectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRoundCorners(boolean roundCorners) {
        // Redraws only when the setting actually changes.
        if (this.roundCorners != roundCorners) {
            this.roundCorners = roundCorners;
            invalidate();
        }
    }

    public boolean isRoundCorners() {
        return roundCorners;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!roundCorners) {
            super.dispatchDraw(canvas);
            return;
        }
        // Recomputed on every draw from the current density and size, so a resize is picked up
        // with no extra hook; at density 1.5 the radius is 12 px.
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The save/restore pair limits the clip to the children. The frame's own background is
        // drawn before dispatchDraw and is not rounded.
        canvas.save();
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
