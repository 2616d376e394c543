package com.wiyun.game.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the SDK's confirmation dialogs.
 */
public class AlertDialogs {
    /** Told which dialog (its id) had its positive or negative button pressed. */
    public interface DialogButtonListener {
        void onPositiveClick(int which);

        void onNegativeClick(int which);
    }

    /**
     * A dialog with a title, message and up to two buttons; a text id of 0 leaves that button out.
     */
    public static Dialog createDialog(Context context, final int id, int iconRes, CharSequence title,
            CharSequence message, int positiveTextRes, int negativeTextRes, final DialogButtonListener listener) {
        // The builder always gets the icon, title and message; only the buttons are optional.
        AlertDialog.Builder b = new AlertDialog.Builder(context).setIcon(iconRes).setTitle(title).setMessage(message);
        // With both text ids 0 the dialog has no buttons and the listener is never called.
        if (positiveTextRes != 0) {
            b.setPositiveButton(positiveTextRes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog's id is passed, not which (the button index), so one listener can
                    // tell several dialogs apart.
                    listener.onPositiveClick(id);
                }
            });
        }
        if (negativeTextRes != 0) {
            b.setNegativeButton(negativeTextRes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Also gets the dialog's id, as for the positive button.
                    listener.onNegativeClick(id);
                }
            });
        }
        return b.create();
    }
}
