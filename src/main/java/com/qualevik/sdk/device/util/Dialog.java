/*
 * Shows alert dialogs and toasts on an Activity from string resource ids. toast and the
 * four-argument show post their work with runOnUiThread, so they can be called from any thread.
 * The shorter show overloads pass a title of 0, meaning no title, and no cancel listener. confirm
 * builds and shows its dialog directly on the calling thread.
 */
package com.qualevik.sdk.device.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.qualevik.sdk.device.R;

public class Dialog {

    public Dialog() {
    }


    public static void confirm(final Activity activity, final int title,
            DialogInterface.OnClickListener yes) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // The title id is set as the message text, and this dialog has no title line.
        alertDialogBuilder.setMessage(title);
        alertDialogBuilder
                .setPositiveButton(R.string.yes, yes)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling, rather than dismissing, fires any cancel listener registered
                        // on the dialog.
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Tapping outside the dialog cancels it, just as No does.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public static void show(final Activity activity, final int message) {
        show(activity, 0, message, null);
    }

    public static void toast(final Activity activity, final int message) {
        toast(activity, message, Toast.LENGTH_LONG);
    }

    public static void show(final Activity activity, final int title, final int message) {
        show(activity, title, message, null);
    }

    public static void toast(final Activity activity, final int message, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }

    public static void show(final Activity activity, final int title, final int message, final DialogInterface.OnCancelListener cancel) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                // A title of 0 means no title is set, which the shorter show overloads rely on.
                if (title != 0) {
                    alertDialogBuilder.setTitle(title);
                }
                alertDialogBuilder.setMessage(message);

                if (cancel != null) {
                    alertDialogBuilder.setOnCancelListener(cancel);
                }

                alertDialogBuilder
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OK cancels the dialog, so a given cancel listener runs on OK as
                                // well as on back press or an outside tap.
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                try {
                    // Any exception from show is caught and passed to DeviceInfo.log, which prints
                    // it only when DeviceInfo.debug is true.
                    alertDialog.show();
                } catch (Exception e) {
                    DeviceInfo.log(e.getMessage());
                }
            }
        });
    }

}
