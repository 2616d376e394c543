/*
 * Lays out its CellLayout screens side by side, each one as wide as the Workspace, and shows one
 * of them by scrolling to that screen's x offset. The shown screen changes only when the index
 * moves by one, either through showPrevious or showNext, or through a horizontal swipe.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Screens side by side, one shown at a time (it starts with one screen). The shown screen changes
 * with showPrevious/showNext or a horizontal swipe.
 */
public class Workspace extends ViewGroup {
    /**
     * Index of the shown screen. setCurrentScreen keeps it between 0 and the last screen.
     */
    private int currentScreen;
    private float downX;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        addScreen();
    }

    public void addScreen() {
        addView(new CellLayout(getContext()));
    }

    public int getScreenCount() {
        return getChildCount();
    }

    public CellLayout getScreen(int index) {
        return (CellLayout) getChildAt(index);
    }

    public void setCurrentScreen(int index) {
        // Clamps the index; with 3 screens, 5 becomes 2 and -1 becomes 0. With no screens, min
        // gives -1 and max turns it into 0.
        currentScreen = Math.max(0, Math.min(index, getChildCount() - 1));
        // getWidth is 0 before the first layout, so onLayout scrolls again once the width is
        // known.
        scrollTo(currentScreen * getWidth(), 0);
    }

    /** Shows the screen before the current one; false when the first is shown. */
    public boolean showPrevious(boolean animate) {
        if (currentScreen == 0) {
            return false;
        }
        setCurrentScreen(currentScreen - 1);
        return true;
    }

    /** Shows the screen after the current one; false when the last is shown. */
    public boolean showNext(boolean animate) {
        if (currentScreen >= getChildCount() - 1) {
            return false;
        }
        setCurrentScreen(currentScreen + 1);
        return true;
    }

    /** Drops the screens and their views. */
    public void release() {
        removeAllViews();
        currentScreen = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every screen is measured at exactly the Workspace's own size.
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Screen i spans i*width to (i+1)*width; at width 480, screen 2 spans 960 to 1440.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Keeps the shown screen in view after a resize has changed the width.
        scrollTo(currentScreen * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The down position is recorded here because a child may consume the down event, in
            // which case onTouchEvent never sees it.
            downX = ev.getX();
        }
        // Takes over the gesture once a move has gone more than a tenth of the width from the down
        // point (48 px at width 480); shorter moves stay with the child.
        return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > getWidth() / 10f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            // A drag of more than a fifth of the width (96 px at width 480) changes the screen: to
            // the right it shows the previous one, to the left the next one. Shorter drags leave
            // the screen as it was, and the screens do not follow the finger during the move.
            if (dx > getWidth() / 5f) {
                showPrevious(true);
            } else if (dx < -getWidth() / 5f) {
                showNext(true);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        // Consumes every event so that the rest of the gesture, including the up, keeps arriving
        // here.
        return true;
    }
}
