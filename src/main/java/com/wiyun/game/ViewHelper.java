package com.wiyun.game;

/** The helpers of BitmapLoader under the name some screens use. */
public class ViewHelper extends BitmapLoader {
}
