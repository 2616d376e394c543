/*
 * Runs the full-screen game activity. It loads the native libraries, builds the layout with an ad
 * footer, starts the native engine and passes pause, resume and destroy on to the WiEngine
 * Director. A receiver, registered in onCreate and removed in onDestroy, handles two broadcasts.
 * One jumps to the story scene. The other reports the result of the update check that onPostCreate
 * starts at most once every 24 hours; if the reported version is newer, a dialog is shown whose
 * Yes button opens the update link.
 */
package com.ixleren.cuttherope;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mirerio.sdk.MireRioLayout;
import com.mirerio.sdk.MireRioManager;
import com.wiyun.engine.nodes.Director;

/**
 * DialogUtil calls back onDialogOK or onDialogCancel with the dialog id, which this class passes
 * as the listener when building the update dialog.
 */
public class CutTheRope extends Activity implements DialogUtil.DialogListener
{
    private static final String ACTION_INTRO_PLAYED = "ACTION_INTRO_PLAYED";
    /**
     * The receiver accepts a broadcast only if its sender holds this permission.
     */
    private static final String PERMISSION_BROADCAST = "com.ixleren.cuttherope.permission.BROADCAST";
    private static final int DIALOG_UPDATE_AVAILABLE = 1;

    /**
     * Both fields are filled from the update broadcast; the description is read when the dialog is
     * first built, and the link is read when Yes is pressed.
     */
    private String mUpdateDesc;
    private String mUpdateLink;

    /**
     * These native methods are resolved from the libraries loaded in the static block below.
     */
    private native void nativeStart();
    private native void gotoStoryScene();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.main);
        
        // While this activity is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
 
        IntentFilter f = new IntentFilter();
        f.addAction(UpdateChecker.ACTION_UPDATE_INFO_RETRIEVED);
        f.addAction(ACTION_INTRO_PLAYED);
        // The receiver must be registered before the update check can broadcast, and it stays
        // registered until onDestroy.
        CutTheRope.this.registerReceiver(mReceiver, f, PERMISSION_BROADCAST, null);

        LinearLayout footer = (LinearLayout) findViewById(R.id.adLayout);
        // If the layout has no adLayout view, no ad banner is added and the game still starts.
        if (footer != null) {
        	LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(
        			LinearLayout.LayoutParams.FILL_PARENT,
        			LinearLayout.LayoutParams.WRAP_CONTENT);
        	MireRioLayout adLayout = new MireRioLayout(this);
        	footer.addView(adLayout, adLayoutParams);

        	footer.invalidate();
        }
        
        // The native engine starts only after the content view and the ad footer are in place.
        nativeStart();
    }

    @Override
    protected void onPostCreate(Bundle icicle) {
        super.onPostCreate(icicle);
        
        // check for updates at most once a day
        long now = System.currentTimeMillis();
        long last = PrefUtil.getLongPref(this, PrefUtil.P_LAST_UPDATE_CHECKING_TIME, 0);
        // The limit is 24 * 3600 * 1000 = 86,400,000 ms. On the first run the stored value
        // defaults to 0, so the check always runs. If the clock has moved backwards, the
        // difference is negative and the check is skipped.
        if (now - last > 24 * 3600 * 1000) {
            // The time is saved before the task starts, so a check that fails still waits a full
            // day before the next try.
            PrefUtil.setLongPref(this, PrefUtil.P_LAST_UPDATE_CHECKING_TIME, now);
            new UpdateChecker(this).execute();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
        // Managed dialogs are built once per id and then reused, so the description passed here
        // comes from the first update broadcast that reaches showDialog.
        case DIALOG_UPDATE_AVAILABLE:
            dialog = DialogUtil.createDialog(this, id,
                    android.R.drawable.ic_dialog_info,
                    getString(R.string.update_info),
                    mUpdateDesc,
                    false,
                    R.string.yes,
                    R.string.no,
                    this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Only the update dialog has an OK action; the case runs on into the empty default branch.
     */
    public void onDialogOK(int dialogId) {
        switch (dialogId) {
        case DIALOG_UPDATE_AVAILABLE:
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // mUpdateLink is already non-empty here, because the dialog is shown only after that
            // check passes.
            intent.setData(Uri.parse(mUpdateLink));
            startActivity(intent);
        }
        default:
            break;
        }
    }

    /**
     * Declining the update does nothing; the next check comes after the daily limit.
     */
    public void onDialogCancel(int dialogId) {
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pausing the Director stops the engine while the activity is hidden.
        Director.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Director.getInstance().resume();
    }

    @Override
    public void onDestroy() {
    	// The receiver and the ad manager are released first, then the Director is ended, before
    	// the framework's own teardown.
    	CutTheRope.this.unregisterReceiver(mReceiver);
    	MireRioManager.finish(this);
        Director.getInstance().end();
        super.onDestroy();
    }

    static {
        // The static initializer runs before any instance exists, so every library is loaded by
        // the time onCreate calls nativeStart.
        System.loadLibrary("wiskia");
        System.loadLibrary("xml2");
        System.loadLibrary("wiengine");
        System.loadLibrary("wisound");
        System.loadLibrary("box2d");
        System.loadLibrary("cuttherope");
    }

    /**
     * Registered in onCreate with PERMISSION_BROADCAST, so it only hears the two actions added to
     * the filter there.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_INTRO_PLAYED.equals(action)) {
                gotoStoryScene();
            } else if (UpdateChecker.ACTION_UPDATE_INFO_RETRIEVED.equals(action)) {
                // Any of the three extras may be missing, because UpdateChecker leaves out an
                // empty description or link.
                final String newVersion = intent.getStringExtra(UpdateChecker.EXTRA_OUT_VERSION);
                mUpdateLink = intent.getStringExtra(UpdateChecker.EXTRA_OUT_URI);
                mUpdateDesc = intent.getStringExtra(UpdateChecker.EXTRA_OUT_DESCRIPTION);
                // The version comparison and showDialog run on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The dialog is considered only when the description, the link and the
                            // version are all non-empty.
                            if (!TextUtils.isEmpty(mUpdateDesc) && !TextUtils.isEmpty(mUpdateLink) && !TextUtils.isEmpty(newVersion)) {
                                PackageManager pm = getPackageManager();
                                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                                String curVersion = pi.versionName;
                                // The dialog shows only when Utilities.compareVersion returns a
                                // positive value for the reported version against the installed
                                // versionName.
                                if (Utilities.compareVersion(newVersion, curVersion) > 0) {
                                    showDialog(DIALOG_UPDATE_AVAILABLE);
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // If the app's own package info cannot be read, the error is logged
                            // and no dialog is shown.
                            Log.e(DevConfig.LOG_TAG, "Can't find package");
                        }
                    }
                });
            }
        }
    };
}
