/*
 * Builds a platform AlertDialog whose OK and cancel buttons both report to one DialogListener,
 * tagged with the caller's dialog id so that a single listener can tell several dialogs apart.
 */
package com.ixleren.cuttherope;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
    public interface DialogListener {
        void onDialogOK(int dialogId);
        void onDialogCancel(int dialogId);
    }

    /**
     * The two text ids are string resources. The listener is only read when a button is tapped, so
     * a null one fails at that moment. With cancelable true, a back-key cancel reaches neither
     * callback, because only the two buttons are wired to the listener.
     */
    public static Dialog createDialog(Context ctx, final int dialogId, int iconId, String title, String message,
            boolean cancelable, int okTextId, int cancelTextId, final DialogListener listener) {
        return new AlertDialog.Builder(ctx)
                .setIcon(iconId)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(okTextId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogOK(dialogId);
                    }
                })
                .setNegativeButton(cancelTextId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogCancel(dialogId);
                    }
                })
                .create();
    }
}
