package com.wiyun.game.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop box over an image: cropRect is in the image's coordinates, drawRect is where it shows
 * in the view through matrix (the image matrix). It can be moved inside the image and sized by
 * its edges, keeping its aspect ratio if asked.
 */
public class CropHighlight {
    public enum EditMode {
        None, Move, Grow
    }

    /** getHit codes: a miss, each edge (combined for corners) and the inside */
    public static final int GROW_NONE = 1;
    /**
     * The codes are bit flags, so a corner is two edges combined, e.g. left and top give 2 | 8 =
     * 10.
     */
    public static final int GROW_LEFT_EDGE = 2;
    public static final int GROW_RIGHT_EDGE = 4;
    public static final int GROW_TOP_EDGE = 8;
    public static final int GROW_BOTTOM_EDGE = 16;
    public static final int MOVE = 32;
    /**
     * How near an edge, in view pixels, a touch must be to grab it, and how far beyond the box an
     * edge grab still counts.
     */
    private static final float HYSTERESIS = 20f;
    /**
     * The smallest width and height growBy allows, in image coordinates like cropRect.
     */
    private static final float MIN_SIZE = 25f;

    public Rect drawRect;
    public RectF cropRect;
    public Matrix matrix;
    public boolean focused;
    private final View view;
    private RectF imageRect;
    private boolean keepAspect;
    private float aspect;
    private boolean hidden;
    private EditMode mode = EditMode.None;
    private final Paint outline = new Paint();
    private final Paint shade = new Paint();

    public CropHighlight(View view) {
        this.view = view;
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3f);
        outline.setColor(Color.WHITE);
        shade.setColor(0x88000000);
    }

    /** Places the box: m is the image matrix, imageRect the image's bounds, cropRect the box. */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean keepAspect) {
        // The matrix and image bounds are copied, so later changes to m or imageRect do not move
        // the box; cropRect itself is kept and changed in place.
        this.matrix = new Matrix(m);
        this.imageRect = new RectF(imageRect);
        this.cropRect = cropRect;
        this.keepAspect = keepAspect;
        // The ratio is fixed here from the starting box, e.g. 200 by 100 gives 2.
        this.aspect = cropRect.width() / cropRect.height();
        invalidate();
    }

    public void setFocus(boolean f) {
        focused = f;
    }

    public boolean hasFocus() {
        return focused;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setMode(EditMode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            // Redraws only on a change, since the outline colour depends on the mode.
            view.invalidate();
        }
    }

    /** Recomputes drawRect from cropRect and the matrix. */
    public void invalidate() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        // Rounded to whole pixels, so drawRect can be up to half a pixel off the mapped box.
        drawRect = new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /** The part of the image that the box covers. */
    public Rect getCropRect() {
        // The casts truncate, so an edge at 10.7 gives 10.
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    /** What a touch at x, y (view coordinates) takes hold of: GROW_NONE, edges, or MOVE. */
    public int getHit(float x, float y) {
        Rect r = drawRect;
        // An edge counts only when the touch is also alongside it: within the box's span widened
        // by HYSTERESIS on each side.
        boolean vertical = y >= r.top - HYSTERESIS && y < r.bottom + HYSTERESIS;
        boolean horizontal = x >= r.left - HYSTERESIS && x < r.right + HYSTERESIS;
        int hit = GROW_NONE;
        if (Math.abs(r.left - x) < HYSTERESIS && vertical) {
            hit |= GROW_LEFT_EDGE;
        }
        if (Math.abs(r.right - x) < HYSTERESIS && vertical) {
            hit |= GROW_RIGHT_EDGE;
        }
        if (Math.abs(r.top - y) < HYSTERESIS && horizontal) {
            hit |= GROW_TOP_EDGE;
        }
        if (Math.abs(r.bottom - y) < HYSTERESIS && horizontal) {
            hit |= GROW_BOTTOM_EDGE;
        }
        // Only a touch on no edge and inside the box moves it; near an edge it grows instead.
        if (hit == GROW_NONE && r.contains((int) x, (int) y)) {
            hit = MOVE;
        } else if (hit != GROW_NONE) {
            // Once an edge is hit the GROW_NONE bit is cleared, so GROW_NONE alone always means a
            // miss.
            hit &= ~GROW_NONE;
        }
        return hit;
    }

    /** Moves (edge MOVE) or sizes the box by a drag of dx, dy in view coordinates. */
    public void handleMotion(int edge, float dx, float dy) {
        if (edge == GROW_NONE) {
            return;
        }
        // View-to-image ratio: a box 100 wide shown 200 pixels wide gives 0.5, so a 10 pixel drag
        // moves it 5.
        float xScale = cropRect.width() / drawRect.width();
        float yScale = cropRect.height() / drawRect.height();
        if (edge == MOVE) {
            moveBy(dx * xScale, dy * yScale);
        } else {
            // A top or bottom edge alone ignores horizontal drag, and a left or right edge alone
            // ignores vertical drag.
            if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
                dx = 0;
            }
            if ((edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0) {
                dy = 0;
            }
            // Dragging the left or top edge outward gives a negative delta, so its sign is flipped
            // to grow; growBy then moves both opposite edges.
            growBy((edge & GROW_LEFT_EDGE) != 0 ? -dx * xScale : dx * xScale,
                    (edge & GROW_TOP_EDGE) != 0 ? -dy * yScale : dy * yScale);
        }
    }

    private void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);
        // Pushes the box back inside the image, first off the left and top edges, then off the
        // right and bottom.
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
        cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
        invalidate();
        view.invalidate();
    }

    /** Grows the box by dx, dy on each side about its centre, within the image. */
    private void growBy(float dx, float dy) {
        if (keepAspect) {
            // With a kept ratio a horizontal change decides, e.g. dx 10 with aspect 2 gives dy 5;
            // only a purely vertical drag sets dx from dy.
            if (dx != 0) {
                dy = dx / aspect;
            } else {
                dx = dy * aspect;
            }
        }
        RectF r = new RectF(cropRect);
        // A negative inset moves every side outward, so the width grows by 2 * dx.
        r.inset(-dx, -dy);
        // A change that would leave the box below MIN_SIZE or larger than the image is dropped
        // whole, not clamped.
        if (r.width() < MIN_SIZE || r.height() < MIN_SIZE
                || r.width() > imageRect.width() || r.height() > imageRect.height()) {
            return;
        }
        // The grown box is shifted back inside the image as in moveBy.
        r.offset(Math.max(0, imageRect.left - r.left), Math.max(0, imageRect.top - r.top));
        r.offset(Math.min(0, imageRect.right - r.right), Math.min(0, imageRect.bottom - r.bottom));
        cropRect.set(r);
        invalidate();
        view.invalidate();
    }

    /** Shades the image outside the box and outlines the box. */
    public void draw(Canvas canvas) {
        if (hidden) {
            return;
        }
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Rect r = drawRect;
        // Four bands around drawRect: full-width above and below, and the sides only between top
        // and bottom, so no area is shaded twice and the box stays clear.
        canvas.drawRect(0, 0, w, r.top, shade);
        canvas.drawRect(0, r.bottom, w, h, shade);
        canvas.drawRect(0, r.top, r.left, r.bottom, shade);
        canvas.drawRect(r.right, r.top, w, r.bottom, shade);
        // Yellow while the box is being moved or grown.
        outline.setColor(mode == EditMode.None ? Color.WHITE : Color.YELLOW);
        canvas.drawRect(r, outline);
    }
}
