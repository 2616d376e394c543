package com.wiyun.game;

import android.app.Activity;

/**
 * The screen on Home's stack whose context menu is open: Home hands the menu's calls to it,
 * since the menu belongs to Home's window (unless WiGame.standalone, where screens run alone).
 */
public class HomeV3 {
    /**
     * Null while no stacked screen's menu is open; Home clears it when the menu closes.
     */
    public static Activity contextMenuActivity;
}
