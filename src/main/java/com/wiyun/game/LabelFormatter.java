package com.wiyun.game;

import android.content.Context;

import com.wiyun.game.util.RelativeTimeFormatter;

/** The list screens' time labels: util.RelativeTimeFormatter ("3 minutes ago", a date later on). */
public class LabelFormatter {
    public static String formatTime(Context context, long time) {
        // A new formatter on each call.
        return new RelativeTimeFormatter(true).formatRelative(context, time);
    }

    public static String format(Context context, long time) {
        return formatTime(context, time);
    }
}
