package com.wiyun.game;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of one account row, kept in the row's tag. */
class ListItemHolder {
    int viewType;
    TextView nameText;
    TextView hintText;
    TextView honorText;
    ImageView portraitView;
}
