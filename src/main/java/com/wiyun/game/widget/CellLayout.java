package com.wiyun.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** One screen of a Workspace: it holds the screen's views. */
public class CellLayout extends FrameLayout {
    public CellLayout(Context context) {
        super(context);
    }

    /**
     * The two-argument constructor is the one used when the view is inflated from XML.
     */
    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
