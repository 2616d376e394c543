/*
 * Static helpers that read and write long, int and boolean values in the app's default
 * SharedPreferences, keyed by name. The update checker's last-run time is stored here under
 * P_LAST_UPDATE_CHECKING_TIME.
 */
package com.ixleren.cuttherope;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtil {
    public static final String P_LAST_UPDATE_CHECKING_TIME = "pref.last.update.checking.time";

    /**
     * Returns def when the key is absent; a key stored with another type makes SharedPreferences
     * throw ClassCastException.
     */
    static public long getLongPref(Context ctx, String key, long def) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        return p.getLong(key, def);
    }

    static public void setLongPref(Context ctx, String name, long value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = p.edit();
        edit.putLong(name, value);
        // commit writes to disk synchronously on the calling thread, and its success flag is not
        // returned.
        edit.commit();
    }

    /**
     * Same contract as getLongPref, but for int values.
     */
    public static int getIntPref(Context context, String name, int def) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getInt(name, def);
    }

    public static void setIntPref(Context context, String name, int value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putInt(name, value);
        ed.commit();
    }

    public static boolean getBoolPref(Context context, String name, boolean def) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean(name, def);
    }

    /**
     * Like setLongPref, this commits at once, so a following read from any context sees the new
     * value.
     */
    public static void setBoolPref(Context context, String name, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = p.edit();
        ed.putBoolean(name, value);
        ed.commit();
    }
}
